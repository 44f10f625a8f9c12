/*
 * Holds one command sent to the printer together with its reply, status and completion flag. A
 * connector fills these in from its own thread while the sender polls waitFor or isCompleted.
 * Status starts PENDING. startTimer can race a sleeping thread against the reply and mark the
 * request TIMEOUT and completed if nothing has moved it off PENDING first. Waiters watch the
 * completed flag, not the status, so whoever finishes a request sets status before completion;
 * otherwise a waiter could stop and still read PENDING.
 */
package ru.cymebex.PrintServer3D.Printing;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ru.cymebex.java.utils.events.EventListener;

public class AsyncRequest {


    private final AtomicBoolean completed = new AtomicBoolean(false);

    private final AtomicReference<String> response = new AtomicReference<>(null);
    private final String command;
    private final EventListener<AsyncRequest> listener;
    /**
     * Volatile so the timer thread and polling threads see each write without locking.
     */
    private volatile StatusCode status = StatusCode.PENDING;

    private final long timeout;
    private final boolean generateChecksum;
    protected AsyncRequest(String command, EventListener<AsyncRequest> listener, long timeout, boolean generateChecksum)
    {
        this.command = command;
        this.listener = listener;
        this.timeout = timeout;
        this.generateChecksum = generateChecksum;
    }

    public boolean isGenerateChecksum()
    {
        return generateChecksum;
    }

    public void startTimer()
    {
        // A timeout of zero or less starts no thread, so the request then completes only when a
        // reply sets the flag.
        if (timeout > 0)
        {
            new Thread(()->{
                try {
                    Thread.sleep(timeout);
                } catch (InterruptedException e) {
                    return;
                }
                // the status is checked and set under the lock of setStatus, so a reply that came
                // first keeps its DONE
                synchronized (AsyncRequest.this)
                {
                    if (status == StatusCode.PENDING)
                    {
                        status = StatusCode.TIMEOUT;
                        completed.set(true);
                    }
                }
            }).start();
        }
    }

    public void setResponse(String response)
    {
        this.response.set(response);
    }

    public synchronized void setStatus(StatusCode status) {
        this.status = status;
    }

    public void setCompleted(boolean completed) {
        this.completed.set(completed);
    }

    public String getResponse() {
        return response.get();
    }

    public StatusCode getStatus() {
        return status;
    }

    public boolean isCompleted() {
        return completed.get();
    }

    public String getCommand() {
        return command;
    }

    public EventListener<AsyncRequest> getListener() {
        return listener;
    }

    /**
     * Polls the flag every millisecond. An interrupt ends the wait early, possibly with the
     * request still incomplete, and the caught exception leaves the thread's interrupt flag
     * cleared.
     */
    public void waitFor()
    {
        while (!completed.get())
        {
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
