/*
 * Draws a right-aligned text panel of Welmemex diagnostics into the HUD, just before the chat
 * layer. Each frame it reads live values from the runtime, texture registry, upload queue and
 * async load executor. Nothing is drawn when the config is missing or has the overlay off, when
 * the HUD is hidden, or when there is no registry.
 */
package welmemex.debug;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

import welmemex.Welmemex;
import welmemex.runtime.WelmemexRuntime;
import welmemex.scheduler.TextureLoadExecutor;
import welmemex.texture.ResidencyState;
import welmemex.texture.TextureMemoryEstimator;
import welmemex.texture.TextureRegistry;

/**
 * Lightweight HUD overlay for Welmemex residency diagnostics.
 */
public final class WelmemexDebugOverlay {
	private static final Identifier OVERLAY_ID = Identifier.fromNamespaceAndPath(Welmemex.MOD_ID, "debug_overlay");

	private static final int MARGIN = 4;
	private static final int BACKGROUND_COLOR = 0x90000000;
	private static final int TITLE_COLOR = 0xFF8EB2C9;
	private static final int TEXT_COLOR = 0xFFFFFFFF;
	/**
	 * This flag makes register idempotent, so repeated calls attach only one element under this
	 * identifier.
	 */
	private static boolean registered;

	private WelmemexDebugOverlay() {
	}

	public static void register() {
		if (registered) {
			return;
		}

		HudElementRegistry.attachElementBefore(
			VanillaHudElements.CHAT,
			OVERLAY_ID,
			(graphics, deltaTracker) -> extract(graphics)
		);
		registered = true;
	}

	private static void extract(GuiGraphicsExtractor graphics) {
		WelmemexRuntime runtime = WelmemexRuntime.getInstance();
		// A null config is checked first because the overlay may be asked to draw before the
		// runtime has a config.
		if (runtime.getConfig() == null || !runtime.getConfig().debugOverlay) {
			return;
		}

		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft == null || minecraft.gui.hud.isHidden() || minecraft.font == null) {
			return;
		}

		TextureRegistry textureRegistry = runtime.getTextureRegistry();
		if (textureRegistry == null) {
			return;
		}

		String[] lines = buildLines(runtime, textureRegistry);
		extractLines(graphics, minecraft.font, lines);
	}

	/**
	 * Ten lines are built: the title, then the tick and per-state texture counts, the estimated
	 * HOT memory, the queue and load backlog, and the configured budget.
	 */
	private static String[] buildLines(WelmemexRuntime runtime, TextureRegistry textureRegistry) {
		long hotBytes = textureRegistry.getEstimatedHotBytes();
		return new String[] {
			"Welmemex",
			"Tick: " + runtime.getCurrentTick(),
			"Tracked: " + textureRegistry.count(),
			"HOT: " + textureRegistry.countByState(ResidencyState.HOT),
			"WARM: " + textureRegistry.countByState(ResidencyState.WARM),
			"COLD: " + textureRegistry.countByState(ResidencyState.COLD),
			"HOT VRAM: " + TextureMemoryEstimator.formatMegabytes(hotBytes),
			"Upload Queue: " + runtime.getTextureUploadQueue().size(),
			"Async Loads: " + TextureLoadExecutor.getInstance().getPendingLoadCount(),
			"Budget: " + runtime.getConfig().vramBudgetMB + " MB"
		};
	}

	private static void extractLines(GuiGraphicsExtractor graphics, Font font, String[] lines) {
		// Two pixels of spacing are added between rows.
		int lineHeight = font.lineHeight + 2;
		int width = 0;
		for (String line : lines) {
			width = Math.max(width, font.width(line));
		}

		// The panel's width comes from the widest line, so the text block sits MARGIN*2 pixels
		// from the right screen edge. For example, a GUI width of 320 and a widest line of 100
		// give x = 212.
		int x = graphics.guiWidth() - width - (MARGIN * 2);
		int y = MARGIN;
		// The background extends 2 pixels beyond the text on the left, top and right, and its
		// bottom is the total height of all rows.
		graphics.fill(x - 2, y - 2, x + width + 2, y + (lines.length * lineHeight), BACKGROUND_COLOR);

		for (int index = 0; index < lines.length; index++) {
			// Only the first line, the title, uses the accent color.
			int textColor = index == 0 ? TITLE_COLOR : TEXT_COLOR;
			graphics.text(font, lines[index], x, y + (index * lineHeight), textColor, true);
		}
	}
}
