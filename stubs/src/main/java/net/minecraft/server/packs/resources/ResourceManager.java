package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Minecraft's ResourceManager.
 */
public interface ResourceManager {
	/**
	 * The only lookup in this stub; Minecraft's manager also lists and stacks resources.
	 */
	Optional<Resource> getResource(Identifier id);
}
