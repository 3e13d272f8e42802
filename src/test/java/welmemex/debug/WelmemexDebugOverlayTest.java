/*
 * Checks that the debug overlay lists the residency counts only while it is enabled and the HUD is
 * shown, and that the policy log line follows the same flag.
 */
package welmemex.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmemex.TestGame;
import welmemex.runtime.WelmemexRuntime;

class WelmemexDebugOverlayTest {
	@TempDir
	Path gameDir;

	@Test
	void overlayShowsTheCountsOnlyWhenOnAndTheHudShown() throws Exception {
		Minecraft client = TestGame.start(this.gameDir, 256, 4, 200, 600, true);
		TestGame.register(client, TestGame.id("textures/entity/big.png"), 1024, 1024);

		String log = TestGame.logOf(() -> TestGame.tickTo(client, 40));
		assertTrue(log.contains("INFO welmemex - Residency policy tick 40: tracked=1, hot=1"), log);
		// HOT VRAM of 5.33 MB is the estimate for the 1024 × 1024 texture: 4 MB of pixels at four
		// bytes each, times 4/3. The placeholder is not counted, which is why Tracked is 1.
		assertEquals(List.of("Welmemex", "Tick: 40", "Tracked: 1", "HOT: 1", "WARM: 0", "COLD: 0", "HOT VRAM: 5.33 MB",
			"Upload Queue: 0", "Async Loads: 0", "Budget: 256 MB"), client.extractHud());

		client.gui.hud.setHidden(true);
		assertEquals(List.of(), client.extractHud());
		client.gui.hud.setHidden(false);
		WelmemexRuntime.getInstance().getConfig().debugOverlay = false;
		assertEquals(List.of(), client.extractHud());
		assertFalse(TestGame.logOf(() -> TestGame.tickTo(client, 80)).contains("Residency policy"));
	}
}
