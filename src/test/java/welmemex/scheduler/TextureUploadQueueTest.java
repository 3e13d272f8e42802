/*
 * Checks the upload queue. Promotions are spread over ticks at maxUploadsPerTick, and an id can
 * hold only one queued task. Tasks queued before a reload, or stamped with an older reload
 * generation, are dropped and their images closed without uploading. Both tests share one client
 * with a 128 MB budget and one upload a tick.
 */
package welmemex.scheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.NativeImage;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmemex.TestGame;
import welmemex.runtime.WelmemexRuntime;
import welmemex.texture.ResidencyState;
import welmemex.texture.TextureRegistry;

class TextureUploadQueueTest {
	@TempDir
	static Path gameDir;
	static Minecraft client;

	@BeforeAll
	static void start() throws Exception {
		client = TestGame.start(gameDir, 128, 1, 20, 600, false);
	}

	@Test
	void promotionsUploadAtMostMaxUploadsPerTick() {
		List<Identifier> ids = List.of(TestGame.id("textures/entity/a.png"), TestGame.id("textures/entity/b.png"),
			TestGame.id("textures/entity/c.png"), TestGame.id("textures/entity/d.png"), TestGame.id("textures/entity/e.png"));
		// Each 4096 × 2048 texture is estimated at about 42.7 MB (32 MB × 4/3), so five come to
		// about 213 MB. The pass at tick 40 is expected to demote two, leaving about 128 MB.
		ids.forEach(id -> TestGame.register(client, id, 4096, 2048));
		TestGame.tickTo(client, 40);
		assertEquals(2L, TextureRegistry.getInstance().countByState(ResidencyState.WARM));

		ids.forEach(client.getTextureManager()::getTexture);
		// Only the two WARM ids queue an upload.
		assertEquals(2, WelmemexRuntime.getInstance().getTextureUploadQueue().size());
		// With one upload a tick, the first tick promotes one texture and the second tick promotes
		// the other.
		client.tick();
		assertEquals(1L, TextureRegistry.getInstance().countByState(ResidencyState.WARM));
		client.tick();
		assertEquals(5L, TextureRegistry.getInstance().countByState(ResidencyState.HOT));
	}

	@Test
	void oneUploadAnIdAndUploadsFromBeforeAReloadAreDiscarded() {
		TextureUploadQueue queue = WelmemexRuntime.getInstance().getTextureUploadQueue();
		AtomicInteger uploads = new AtomicInteger();
		Identifier id = TestGame.id("textures/entity/queued.png");
		NativeImage queuedImage = new NativeImage(1, 1, false);
		long generation = WelmemexRuntime.getInstance().getResourceReloadGeneration();
		assertTrue(queue.enqueue(new TextureUploadTask(id, queuedImage, uploads::incrementAndGet, "first", generation, true)));
		assertFalse(queue.enqueue(new TextureUploadTask(id, null, uploads::incrementAndGet)));

		client.reloadResourcePacks();
		assertEquals(0, queue.size());
		// Closing a NativeImage nulls its pixels, so getPixel throwing shows that the reload
		// closed the queued image.
		assertThrows(IllegalStateException.class, () -> queuedImage.getPixel(0, 0));

		NativeImage lateImage = new NativeImage(1, 1, false);
		// The generation captured before the reload is now stale. The queue still accepts the
		// task, but the next tick discards it and closes its image, and the upload runnable never
		// runs.
		assertTrue(queue.enqueue(new TextureUploadTask(id, lateImage, uploads::incrementAndGet, "late", generation, true)));
		client.tick();
		assertThrows(IllegalStateException.class, () -> lateImage.getPixel(0, 0));
		assertEquals(0, uploads.get());
	}
}
