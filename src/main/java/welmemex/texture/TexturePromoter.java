/*
 * Brings textures that are showing a placeholder back to full GPU residency. requestPromotion
 * takes a warm path when a CPU copy of the pixels is still held, queueing an upload task that
 * later runs on the client thread. Otherwise it takes a cold path: the image is first read from
 * the resource manager on the load executor, then the same kind of client-thread upload is queued.
 * Both paths re-check the texture's state, its placeholder flag and the texture manager's mapping
 * right before uploading, because these can change while a task waits. The loadQueued and
 * promotionQueued flags are checked before any work is queued and cleared when that work ends, so
 * a texture with a load or upload already pending is skipped.
 */
package welmemex.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.renderer.texture.TickableTexture;
import net.minecraft.server.packs.resources.ResourceManager;

import welmemex.Welmemex;
import welmemex.mixin.client.DynamicTextureInvoker;
import welmemex.mixin.client.TextureManagerAccessor;
import welmemex.runtime.WelmemexRuntime;
import welmemex.scheduler.TextureLoadExecutor;
import welmemex.scheduler.TextureUploadTask;

public final class TexturePromoter {
    /**
     * Single shared instance; TextureResidencyManager obtains it through getInstance.
     */
    private static final TexturePromoter INSTANCE = new TexturePromoter();

    private TexturePromoter() {
    }

    public static TexturePromoter getInstance() {
        return INSTANCE;
    }

    /**
     * Null is ignored. Holding a CPU image picks the path, not the residency state. Each path
     * still rejects a texture whose state does not match it: the warm path needs WARM and the cold
     * path needs COLD.
     */
    public void requestPromotion(TrackedTexture trackedTexture) {
        if (trackedTexture == null) {
            return;
        }

        if (trackedTexture.hasCpuImage()) {
            requestWarmPromotion(trackedTexture);
            return;
        }

        requestColdPromotion(trackedTexture);
    }

    private void requestWarmPromotion(TrackedTexture trackedTexture) {
        // A texture already waiting in the upload queue is skipped, as is one that fails any of
        // the warm preconditions.
        if (trackedTexture.isPromotionQueued() || !canPromoteFromCpuImage(trackedTexture)) {
            return;
        }

        // The reload generation at request time is stored in the task, tying it to the resource
        // set it was requested under.
        long reloadGeneration = WelmemexRuntime.getInstance().getResourceReloadGeneration();
        if (WelmemexRuntime.getInstance().getTextureUploadQueue().enqueue(new TextureUploadTask(
                trackedTexture.getId(),
                trackedTexture.getCpuImage(),
                () -> promoteFromCpuImageOnClientThread(trackedTexture),
                "promote:warm:" + trackedTexture.getId(),
                reloadGeneration,
                false
        ))) {
            // The queued flag is set only when the queue accepts the task. A refused enqueue
            // leaves the texture free to be requested again on a later evaluation.
            trackedTexture.setPromotionQueued(true);
        }
    }

    private void requestColdPromotion(TrackedTexture trackedTexture) {
        Minecraft client = Minecraft.getInstance();
        // Either flag means work for this texture is already pending, on the load executor or in
        // the upload queue.
        if (client == null || trackedTexture.isLoadQueued() || trackedTexture.isPromotionQueued()) {
            return;
        }

        if (!canPromoteFromReload(client, trackedTexture)) {
            return;
        }
        // The resource manager is read here and handed to the background load, which never calls
        // Minecraft.getInstance() itself.
        ResourceManager resourceManager = client.getResourceManager();

        long reloadGeneration = WelmemexRuntime.getInstance().getResourceReloadGeneration();
        // loadQueued is set before submitting, so a second request that arrives before the
        // background task starts is refused. loadColdTexture clears it in its finally block.
        trackedTexture.setLoadQueued(true);
        TextureLoadExecutor.getInstance().execute(() -> loadColdTexture(trackedTexture, resourceManager, reloadGeneration));
    }

    /**
     * All six conditions must hold. The GPU texture must be a DynamicTexture because promotion
     * recreates and uploads it as one.
     */
    private boolean canPromoteFromCpuImage(TrackedTexture trackedTexture) {
        return trackedTexture.getState() == ResidencyState.WARM
                && trackedTexture.isUsingPlaceholder()
                && !trackedTexture.isCritical()
                && !trackedTexture.isAtlasTexture()
                && trackedTexture.hasCpuImage()
                && trackedTexture.getGpuTexture() instanceof DynamicTexture;
    }

    /**
     * Unlike the warm check, this looks at the object in the texture manager's own map rather than
     * the tracked GPU texture, because the cold path puts pixels into whatever DynamicTexture is
     * registered under the id. It also requires that the resource manager can still find the id,
     * so a texture with no backing resource is never queued for loading.
     */
    private boolean canPromoteFromReload(Minecraft client, TrackedTexture trackedTexture) {
        if (trackedTexture.getState() != ResidencyState.COLD || !trackedTexture.isUsingPlaceholder()
                || trackedTexture.isCritical() || trackedTexture.isAtlasTexture()) {
            return false;
        }

        AbstractTexture mappedTexture = ((TextureManagerAccessor) client.getTextureManager())
                .welmemex$getTextures()
                .get(trackedTexture.getId());
        return mappedTexture instanceof DynamicTexture && client.getResourceManager().getResource(trackedTexture.getId()).isPresent();
    }

    private void promoteFromCpuImageOnClientThread(TrackedTexture trackedTexture) {
        try {
            Minecraft client = Minecraft.getInstance();
            // The request-time checks are repeated because the task runs later. isSameThread keeps
            // any thread other than the client thread from touching render state.
            if (client == null || !client.isSameThread() || !canPromoteFromCpuImage(trackedTexture)) {
                return;
            }

            AbstractTexture texture = trackedTexture.getGpuTexture();
            if (!(texture instanceof DynamicTexture nativeImageTexture)) {
                return;
            }

            TextureManagerAccessor accessor = (TextureManagerAccessor) client.getTextureManager();
            AbstractTexture mappedTexture = accessor.welmemex$getTextures().get(trackedTexture.getId());
            // If the manager now maps a different object, the tracked reference is stale. A real
            // replacement, meaning neither null nor the placeholder, is adopted as HOT with no
            // upload; otherwise nothing changes.
            if (mappedTexture != texture) {
                if (mappedTexture != null && !PlaceholderTexture.getInstance().isPlaceholderTexture(mappedTexture)) {
                    trackedTexture.setGpuTexture(mappedTexture);
                    trackedTexture.setUsingPlaceholder(false);
                    trackedTexture.setState(ResidencyState.HOT);
                    trackedTexture.setPromotionFailureLogged(false);
                }
                return;
            }

            NativeImage image = trackedTexture.getCpuImage();
            // The upload goes ahead only when the DynamicTexture still holds exactly the cached
            // image (an identity check), so it never runs against a pixel buffer that has been
            // swapped for another.
            if (image == null || nativeImageTexture.getPixels() != image) {
                return;
            }

            recreateAndUploadTexture(trackedTexture, client.getTextureManager(), nativeImageTexture, image);
        } catch (Throwable throwable) {
            logPromotionFailure(trackedTexture, throwable);
            trackedTexture.setState(ResidencyState.WARM);
            trackedTexture.setUsingPlaceholder(true);
        } finally {
            trackedTexture.setPromotionQueued(false);
        }
    }

    /**
     * Runs on the load executor. Ownership of the loaded NativeImage is tracked through the local
     * image: while it is non-null the finally block closes it, and it is set to null once the
     * image is handed to the upload task.
     */
    private void loadColdTexture(TrackedTexture trackedTexture, ResourceManager resourceManager, long reloadGeneration) {
        NativeImage image = null;
        try {
            // These checks are repeated because the state may have changed while the task waited.
            // A different generation means a resource reload ran after the request, so the load is
            // abandoned.
            if (resourceManager == null || trackedTexture.getState() != ResidencyState.COLD
                    || !trackedTexture.isUsingPlaceholder() || trackedTexture.isCritical() || trackedTexture.isAtlasTexture()
                    || WelmemexRuntime.getInstance().getResourceReloadGeneration() != reloadGeneration) {
                return;
            }

            TextureContents contents = TextureContents.load(resourceManager, trackedTexture.getId());
            image = contents.image();
            // The generation is checked again after the read. An image read under an old
            // generation is closed by the finally block.
            if (image == null || WelmemexRuntime.getInstance().getResourceReloadGeneration() != reloadGeneration) {
                return;
            }

            NativeImage loadedImage = image;
            image = null;
            // promotionQueued is raised before enqueueing, so a promotion request made during the
            // hand-off is already refused.
            trackedTexture.setPromotionQueued(true);
            if (WelmemexRuntime.getInstance().getTextureUploadQueue().enqueue(new TextureUploadTask(
                    trackedTexture.getId(),
                    loadedImage,
                    () -> promoteFromReloadOnClientThread(trackedTexture, loadedImage),
                    "promote:cold:" + trackedTexture.getId(),
                    reloadGeneration,
                    true
            ))) {
                trackedTexture.setLoadFailureLogged(false);
            } else {
                // If the queue refuses the task, this method still owns the image and must close
                // it itself, because image was already cleared.
                trackedTexture.setPromotionQueued(false);
                loadedImage.close();
            }
        } catch (IOException | RuntimeException exception) {
            logLoadFailure(trackedTexture, exception);
        } finally {
            trackedTexture.setLoadQueued(false);
            if (image != null) {
                image.close();
            }
        }
    }

    /**
     * Takes ownership of image. It is closed on every early return and in the catch block.
     */
    private void promoteFromReloadOnClientThread(TrackedTexture trackedTexture, NativeImage image) {
        try {
            Minecraft client = Minecraft.getInstance();
            if (client == null || !client.isSameThread() || image == null
                    || trackedTexture.getState() != ResidencyState.COLD || !trackedTexture.isUsingPlaceholder()) {
                closeQuietly(image);
                return;
            }

            AbstractTexture mappedTexture = ((TextureManagerAccessor) client.getTextureManager())
                    .welmemex$getTextures()
                    .get(trackedTexture.getId());
            // The new pixels go into whatever DynamicTexture the manager currently maps to the id.
            // Any other kind of texture gets nothing, and the image is closed.
            if (!(mappedTexture instanceof DynamicTexture nativeImageTexture)) {
                closeQuietly(image);
                return;
            }

            // setPixels must come before recreateAndUploadTexture, which uploads the texture's
            // current pixels.
            nativeImageTexture.setPixels(image);
            recreateAndUploadTexture(trackedTexture, client.getTextureManager(), nativeImageTexture, image);
        } catch (Throwable throwable) {
            closeQuietly(image);
            logPromotionFailure(trackedTexture, throwable);
            // The texture reverts to COLD with the placeholder, so the next evaluation can queue a
            // fresh load.
            trackedTexture.setState(ResidencyState.COLD);
            trackedTexture.setUsingPlaceholder(true);
        } finally {
            trackedTexture.setPromotionQueued(false);
        }
    }

    /**
     * Last step of both paths, run on the client thread. The texture's creation method is called
     * through the invoker with the id as its label, then upload() sends the pixels. Only after
     * both succeed is the tracked texture recorded with this image as its CPU copy, taken off the
     * placeholder and marked HOT. Both failure-logged flags are reset, so a later failure is
     * reported again.
     */
    private void recreateAndUploadTexture(
            TrackedTexture trackedTexture,
            TextureManager textureManager,
            DynamicTexture nativeImageTexture,
            NativeImage image
    ) {
        ((DynamicTextureInvoker) nativeImageTexture).welmemex$invokeCreateTexture(() -> trackedTexture.getId().toString());

        nativeImageTexture.upload();
        // A tickable texture is added to the manager's tick listeners so it keeps updating after
        // promotion.
        addTickListenerIfNeeded(textureManager, nativeImageTexture);

        trackedTexture.setCpuImage(image);
        trackedTexture.setGpuTexture(nativeImageTexture);
        trackedTexture.setUsingPlaceholder(false);
        trackedTexture.setState(ResidencyState.HOT);
        trackedTexture.setPromotionFailureLogged(false);
        trackedTexture.setLoadFailureLogged(false);
    }

    private static void addTickListenerIfNeeded(TextureManager textureManager, AbstractTexture texture) {
        if (texture instanceof TickableTexture tickListener) {
            ((TextureManagerAccessor) textureManager).welmemex$getTickListeners().add(tickListener);
        }
    }

    private static void logPromotionFailure(TrackedTexture trackedTexture, Throwable throwable) {
        // Logged at most once per texture until a successful promotion resets the flag. When debug
        // logging is off the flag stays unset, so the first failure after debug is enabled is
        // still reported.
        if (Welmemex.LOGGER.isDebugEnabled() && !trackedTexture.isPromotionFailureLogged()) {
            Welmemex.LOGGER.debug(
                    "Failed to promote texture {} back to HOT; leaving placeholder active.",
                    trackedTexture.getId(),
                    throwable
            );
            trackedTexture.setPromotionFailureLogged(true);
        }
    }

    private static void logLoadFailure(TrackedTexture trackedTexture, Throwable throwable) {
        // Same once-per-texture rule as promotion failures, keyed on the separate load flag.
        if (Welmemex.LOGGER.isDebugEnabled() && !trackedTexture.isLoadFailureLogged()) {
            Welmemex.LOGGER.debug(
                    "Failed to reload cold texture {}; leaving it COLD with placeholder fallback.",
                    trackedTexture.getId(),
                    throwable
            );
            trackedTexture.setLoadFailureLogged(true);
        }
    }

    private static void closeQuietly(NativeImage image) {
        if (image != null) {
            image.close();
        }
    }
}
