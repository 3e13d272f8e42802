/*
 * Hooks TextureManager so that each registration reaches the tracker after it completes, and each
 * getTexture result passes through the tracker before the caller sees it. The tracker may swap in
 * another texture (the tests show the placeholder for demoted ids), and the lookup is then
 * recorded as a use of whatever is actually returned.
 */
package welmemex.mixin.client;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import welmemex.texture.TextureInspectionUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(TextureManager.class)
public abstract class TextureManagerMixin {
	@Inject(method = "register", at = @At("TAIL"))
	private void welmemex$trackRegister(Identifier id, AbstractTexture texture, CallbackInfo ci) {
		TextureInspectionUtil.trackRegisteredTexture(id, texture);
	}

	/**
	 * Without cancellable = true, Mixin would not let setReturnValue replace the result at RETURN.
	 */
	@Inject(method = "getTexture", at = @At("RETURN"), cancellable = true)
	private void welmemex$resolveTexture(Identifier id, CallbackInfoReturnable<AbstractTexture> cir) {
		AbstractTexture texture = TextureInspectionUtil.resolveTextureForRendering(id, cir.getReturnValue());
		TextureInspectionUtil.trackTextureUsage(id, texture);
		cir.setReturnValue(texture);
	}
}
