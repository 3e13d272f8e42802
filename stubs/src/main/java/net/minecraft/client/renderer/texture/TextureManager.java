package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Stand-in for Minecraft's TextureManager: textures by id, ticked textures, and reloading on a resource reload.
 */
public class TextureManager implements ResourceManagerReloadListener {
	private final Map<Identifier, AbstractTexture> byPath = new HashMap<>();
	private final Set<TickableTexture> tickableTextures = new HashSet<>();
	private final ResourceManager resourceManager;

	public TextureManager(ResourceManager resourceManager) {
		this.resourceManager = resourceManager;
	}

	public void register(Identifier id, AbstractTexture texture) {
		// A texture replaced under the same id stays open and ticked in this stub, unlike
		// Minecraft, which closes the old one.
		this.byPath.put(id, texture);
		if (texture instanceof TickableTexture tickableTexture) {
			this.tickableTextures.add(tickableTexture);
		}
	}

	public AbstractTexture getTexture(Identifier id) {
		AbstractTexture texture = this.byPath.get(id);
		if (texture != null) {
			return texture;
		}

		ReloadableTexture reloadableTexture = new ReloadableTexture(id);
		this.register(id, reloadableTexture);
		this.load(reloadableTexture);
		return reloadableTexture;
	}

	@Override
	public void onResourceManagerReload(ResourceManager manager) {
		for (AbstractTexture texture : List.copyOf(this.byPath.values())) {
			if (texture instanceof ReloadableTexture reloadableTexture) {
				this.load(reloadableTexture);
			}
		}
	}

	private void load(ReloadableTexture texture) {
		try {
			TextureContents contents = texture.loadContents(this.resourceManager);
			texture.apply(contents);
			contents.image().close();
		} catch (IOException exception) {
			// The game draws its missing texture in its place.
		}
	}
}
