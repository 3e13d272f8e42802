package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Fabric API's HudElementRegistry. The game's chat element draws nothing here.
 */
public final class HudElementRegistry {
	/**
	 * Only chat is preset; Fabric presets all vanilla elements.
	 */
	private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>(Map.of(VanillaHudElements.CHAT, (graphics, deltaTracker) -> {
	}));

	private HudElementRegistry() {
	}

	public static void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
		Map<Identifier, HudElement> elements = new LinkedHashMap<>();
		ELEMENTS.forEach((key, value) -> {
			if (key.equals(beforeThis)) {
				elements.put(id, element);
			}
			elements.put(key, value);
		});
		ELEMENTS.clear();
		ELEMENTS.putAll(elements);
	}

	/**
	 * The elements in the order that the game draws them.
	 */
	public static Map<Identifier, HudElement> elements() {
		return Collections.unmodifiableMap(ELEMENTS);
	}
}
