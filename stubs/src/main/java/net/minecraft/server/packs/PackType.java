package net.minecraft.server.packs;

/**
 * Stand-in for Minecraft's PackType.
 */
public enum PackType {
	CLIENT_RESOURCES
}
