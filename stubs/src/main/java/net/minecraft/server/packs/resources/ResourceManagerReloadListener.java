package net.minecraft.server.packs.resources;

/**
 * Stand-in for Minecraft's ResourceManagerReloadListener.
 */
public interface ResourceManagerReloadListener {
	void onResourceManagerReload(ResourceManager manager);
}
