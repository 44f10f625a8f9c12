package ru.cymebex.json.rpc.CodeGeneration;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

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
}
