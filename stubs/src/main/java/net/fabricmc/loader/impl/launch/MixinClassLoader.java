package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Stand-in for Fabric Loader's class loading: the JVM's system class loader
 * ({@code -Djava.system.class.loader=net.fabricmc.loader.impl.launch.MixinClassLoader}). It defines the game's, Fabric's
 * and the mod's classes itself, passed through Mixin's transformer, so that the mixins of each fabric.mod.json are
 * woven as in the game. Everything else comes from the parent.
 */
public final class MixinClassLoader extends ClassLoader {
	/**
	 * Only class names under these prefixes are passed through Mixin here, unlike Fabric Loader,
	 * which transforms every game and mod class it loads.
	 */
	private static final String[] WOVEN_PACKAGES = {"net.minecraft.", "com.mojang.", "net.fabricmc.", "welmemex."};

	static {
		ClassLoader.registerAsParallelCapable();
	}

	private IMixinTransformer transformer;

	public MixinClassLoader(ClassLoader parent) {
		super(parent);
	}

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		if (!isWoven(name)) {
			return super.loadClass(name, resolve);
		}

		synchronized (getClassLoadingLock(name)) {
			Class<?> loadedClass = findLoadedClass(name);
			if (loadedClass == null) {
				byte[] bytes = this.transformer().transformClassBytes(name, name, readClassBytes(getParent(), name));
				loadedClass = defineClass(name, bytes, 0, bytes.length);
			}

			if (resolve) {
				resolveClass(loadedClass);
			}

			return loadedClass;
		}
	}

	/**
	 * Every fabric.mod.json on the class path.
	 */
	public static List<JsonObject> readModJsons() {
		List<JsonObject> mods = new ArrayList<>();
		try {
			for (URL url : Collections.list(MixinClassLoader.class.getClassLoader().getResources("fabric.mod.json"))) {
				try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
					mods.add(JsonParser.parseReader(reader).getAsJsonObject());
				}
			}
		} catch (IOException exception) {
			throw new UncheckedIOException(exception);
		}

		return mods;
	}

	static byte[] readClassBytes(ClassLoader loader, String name) throws ClassNotFoundException {
		try (InputStream stream = loader.getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (stream == null) {
				throw new ClassNotFoundException(name);
			}

			return stream.readAllBytes();
		} catch (IOException exception) {
			throw new ClassNotFoundException(name, exception);
		}
	}

	private static boolean isWoven(String name) {
		if (name.startsWith(MixinClassLoader.class.getPackageName() + ".")) {
			return false;
		}

		for (String prefix : WOVEN_PACKAGES) {
			if (name.startsWith(prefix)) {
				return true;
			}
		}

		return false;
	}

	private synchronized IMixinTransformer transformer() {
		if (this.transformer == null) {
			MixinBootstrap.init();
			MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
			for (JsonObject mod : readModJsons()) {
				if (mod.has("mixins")) {
					// Each entry must be a config name string here; Fabric Loader also takes
					// objects with a config and an environment, and skips those for the other
					// side.
					for (JsonElement config : mod.getAsJsonArray("mixins")) {
						Mixins.addConfiguration(config.getAsString());
					}
				}
			}

			gotoPhase(MixinEnvironment.Phase.INIT);
			gotoPhase(MixinEnvironment.Phase.DEFAULT);
			this.transformer = MixinService.transformer;
		}

		return this.transformer;
	}

	private static void gotoPhase(MixinEnvironment.Phase phase) {
		try {
			var method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
			method.setAccessible(true);
			method.invoke(null, phase);
		} catch (ReflectiveOperationException exception) {
			throw new IllegalStateException("Could not start the Mixin phase " + phase, exception);
		}
	}
}
