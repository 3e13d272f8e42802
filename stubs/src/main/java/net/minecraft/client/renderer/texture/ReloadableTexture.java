package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for Minecraft's ReloadableTexture: a texture loaded from its resource, again on each resource reload.
 */
public class ReloadableTexture extends AbstractTexture {
	private final Identifier resourceId;

	public ReloadableTexture(Identifier resourceId) {
		this.resourceId = resourceId;
	}

	public Identifier resourceId() {
		return this.resourceId;
	}

	public TextureContents loadContents(ResourceManager resourceManager) throws IOException {
		return TextureContents.load(resourceManager, this.resourceId);
	}

	public void apply(TextureContents contents) {
		this.doLoad(contents.image());
	}

	/**
	 * Only records id and size here; Minecraft creates and uploads a GPU texture instead.
	 */
	protected void doLoad(NativeImage image) {
		this.texture = this.resourceId + " " + image.getWidth() + "x" + image.getHeight();
	}
}
