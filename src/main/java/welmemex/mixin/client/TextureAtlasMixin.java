/*
 * Hooks the end of TextureAtlas.upload so that each atlas the game builds is handed to the texture
 * tracker, along with the width and height from its sprite-loader preparations.
 */
package welmemex.mixin.client;

import net.minecraft.client.renderer.texture.SpriteLoader;
import net.minecraft.client.renderer.texture.TextureAtlas;

import welmemex.texture.TextureInspectionUtil;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(TextureAtlas.class)
public abstract class TextureAtlasMixin {
	@Inject(method = "upload", at = @At("TAIL"))
	private void welmemex$trackUpload(SpriteLoader.Preparations preparations, CallbackInfo ci) {
		// TextureTrackingTest expects an atlas tracked this way to be flagged as an atlas even
		// when its path has no atlas folder.
		TextureInspectionUtil.trackAtlasTexture((TextureAtlas) (Object) this, preparations.width(), preparations.height());
	}
}
