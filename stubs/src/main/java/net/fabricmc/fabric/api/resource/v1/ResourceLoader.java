package net.fabricmc.fabric.api.resource.v1;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;

/**
 * Stand-in for Fabric API's ResourceLoader: the client's reload listeners, run in their registered order except
 * that a listener ordered before another runs before it.
 */
public final class ResourceLoader {
	private static final ResourceLoader CLIENT_RESOURCES = new ResourceLoader();

	private final Map<Identifier, ResourceManagerReloadListener> listeners = new LinkedHashMap<>();
	private final List<Identifier[]> orderings = new ArrayList<>();

	private ResourceLoader() {
	}

	/**
	 * Any pack type gives the same client loader in this stub, unlike Fabric API, which keeps a
	 * separate loader for server data.
	 */
	public static ResourceLoader get(PackType type) {
		return CLIENT_RESOURCES;
	}

	public void registerReloadListener(Identifier id, ResourceManagerReloadListener listener) {
		this.listeners.put(id, listener);
	}

	public void addListenerOrdering(Identifier first, Identifier second) {
		this.orderings.add(new Identifier[] {first, second});
	}

	public void reload(ResourceManager manager) {
		List<Identifier> order = new ArrayList<>(this.listeners.keySet());
		for (Identifier[] ordering : this.orderings) {
			int first = order.indexOf(ordering[0]);
			int second = order.indexOf(ordering[1]);
			if (second >= 0 && first > second) {
				order.remove(first);
				order.add(second, ordering[0]);
			}
		}

		for (Identifier id : order) {
			this.listeners.get(id).onResourceManagerReload(manager);
		}
	}
}
