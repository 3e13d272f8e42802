/*
 * Provides direct access to TextureManager's private path-to-texture map and its set of tickable
 * textures. The getters return the manager's own collections, so any changes made through them
 * alter the manager's state.
 */
package welmemex.mixin.client;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TickableTexture;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor bridge for the private texture storage on TextureManager.
 */
@Mixin(TextureManager.class)
public interface TextureManagerAccessor {
	@Accessor("byPath")
	Map<Identifier, AbstractTexture> welmemex$getTextures();

	@Accessor("tickableTextures")
	Set<TickableTexture> welmemex$getTickListeners();
}
