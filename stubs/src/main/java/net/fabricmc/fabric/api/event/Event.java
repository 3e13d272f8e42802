package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Stand-in for Fabric API's Event: handlers, and an invoker that calls them all.
 */
public final class Event<T> {
	private final List<T> handlers = new CopyOnWriteArrayList<>();
	private final T invoker;

	public Event(Function<List<T>, T> invokerFactory) {
		this.invoker = invokerFactory.apply(this.handlers);
	}

	public void register(T handler) {
		this.handlers.add(handler);
	}

	public T invoker() {
		return this.invoker;
	}
}
