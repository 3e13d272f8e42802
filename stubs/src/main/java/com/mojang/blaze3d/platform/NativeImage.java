package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * Stand-in for Minecraft's NativeImage: ARGB pixels held in memory.
 */
public class NativeImage {
	private final int width;
	private final int height;
	private int[] pixels;

	/**
	 * useCalloc is ignored and the pixels always start zeroed, unlike the game's NativeImage,
	 * which leaves its memory uninitialized when the flag is false.
	 */
	public NativeImage(int width, int height, boolean useCalloc) {
		this.width = width;
		this.height = height;
		this.pixels = new int[width * height];
	}

	public static NativeImage read(InputStream stream) throws IOException {
		BufferedImage decoded = ImageIO.read(stream);
		if (decoded == null) {
			throw new IOException("Not a PNG image");
		}

		NativeImage image = new NativeImage(decoded.getWidth(), decoded.getHeight(), false);
		decoded.getRGB(0, 0, image.width, image.height, image.pixels, 0, image.width);
		return image;
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public void setPixel(int x, int y, int color) {
		checkAllocated();
		this.pixels[y * this.width + x] = color;
	}

	public int getPixel(int x, int y) {
		checkAllocated();
		return this.pixels[y * this.width + x];
	}

	public void close() {
		this.pixels = null;
	}

	private void checkAllocated() {
		if (this.pixels == null) {
			throw new IllegalStateException("Image is not allocated.");
		}
	}
}
