package net.minecraft.client.renderer.texture;

/**
 * Stand-in for Minecraft's AbstractTexture. The GPU texture is stood in for by its label while it lives.
 */
public abstract class AbstractTexture {
	protected String texture;

	public String getTexture() {
		return this.texture;
	}

	protected void releaseTextures() {
		this.texture = null;
	}
}
