/*
 * Hooks texture reloads so that each reloaded texture is reported to the inspection utility along
 * with its new contents.
 */
package welmemex.mixin.client;

import net.minecraft.client.renderer.texture.ReloadableTexture;
import net.minecraft.client.renderer.texture.TextureContents;

import welmemex.texture.TextureInspectionUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ReloadableTexture.class)
public abstract class ReloadableTextureMixin {
	/**
	 * The hook runs inside apply immediately after doLoad returns, so tracking sees the texture
	 * after the image has been loaded.
	 */
	@Inject(
		method = "apply",
		at = @At(
			value = "INVOKE",
			target = "Lnet/minecraft/client/renderer/texture/ReloadableTexture;doLoad(Lcom/mojang/blaze3d/platform/NativeImage;)V",
			shift = At.Shift.AFTER
		)
	)
	private void welmemex$trackReload(TextureContents contents, CallbackInfo ci) {
		TextureInspectionUtil.trackReloadedTexture((ReloadableTexture) (Object) this, contents);
	}
}
