/*
 * Helpers that drive the game in the tests. start writes a config and builds a client, and
 * register and writePng create textures in memory and on disk. tracked reads the tracker's entry.
 * tickTo, await and logOf advance ticks, wait for background loads and capture log output.
 */
package welmemex;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;

import welmemex.runtime.WelmemexRuntime;
import welmemex.texture.TextureRegistry;
import welmemex.texture.TrackedTexture;

/**
 * Starts the stand-in game on a game dir with a config, and plays the game's part in the tests.
 */
public final class TestGame {
	private TestGame() {
	}

	public static Minecraft start(Path gameDir, int vramBudgetMB, int maxUploadsPerTick, int warmTimeoutTicks, int coldTimeoutTicks, boolean debugOverlay) throws IOException {
		Files.createDirectories(gameDir.resolve("config"));
		// aggressiveMode is always written as false and shaderCompatibilityMode as true. The file
		// must be on disk before the Minecraft constructor runs, because that constructor loads
		// it.
		Files.writeString(gameDir.resolve("config/welmemex.json"), "{\"vramBudgetMB\": " + vramBudgetMB
			+ ", \"aggressiveMode\": false, \"maxUploadsPerTick\": " + maxUploadsPerTick
			+ ", \"warmTimeoutTicks\": " + warmTimeoutTicks + ", \"coldTimeoutTicks\": " + coldTimeoutTicks
			+ ", \"debugOverlay\": " + debugOverlay + ", \"shaderCompatibilityMode\": true}");
		return new Minecraft(gameDir);
	}

	public static Identifier id(String path) {
		return Identifier.fromNamespaceAndPath("test", path);
	}

	public static DynamicTexture register(Minecraft client, Identifier id, int width, int height) {
		// The image is blank, and the tests depend only on its width and height.
		DynamicTexture texture = new DynamicTexture(id::toString, new NativeImage(width, height, false));
		client.getTextureManager().register(id, texture);
		return texture;
	}

	public static void writePng(Path gameDir, Identifier id, int width, int height) {
		Path file = resource(gameDir, id);
		try {
			Files.createDirectories(file.getParent());
			ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB), "png", file.toFile());
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}
	}

	public static Path resource(Path gameDir, Identifier id) {
		// The game looks for file textures under resources/assets/<namespace>/<path> in the game
		// dir. writePng puts a PNG there, which makes the id loadable and reloadable from disk.
		return gameDir.resolve("resources/assets").resolve(id.getNamespace()).resolve(id.getPath());
	}

	public static TrackedTexture tracked(Identifier id) {
		return TextureRegistry.getInstance().get(id);
	}

	public static void tickTo(Minecraft client, long tick) {
		// Ticks until the runtime's counter reaches the target and does nothing if it is already
		// there. It relies on each client.tick() advancing that counter and would loop forever
		// otherwise.
		while (WelmemexRuntime.getInstance().getCurrentTick() < tick) {
			client.tick();
		}
	}

	/**
	 * Waits, without ticking, for the async loader, at most five seconds.
	 */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		// 250 tries of 20 ms make the five seconds. On timeout it simply returns, so the caller's
		// next assertion is what fails.
		for (int attempt = 0; attempt < 250 && !condition.getAsBoolean(); attempt++) {
			Thread.sleep(20);
		}
	}

	/**
	 * What the mod logs while the action runs.
	 */
	public static String logOf(Runnable action) {
		PrintStream standardError = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Only System.err is captured, which is where the mod's log lines land. The finally block
		// puts the real stream back even if the action throws.
		System.setErr(new PrintStream(log, true));
		try {
			action.run();
		} finally {
			System.setErr(standardError);
		}

		return log.toString();
	}
}
