package net.minecraft.client.renderer.texture;

/**
 * Stand-in for Minecraft's SpriteLoader: only the size of the prepared atlas.
 */
public final class SpriteLoader {
	private SpriteLoader() {
	}

	public record Preparations(int width, int height) {
	}
}
