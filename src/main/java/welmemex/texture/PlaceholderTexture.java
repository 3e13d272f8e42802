/*
 * Lazily creates one 1x1 gray DynamicTexture and registers it under a fixed id, to stand in for
 * textures whose GPU data was released. Creation and registration happen on the client thread, and
 * calls from other threads are reposted there. A reset clears both the texture and the registered
 * flag, so the next ensureRegistered() builds and registers a fresh one.
 */
package welmemex.texture;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import welmemex.Welmemex;

public final class PlaceholderTexture {
	private static final PlaceholderTexture INSTANCE = new PlaceholderTexture();
	private static final Identifier IDENTIFIER = Identifier.fromNamespaceAndPath(Welmemex.MOD_ID, "placeholder/neutral_gray");
	private static final int GRAY_ARGB = 0xFF7F7F7F;

	private DynamicTexture texture;
	private boolean registered;

	private PlaceholderTexture() {
	}

	public static PlaceholderTexture getInstance() {
		return INSTANCE;
	}

	public Identifier getIdentifier() {
		return IDENTIFIER;
	}

	public synchronized AbstractTexture getTexture() {
		if (this.texture == null) {
			ensureRegistered();
		}

		// ensureRegistered() creates nothing when there is no client or when it runs off the
		// client thread (it only reposts), so the texture can still be null here.
		if (this.texture == null) {
			throw new IllegalStateException("Welmemex placeholder texture is not available yet.");
		}

		return this.texture;
	}

	public boolean isPlaceholderIdentifier(Identifier id) {
		return IDENTIFIER.equals(id);
	}

	public synchronized boolean isPlaceholderTexture(AbstractTexture texture) {
		// The comparison is by identity: only this exact instance counts, not another texture with
		// the same pixels.
		return this.texture != null && this.texture == texture;
	}

	public void ensureRegistered() {
		Minecraft client = Minecraft.getInstance();
		if (client == null) {
			return;
		}

		if (!client.isSameThread()) {
			client.execute(this::ensureRegistered);
			return;
		}

		synchronized (this) {
			if (this.texture == null) {
				this.texture = createTexture();
			}

			// Creating and registering are tracked separately, so a repeated call neither builds a
			// second texture nor registers it twice.
			if (this.registered) {
				return;
			}

			client.getTextureManager().register(IDENTIFIER, this.texture);
			this.registered = true;
		}
	}

	public void resetForResourceReload() {
		Minecraft client = Minecraft.getInstance();
		// With no client instance, the reset runs directly on the calling thread.
		if (client != null && !client.isSameThread()) {
			client.execute(this::resetForResourceReload);
			return;
		}

		synchronized (this) {
			this.texture = null;
			this.registered = false;
		}
	}

	private static DynamicTexture createTexture() {
		NativeImage image = new NativeImage(1, 1, false);
		image.setPixel(0, 0, GRAY_ARGB);
		return new DynamicTexture(() -> "welmemex_placeholder", image);
	}
}
