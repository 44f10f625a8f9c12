package ru.cymebex.java.utils.events;

/**
 * Event that calls every added listener when it is invoked
 */
public interface EventHandler<T> {

    void add(EventListener<T> listener);

    void remove(EventListener<T> listener);

    void removeAll();

    /**
     * Calls every listener; the first exception thrown is rethrown after all of them were called
     *
     * @param arg event argument
     * @throws Exception exception thrown by a listener
     */
    void invoke(T arg) throws Exception;

}
