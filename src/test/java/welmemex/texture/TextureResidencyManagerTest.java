/*
 * Checks which textures the budget pass demotes and what demotion frees. The least recently used
 * go first. WARM drops the GPU texture and the tick listener. COLD then drops the pixels, but only
 * for a texture whose file exists on disk.
 */
package welmemex.texture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TickableTexture;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmemex.TestGame;
import welmemex.mixin.client.TextureManagerAccessor;

class TextureResidencyManagerTest {
	@TempDir
	Path gameDir;

	@Test
	void overBudgetDemotesLeastRecentlyUsedToWarmThenColdWhenTheResourceExists() throws Exception {
		Minecraft client = TestGame.start(this.gameDir, 128, 4, 20, 40, false);
		Identifier neverId = TestGame.id("textures/entity/never.png");
		// This texture is tickable, so the test can check that demotion also removes it from the
		// texture manager's tick listeners.
		TickingTexture never = new TickingTexture(new NativeImage(4096, 2048, false));
		client.getTextureManager().register(neverId, never);
		// Only never gets a PNG, so only never can go on to COLD. older has no file, so it keeps
		// its pixels while WARM.
		TestGame.writePng(this.gameDir, neverId, 1, 1);
		Identifier olderId = TestGame.id("textures/entity/older.png");
		DynamicTexture older = TestGame.register(client, olderId, 4096, 2048);
		Identifier newerId = TestGame.id("textures/entity/newer.png");
		TestGame.register(client, newerId, 4096, 2048);
		Identifier recentId = TestGame.id("textures/entity/recent.png");
		TestGame.register(client, recentId, 4096, 2048);
		Identifier otherRecentId = TestGame.id("textures/entity/other_recent.png");
		TestGame.register(client, otherRecentId, 4096, 2048);

		// Last uses are: never none, older tick 5, newer tick 10, and recent and otherRecent tick
		// 35. Five textures at about 42.7 MB each make about 213 MB against a budget of 128. The
		// two least recent, never and older, are expected to be demoted at tick 40.
		TestGame.tickTo(client, 5);
		client.getTextureManager().getTexture(olderId);
		TestGame.tickTo(client, 10);
		client.getTextureManager().getTexture(newerId);
		TestGame.tickTo(client, 35);
		client.getTextureManager().getTexture(recentId);
		client.getTextureManager().getTexture(otherRecentId);
		TestGame.tickTo(client, 40);

		assertEquals(ResidencyState.WARM, TestGame.tracked(neverId).getState());
		assertEquals(ResidencyState.WARM, TestGame.tracked(olderId).getState());
		assertEquals(ResidencyState.HOT, TestGame.tracked(newerId).getState());
		assertEquals(ResidencyState.HOT, TestGame.tracked(recentId).getState());
		assertTrue(TestGame.tracked(neverId).isUsingPlaceholder());
		// WARM releases the GPU texture and swaps in the placeholder, but older below shows that
		// the CPU pixels are kept.
		assertNull(never.getTexture());
		assertFalse(((TextureManagerAccessor) client.getTextureManager()).welmemex$getTickListeners().contains(never));

		TestGame.tickTo(client, 80);
		assertEquals(ResidencyState.COLD, TestGame.tracked(neverId).getState());
		assertNull(never.getPixels());
		assertEquals(ResidencyState.WARM, TestGame.tracked(olderId).getState());
		assertNotNull(older.getPixels());
	}

	/**
	 * A DynamicTexture that is also a TickableTexture, which lets the tick-listener check above
	 * tell whether demotion detached it.
	 */
	private static final class TickingTexture extends DynamicTexture implements TickableTexture {
		TickingTexture(NativeImage image) {
			super(() -> "ticking", image);
		}
	}
}
