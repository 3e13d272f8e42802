/*
 * Exposes DynamicTexture's non-public createTexture method, which takes a name supplier, so that
 * other code can call it.
 */
package welmemex.mixin.client;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.DynamicTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(DynamicTexture.class)
public interface DynamicTextureInvoker {
	@Invoker("createTexture")
	void welmemex$invokeCreateTexture(Supplier<String> nameSupplier);
}
