package net.minecraft.client.gui;

/**
 * Stand-in for Minecraft's Font: a fixed-width font.
 */
public class Font {
	private static final int CHARACTER_WIDTH = 6;

	public final int lineHeight = 9;

	public int width(String text) {
		// Every character is 6 wide here, so "abc" is 18; the game measures each glyph.
		return text.length() * CHARACTER_WIDTH;
	}
}
