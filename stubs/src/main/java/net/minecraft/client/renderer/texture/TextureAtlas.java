package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's TextureAtlas: uploaded from its prepared sprites.
 */
public class TextureAtlas extends AbstractTexture {
	private final Identifier location;

	public TextureAtlas(Identifier location) {
		this.location = location;
	}

	public Identifier location() {
		return this.location;
	}

	/**
	 * Only records size; Minecraft uploads the sprites to the GPU.
	 */
	public void upload(SpriteLoader.Preparations preparations) {
		this.texture = this.location + " " + preparations.width() + "x" + preparations.height();
	}
}
