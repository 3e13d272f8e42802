/*
 * Starts the client side by initializing the shared runtime, registering the resource reload
 * listener and debug overlay, and then driving the runtime from the client tick loop.
 */
package welmemex;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

import welmemex.debug.WelmemexDebugOverlay;
import welmemex.resource.WelmemexResourceReloadListener;
import welmemex.runtime.WelmemexRuntime;

/**
 * Client-side Fabric bootstrap for Welmemex.
 */
public final class WelmemexClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		Welmemex.LOGGER.info("Welmemex client initialization has started.");

		WelmemexRuntime runtime = WelmemexRuntime.getInstance();
		runtime.init();
		WelmemexResourceReloadListener.register();
		WelmemexDebugOverlay.register();
		// The runtime's tick handler runs once at the end of every client tick.
		ClientTickEvents.END_CLIENT_TICK.register(client -> runtime.onClientTick());
	}
}
