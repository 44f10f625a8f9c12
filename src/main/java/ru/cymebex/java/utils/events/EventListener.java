package ru.cymebex.java.utils.events;

/**
 * Listener of an event with an argument of type T
 */
@FunctionalInterface
public interface EventListener<T> {

    void invoke(T arg) throws Exception;

}
