/*
 * Tests the JavaScript client generator end to end, passing the output file path as its only
 * argument. One test runs main inside this JVM and checks the script header and generated
 * functions. The other runs it in a child JVM with a reduced class path and requires a normal
 * exit. Each generated function takes its parameters plus a trailing callback.
 */
package ru.cymebex.json.rpc.CodeGeneration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutoGenerationUtilityTest {

    @Test
    void writesTheClientScriptFromTheCompiledClasses(@TempDir Path folder) throws Exception {
        Path output = folder.resolve("rpc-api.js");
        AutoGenerationUtility.main(new String[]{output.toString()});
        String script = Files.readString(output);
        assertTrue(script.startsWith("// JSON-RPC client"));
        assertTrue(script.contains("JSONRPC.FileService.listFiles=function(directory, callback){"));
        assertTrue(script.contains("JSONRPC.Application.authorizeUser=function(password, callback){"));
    }

    @Test
    void classesWhoseLibrariesAreMissingAreSkipped(@TempDir Path folder) throws Exception {
        // target/classes and org.json alone: the Jetty and servlet classes can't be loaded
        String classPath = "target/classes" + File.pathSeparator
                + new File(JSONObject.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path output = folder.resolve("rpc-api.js");
        // The child uses the running JDK's java binary, so it runs on the same Java version, and
        // inheritIO routes its output into the test log.
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", classPath,
                AutoGenerationUtility.class.getName(), output.toString()).inheritIO().start();
        assertEquals(0, run.waitFor());
        assertTrue(Files.readString(output).contains("JSONRPC.FileService.listFiles=function(directory, callback){"));
    }
}
