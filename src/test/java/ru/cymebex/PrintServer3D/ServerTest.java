/*
 * Exercises the print server end to end over HTTP. One TestServer is started for the whole class
 * with the string "null" as its serial port name, and every test calls its json-rpc methods and
 * file endpoints the way a browser client would. Before each test a fresh client logs in, so tests
 * begin authorised unless they drop the session themselves. The server, its storage folder and the
 * printer state are shared across tests, so each test writes files under its own names and waits
 * for its own last command.
 */
package ru.cymebex.PrintServer3D;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.cymebex.PrintServer3D.Common.AtomicVector3;
import ru.cymebex.PrintServer3D.Logging.WorkLogger;

/**
 * The jobs of the print server, called over HTTP on one server with the DummyConnector.
 */
class ServerTest {

    /**
     * Methods are addressed as the fully qualified class name, then '::', then the method name.
     */
    private static final String APP = "ru.cymebex.PrintServer3D.Application::";
    private static final String PRINT = "ru.cymebex.PrintServer3D.Printing.PrintService::";
    private static final String FILES = "ru.cymebex.PrintServer3D.Printing.FileService::";

    /**
     * Static, so JUnit creates one temporary folder for the whole class, shared with the static
     * server created in start.
     */
    @TempDir
    static Path folder;
    static TestServer server;
    static Path storage;

    @BeforeAll
    static void start() throws Exception {
        // No printer script is started for these tests; "null" is passed as the serial port name.
        server = new TestServer(folder, "null");
        storage = server.storage;
    }

    @BeforeEach
    void login() throws Exception {
        // A new client drops the previous test's session cookie before logging in again.
        server.newSession();
        server.login();
    }

    private static void write(String name, String... lines) throws Exception {
        // Lines are joined with newlines and end with one more, so the file ends the way the
        // samples PrintTask reads do.
        Files.writeString(storage.resolve(name), String.join("\n", lines) + "\n");
    }

    @Test
    void loginLogoutAndGuestRefusal() throws Exception {
        // Starts as a guest: protected methods answer 403, while authorizeUser and
        // isAuthorizedUser remain callable.
        server.newSession();
        assertEquals(403, server.call(FILES + "listFiles", "directory", "").getInt("status"));
        assertFalse(server.call(APP + "authorizeUser", "password", "wrong").getBoolean("result"));
        assertFalse(server.call(APP + "isAuthorizedUser").getBoolean("result"));
        assertTrue(server.call(APP + "authorizeUser", "password", "admin").getBoolean("result"));
        assertTrue(server.call(APP + "isAuthorizedUser").getBoolean("result"));
        assertEquals(200, server.call(FILES + "listFiles", "directory", "").getInt("status"));
        // After logout the session is a guest's again, so PrintService methods are refused as
        // well.
        server.call(APP + "logoutUser");
        assertEquals(403, server.call(PRINT + "execute", "command", "G28").getInt("status"));
    }

    @Test
    void rpcErrors() throws Exception {
        // An unknown method and an unknown class both give 404, while a name with no '::' gives
        // 400.
        assertEquals(404, server.call(APP + "noSuchMethod").getInt("status"));
        assertEquals(404, server.call("no.Such::getState").getInt("status"));
        assertEquals(400, server.call("getState").getInt("status"));
        // A request with no params member is rejected with 400, even for a method that takes no
        // parameters.
        HttpResponse<String> noParams = server.send(server.request("/jsonrpc/rpc")
                .POST(HttpRequest.BodyPublishers.ofString("{\"method\":\"" + PRINT + "getState\",\"id\":1}")));
        assertEquals(400, noParams.statusCode());
    }

    @Test
    void settingsAreSavedToTheFile() throws Exception {
        JSONObject config = server.call(APP + "getConfig").getJSONObject("result");
        // The timeout is put and read back as a string, the same way the config file stores it.
        config.put("commandTimeout", "45000");
        assertEquals(200, server.call(APP + "saveConfig", "config", config).getInt("status"));
        assertEquals("45000", server.call(APP + "getConfig").getJSONObject("result").getString("commandTimeout"));
        // Saving rewrites 3dpd.conf in the folder that TestServer made the working directory.
        assertEquals("45000", new JSONObject(Files.readString(folder.resolve("3dpd.conf"))).getString("commandTimeout"));
        // Saving a partial object changes only the keys it holds: afterwards the file equals the
        // full config with just commandTimeout changed to 50000.
        assertEquals(200, server.call(APP + "saveConfig", "config", new JSONObject().put("commandTimeout", "50000")).getInt("status"));
        assertEquals(config.put("commandTimeout", "50000").toMap(), new JSONObject(Files.readString(folder.resolve("3dpd.conf"))).toMap());

        server.newSession();
        // A guest's save is refused with 403, and the file still holds 50000 although the config
        // sent holds 1.
        assertEquals(403, server.call(APP + "saveConfig", "config", config.put("commandTimeout", "1")).getInt("status"));
        assertEquals("50000", new JSONObject(Files.readString(folder.resolve("3dpd.conf"))).getString("commandTimeout"));
    }

    @Test
    void stateFollowsACommand() throws Exception {
        server.call(PRINT + "execute", "command", "G1 X12 Y34 Z5 ; move");
        // The state echoes the command as sent, comment included, while the position comes from
        // its X, Y and Z words.
        JSONObject state = server.awaitLastCommand("G1 X12 Y34 Z5 ; move");
        JSONObject position = state.getJSONObject("currentPosition");
        assertEquals(12, position.getFloat("x"));
        assertEquals(34, position.getFloat("y"));
        assertEquals(5, position.getFloat("z"));
        assertEquals(0, state.getFloat("bedTemp"));
    }

    @Test
    void printFileRunsToItsEndAndDropsTheWorkLog() throws Exception {
        // The blank line is not a command; once the last line has run the print ends and part.wlog
        // is deleted.
        write("part.gcode", "G28 ; home", "", "G1 X1 Y2", "G1 X3 Y4 Z0.2");
        server.call(PRINT + "printFile", "path", "/part.gcode", "offset", 0);
        JSONObject state = server.awaitLastCommand("G1 X3 Y4 Z0.2");
        assertEquals(3, state.getJSONObject("currentPosition").getFloat("x"));
        assertFalse(Files.exists(storage.resolve("part.wlog")));
    }

    @Test
    void printFileSkipsTheLinesBeforeTheOffset() throws Exception {
        // Moving to the origin first gives the check meaning: X stays 0 only if G1 X9 and G1 X8
        // were skipped.
        server.call(PRINT + "execute", "command", "G1 X0 Y0 Z0");
        write("offset.gcode", "G1 X9", "G1 X8", "G1 Y7");
        // Offset 2 skips the first two commands, so only G1 Y7 runs.
        server.call(PRINT + "printFile", "path", "/offset.gcode", "offset", 2);
        JSONObject position = server.awaitLastCommand("G1 Y7").getJSONObject("currentPosition");
        assertEquals(0, position.getFloat("x"));
        assertEquals(7, position.getFloat("y"));
    }

    @Test
    void pauseHoldsThePrintUntilResume() throws Exception {
        // Pausing before the print makes it wait before its first command.
        server.call(PRINT + "pause");
        write("paused.gcode", "G1 X5", "G1 Y6");
        try {
            server.call(PRINT + "printFile", "path", "/paused.gcode", "offset", 0);
            // Polls up to 100 × 50 ms = 5 seconds for the work log to appear, then waits 200 ms
            // more so the check below would catch a G1 run meanwhile.
            for (int i = 0; i < 100 && !Files.exists(storage.resolve("paused.wlog")); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(200);
            assertTrue(Files.exists(storage.resolve("paused.wlog")));
            assertFalse(server.state().optString("lastExecutedCommand").startsWith("G1"));
        } finally {
            // Resuming in finally keeps a failed assertion from leaving the shared server paused
            // for later tests.
            server.call(PRINT + "resume");
        }
        // After the resume the print runs to its end and its work log is removed.
        server.awaitLastCommand("G1 Y6");
        assertFalse(Files.exists(storage.resolve("paused.wlog")));
    }

    @Test
    void stopDuringAPrintKeepsTheWorkerRunning() throws Exception {
        List<String> lines = new ArrayList<>();
        // Fifty moves keep the print going long enough for it to be stopped partway.
        for (int i = 1; i <= 50; i++) {
            lines.add("G1 X" + i);
        }
        write("long.gcode", lines.toArray(new String[0]));
        server.call(PRINT + "pause");
        server.call(PRINT + "printFile", "path", "/long.gcode", "offset", 0);
        // Waits up to 5 seconds until getState reports a current task (the string "null" means
        // none), so the stop hits a print that has started.
        for (int i = 0; i < 100 && server.state().getString("currentTask").equals("null"); i++) {
            Thread.sleep(50);
        }
        // Stop comes while paused and resume after it, so the worker must leave its pause into the
        // stopped state instead of carrying on with the file.
        server.call(PRINT + "stopEverything");
        server.call(PRINT + "resume");
        // G1 X50, the file's last line, must never have been reached.
        assertFalse(server.state().optString("lastExecutedCommand").startsWith("G1 X50"));
        // A new command still runs after the stop, showing the worker thread is still alive.
        server.call(PRINT + "execute", "command", "G1 Z42");
        assertEquals(42, server.awaitLastCommand("G1 Z42").getJSONObject("currentPosition").getFloat("z"));
        // A stopped print keeps its work log, unlike a print that ran to its end.
        assertTrue(Files.exists(storage.resolve("long.wlog")));

        write("after.gcode", "G1 X2", "G1 Y3");
        // A print started after the stop completes normally and removes its own log.
        server.call(PRINT + "printFile", "path", "/after.gcode", "offset", 0);
        server.awaitLastCommand("G1 Y3");
        assertFalse(Files.exists(storage.resolve("after.wlog")));
    }

    @Test
    void worklogStateResumesAPrint() throws Exception {
        write("resumed.gcode", "G1 X1", "G1 X2", "G1 X3", "G1 Y9");
        AtomicVector3 position = new AtomicVector3();
        position.setX(3);
        try (WorkLogger logger = new WorkLogger(storage.resolve("resumed.wlog").toFile())) {
            logger.log(position, 2);
            logger.log(position, 3);
        }
        Files.writeString(storage.resolve("resumed.wlog"), "1:{\"line\":1}\n", StandardOpenOption.APPEND);

        JSONObject log = server.call(FILES + "getWorklogState", "path", "/resumed.wlog").getJSONObject("result");
        assertEquals(3, log.getInt("line"));
        assertEquals(3, log.getJSONObject("position").getFloat("x"));
        // The G-code file is taken from the log's own name, so resumed.wlog maps back to
        // /resumed.gcode.
        assertEquals("/resumed.gcode", log.getString("file"));

        // Moving X to 0 first shows that the three skipped X moves do not run: X is still 0 when
        // G1 Y9 is done.
        server.call(PRINT + "execute", "command", "G1 X0 Y0");
        server.call(PRINT + "printFile", "path", log.getString("file"), "offset", log.getInt("line"));
        JSONObject state = server.awaitLastCommand("G1 Y9").getJSONObject("currentPosition");
        assertEquals(0, state.getFloat("x"));

        Files.writeString(storage.resolve("unstarted.wlog"), "");
        log = server.call(FILES + "getWorklogState", "path", "/unstarted.wlog").getJSONObject("result");
        assertEquals(0, log.getInt("line"));
        assertEquals("/unstarted.gcode", log.getString("file"));
    }

    @Test
    void storageFolderOperations() throws Exception {
        // createDirectory answers true; the files below are then written straight into the storage
        // folder.
        assertTrue(server.call(FILES + "createDirectory", "directory", "/models").getBoolean("result"));
        write("models/cube.gcode", "G28");
        write("models/notes.txt", "text");
        write("models/level.js", "x");
        write(".hidden.gcode", "G28");

        // Three files were written to /models but only 2 entries are listed, and each entry's path
        // starts at the storage root.
        JSONArray entries = server.call(FILES + "listFiles", "directory", "/models").getJSONArray("result");
        assertEquals(2, entries.length());
        assertTrue(entries.toString().contains("\"path\":\"/models/cube.gcode\""));
        // Names beginning with a dot are left out of listings.
        assertFalse(server.call(FILES + "listFiles", "directory", "").getJSONArray("result").toString().contains("hidden"));
        // listMacros finds .js files in subfolders and returns paths relative to the storage root,
        // with no leading slash.
        assertEquals(List.of("models/level.js"), server.call(FILES + "listMacros").getJSONArray("result").toList());

        // newname is a bare file name, so the file stays in its folder.
        assertTrue(server.call(FILES + "rename", "path", "/models/cube.gcode", "newname", "box.gcode").getBoolean("result"));
        assertTrue(Files.exists(storage.resolve("models/box.gcode")));
        // A folder that still holds files is deleted together with its contents.
        assertTrue(server.call(FILES + "delete", "path", "/models").getBoolean("result"));
        assertFalse(Files.exists(storage.resolve("models")));
    }

    @Test
    void pathsOutsideTheStorageAreRefused() throws Exception {
        Path outside = Files.writeString(folder.resolve("outside.gcode"), "G28\n");
        write("inside.gcode", "G28");
        // Every escaping path, whether a plain '../' or a detour through a folder that does not
        // exist, makes the call fail with 500; afterwards nothing outside the storage has been
        // created, moved or removed.
        assertEquals(500, server.call(FILES + "listFiles", "directory", "../").getInt("status"));
        assertEquals(500, server.call(FILES + "createDirectory", "directory", "a/../../escaped").getInt("status"));
        assertEquals(500, server.call(FILES + "rename", "path", "/inside.gcode", "newname", "../moved.gcode").getInt("status"));
        assertEquals(500, server.call(FILES + "delete", "path", "/x/../../outside.gcode").getInt("status"));
        assertEquals(500, server.call(FILES + "getWorklogState", "path", "/x/../../outside.wlog").getInt("status"));
        assertEquals(500, server.call(PRINT + "printFile", "path", "/x/../../outside.gcode", "offset", 0).getInt("status"));
        // The download endpoint refuses the same escaping path as the rpc methods.
        assertEquals(500, server.get("/fileIO?action=download&path=/x/../../outside.gcode").statusCode());
        assertTrue(Files.exists(outside));
        assertTrue(Files.exists(storage.resolve("inside.gcode")));
        assertFalse(Files.exists(folder.resolve("escaped")));
    }

    @Test
    void uploadAndDownload() throws Exception {
        Files.createDirectories(storage.resolve("up"));
        // The multipart body is built by hand: each part is a boundary line, its headers, a blank
        // line and the content, and the body ends with the boundary followed by '--'.
        String boundary = "----boundary";
        StringBuilder body = new StringBuilder();
        for (String name : List.of("up.gcode", "macro.js", "readme.txt")) {
            body.append("--").append(boundary).append("\r\n")
                    .append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(name).append("\"\r\n")
                    .append("Content-Type: application/octet-stream\r\n\r\n")
                    .append("G1 X1 ; ").append(name).append("\r\n");
        }
        body.append("--").append(boundary).append("--\r\n");
        HttpRequest.Builder upload = server.request("/fileIO?action=upload&directory=/up")
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()));

        // Only the .gcode and .js uploads are kept; readme.txt is dropped while the request as a
        // whole still succeeds.
        assertEquals(200, server.send(upload).statusCode());
        assertTrue(Files.exists(storage.resolve("up/up.gcode")));
        assertTrue(Files.exists(storage.resolve("up/macro.js")));
        assertFalse(Files.exists(storage.resolve("up/readme.txt")));

        // Here the target folder arrives as a form field instead of in the query string.
        String fields = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"directory\"\r\n\r\n/up\r\n"
                + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"field.gcode\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nG1 X2\r\n--" + boundary + "--\r\n";
        assertEquals(200, server.send(server.request("/fileIO?action=upload")
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(fields))).statusCode());
        // The content stops at the CRLF before the next boundary, so the file holds G1 X2 with no
        // line ending.
        assertEquals("G1 X2", Files.readString(storage.resolve("up/field.gcode")));

        HttpResponse<String> download = server.get("/fileIO?action=download&path=/up/up.gcode");
        assertEquals(200, download.statusCode());
        assertEquals("G1 X1 ; up.gcode", download.body());
        // A missing file gives 404, unlike a path outside the storage, which gives 500.
        assertEquals(404, server.get("/fileIO?action=download&path=/up/none.gcode").statusCode());

        // A guest's upload fails with 500 and writes nothing; up.gcode is deleted first so its
        // absence afterwards proves that.
        server.newSession();
        Files.delete(storage.resolve("up/up.gcode"));
        assertEquals(500, server.send(upload).statusCode());
        assertFalse(Files.exists(storage.resolve("up/up.gcode")));
    }

    @Test
    void clientScriptIsGenerated() throws Exception {
        // The script is generated from the rpc classes: a shared __invoke plus one function per
        // method that takes the method's parameters in order and then a callback.
        HttpResponse<String> script = server.get("/jsonrpc/rpc-api.js");
        assertEquals(200, script.statusCode());
        assertTrue(script.headers().firstValue("Content-Type").orElse("").startsWith("text/javascript"));
        assertTrue(script.body().contains("JSONRPC.__invoke = function"));
        assertTrue(script.body().contains("JSONRPC.PrintService.printFile=function(path, offset, callback){"));
        assertTrue(script.body().contains("JSONRPC.__invoke(\"ru.cymebex.PrintServer3D.Printing.FileService::rename\", {\"path\":path, \"newname\":newname}, callback);"));
    }

    @Test
    void webPageIsServed() throws Exception {
        // The root page loads that generated script.
        HttpResponse<String> page = server.get("/");
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
        assertTrue(page.body().contains("<script src=\"/jsonrpc/rpc-api.js\"></script>"));
    }
}
