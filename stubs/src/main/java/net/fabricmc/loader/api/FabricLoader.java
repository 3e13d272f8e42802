package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.loader.impl.launch.MixinClassLoader;
import net.minecraft.client.Minecraft;

/**
 * Stand-in for Fabric Loader's FabricLoader: the config dir of the game dir, and the entrypoints of fabric.mod.json.
 */
public final class FabricLoader {
	private static final FabricLoader INSTANCE = new FabricLoader();

	private FabricLoader() {
	}

	public static FabricLoader getInstance() {
		return INSTANCE;
	}

	public Path getConfigDir() {
		return Minecraft.getInstance().gameDirectory.resolve("config");
	}

	public <T> List<T> getEntrypoints(String key, Class<T> type) {
		List<T> entrypoints = new ArrayList<>();
		for (JsonObject mod : MixinClassLoader.readModJsons()) {
			JsonObject modEntrypoints = mod.getAsJsonObject("entrypoints");
			if (modEntrypoints == null || !modEntrypoints.has(key)) {
				continue;
			}

			// Each entry must be a plain class name here; Fabric Loader also takes objects with an
			// adapter and a value, and Class::member references.
			for (JsonElement className : modEntrypoints.getAsJsonArray(key)) {
				try {
					Class<?> entrypointClass = Class.forName(className.getAsString(), true, FabricLoader.class.getClassLoader());
					entrypoints.add(type.cast(entrypointClass.getConstructor().newInstance()));
				} catch (ReflectiveOperationException exception) {
					throw new IllegalStateException("Could not create entrypoint " + className, exception);
				}
			}
		}

		return entrypoints;
	}
}
