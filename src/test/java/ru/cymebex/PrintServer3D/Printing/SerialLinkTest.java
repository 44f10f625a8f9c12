/*
 * Runs the Python script stubs/fake-printer.py as a separate process that serves a link at a
 * temporary path, and checks SerialConnector directly and then the whole server through TestServer
 * against it. A daemon thread copies every line the script writes into a queue, so tests can
 * assert in order, with timeouts, the exact lines the script reports. Each test starts the script
 * itself, and it is destroyed after every test. The last test checks AsyncRequest's timeout on its
 * own, with no link.
 */
package ru.cymebex.PrintServer3D.Printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cymebex.PrintServer3D.TestServer;

/**
 * SerialConnector and the server against the stand-in printer of stubs/fake-printer.py.
 */
class SerialLinkTest {

    @TempDir
    Path folder;
    private Process printer;
    /**
     * Filled by the reader thread and drained by nextLine; it is cleared before the script is
     * restarted, so output from the dead process is not read by mistake.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    private String startPrinter() throws Exception {
        String link = folder.resolve("printer").toString();
        // Error output is merged into standard output, so a script error also lands in the queue
        // and makes the first assertion fail instead of hanging silently.
        printer = new ProcessBuilder("python3", "stubs/fake-printer.py", link).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(printer.getInputStream())).lines().forEach(received::add));
        // Daemon, so a read that blocks forever does not keep the JVM alive after the tests.
        reader.setDaemon(true);
        reader.start();
        // Waits up to 10 seconds for the script's first line, which must announce the link path,
        // so the link exists before any connector opens it.
        assertEquals("listening on " + link, received.poll(10, TimeUnit.SECONDS));
        return link;
    }

    private String nextLine() throws InterruptedException {
        // Returns null when no line arrives within 30 seconds; the search loops rely on that to
        // end.
        return received.poll(30, TimeUnit.SECONDS);
    }

    @AfterEach
    void stopPrinter() {
        if (printer != null) {
            printer.destroy();
        }
    }

    @Test
    void commandsGoOutNumberedWithChecksums() throws Exception {
        try (SerialConnector connector = new SerialConnector(startPrinter(), 115200)) {
            connector.connect();
            // The ';' comment is dropped before sending, so the printer receives the command
            // numbered N1 with a checksum appended.
            AsyncRequest request = connector.send("G28 ; home", 30000);
            request.waitFor();
            assertEquals(StatusCode.DONE, request.getStatus());
            assertEquals("ok", request.getResponse());
            assertEquals("N1 G28*18", nextLine());

            connector.send("G1 X1").waitFor();
            assertEquals("N2 G1 X1*99", nextLine());
            // Resetting sends an unnumbered M110 N0 and restarts the count, so the next command
            // goes out as N1 again.
            connector.resetLineNumbers();
            assertEquals("M110 N0", nextLine());
            connector.send("M105").waitFor();
            assertEquals("N1 M105*38", nextLine());
        }
    }

    @Test
    void serverReadsTemperaturesAndPrintsOverTheLink() throws Exception {
        // The link path becomes the server's serialPortName in its config file.
        TestServer server = new TestServer(folder, startPrinter());
        server.login();
        server.call("ru.cymebex.PrintServer3D.Printing.PrintService::execute", "command", "M140 S60");
        server.call("ru.cymebex.PrintServer3D.Printing.PrintService::execute", "command", "M105");
        // The bed temperature reported after M105 reflects the M140 S60 sent just before it.
        JSONObject state = server.awaitLastCommand("M105");
        assertEquals(60, state.getFloat("bedTemp"));
        assertEquals(20, state.getFloat("endTemp"));

        Files.writeString(server.storage.resolve("link.gcode"), "G1 X1\nG1 Y2\n");
        server.call("ru.cymebex.PrintServer3D.Printing.PrintService::printFile", "path", "/link.gcode", "offset", 0);
        server.awaitLastCommand("G1 Y2");
        String lines;
        // A print is framed by an M110 N0 before its first line and another after its last, so
        // everything before the opening one is skipped and the file's lines are then read as N1
        // and N2.
        do {
            lines = nextLine();
        } while (lines != null && !lines.equals("M110 N0"));
        assertEquals("N1 G1 X1*96", nextLine());
        assertEquals("N2 G1 Y2*97", nextLine());
        assertEquals("M110 N0", nextLine());

        // a stop while the printer is slow to answer the M110 before a print
        signalPrinter("-STOP");
        server.call("ru.cymebex.PrintServer3D.Printing.PrintService::printFile", "path", "/link.gcode", "offset", 0);
        Thread.sleep(500);
        server.call("ru.cymebex.PrintServer3D.Printing.PrintService::stopEverything");
        signalPrinter("-CONT");
        server.call("ru.cymebex.PrintServer3D.Printing.PrintService::executeImmediately", "command", "G1 Z5");
        server.awaitLastCommand("G1 Z5");
        do {
            lines = nextLine();
            assertFalse(lines.contains("G1 X1"));
        } while (!lines.contains("G1 Z5"));

        // a command sent while the printer is gone waits for it to come back
        printer.destroy();
        // The process is awaited so the link is really gone before the command is sent; one second
        // later the command must still not be reported as executed.
        printer.waitFor();
        server.call("ru.cymebex.PrintServer3D.Printing.PrintService::executeImmediately", "command", "G1 Z7");
        Thread.sleep(1000);
        assertNotEquals("G1 Z7", server.state().getString("lastExecutedCommand"));
        // Drops the dead process's output, so startPrinter's first poll sees the new listening
        // line.
        received.clear();
        startPrinter();
        server.awaitLastCommand("G1 Z7");

        // a print started while the printer is gone, whose M110 is never answered
        printer.destroy();
        printer.waitFor();
        // The print must still reach its last line once a new script serves the same path.
        server.call("ru.cymebex.PrintServer3D.Printing.PrintService::printFile", "path", "/link.gcode", "offset", 0);
        received.clear();
        startPrinter();
        server.awaitLastCommand("G1 Y2");
    }

    private void signalPrinter(String signal) throws Exception {
        // Uses the system kill command with the given signal name on the script's process id.
        new ProcessBuilder("kill", signal, String.valueOf(printer.pid())).start().waitFor();
    }

    @Test
    void aRequestNotAnsweredInTimeTimesOut() {
        // Nothing answers this request, so once the 50 ms timer started below runs out, waitFor
        // returns and the status is TIMEOUT.
        AsyncRequest request = new AsyncRequest("G4 P1000", null, 50, true);
        request.startTimer();
        request.waitFor();
        assertEquals(StatusCode.TIMEOUT, request.getStatus());
    }
}
