/*
 * Accepts texture upload tasks from any thread and runs them on the client thread, a bounded
 * number per tick. A texture id can have only one pending task at a time. processTick() passes the
 * runtime's current reload generation, so stale tasks discard themselves, and discardAll() empties
 * the queue on reload.
 */
package welmemex.scheduler;

import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import welmemex.config.WelmemexConfig;
import welmemex.runtime.WelmemexRuntime;

public final class TextureUploadQueue {
	private final WelmemexConfig config;
	private final Queue<TextureUploadTask> pendingUploads = new ConcurrentLinkedQueue<>();
	/**
	 * Ids of pending tasks; an id is removed once its task has executed or been discarded, so it
	 * can be queued again.
	 */
	private final Set<Identifier> queuedTextureIds = ConcurrentHashMap.newKeySet();

	public TextureUploadQueue(WelmemexConfig config) {
		this.config = Objects.requireNonNull(config, "config");
	}

	public boolean enqueue(TextureUploadTask task) {
		Objects.requireNonNull(task, "task");

		Identifier id = task.getId();
		// A null id skips deduplication, so any number of id-less tasks can be queued.
		if (id != null && !this.queuedTextureIds.add(id)) {
			return false;
		}

		this.pendingUploads.add(task);
		return true;
	}

	public void processTick() {
		Minecraft client = Minecraft.getInstance();
		if (client == null) {
			return;
		}

		// When called from another thread, the work is reposted to the client thread and this call
		// returns at once.
		if (!client.isSameThread()) {
			client.execute(this::processTick);
			return;
		}

		// A limit of 0 or below still runs one task per tick; with a limit of 3 and 5 queued
		// tasks, 2 wait for the next tick.
		int maxUploads = Math.max(1, this.config.maxUploadsPerTick);
		long currentReloadGeneration = WelmemexRuntime.getInstance().getResourceReloadGeneration();
		for (int processed = 0; processed < maxUploads; processed++) {
			TextureUploadTask task = this.pendingUploads.poll();
			if (task == null) {
				return;
			}

			try {
				task.execute(currentReloadGeneration);
			} finally {
				// The finally clears the id even if the upload action throws, so a failed texture
				// can still be queued again.
				clearQueued(task.getId());
			}
		}
	}

	public void discardAll() {
		TextureUploadTask task;
		while ((task = this.pendingUploads.poll()) != null) {
			try {
				task.discard();
			} finally {
				clearQueued(task.getId());
			}
		}
	}

	public int size() {
		return this.pendingUploads.size();
	}

	private void clearQueued(Identifier id) {
		if (id != null) {
			this.queuedTextureIds.remove(id);
		}
	}
}
