package net.minecraft.client;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.resource.v1.ResourceLoader;
import net.fabricmc.fabric.api.resource.v1.reloader.ResourceReloaderKeys;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Stand-in for Minecraft's client. Starting it creates the resource and texture managers, then runs the client
 * entrypoints of fabric.mod.json, as the game does. The rest is the game's part that the mod relies on: a tick,
 * drawing the HUD and reloading resources. Resources are read from the game dir's resources/assets/namespace/path.
 */
public class Minecraft {
	/**
	 * The GUI width is fixed here, unlike the game, where it follows the window size and GUI
	 * scale.
	 */
	private static final int GUI_WIDTH = 427;
	private static final DeltaTracker DELTA_TRACKER = new DeltaTracker() {
	};
	private static Minecraft instance;

	public final Path gameDirectory;
	public final Font font = new Font();
	public final Gui gui = new Gui();
	private final Thread clientThread = Thread.currentThread();
	private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	private final ResourceManager resourceManager;
	private final TextureManager textureManager;

	public Minecraft(Path gameDirectory) {
		instance = this;
		this.gameDirectory = gameDirectory;
		Path assets = gameDirectory.resolve("resources").resolve("assets");
		// Only this one directory is read, unlike the game, which stacks every enabled resource
		// pack.
		this.resourceManager = id -> {
			Path file = assets.resolve(id.getNamespace()).resolve(id.getPath());
			return Files.isRegularFile(file) ? Optional.of(new Resource(file)) : Optional.empty();
		};
		this.textureManager = new TextureManager(this.resourceManager);
		ResourceLoader.get(PackType.CLIENT_RESOURCES).registerReloadListener(ResourceReloaderKeys.Client.TEXTURES, this.textureManager);
		for (ClientModInitializer initializer : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
			initializer.onInitializeClient();
		}
	}

	public static Minecraft getInstance() {
		return instance;
	}

	public boolean isSameThread() {
		return Thread.currentThread() == this.clientThread;
	}

	/**
	 * Runs the task at once on the client thread, else on the client thread's next tick.
	 */
	public void execute(Runnable task) {
		if (this.isSameThread()) {
			task.run();
		} else {
			this.tasks.add(task);
		}
	}

	public TextureManager getTextureManager() {
		return this.textureManager;
	}

	public ResourceManager getResourceManager() {
		return this.resourceManager;
	}

	/**
	 * One client tick: the queued tasks, then the END_CLIENT_TICK handlers.
	 */
	public void tick() {
		Runnable task;
		while ((task = this.tasks.poll()) != null) {
			task.run();
		}

		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}

	/**
	 * Draws one frame of the HUD, each element in order, and returns the text drawn.
	 */
	public List<String> extractHud() {
		GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(GUI_WIDTH);
		for (HudElement element : HudElementRegistry.elements().values()) {
			element.extractRenderState(graphics, DELTA_TRACKER);
		}

		return graphics.drawnText();
	}

	public void reloadResourcePacks() {
		ResourceLoader.get(PackType.CLIENT_RESOURCES).reload(this.resourceManager);
	}
}
