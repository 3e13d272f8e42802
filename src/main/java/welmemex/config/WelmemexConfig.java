/*
 * Loads, repairs and saves the JSON settings file in the loader's config directory, and keeps the
 * last loaded result as a static instance for the other subsystems. Loading starts from the field
 * defaults, overwrites each field independently from the file, and clamps numeric fields into
 * fixed ranges. Every missing, invalid or clamped value adds a note to a repair list, and a
 * non-empty list rewrites the file in its corrected form. get only works after load has run.
 */
package welmemex.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;

import welmemex.Welmemex;

/**
 * File-backed runtime configuration shared by the client subsystems.
 */
public final class WelmemexConfig {
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final Path CONFIG_PATH = FabricLoader.getInstance().getConfigDir().resolve("welmemex.json");

	private static WelmemexConfig instance;

	/**
	 * These defaults stay in force for any field the file omits or cannot convert, and for every
	 * field if the file cannot be parsed.
	 */
	public int vramBudgetMB = 1024;
	public boolean aggressiveMode = false;
	public int maxUploadsPerTick = 4;
	public int warmTimeoutTicks = 200;
	public int coldTimeoutTicks = 600;
	public boolean debugOverlay = false;
	public boolean shaderCompatibilityMode = true;

	public static WelmemexConfig load() {
		WelmemexConfig loadedConfig = new WelmemexConfig();
		List<String> repairs = new ArrayList<>();
		createConfigDirectory();

		// A missing file is written out with all defaults, and neither reading nor validation
		// runs.
		if (Files.notExists(CONFIG_PATH)) {
			instance = loadedConfig;
			loadedConfig.save();
			Welmemex.LOGGER.info("Created Welmemex config at {}", CONFIG_PATH);
		} else {
			try (Reader reader = Files.newBufferedReader(CONFIG_PATH, StandardCharsets.UTF_8)) {
				JsonElement parsedElement = JsonParser.parseReader(reader);
				if (parsedElement.isJsonObject()) {
					read(parsedElement.getAsJsonObject(), loadedConfig, repairs);
				} else {
					repairs.add("root must be a JSON object");
				}
			} catch (IOException | JsonParseException exception) {
				Welmemex.LOGGER.warn("Failed to read Welmemex config at {}, rewriting with defaults.", CONFIG_PATH, exception);
				repairs.add("file could not be parsed");
			}

			validate(loadedConfig, repairs);
			instance = loadedConfig;

			// When the file was already valid, no repairs are recorded and nothing is written
			// back. A save failure here is not caught, so it propagates out of load.
			if (!repairs.isEmpty()) {
				loadedConfig.save();
				Welmemex.LOGGER.warn("Repaired Welmemex config at {}: {}", CONFIG_PATH, String.join("; ", repairs));
			}
		}

		Welmemex.LOGGER.info("Loaded Welmemex config from {}", CONFIG_PATH);
		return loadedConfig;
	}

	public static WelmemexConfig get() {
		if (instance == null) {
			throw new IllegalStateException("Welmemex config has not been loaded yet.");
		}

		return instance;
	}

	public void save() {
		createConfigDirectory();

		try (Writer writer = Files.newBufferedWriter(CONFIG_PATH, StandardCharsets.UTF_8)) {
			// Gson writes the seven public instance fields; static fields such as the instance and
			// the path are left out.
			GSON.toJson(this, writer);
		} catch (IOException exception) {
			throw new IllegalStateException("Failed to save Welmemex config to " + CONFIG_PATH, exception);
		}
	}

	private static void createConfigDirectory() {
		try {
			Files.createDirectories(CONFIG_PATH.getParent());
		} catch (IOException exception) {
			throw new IllegalStateException("Failed to create config directory for Welmemex.", exception);
		}
	}

	/**
	 * Each key is read on its own, so one bad value does not stop the others from loading.
	 */
	private static void read(JsonObject root, WelmemexConfig config, List<String> repairs) {
		readInt(root, "vramBudgetMB", value -> config.vramBudgetMB = value, repairs);
		readBoolean(root, "aggressiveMode", value -> config.aggressiveMode = value, repairs);
		readInt(root, "maxUploadsPerTick", value -> config.maxUploadsPerTick = value, repairs);
		readInt(root, "warmTimeoutTicks", value -> config.warmTimeoutTicks = value, repairs);
		readInt(root, "coldTimeoutTicks", value -> config.coldTimeoutTicks = value, repairs);
		readBoolean(root, "debugOverlay", value -> config.debugOverlay = value, repairs);
		readBoolean(root, "shaderCompatibilityMode", value -> config.shaderCompatibilityMode = value, repairs);
	}

	private static void readInt(JsonObject root, String key, Consumer<Integer> setter, List<String> repairs) {
		JsonElement element = root.get(key);
		if (element == null || element.isJsonNull()) {
			repairs.add("missing " + key);
			return;
		}

		// Any conversion error keeps the field at its default and records the key as invalid
		// instead of failing the load.
		try {
			setter.accept(element.getAsInt());
		} catch (RuntimeException exception) {
			repairs.add("invalid " + key);
		}
	}

	private static void readBoolean(JsonObject root, String key, Consumer<Boolean> setter, List<String> repairs) {
		JsonElement element = root.get(key);
		if (element == null || element.isJsonNull()) {
			repairs.add("missing " + key);
			return;
		}

		try {
			setter.accept(element.getAsBoolean());
		} catch (RuntimeException exception) {
			repairs.add("invalid " + key);
		}
	}

	/**
	 * The warm timeout is clamped before the cold timeout because the warm value is the cold
	 * timeout's lower bound. For example, warm 300 and cold 250 give cold 300. The warm maximum of
	 * 2400 keeps that bound below 12000.
	 */
	private static void validate(WelmemexConfig config, List<String> repairs) {
		config.vramBudgetMB = clamp(config.vramBudgetMB, 128, 8192, "vramBudgetMB", repairs);
		config.maxUploadsPerTick = clamp(config.maxUploadsPerTick, 1, 32, "maxUploadsPerTick", repairs);
		config.warmTimeoutTicks = clamp(config.warmTimeoutTicks, 20, 2400, "warmTimeoutTicks", repairs);
		config.coldTimeoutTicks = clamp(config.coldTimeoutTicks, config.warmTimeoutTicks, 12000, "coldTimeoutTicks", repairs);
	}

	/**
	 * The value is limited to the range [min, max]. For example, vramBudgetMB 64 becomes 128 and
	 * records "clamped vramBudgetMB to 128". In-range values return unchanged and add no note.
	 */
	private static int clamp(int value, int min, int max, String key, List<String> repairs) {
		int clampedValue = Math.max(min, Math.min(max, value));
		if (clampedValue != value) {
			repairs.add("clamped " + key + " to " + clampedValue);
		}

		return clampedValue;
	}
}
