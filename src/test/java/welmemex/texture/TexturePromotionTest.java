/*
 * Checks that a lookup of a demoted texture returns the placeholder at once and brings the texture
 * back to HOT when its data is ready. A WARM texture reuses its own pixels, and a COLD one is
 * re-read from its PNG by the async loader. A COLD one whose file will not decode stays COLD on
 * the placeholder.
 */
package welmemex.texture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmemex.TestGame;
import welmemex.scheduler.TextureLoadExecutor;

class TexturePromotionTest {
	@TempDir
	Path gameDir;

	@Test
	void lookedUpWarmAndColdTexturesComeBackHot() throws Exception {
		Minecraft client = TestGame.start(this.gameDir, 128, 4, 20, 40, false);
		TextureManager textureManager = client.getTextureManager();
		Identifier keptId = TestGame.id("textures/entity/kept.png");
		Identifier warmId = TestGame.id("textures/entity/warm.png");
		Identifier coldId = TestGame.id("textures/entity/cold.png");
		Identifier brokenId = TestGame.id("textures/entity/broken.png");
		// Four 4096 × 4096 textures at about 85.3 MB each (64 MB × 4/3) are far over the 128 MB
		// budget. All but the one looked up at tick 30 are expected to be demoted.
		TestGame.register(client, keptId, 4096, 4096);
		DynamicTexture warm = TestGame.register(client, warmId, 4096, 4096);
		DynamicTexture cold = TestGame.register(client, coldId, 4096, 4096);
		TestGame.register(client, brokenId, 4096, 4096);
		// Only cold and broken have files on disk, which is why warm is expected to stop at WARM
		// while the other two go on to COLD.
		TestGame.writePng(this.gameDir, coldId, 8, 8);
		Files.createDirectories(TestGame.resource(this.gameDir, brokenId).getParent());
		Files.writeString(TestGame.resource(this.gameDir, brokenId), "not a png");

		TestGame.tickTo(client, 30);
		textureManager.getTexture(keptId);
		TestGame.tickTo(client, 80);
		assertEquals(ResidencyState.WARM, TestGame.tracked(warmId).getState());
		assertEquals(ResidencyState.COLD, TestGame.tracked(coldId).getState());
		assertEquals(ResidencyState.COLD, TestGame.tracked(brokenId).getState());

		AbstractTexture placeholder = PlaceholderTexture.getInstance().getTexture();
		assertSame(placeholder, textureManager.getTexture(warmId));
		assertSame(placeholder, textureManager.getTexture(coldId));
		assertSame(placeholder, textureManager.getTexture(brokenId));
		// This waits without ticking so the async loads finish first; the next tick then completes
		// the promotions.
		TestGame.await(() -> TextureLoadExecutor.getInstance().getPendingLoadCount() == 0);
		client.tick();

		assertEquals(ResidencyState.HOT, TestGame.tracked(warmId).getState());
		assertNotNull(warm.getTexture());
		assertSame(warm, textureManager.getTexture(warmId));
		assertEquals(ResidencyState.HOT, TestGame.tracked(coldId).getState());
		assertNotNull(cold.getTexture());
		// A width of 8 shows the COLD texture was refilled from the 8 × 8 PNG, not from its
		// original 4096 × 4096 image.
		assertEquals(8, cold.getPixels().getWidth());

		assertEquals(ResidencyState.COLD, TestGame.tracked(brokenId).getState());
		assertTrue(TestGame.tracked(brokenId).isUsingPlaceholder());
		assertSame(placeholder, textureManager.getTexture(brokenId));
	}
}
