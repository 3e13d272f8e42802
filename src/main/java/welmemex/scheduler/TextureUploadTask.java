/*
 * Bundles an upload action with a texture id, an image, a debug label and the reload generation it
 * was created in. execute() runs the action only if that generation still matches the current one.
 * Otherwise it behaves like discard(), which closes the image only when the task was built to own
 * it.
 */
package welmemex.scheduler;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Objects;

import net.minecraft.resources.Identifier;

public final class TextureUploadTask {
	private final Identifier id;
	private final NativeImage image;
	private final Runnable uploadAction;
	private final String debugLabel;
	private final long reloadGeneration;
	private final boolean closeImageOnDiscard;

	public TextureUploadTask(Identifier id, NativeImage image, Runnable uploadAction) {
		// Both shorter constructors record generation 0 and never close the image, so their tasks
		// run only while no resource reload has happened yet.
		this(id, image, uploadAction, id != null ? id.toString() : "unknown", 0L, false);
	}

	public TextureUploadTask(Identifier id, NativeImage image, Runnable uploadAction, String debugLabel) {
		this(id, image, uploadAction, debugLabel, 0L, false);
	}

	public TextureUploadTask(Identifier id, NativeImage image, Runnable uploadAction, String debugLabel, long reloadGeneration, boolean closeImageOnDiscard) {
		this.id = id;
		this.image = image;
		this.uploadAction = Objects.requireNonNull(uploadAction, "uploadAction");
		this.debugLabel = debugLabel != null ? debugLabel : "unknown";
		this.reloadGeneration = reloadGeneration;
		this.closeImageOnDiscard = closeImageOnDiscard;
	}

	public Identifier getId() {
		return this.id;
	}

	public NativeImage getImage() {
		return this.image;
	}

	public Runnable getUploadAction() {
		return this.uploadAction;
	}

	public String getDebugLabel() {
		return this.debugLabel;
	}

	public long getReloadGeneration() {
		return this.reloadGeneration;
	}

	public void execute(long currentReloadGeneration) {
		// A task made at generation 2 that executes after a reload has moved the runtime to 3 is
		// discarded instead of uploaded.
		if (this.reloadGeneration != currentReloadGeneration) {
			discard();
			return;
		}

		this.uploadAction.run();
	}

	public void discard() {
		if (this.closeImageOnDiscard && this.image != null) {
			this.image.close();
		}
	}
}
