package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Minecraft's GuiGraphicsExtractor: no renderer; the text drawn in a frame is kept to be printed.
 */
public class GuiGraphicsExtractor {
	private final int guiWidth;
	private final List<String> drawnText = new ArrayList<>();

	public GuiGraphicsExtractor(int guiWidth) {
		this.guiWidth = guiWidth;
	}

	public int guiWidth() {
		return this.guiWidth;
	}

	public void fill(int x1, int y1, int x2, int y2, int color) {
	}

	public void text(Font font, String text, int x, int y, int color, boolean shadow) {
		this.drawnText.add(text);
	}

	public List<String> drawnText() {
		return this.drawnText;
	}
}
