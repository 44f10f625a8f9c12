package ru.cymebex.PrintServer3D.Printing;

import java.io.Closeable;
import java.io.IOException;

import ru.cymebex.java.utils.events.EventHandler;
import ru.cymebex.java.utils.events.EventListener;

public interface Connector extends Closeable {

    /**
     * check if there are pending requests
     *
     * @return true if there are pending requests
     */
    public boolean hasPendingRequests();

    public void resetLineNumbers() throws IOException;

    boolean isConnected();

    boolean isClosed();

    void connect() throws IOException;

    /**
     * Send function with callback
     *
     * @param command  command to send to printer
     * @param callback response callback
     * @param timeout  timeout
     * @return send response
     */
    AsyncRequest send(String command, EventListener<AsyncRequest> callback, long timeout);

    /**
     * Send function with callback
     *
     * @param command  command to send to printer
     * @param callback response callback
     * @return send response
     */
    AsyncRequest send(String command, EventListener<AsyncRequest> callback);

    /**
     * Send function, async
     *
     * @param command sends command
     * @return send response
     */
    AsyncRequest send(String command);

    /**
     * Send function with timeout
     *
     * @param command sends command
     * @param timeout sets timeout
     */
    AsyncRequest send(String command, long timeout);

    boolean isAlive();

    EventHandler<String> onDataReceived();

    @Override
    void close() throws IOException;
}
