package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/**
 * Stand-in for Minecraft's DynamicTexture: a texture drawn from a CPU image that it keeps.
 */
public class DynamicTexture extends AbstractTexture {
	private NativeImage pixels;

	public DynamicTexture(Supplier<String> label, NativeImage pixels) {
		this.pixels = pixels;
		this.createTexture(label);
		this.upload();
	}

	private void createTexture(Supplier<String> label) {
		this.texture = label.get();
	}

	/**
	 * Copies nothing in this stub; Minecraft writes the pixels into the GPU texture.
	 */
	public void upload() {
		if (this.texture == null || this.pixels == null) {
			throw new IllegalStateException("No GPU texture or no pixels to upload.");
		}
	}

	public NativeImage getPixels() {
		return this.pixels;
	}

	public void setPixels(NativeImage pixels) {
		if (this.pixels != null && this.pixels != pixels) {
			this.pixels.close();
		}

		this.pixels = pixels;
	}
}
