/*
 * Checks what a resource reload does to tracking. The reload generation goes up and is logged.
 * Tracked entries are dropped, and only textures the game loads again from disk come back. The
 * placeholder is replaced by a new texture registered under the same id.
 */
package welmemex.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmemex.TestGame;
import welmemex.mixin.client.TextureManagerAccessor;
import welmemex.runtime.WelmemexRuntime;
import welmemex.texture.PlaceholderTexture;

class WelmemexResourceReloadListenerTest {
	@TempDir
	Path gameDir;

	@Test
	void reloadResetsTrackingBeforeTheTexturesReload() throws Exception {
		Minecraft client = TestGame.start(this.gameDir, 1024, 4, 200, 600, false);
		Identifier dynamicId = TestGame.id("textures/entity/dynamic.png");
		TestGame.register(client, dynamicId, 4, 4);
		Identifier fileId = TestGame.id("textures/entity/file.png");
		TestGame.writePng(this.gameDir, fileId, 16, 8);
		// This lookup makes the game load the 16 × 8 PNG from disk, so this texture has a file to
		// be reloaded from.
		client.getTextureManager().getTexture(fileId);
		AbstractTexture oldPlaceholder = PlaceholderTexture.getInstance().getTexture();

		String log = TestGame.logOf(client::reloadResourcePacks);

		assertEquals(1L, WelmemexRuntime.getInstance().getResourceReloadGeneration());
		assertTrue(log.contains("client resource reload (generation 1)"), log);
		assertNull(TestGame.tracked(dynamicId));
		// The dynamic texture has no file and is not tracked again. The file texture is re-tracked
		// with the same estimate: 16 × 8 × 4 = 512 bytes, × 4/3 = 682.7, rounded up to 683.
		assertEquals(683L, TestGame.tracked(fileId).getEstimatedBytes());
		AbstractTexture placeholder = PlaceholderTexture.getInstance().getTexture();
		assertNotSame(oldPlaceholder, placeholder);
		assertSame(placeholder, ((TextureManagerAccessor) client.getTextureManager()).welmemex$getTextures()
			.get(PlaceholderTexture.getInstance().getIdentifier()));
	}
}
