/*
 * Demotes tracked textures in two steps on the client thread. demoteToWarm releases a texture's
 * GPU storage and marks it to be drawn with the placeholder, while its pixels stay in memory.
 * demoteToCold requires that WARM state and then drops the CPU pixels too, but only if the texture
 * can be read back from resources. Each method returns false and changes nothing in the tracker
 * when a precondition fails. Both first confirm that the texture manager still maps the id to the
 * expected texture.
 */
package welmemex.texture;

import java.util.Objects;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TickableTexture;

import welmemex.mixin.client.AbstractTextureInvoker;
import welmemex.mixin.client.TextureManagerAccessor;

public final class TextureDemoter {
	public boolean demoteToWarm(TrackedTexture trackedTexture) {
		Objects.requireNonNull(trackedTexture, "trackedTexture");

		Minecraft client = Minecraft.getInstance();
		if (client == null || !client.isSameThread()) {
			return false;
		}

		if (trackedTexture.isCritical() || trackedTexture.isUsingPlaceholder()) {
			return false;
		}

		// This check also stores the DynamicTexture's pixels as the tracked CPU image and fills in
		// an unknown size, so it has effects even if a later check fails.
		if (!TextureInspectionUtil.canSafelyDemote(trackedTexture)) {
			return false;
		}

		AbstractTexture texture = trackedTexture.getGpuTexture();
		if (texture == null || PlaceholderTexture.getInstance().isPlaceholderTexture(texture)) {
			return false;
		}

		TextureManagerAccessor accessor = (TextureManagerAccessor) client.getTextureManager();
		AbstractTexture mappedTexture = accessor.welmemex$getTextures().get(trackedTexture.getId());
		// Comparing identities leaves alone a texture that was replaced or registered again under
		// the same id.
		if (mappedTexture != texture) {
			return false;
		}

		releaseGpuResources(texture);
		// Removing the texture from the manager's tick listeners stops a released texture from
		// being ticked.
		removeTickListenerIfNeeded(accessor.welmemex$getTickListeners(), texture);
		trackedTexture.setPromotionQueued(false);
		trackedTexture.setPromotionFailureLogged(false);
		// With this flag set, resolveTextureForRendering substitutes the placeholder, and the next
		// use requests promotion.
		trackedTexture.setUsingPlaceholder(true);
		trackedTexture.setState(ResidencyState.WARM);
		return true;
	}

	public boolean demoteToCold(TrackedTexture trackedTexture) {
		Objects.requireNonNull(trackedTexture, "trackedTexture");

		Minecraft client = Minecraft.getInstance();
		if (client == null || !client.isSameThread()) {
			return false;
		}

		if (trackedTexture.isCritical() || trackedTexture.isAtlasTexture()
			|| trackedTexture.getState() != ResidencyState.WARM
			|| !trackedTexture.isUsingPlaceholder()
			|| trackedTexture.isPromotionQueued()
			|| trackedTexture.isLoadQueued()
			|| !trackedTexture.hasCpuImage()) {
			return false;
		}

		TextureManagerAccessor accessor = (TextureManagerAccessor) client.getTextureManager();
		AbstractTexture mappedTexture = accessor.welmemex$getTextures().get(trackedTexture.getId());
		if (!(mappedTexture instanceof DynamicTexture nativeImageTexture)) {
			return false;
		}

		// A backing resource under the same id is required, so pixels are dropped only for
		// textures that can be loaded again; generated textures without one stay WARM.
		if (client.getResourceManager().getResource(trackedTexture.getId()).isEmpty()) {
			return false;
		}

		// Drops the pixel reference in both the texture and the tracker, and the tracker also
		// forgets its GPU texture, so it keeps neither for this id.
		nativeImageTexture.setPixels(null);
		trackedTexture.setCpuImage(null);
		trackedTexture.setGpuTexture(null);
		trackedTexture.setState(ResidencyState.COLD);
		trackedTexture.setPromotionFailureLogged(false);
		trackedTexture.setLoadFailureLogged(false);
		return true;
	}

	private static void removeTickListenerIfNeeded(Set<TickableTexture> tickListeners, AbstractTexture texture) {
		if (texture instanceof TickableTexture tickListener) {
			tickListeners.remove(tickListener);
		}
	}

	private static void releaseGpuResources(AbstractTexture texture) {
		((AbstractTextureInvoker) texture).welmemex$invokeReleaseTextures();
	}
}
