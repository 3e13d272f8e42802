/*
 * Runs texture-load jobs on two daemon worker threads and counts jobs that were submitted but have
 * not finished. Callers can poll that count to see how much background loading is outstanding.
 */
package welmemex.scheduler;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class TextureLoadExecutor {
	private static final TextureLoadExecutor INSTANCE = new TextureLoadExecutor();
	private static final int THREAD_COUNT = 2;

	private final AtomicInteger pendingLoadCount = new AtomicInteger();
	private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT, new TextureLoadThreadFactory());

	private TextureLoadExecutor() {
	}

	public static TextureLoadExecutor getInstance() {
		return INSTANCE;
	}

	public void execute(Runnable task) {
		Objects.requireNonNull(task, "task");
		// The count is raised before submission so a fast task cannot decrement first; if the pool
		// rejects the task, the catch undoes the increment and rethrows.
		this.pendingLoadCount.incrementAndGet();
		try {
			this.executor.execute(() -> {
				try {
					task.run();
				} finally {
					// The finally lowers the count even when the task throws, so failed loads
					// don't leave it inflated.
					this.pendingLoadCount.decrementAndGet();
				}
			});
		} catch (RuntimeException exception) {
			this.pendingLoadCount.decrementAndGet();
			throw exception;
		}
	}

	public int getPendingLoadCount() {
		return Math.max(0, this.pendingLoadCount.get());
	}

	private static final class TextureLoadThreadFactory implements ThreadFactory {
		private static final AtomicInteger THREAD_COUNTER = new AtomicInteger();

		@Override
		public Thread newThread(Runnable runnable) {
			Thread thread = new Thread(runnable, "welmemex-texture-load-" + THREAD_COUNTER.incrementAndGet());
			// Daemon threads don't keep the JVM running at shutdown.
			thread.setDaemon(true);
			return thread;
		}
	}
}
