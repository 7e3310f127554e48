package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Fabric API's event: keeps its listeners in order for the host to call.
 */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /**
     * Host side: the listeners in registration order.
     */
    public List<T> listeners() {
        return listeners;
    }
}
