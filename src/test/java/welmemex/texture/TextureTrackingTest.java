/*
 * Checks what the tracker records for registered, looked-up and atlas textures. It records a byte
 * estimate, the last tick a texture was looked up, and critical or atlas flags chosen from the
 * path. Both tests share one client.
 */
package welmemex.texture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmemex.TestGame;

class TextureTrackingTest {
	@TempDir
	static Path gameDir;
	static Minecraft client;

	@BeforeAll
	static void start() throws Exception {
		client = TestGame.start(gameDir, 1024, 4, 200, 600, false);
	}

	@Test
	void registeredLookedUpReloadedAndAtlasTexturesAreTracked() {
		Identifier dynamicId = TestGame.id("textures/entity/dynamic.png");
		TestGame.register(client, dynamicId, 64, 32);
		// All expected estimates fit width × height × 4 bytes × 4/3, rounded up: 64 × 32 × 4 =
		// 8192, and × 4/3 = 10922.7 gives 10923. A texture that has never been looked up reads -1.
		assertEquals(10923L, TestGame.tracked(dynamicId).getEstimatedBytes());
		assertEquals(-1L, TestGame.tracked(dynamicId).getLastUsedTick());

		TestGame.tickTo(client, 3);
		client.getTextureManager().getTexture(dynamicId);
		assertEquals(3L, TestGame.tracked(dynamicId).getLastUsedTick());

		Identifier fileId = TestGame.id("textures/entity/file.png");
		TestGame.writePng(gameDir, fileId, 16, 8);
		client.getTextureManager().getTexture(fileId);
		assertEquals(683L, TestGame.tracked(fileId).getEstimatedBytes());

		Identifier sheetId = TestGame.id("textures/sheet.png");
		// Calling upload runs TextureAtlasMixin's hook, which tracks the sheet as an atlas despite
		// its path. Its estimate is 256 × 128 × 4 × 4/3 = 174762.7, rounded up to 174763.
		new TextureAtlas(sheetId).upload(new SpriteLoader.Preparations(256, 128));
		assertTrue(TestGame.tracked(sheetId).isAtlasTexture());
		assertEquals(174763L, TestGame.tracked(sheetId).getEstimatedBytes());

		// The placeholder is registered with the texture manager, yet it is expected to stay
		// untracked.
		assertNull(TestGame.tracked(Identifier.fromNamespaceAndPath("welmemex", "placeholder/neutral_gray")));
	}

	@Test
	void pathsMarkCriticalAndAtlasTextures() {
		for (String path : List.of("textures/gui/a.png", "font/b.png", "hud/c.png", "textures/crosshair.png",
			"textures/hotbar.png", "textures/icons.png", "textures/entity/skin.png")) {
			TestGame.register(client, TestGame.id(path), 1, 1);
			assertTrue(TestGame.tracked(TestGame.id(path)).isCritical(), path);
		}

		for (String path : List.of("textures/atlas/d.png", "textures/blocks/e.png", "textures/items/f.png")) {
			TestGame.register(client, TestGame.id(path), 1, 1);
			assertTrue(TestGame.tracked(TestGame.id(path)).isAtlasTexture(), path);
		}

		// A plain entity path gets neither flag.
		TestGame.register(client, TestGame.id("textures/entity/pig.png"), 1, 1);
		assertFalse(TestGame.tracked(TestGame.id("textures/entity/pig.png")).isCritical());
		assertFalse(TestGame.tracked(TestGame.id("textures/entity/pig.png")).isAtlasTexture());
	}
}
