package ru.cymebex.PrintServer3D.Printing;

import com.fazecast.jSerialComm.SerialPort;

import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Queue;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import ru.cymebex.PrintServer3D.GcodeUtils;
import ru.cymebex.PrintServer3D.Logging.SystemLogger;
import ru.cymebex.java.utils.events.ConcurrentEventHandler;
import ru.cymebex.java.utils.events.EventHandler;
import ru.cymebex.java.utils.events.EventListener;

/**
 * Asynchronous serial port connector.
 */
public class SerialConnector implements Connector {
    //Requests queue
    private final Queue<AsyncRequest> requests = new ConcurrentLinkedQueue<>();
    //Event entitled for data received
    private final EventHandler<String> onDataReceived = new ConcurrentEventHandler<>();
    //Command sequence number
    private final AtomicLong lineNumber = new AtomicLong(0);
    /**
     * This is used as the log context, for example "SerialConnector(/dev/ttyUSB0)".
     */
    private final String contextName;
    //Serial stream objects
    private SerialPort port;
    private InputStream is;
    private OutputStream os;
    //Worker thread
    private Thread worker;
    /**
     * Both flags only ever change from false to true, so a closed connector cannot be connected
     * again.
     */
    private volatile boolean connected = false;
    private volatile boolean closed = false;

    @Override
    public boolean hasPendingRequests() {
        return !requests.isEmpty();
    }

    @Override
    public synchronized void resetLineNumbers() throws IOException {
        // This waits for the queue to drain so that M110 is not sent between numbered commands. If
        // the thread is interrupted, it returns quietly and the counter is left unchanged.
        while (hasPendingRequests()) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
        //Reset command counter
        AsyncRequest request = new AsyncRequest("M110 N0", x -> lineNumber.set(0), 10000, false);
        // This goes out without an N number or checksum. When it is acknowledged, the listener
        // sets the counter to 0, so the next numbered command is sent as N1.
        requests.add(request);
        request.waitFor();

        // Any outcome other than DONE, such as TIMEOUT when the printer is gone, is reported as
        // IOException, which the print worker logs and goes on.
        if (request.getStatus() != StatusCode.DONE) {
            throw new IOException("Failed to execute request");
        }
    }

    /**
     * Serial port based connector constructor
     *
     * @param portName portName
     * @param baudRate required baud rate
     * @throws IOException Select was unsuccessful
     */
    public SerialConnector(final String portName, int baudRate) throws IOException {
        contextName = SerialConnector.class.getSimpleName() + "(" + portName + ")";
        // This throws IOException if the port cannot be opened, so a constructed connector always
        // holds a port.
        port = selectPortByName(portName);
        port.setBaudRate(baudRate);
    }


    /**
     * Calculate checksum for the command
     *
     * @param cmd command body
     * @return calculated checksum
     */
    private static int checksum(final String cmd) {
        // This is the XOR of every byte sent, in the platform default charset that the writer
        // uses, from 0 to 255. For example, "N1 G28" gives 0x4E^0x31^0x20^0x47^0x32^0x38 = 18,
        // and is sent as "N1 G28*18".
        byte sum = 0;
        for (byte chr : cmd.getBytes()) {
            sum ^= chr;
        }
        return sum & 0xFF;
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
    public void connect() throws IOException {
        // A connector can be connected only once; this throws after close or on a second call.
        if (closed || connected) {
            throw new IllegalStateException("Port can not be connected");
        }

        if (!port.openPort()) {
            throw new IOException("Failed to open serial port with baud rate " + port.getBaudRate());
        }
        SystemLogger.message("Port is open", contextName);
        //Start asynchronous worker
        worker = new Thread(new ConcurrentWorker());
        connected = true;
        worker.start();
    }

    @Override
    public AsyncRequest send(String command, EventListener<AsyncRequest> eventListener, long timeout) {
        // The send overloads only enqueue and return at once. The worker transmits requests in
        // FIFO order, one in flight at a time, starting only after connect.
        AsyncRequest req = new AsyncRequest(command, eventListener, timeout, true);
        requests.add(req);
        return req;
    }

    @Override
    public AsyncRequest send(String command, EventListener<AsyncRequest> eventListener) {
        // The overloads without a timeout argument pass 0; all send overloads ask for an N number
        // and checksum.
        AsyncRequest req = new AsyncRequest(command, eventListener, 0, true);
        requests.add(req);
        return req;
    }

    @Override
    public AsyncRequest send(String command) {
        AsyncRequest req = new AsyncRequest(command, null, 0, true);
        requests.add(req);
        return req;
    }

    @Override
    public AsyncRequest send(String command, long timeout) {
        AsyncRequest req = new AsyncRequest(command, null, timeout, true);
        requests.add(req);
        return req;
    }

    @Override
    public boolean isAlive() {
        // This is false before connect and after close, because worker is null then.
        return worker != null && worker.isAlive();
    }

    /**
     * Select communication port by name
     *
     * @param name port name
     * @return opened serial port
     * @throws IOException if serial port with specified name can not be opened
     */
    private SerialPort selectPortByName(String name) throws IOException {
        SerialPort port = SerialPort.getCommPort(name);
        if (!port.openPort()) throw new IOException("Failed to open port " + name);
        return port;
    }

    @Override
    public EventHandler<String> onDataReceived() {
        return onDataReceived;
    }

    @Override
    public void close() throws IOException {
        onDataReceived.removeAll();
        if (closed) {
            throw new IllegalStateException("Port is closed already");
        }
        SystemLogger.message("Closing port...", contextName);
        try {
            //Interrupt the worker and wait until it finishes
            if (worker != null) {
                // The interrupt ends the worker loop, or its 10 second startup wait. The loop
                // below ignores interrupts of the calling thread, so close always waits for the
                // worker to die.
                if (worker.isAlive() && !worker.isInterrupted()) {
                    worker.interrupt();
                }
                while (worker.isAlive()) {
                    try {
                        Thread.sleep(1);
                    } catch (InterruptedException e) {
                    }
                }
            }
            // The streams are closed before the port. The finally block clears the fields even if
            // a close throws, but closed is set only when every step succeeds.
            if (is != null) {
                is.close();
            }
            if (os != null) {
                os.close();
            }
            if (port != null) {
                port.closePort();
            }
        } finally {
            is = null;
            os = null;
            port = null;
            worker = null;
        }
        closed = true;
    }

    /**
     * Class implements asynchronous stream reader
     */
    private static class AsyncStreamReader implements Closeable {
        /**
         * The reader thread starts in the constructor. Each byte becomes one char without charset
         * decoding, so chars range from 0 to 255.
         */
        private final InputStream is;
        private final Thread worker;
        private final StringBuilder buffer = new StringBuilder();
        private final AtomicLong lastRead = new AtomicLong(0);
        private final EventHandler<String> onReadComplete = new ConcurrentEventHandler<>();

        /**
         * Asynchronous stream reader based on byte stream
         *
         * @param is input byte stream
         */
        public AsyncStreamReader(final InputStream is) {
            this.is = is;
            worker = new Thread(this::run);
            worker.start();
        }

        /**
         * Date and time of the last stream reading operation completed with data
         *
         * @return timestamp of last read
         */
        public long getLastRead() {
            return lastRead.get();
        }

        /**
         * Asynchronous reader worker method
         */
        private void run() {
            char chr;
            char prev = 0;
            // This polls available() instead of blocking, so an interrupt from close is seen
            // between reads.
            while (!worker.isInterrupted()) {
                try {
                    while (is.available() > 0) {
                        chr = (char) is.read();
                        try {
                            //Skip all \n after \r
                            if (chr == '\n' && prev == '\r') {
                                // The continue still runs the finally block, so prev and lastRead
                                // are updated. "\r\n" ends one line, and a lone "\r" or "\n" also
                                // ends a line, so "\n\n" fires an empty second line.
                                continue;
                            }
                            //Fire events from \n or \r terminated sequence
                            if (chr == '\r' || chr == '\n') {
                                try {
                                    // Listener exceptions are printed and swallowed, so one
                                    // failing listener cannot stop the reader.
                                    onReadComplete.invoke(buffer.toString());
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                buffer.setLength(0);
                                continue;
                            }
                            //Collect all non control chars
                            buffer.append(chr);
                        } finally {
                            prev = chr;
                            // This is updated for every byte, including line terminators, which
                            // the worker uses as its quiet-line check.
                            lastRead.set(System.currentTimeMillis());
                        }
                    }
                } catch (IOException e) {
                    // An IO error, such as an unplugged cable, is reported and ends the reader
                    // thread, and with it the worker, so that the connector is no longer alive.
                    SystemLogger.error("Failed to read from port", SerialConnector.class.getSimpleName(), e);
                    break;
                }
            }
        }

        @Override
        public void close() {
            worker.interrupt();
        }
    }


    /**
     * Asynchronous worker class. Implements actual port communication.
     */
    private final class ConcurrentWorker implements Runnable {
        /**
         * A non-null value means a command is in flight; a new one is never sent until this is
         * cleared.
         */
        private volatile AsyncRequest currentRequest = null;
        private String lastSequence = null;
        private EventListener<String> writeCallback = null;

        @Override
        public void run() {
            SystemLogger.message("Waiting for printer be ready...", contextName);
            try {
                //10 sec minimal startup time
                Thread.sleep(10000);
            } catch (InterruptedException e) {
                // An interrupt during startup returns before the streams are taken.
                return;
            }
            //Take input and output streams
            is = port.getInputStream();
            os = port.getOutputStream();
            // Closing the writer also closes os. Text is encoded with the platform default
            // charset.
            try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os))) {
                //record the time of last read operation for synchronous ack detection
                try (AsyncStreamReader reader = new AsyncStreamReader(is)) {
                    reader.onReadComplete.add(onDataReceived::invoke);

                    while (!Thread.interrupted() && reader.worker.isAlive()) {
                        //Wait for request acknowledged from printer firmware
                        if (currentRequest == null && (System.currentTimeMillis() - reader.getLastRead()) > 5) {
                            // A command is sent only when none is in flight and no byte has
                            // arrived for more than 5 ms, so late replies to the previous command
                            // are not mixed into the next one. The request is only peeked, so it
                            // stays at the head until it is finished; this is what lets a resend
                            // reuse it.
                            if (!requests.isEmpty()) {
                                //Grab new request from the queue (it was located in head)
                                currentRequest = requests.peek();
                                //Escape the command
                                String escaped = GcodeUtils.escapeCommand(currentRequest.getCommand());
                                // A blank command completes as DONE with an empty response. It is
                                // never transmitted and does not use up a line number.
                                if (escaped.trim().isEmpty()) {
                                    //Skip all empty commands
                                    currentRequest.setStatus(StatusCode.DONE);
                                    currentRequest.setResponse("");
                                    currentRequest.setCompleted(true);
                                    if (currentRequest.getListener() != null) {
                                        try {
                                            currentRequest.getListener().invoke(currentRequest);
                                        } catch (Exception e) {
                                            SystemLogger.error("Unhandled exception in listener", contextName, e);
                                        }
                                    }
                                    currentRequest = null;
                                    //Pull request out of the queue
                                    requests.poll();
                                    //go to the next request
                                    continue;
                                }
                                //When command requires checksum append it as *x where x it's checksum
                                if (currentRequest.isGenerateChecksum()) {
                                    //increment counter
                                    long number = lineNumber.addAndGet(1);
                                    //generate new request
                                    lastSequence = "N" + number + " " + escaped;
                                    //calculate checksum
                                    int cs = checksum(lastSequence);
                                    //append checksum
                                    lastSequence = lastSequence + "*" + cs;
                                } else {
                                    // Commands without a checksum, such as M110, go out unnumbered
                                    // and leave the counter untouched.
                                    lastSequence = escaped;
                                }

                                //Port become ready when ok will be received as result of transmit
                                final StringJoiner responseBuffer = new StringJoiner("\r\n");
                                // This runs on the reader thread. Every line is collected until
                                // the request finishes; for example, "T:200" then "ok" gives the
                                // response "T:200\r\nok".
                                writeCallback = new EventListener<String>() {
                                    @Override
                                    public void invoke(String arg) throws Exception {
                                        SystemLogger.debug("Received response: " + arg, contextName);
                                        responseBuffer.add(arg);
                                        //Normalize response
                                        String resp = arg.trim().toLowerCase();
                                        // Lines that are neither "ok" nor "resend", such as echo
                                        // output, are only collected and keep the request in
                                        // flight.
                                        boolean finished = false;
                                        //Command was aborted by the timeout
                                        if (currentRequest.isCompleted()) {
                                            //Pull out
                                            requests.poll();
                                            // A request already marked completed is dropped on the
                                            // next incoming line, and its listener is not called
                                            // here.
                                            finished = true;
                                        }
                                        //Command was acknowledged
                                        else if (resp.startsWith("ok")) {
                                            // The match is a case-insensitive prefix test, so "OK"
                                            // and "ok T:..." both count as acknowledgements.
                                            currentRequest.setStatus(StatusCode.DONE);
                                            currentRequest.setCompleted(true);
                                            currentRequest.setResponse(responseBuffer.toString());

                                            EventListener<AsyncRequest> listener = currentRequest.getListener();
                                            if (listener != null) {
                                                try {
                                                    listener.invoke(currentRequest);
                                                } catch (Exception e) {
                                                    SystemLogger.error("Unhandled exception in listener", contextName, e);
                                                }
                                            }
                                            finished = true;
                                            //Pull request out of the queue
                                            requests.poll();
                                        }
                                        //sequence broken, resend old request
                                        else if (resp.startsWith("resend")) {
                                            //Correct sequence number back
                                            lineNumber.addAndGet(-1);
                                            // Stepping the counter back makes the resent command
                                            // reuse the same N number, because the next send
                                            // increments it again.
                                            SystemLogger.error("Resend command " + lastSequence, contextName);
                                            //Request stays in the queue and will be sent again
                                            finished = true;
                                        }
                                        //finish response processing
                                        if (finished) {
                                            //Stop receiving responses for the request
                                            onDataReceived.remove(writeCallback);
                                            //Allow request be resent
                                            currentRequest = null;
                                        }
                                    }
                                };
                                // The reader thread may finish the request and clear currentRequest
                                // as soon as the callback is subscribed.
                                final AsyncRequest request = currentRequest;
                                //Subscribe to the results of transmission
                                onDataReceived.add(writeCallback);
                                //Transmit sequence
                                writer.write(lastSequence);
                                //Start request timer
                                request.startTimer();
                                //Report on data sent
                                SystemLogger.debug("Transmit command: " + lastSequence, contextName);
                                // Each command ends with CRLF and is flushed at once, so the
                                // printer sees it as a complete line.
                                writer.write("\r\n");
                                writer.flush();
                            }
                        }
                    }
                    // Once the loop ends, received lines are no longer forwarded to
                    // onDataReceived.
                    reader.onReadComplete.removeAll();
                }
            } catch (Exception e) {
                // Any failure ends the worker, and requests still queued are never transmitted.
                SystemLogger.error("Unhandled worker thread exception", contextName, e);
            }
        }

    }
}
