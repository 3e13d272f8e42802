package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for Minecraft's Resource: a file of a resource pack.
 */
public final class Resource {
	private final Path path;

	public Resource(Path path) {
		this.path = path;
	}

	public InputStream open() throws IOException {
		return Files.newInputStream(this.path);
	}
}
