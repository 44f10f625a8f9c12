/*
 * Boots a complete server inside the test JVM and wraps an HttpClient around it. The constructor
 * writes 3dpd.conf with a free port, the storage folder and the serial port name, points user.dir
 * at the folder, runs Application.main on a daemon thread, and then polls until the rpc script is
 * served and the first M105 has completed. call sends named parameters as one json-rpc request,
 * and awaitLastCommand polls getState until a given command is the last one done and no task is
 * running.
 */
package ru.cymebex.PrintServer3D;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * Starts the server the way Application.main does, once per test JVM, and calls it over HTTP
 * with a client that keeps its session cookie.
 */
public class TestServer {

    public final Path storage;
    public final int port;
    /**
     * Replaced by newSession; each client has its own CookieManager, so the session cookie lives
     * and dies with the client.
     */
    private HttpClient client = newClient();

    public TestServer(Path folder, String serialPortName) throws Exception {
        storage = Files.createDirectories(folder.resolve("gcode"));
        // Binding port 0 lets the operating system pick a free port, which is read and then
        // released for the server to bind.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Starts from the default configuration and overrides only the values these tests need.
        JSONObject config = new Configuration().serialize()
                .put("httpPort", String.valueOf(port))
                .put("serialPortName", serialPortName)
                .put("gcodeStorage", storage.toString())
                .put("debug", "false");
        Files.writeString(folder.resolve("3dpd.conf"), config.toString());
        // Makes the server find and rewrite 3dpd.conf in the given folder.
        System.setProperty("user.dir", folder.toString());
        Thread main = new Thread(() -> Application.main(new String[0]));
        // Daemon, so the server thread does not keep the JVM alive after the tests end.
        main.setDaemon(true);
        main.start();
        // Tries 100 times, 100 ms apart (about 10 seconds plus request time), before giving up.
        for (int i = 0; i < 100; i++) {
            try {
                if (get("/jsonrpc/rpc-api.js").statusCode() == 200) {
                    // the first temperature query connects the printer
                    awaitLastCommand("M105");
                    return;
                }
            } catch (IOException e) {
                // not listening yet
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("The server did not start");
    }

    private static HttpClient newClient() {
        return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
    }

    /** Drops the session, so that the next calls are a guest's */
    public void newSession() {
        client = newClient();
    }

    public HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    }

    public HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return send(request(path));
    }

    /** Posts a JSON-RPC call; the answer's HTTP status is put under "status" */
    public JSONObject call(String method, Object... params) throws IOException, InterruptedException {
        JSONObject named = new JSONObject();
        // Parameters come in name, value pairs: call(m, "path", "/a", "offset", 0) sends
        // {"path":"/a","offset":0}; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < params.length; i += 2) {
            named.put((String) params[i], params[i + 1]);
        }
        JSONObject body = new JSONObject().put("method", method).put("params", named).put("id", 1);
        HttpResponse<String> response = send(request("/jsonrpc/rpc")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
        // The status is added to the parsed body, so the body must be JSON even for error answers.
        return new JSONObject(response.body()).put("status", response.statusCode());
    }

    public void login() throws IOException, InterruptedException {
        call("ru.cymebex.PrintServer3D.Application::authorizeUser", "password", "admin");
    }

    public JSONObject state() throws IOException, InterruptedException {
        return call("ru.cymebex.PrintServer3D.Printing.PrintService::getState").getJSONObject("result");
    }

    /** Waits until the last executed command is the one given */
    public JSONObject awaitLastCommand(String command) throws Exception {
        // Up to 3000 polls 10 ms apart, so at least 30 seconds before it fails.
        for (int i = 0; i < 3000; i++) {
            JSONObject state = state();
            // Requiring no current task means a print's last line counts only once the print task
            // itself has ended.
            if (command.equals(state.optString("lastExecutedCommand")) && state.getString("currentTask").equals("null")) {
                return state;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("Never executed: " + command + ", state " + state());
    }
}
