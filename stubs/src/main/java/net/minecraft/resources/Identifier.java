package net.minecraft.resources;

/**
 * Stand-in for Minecraft's Identifier: a namespace and a path, equal by value.
 */
public record Identifier(String namespace, String path) {
	public static Identifier fromNamespaceAndPath(String namespace, String path) {
		// There are no character checks here, unlike the game, which rejects invalid ids.
		return new Identifier(namespace, path);
	}

	public String getNamespace() {
		return this.namespace;
	}

	public String getPath() {
		return this.path;
	}

	@Override
	public String toString() {
		return this.namespace + ":" + this.path;
	}
}
