/*
 * Keeps listeners and calls each one in the order they were added when an event is invoked, so one
 * failing listener does not keep the rest from running.
 */
package ru.cymebex.java.utils.events;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Event handler that allows listeners to be added and removed from any thread, a listener's own
 * call included
 */
public class ConcurrentEventHandler<T> implements EventHandler<T> {

    /**
     * A copy-on-write list lets a listener add or remove listeners while invoke is running; the
     * loop keeps iterating the snapshot taken when it began, so such changes apply from the next
     * invoke.
     */
    private final List<EventListener<T>> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void add(EventListener<T> listener) {
        listeners.add(listener);
    }

    @Override
    public void remove(EventListener<T> listener) {
        listeners.remove(listener);
    }

    @Override
    public void removeAll() {
        listeners.clear();
    }

    @Override
    public void invoke(T arg) throws Exception {
        Exception error = null;
        for (EventListener<T> listener : listeners) {
            try {
                listener.invoke(arg);
            } catch (Exception e) {
                // Later exceptions are discarded, so the one rethrown is always the earliest.
                if (error == null) {
                    error = e;
                }
            }
        }
        if (error != null) {
            throw error;
        }
    }
}
