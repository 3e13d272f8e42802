/*
 * Exercises WelmemexConfig.load against one shared config file, created once when the game starts.
 * Missing files and broken JSON are expected to be replaced by defaults. Valid files are read
 * without being rewritten, and bad keys are repaired, logged and saved back.
 */
package welmemex.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import welmemex.TestGame;
import welmemex.runtime.WelmemexRuntime;

class WelmemexConfigTest {
	@TempDir
	static Path gameDir;
	static Path configFile;

	@BeforeAll
	static void start() {
		// Building the game once creates config/welmemex.json with defaults, which the tests then
		// overwrite or delete.
		new Minecraft(gameDir);
		configFile = gameDir.resolve("config/welmemex.json");
	}

	@Test
	void missingFileIsCreatedWithDefaultsAndAPresentFileIsRead() throws IOException {
		assertEquals(1024, WelmemexRuntime.getInstance().getConfig().vramBudgetMB);
		Files.delete(configFile);
		WelmemexConfig.load();
		// savedConfig re-reads the file from disk, so these lines check what load wrote, not only
		// what it returned.
		assertEquals(1024, savedConfig().get("vramBudgetMB").getAsInt());
		assertEquals(600, savedConfig().get("coldTimeoutTicks").getAsInt());

		Files.writeString(configFile, "{\"vramBudgetMB\": 512, \"aggressiveMode\": true, \"maxUploadsPerTick\": 8,"
			+ " \"warmTimeoutTicks\": 100, \"coldTimeoutTicks\": 300, \"debugOverlay\": true, \"shaderCompatibilityMode\": false}");
		String before = Files.readString(configFile);
		WelmemexConfig config = WelmemexConfig.load();
		assertEquals(512, config.vramBudgetMB);
		assertTrue(config.aggressiveMode);
		assertEquals(8, config.maxUploadsPerTick);
		assertEquals(300, config.coldTimeoutTicks);
		assertFalse(config.shaderCompatibilityMode);
		// The test expects load to leave a file with every key valid byte-for-byte the same.
		assertEquals(before, Files.readString(configFile));
	}

	@Test
	void missingIllTypedAndOutOfRangeKeysAreRepairedAndSaved() throws IOException {
		// Each key hits a different repair. vramBudgetMB is above its range, maxUploadsPerTick has
		// the wrong type, and both timeouts are below range. aggressiveMode and
		// shaderCompatibilityMode are absent, and only debugOverlay is valid.
		Files.writeString(configFile, "{\"vramBudgetMB\": 99999, \"maxUploadsPerTick\": \"many\", \"warmTimeoutTicks\": 5,"
			+ " \"coldTimeoutTicks\": 10, \"debugOverlay\": true}");
		String log = TestGame.logOf(WelmemexConfig::load);

		WelmemexConfig config = WelmemexConfig.get();
		// Out-of-range numbers are expected to be clamped: 99999 to 8192, and 5 and 10 to 20. The
		// ill-typed count falls back to 4, and the missing shaderCompatibilityMode to true.
		assertEquals(8192, config.vramBudgetMB);
		assertEquals(4, config.maxUploadsPerTick);
		assertEquals(20, config.warmTimeoutTicks);
		assertEquals(20, config.coldTimeoutTicks);
		assertTrue(config.debugOverlay);
		assertTrue(config.shaderCompatibilityMode);
		assertEquals(8192, savedConfig().get("vramBudgetMB").getAsInt());
		assertEquals(4, savedConfig().get("maxUploadsPerTick").getAsInt());
		assertTrue(savedConfig().get("shaderCompatibilityMode").getAsBoolean());
		assertTrue(log.contains("missing aggressiveMode"), log);
		assertTrue(log.contains("invalid maxUploadsPerTick"), log);
		assertTrue(log.contains("clamped coldTimeoutTicks to 20"), log);
	}

	@Test
	void unreadableFileOrNonObjectRootIsRewrittenWithDefaults() throws IOException {
		// A truncated object fails to parse, and the array below parses but has the wrong root.
		// Both cases are expected to end with the defaults rewritten to disk.
		Files.writeString(configFile, "{\"vramBudgetMB\": ");
		assertTrue(TestGame.logOf(WelmemexConfig::load).contains("file could not be parsed"));
		assertEquals(1024, WelmemexConfig.get().vramBudgetMB);
		assertEquals(1024, savedConfig().get("vramBudgetMB").getAsInt());

		Files.writeString(configFile, "[512]");
		assertTrue(TestGame.logOf(WelmemexConfig::load).contains("root must be a JSON object"));
		assertEquals(1024, savedConfig().get("vramBudgetMB").getAsInt());
	}

	private static JsonObject savedConfig() throws IOException {
		return JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
	}
}
