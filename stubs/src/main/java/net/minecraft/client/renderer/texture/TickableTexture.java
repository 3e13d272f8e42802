package net.minecraft.client.renderer.texture;

/**
 * Stand-in for Minecraft's TickableTexture: a texture that the TextureManager keeps among its ticked textures.
 */
public interface TickableTexture {
}
