package net.fabricmc.fabric.api.resource.v1.reloader;

import net.minecraft.resources.Identifier;

/**
 * Stand-in for Fabric API's ResourceReloaderKeys: the ids of the game's own reload listeners.
 */
public final class ResourceReloaderKeys {
	private ResourceReloaderKeys() {
	}

	public static final class Client {
		public static final Identifier FONTS = Identifier.fromNamespaceAndPath("minecraft", "fonts");
		public static final Identifier ATLAS = Identifier.fromNamespaceAndPath("minecraft", "atlas");
		public static final Identifier TEXTURES = Identifier.fromNamespaceAndPath("minecraft", "textures");

		private Client() {
		}
	}
}
