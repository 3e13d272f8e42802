package welmemex.example;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureContents;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/**
 * Plays the game's part on the stand-in game: five big textures are registered and looked up each frame; the sun
 * leaves the view for a while, the moon for longer, then the resources reload. The debug overlay is printed after each
 * residency policy pass (every 40 ticks), and in the frames where the sun and the moon come back
 * and where the resources reload.
 */
public final class WelmemexExample {
	private static final int TICK_MILLIS = 20;

	private WelmemexExample() {
	}

	public static void main(String[] args) throws IOException, InterruptedException {
		// args[0] must name the game directory; running without an argument throws before anything
		// is registered.
		Minecraft client = new Minecraft(Path.of(args[0]));
		TextureManager textureManager = client.getTextureManager();
		Identifier sky = register(client, "sky");
		Identifier clouds = register(client, "clouds");
		Identifier stars = register(client, "stars");
		Identifier sun = register(client, "sun");
		Identifier moon = register(client, "moon");

		for (int tick = 1; tick <= 200; tick++) {
			textureManager.getTexture(sky);
			textureManager.getTexture(clouds);
			textureManager.getTexture(stars);
			// The sun is not looked up in ticks 41 to 100, so it is gone for 60 ticks; the moon is
			// gone for 90, ticks 41 to 130.
			if (tick <= 40 || tick > 100) {
				textureManager.getTexture(sun);
			}
			if (tick <= 40 || tick > 130) {
				textureManager.getTexture(moon);
			}
			// Printed before client.tick(), so the overlay shows the frame of the lookup that
			// brings the texture back, before any policy pass.
			if (tick == 101 || tick == 131) {
				printHud(client);
			}
			if (tick == 170) {
				client.reloadResourcePacks();
				printHud(client);
			}

			client.tick();
			// Printed after client.tick(), so it shows the pass that ran on this tick.
			if (tick % 40 == 0) {
				printHud(client);
			}
			// Real time passes between ticks, so the async loader can finish; 200 ticks take about
			// four seconds.
			Thread.sleep(TICK_MILLIS);
		}
	}

	private static void printHud(Minecraft client) {
		System.out.println(String.join(" | ", client.extractHud()));
	}

	private static Identifier register(Minecraft client, String name) throws IOException {
		Identifier id = Identifier.fromNamespaceAndPath("welmemex_example", "textures/environment/" + name + ".png");
		DynamicTexture texture = new DynamicTexture(id::toString, TextureContents.load(client.getResourceManager(), id).image());
		client.getTextureManager().register(id, texture);
		return id;
	}
}
