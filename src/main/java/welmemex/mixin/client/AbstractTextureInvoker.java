/*
 * Exposes AbstractTexture's non-public releaseTextures method, so that any texture cast to this
 * interface can release its textures on request.
 */
package welmemex.mixin.client;

import net.minecraft.client.renderer.texture.AbstractTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Invoker for Minecraft's internal texture release helper.
 */
@Mixin(AbstractTexture.class)
public interface AbstractTextureInvoker {
	@Invoker("releaseTextures")
	void welmemex$invokeReleaseTextures();
}
