/*
 * Singleton that holds the client-side texture-management state. init() builds the config,
 * registry, residency manager and upload queue once. onClientTick() advances a tick counter, runs
 * uploads, then updates residency. onResourceReload() bumps a generation number and clears queued
 * uploads, tracking and the placeholder. Both event methods do nothing until init() has run, and
 * the getters return null before then.
 */
package welmemex.runtime;

import welmemex.Welmemex;
import welmemex.config.WelmemexConfig;
import welmemex.scheduler.TextureUploadQueue;
import welmemex.texture.PlaceholderTexture;
import welmemex.texture.TextureRegistry;
import welmemex.texture.TextureResidencyManager;

public final class WelmemexRuntime {
	private static final WelmemexRuntime INSTANCE = new WelmemexRuntime();

	private WelmemexConfig config;
	private TextureRegistry textureRegistry;
	private TextureResidencyManager textureResidencyManager;
	private TextureUploadQueue textureUploadQueue;
	private long currentTick;
	/**
	 * Counts resource reloads; upload tasks compare their stored generation with it, so work
	 * queued before a reload is discarded instead of run.
	 */
	private long resourceReloadGeneration;
	private boolean initialized;

	private WelmemexRuntime() {
	}

	public static WelmemexRuntime getInstance() {
		return INSTANCE;
	}

	public void init() {
		if (this.initialized) {
			return;
		}

		this.config = WelmemexConfig.load();
		this.textureRegistry = TextureRegistry.getInstance();
		this.textureResidencyManager = new TextureResidencyManager(this.config, this.textureRegistry);
		this.textureUploadQueue = new TextureUploadQueue(this.config);
		// Registers the placeholder early; if this runs off the client thread, it only reposts the
		// registration to that thread.
		PlaceholderTexture.getInstance().ensureRegistered();
		this.currentTick = 0L;
		this.resourceReloadGeneration = 0L;
		this.initialized = true;
	}

	public void onClientTick() {
		if (!this.initialized) {
			return;
		}

		// The counter is 1 during the first processed tick, and the residency manager sees it only
		// after that tick's uploads have run.
		this.currentTick++;
		this.textureUploadQueue.processTick();
		this.textureResidencyManager.onClientTick(this.currentTick);
	}

	public void onResourceReload() {
		if (!this.initialized) {
			return;
		}

		// Incremented before the queue is drained, so any task still built with the old generation
		// fails its check in TextureUploadTask.execute.
		this.resourceReloadGeneration++;
		this.textureUploadQueue.discardAll();
		this.textureRegistry.clearForResourceReload();
		PlaceholderTexture.getInstance().resetForResourceReload();
		Welmemex.LOGGER.info("Welmemex reset texture tracking for client resource reload (generation {}).", this.resourceReloadGeneration);
	}

	public long getCurrentTick() {
		return this.currentTick;
	}

	public long getResourceReloadGeneration() {
		return this.resourceReloadGeneration;
	}

	public WelmemexConfig getConfig() {
		return this.config;
	}

	public TextureRegistry getTextureRegistry() {
		return this.textureRegistry;
	}

	public TextureResidencyManager getTextureResidencyManager() {
		return this.textureResidencyManager;
	}

	public TextureUploadQueue getTextureUploadQueue() {
		return this.textureUploadQueue;
	}
}
