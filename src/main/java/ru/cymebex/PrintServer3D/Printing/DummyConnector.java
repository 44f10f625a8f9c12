/*
 * Stands in for a printer link: every send completes its request at once on the calling thread
 * with the reply "ok" and status DONE, then runs the request's listener if it has one. Timeouts
 * are stored on the request but no timer is started, and hasPendingRequests always answers false.
 * Connect and close only flip flags, and each may succeed once.
 */
package ru.cymebex.PrintServer3D.Printing;

import java.io.IOException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.cymebex.PrintServer3D.Logging.SystemLogger;
import ru.cymebex.java.utils.events.ConcurrentEventHandler;
import ru.cymebex.java.utils.events.EventHandler;
import ru.cymebex.java.utils.events.EventListener;

public class DummyConnector implements Connector {

    private final Queue<AsyncRequest> requests = new ConcurrentLinkedQueue<>();

    private final EventHandler<String> onDataReceived = new ConcurrentEventHandler<>();

    private volatile boolean connected = false;
    private volatile boolean closed = false;

    @Override
    public boolean hasPendingRequests() {
        return false;
    }

    @Override
    synchronized public void resetLineNumbers() throws IOException {
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void connect() {
        // Connecting twice, or after close, throws, so the connected flag goes from false to true
        // only once.
        if (closed || connected)
            throw new IllegalStateException("Port can not be connected");

        connected = true;
    }

    @Override
    public AsyncRequest send(String command, EventListener<AsyncRequest> callback, long timeout) {
        AsyncRequest req = new AsyncRequest(command, callback, timeout, false);
        simulateSend(req);
        return req;
    }

    @Override
    public AsyncRequest send(String command, EventListener<AsyncRequest> callback) {
        AsyncRequest req = new AsyncRequest(command, callback, 0, false);
        simulateSend(req);
        return req;
    }

    @Override
    public AsyncRequest send(String command) {
        AsyncRequest req = new AsyncRequest(command, null, 0, false);
        simulateSend(req);
        return req;
    }

    @Override
    public AsyncRequest send(String command, long timeout) {
        AsyncRequest req = new AsyncRequest(command, null, timeout, false);
        simulateSend(req);
        return req;
    }

    @Override
    public boolean isAlive() {
        return !closed;
    }

    /**
     * Response and status are set before completed, so a thread polling isCompleted sees DONE and
     * "ok" when it stops waiting. The listener runs synchronously before send returns and so
     * always sees a finished request.
     */
    private void simulateSend(AsyncRequest request) {
        // Simulate instant completion with "ok"
        request.setResponse("ok");
        request.setStatus(StatusCode.DONE);
        request.setCompleted(true);

        // Invoke callback if set
        try {
            EventListener<AsyncRequest> listener = request.getListener();
            if (listener != null)
                listener.invoke(request);
        } catch (Exception e) {
            SystemLogger.error("Event error", DummyConnector.class.getSimpleName(), e);
        }
    }

    @Override
    public EventHandler<String> onDataReceived() {
        return onDataReceived;
    }

    @Override
    public void close() throws IOException {
        // Handlers are removed even on a second call, which then throws below.
        onDataReceived.removeAll();
        if (closed) {
            throw new IllegalStateException("Port is closed already");
        } else {
            closed = true;
        }
    }
}
