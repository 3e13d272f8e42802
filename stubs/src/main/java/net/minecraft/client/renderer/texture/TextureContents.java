package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for Minecraft's TextureContents: an image loaded from a resource.
 */
public record TextureContents(NativeImage image) {
	/**
	 * Reads only the image; Minecraft also reads the texture's metadata section.
	 */
	public static TextureContents load(ResourceManager resourceManager, Identifier id) throws IOException {
		Resource resource = resourceManager.getResource(id).orElseThrow(() -> new IOException("Missing resource " + id));
		try (InputStream stream = resource.open()) {
			return new TextureContents(NativeImage.read(stream));
		}
	}
}
