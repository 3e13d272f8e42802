/*
 * Static hooks that keep the texture registry in step with the game's textures. The registration,
 * use, reload and atlas hooks all go through prepareTrackedTexture, which marks the entry HOT and
 * clears its placeholder, promotion and load flags, so any of them undoes a demotion.
 * resolveTextureForRendering swaps in the placeholder for entries still marked as using it. Sizes
 * come from DynamicTexture pixels, reloaded contents or atlas dimensions. canSafelyDemote is the
 * demoter's check and captures the pixels as it runs.
 */
package welmemex.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.ReloadableTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.resources.Identifier;

import welmemex.Welmemex;
import welmemex.runtime.WelmemexRuntime;

public final class TextureInspectionUtil {
	private TextureInspectionUtil() {
	}

	public static void trackRegisteredTexture(Identifier id, AbstractTexture texture) {
		// The placeholder's own id is never tracked, so registering it creates no entry that could
		// itself be demoted.
		if (id == null || texture == null || PlaceholderTexture.getInstance().isPlaceholderIdentifier(id)) {
			return;
		}

		TrackedTexture trackedTexture = prepareTrackedTexture(id, texture);
		logTrackedTexture(trackedTexture, true);
	}

	public static void trackTextureUsage(Identifier id, AbstractTexture texture) {
		if (id == null) {
			return;
		}

		long currentTick = WelmemexRuntime.getInstance().getCurrentTick();
		// A use of the placeholder under a tracked id means that texture was demoted: the use is
		// recorded and promotion is requested unless the entry is HOT, without resetting it.
		// Untracked ids are ignored.
		if (PlaceholderTexture.getInstance().isPlaceholderTexture(texture)) {
			TrackedTexture trackedTexture = TextureRegistry.getInstance().get(id);
			if (trackedTexture != null) {
				trackedTexture.setUsingPlaceholder(true);
				trackedTexture.markUsed(currentTick);
				if (trackedTexture.getState() != ResidencyState.HOT) {
					TexturePromoter.getInstance().requestPromotion(trackedTexture);
				}
			}
			return;
		}

		if (texture == null) {
			return;
		}

		// Any use of a real texture re-marks it HOT through prepareTrackedTexture, even if it was
		// demoted before.
		TrackedTexture trackedTexture = prepareTrackedTexture(id, texture);
		trackedTexture.markUsed(currentTick);
	}

	public static void trackReloadedTexture(ReloadableTexture texture, TextureContents contents) {
		if (texture == null || contents == null) {
			return;
		}

		TrackedTexture trackedTexture = prepareTrackedTexture(texture.resourceId(), texture);
		NativeImage image = contents.image();
		if (image != null) {
			trackedTexture.setWidth(image.getWidth());
			trackedTexture.setHeight(image.getHeight());
			trackedTexture.setEstimatedBytes(TextureMemoryEstimator.estimateBytes(image.getWidth(), image.getHeight()));
		}
		// The reloaded image is read only for its size; this overrides whatever CPU image
		// prepareTrackedTexture captured.
		trackedTexture.setCpuImage(null);
	}

	public static void trackAtlasTexture(TextureAtlas texture, int width, int height) {
		if (texture == null) {
			return;
		}

		TrackedTexture trackedTexture = prepareTrackedTexture(texture.location(), texture);
		trackedTexture.setAtlasTexture(true);
		// Sizes of zero or below keep earlier values; the atlas flag set above also makes
		// demoteToCold refuse this texture.
		if (width > 0 && height > 0) {
			trackedTexture.setWidth(width);
			trackedTexture.setHeight(height);
			trackedTexture.setEstimatedBytes(TextureMemoryEstimator.estimateBytes(width, height));
		}
	}

	public static AbstractTexture resolveTextureForRendering(Identifier id, AbstractTexture vanillaTexture) {
		if (id == null) {
			return vanillaTexture;
		}

		TrackedTexture trackedTexture = TextureRegistry.getInstance().get(id);
		// Entries marked as using the placeholder render it instead; untracked ids and unmarked
		// entries get the vanilla texture. getTexture throws IllegalStateException if the
		// placeholder could not be created yet, for example off the client thread.
		if (trackedTexture != null && trackedTexture.isUsingPlaceholder()) {
			PlaceholderTexture placeholderTexture = PlaceholderTexture.getInstance();
			placeholderTexture.ensureRegistered();
			return placeholderTexture.getTexture();
		}

		return vanillaTexture;
	}

	public static boolean canSafelyDemote(TrackedTexture trackedTexture) {
		if (trackedTexture == null) {
			return false;
		}

		AbstractTexture texture = trackedTexture.getGpuTexture();
		// Only a DynamicTexture that still holds pixels can be demoted, and the size is filled in
		// only while width or height is unknown (0 or below).
		if (texture instanceof DynamicTexture nativeImageBackedTexture) {
			NativeImage image = nativeImageBackedTexture.getPixels();
			if (image == null) {
				return false;
			}

			trackedTexture.setCpuImage(image);
			if (trackedTexture.getWidth() <= 0 || trackedTexture.getHeight() <= 0) {
				trackedTexture.setWidth(image.getWidth());
				trackedTexture.setHeight(image.getHeight());
				trackedTexture.setEstimatedBytes(TextureMemoryEstimator.estimateBytes(image.getWidth(), image.getHeight()));
			}

			return true;
		}

		return false;
	}

	private static TrackedTexture prepareTrackedTexture(Identifier id, AbstractTexture texture) {
		TextureRegistry registry = TextureRegistry.getInstance();
		TrackedTexture trackedTexture = registry.getOrCreate(id);
		trackedTexture.setGpuTexture(texture);
		// A fresh registration or use of the real texture cancels placeholder use, pending
		// promotion or load, and the failure-log flags.
		trackedTexture.setUsingPlaceholder(false);
		trackedTexture.setPromotionQueued(false);
		trackedTexture.setPromotionFailureLogged(false);
		trackedTexture.setLoadQueued(false);
		trackedTexture.setLoadFailureLogged(false);
		trackedTexture.setState(ResidencyState.HOT);
		// The critical and atlas flags are ORed with their old values, so once set they stay set
		// through every later re-tracking.
		trackedTexture.setCritical(trackedTexture.isCritical() || TextureRegistry.isLikelyCritical(id));
		trackedTexture.setAtlasTexture(trackedTexture.isAtlasTexture() || TextureRegistry.isLikelyAtlasTexture(id));

		if (texture instanceof DynamicTexture nativeImageBackedTexture) {
			NativeImage image = nativeImageBackedTexture.getPixels();
			trackedTexture.setCpuImage(image);
			if (image != null) {
				trackedTexture.setWidth(image.getWidth());
				trackedTexture.setHeight(image.getHeight());
				trackedTexture.setEstimatedBytes(TextureMemoryEstimator.estimateBytes(image.getWidth(), image.getHeight()));
			}
		} else {
			// Other texture types keep no CPU image, and their recorded size is left unchanged.
			trackedTexture.setCpuImage(null);
		}

		return trackedTexture;
	}

	private static void logTrackedTexture(TrackedTexture trackedTexture, boolean loggableChange) {
		// The entry is formatted only when debug logging is enabled.
		if (!loggableChange || !Welmemex.LOGGER.isDebugEnabled()) {
			return;
		}

		Welmemex.LOGGER.debug(
			"Welmemex tracking texture {} [{}x{}, {}, critical={}, atlas={}, placeholder={}]",
			trackedTexture.getId(),
			trackedTexture.getWidth(),
			trackedTexture.getHeight(),
			TextureMemoryEstimator.formatMegabytes(trackedTexture.getEstimatedBytes()),
			trackedTexture.isCritical(),
			trackedTexture.isAtlasTexture(),
			trackedTexture.isUsingPlaceholder()
		);
	}
}
