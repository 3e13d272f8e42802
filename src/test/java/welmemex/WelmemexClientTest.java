/*
 * Checks that constructing the game runs the mod's client setup. The setup writes a default config
 * file into the game dir and registers the placeholder texture with the texture manager. It also
 * attaches the debug overlay to the HUD ahead of chat and hooks the tick so the runtime counts it.
 */
package welmemex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmemex.mixin.client.TextureManagerAccessor;
import welmemex.runtime.WelmemexRuntime;
import welmemex.texture.PlaceholderTexture;

class WelmemexClientTest {
	@TempDir
	Path gameDir;

	@Test
	void gameStartRunsTheClientEntrypoint() {
		Minecraft client = new Minecraft(this.gameDir);

		assertTrue(Files.exists(this.gameDir.resolve("config/welmemex.json")));
		Identifier placeholderId = Identifier.fromNamespaceAndPath("welmemex", "placeholder/neutral_gray");
		assertSame(PlaceholderTexture.getInstance().getTexture(),
			((TextureManagerAccessor) client.getTextureManager()).welmemex$getTextures().get(placeholderId));
		// The registry's key order is its draw order, so this also checks that the overlay is
		// drawn before chat.
		assertEquals(List.of(Identifier.fromNamespaceAndPath("welmemex", "debug_overlay"), VanillaHudElements.CHAT),
			List.copyOf(HudElementRegistry.elements().keySet()));

		client.tick();
		assertEquals(1L, WelmemexRuntime.getInstance().getCurrentTick());
	}
}
