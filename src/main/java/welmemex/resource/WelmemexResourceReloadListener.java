/*
 * Hooks texture tracking into client resource reloads. register() adds one shared listener to the
 * client-resources loader and orders it against the fonts, atlas and texture reloaders. Each
 * reload then asks the runtime to drop its texture tracking.
 */
package welmemex.resource;

import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.ResourceReloaderKeys;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

import welmemex.Welmemex;
import welmemex.runtime.WelmemexRuntime;

public final class WelmemexResourceReloadListener implements ResourceManagerReloadListener {
	private static final Identifier ID = Identifier.fromNamespaceAndPath(Welmemex.MOD_ID, "client_resources");
	private static final WelmemexResourceReloadListener INSTANCE = new WelmemexResourceReloadListener();

	/**
	 * Keeps repeated register() calls from adding the listener or its orderings twice; the flag is
	 * static and unsynchronized, so calls should come from one thread.
	 */
	private static boolean registered;

	private WelmemexResourceReloadListener() {
	}

	public static void register() {
		if (registered) {
			return;
		}

		ResourceLoader resourceLoader = ResourceLoader.get(PackType.CLIENT_RESOURCES);
		resourceLoader.registerReloadListener(ID, INSTANCE);
		// The Fabric ordering API runs its first key before its second, so tracking is reset
		// before fonts, atlases and textures reload and register their textures again.
		resourceLoader.addListenerOrdering(ID, ResourceReloaderKeys.Client.FONTS);
		resourceLoader.addListenerOrdering(ID, ResourceReloaderKeys.Client.ATLAS);
		resourceLoader.addListenerOrdering(ID, ResourceReloaderKeys.Client.TEXTURES);
		registered = true;
	}

	@Override
	public void onResourceManagerReload(ResourceManager manager) {
		WelmemexRuntime.getInstance().onResourceReload();
	}
}
