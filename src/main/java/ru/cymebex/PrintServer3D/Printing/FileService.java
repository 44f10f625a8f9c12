/*
 * Exposes the G-code storage directory over JSON-RPC: creating, deleting, renaming and listing
 * entries, listing .js macros, and reading the last saved state from a work log. Each method that
 * takes a path first rejects names starting with a dot or holding parent-directory segments. It
 * then resolves the path against the configured storage root and passes it through inStorage,
 * which throws SecurityException when the normalized absolute path falls outside that root.
 * Listing hides dot-files and shows only .gcode, .js and .wlog files besides directories.
 */
package ru.cymebex.PrintServer3D.Printing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.cymebex.PrintServer3D.Application;
import ru.cymebex.PrintServer3D.Common.Role;
import ru.cymebex.PrintServer3D.Common.UserAccess;
import ru.cymebex.PrintServer3D.Configuration;
import ru.cymebex.json.rpc.Annotations.JRPCMethod;

public class FileService {

    private final Application application;

    public FileService(Application application)
    {
        this.application = application;
    }

    @JRPCMethod(description = "directory")
    @UserAccess(Role.User)
    public boolean createDirectory(String directory)
    {
        Configuration configuration = application.getConfiguration();
        // Stricter than the other methods: any "..", even inside a name such as "a..b", is
        // refused, and so are blank names.
        if (directory.startsWith(".") || directory.contains("..") || directory.trim().isEmpty())
            throw new SecurityException();
        File file = inStorage(new File(configuration.gcodeStorage, directory));
        // mkdir creates one level only, so it returns false when the parent is missing or the
        // entry already exists.
        return file.mkdir();
    }

    /**
     * Normalizing both sides resolves "." and ".." before the prefix test, so "a/x/../../../etc"
     * normalizes outside the root and is refused. Path.startsWith compares whole name elements, so
     * a sibling such as "storage2" does not pass for root "storage".
     */
    private File inStorage(File file)
    {
        Path root = new File(application.getConfiguration().gcodeStorage, "").toPath().toAbsolutePath().normalize();
        if (!file.toPath().toAbsolutePath().normalize().startsWith(root))
            throw new SecurityException();
        return file;
    }

    @JRPCMethod(description = "path")
    @UserAccess(Role.User)
    public boolean delete(String path)
    {
        if (path.startsWith(".") || path.contains("/../") || path.endsWith("/.."))
            throw new SecurityException();
        File file = inStorage(new File(application.getConfiguration().gcodeStorage, path));
        return recursiveRemove(file);
    }

    @JRPCMethod(description = {"path", "newname"})
    @UserAccess(Role.User)
    public boolean rename(String path, String newname)
    {
        if (path.startsWith(".") || path.contains("/../") || path.endsWith("/.."))
            throw new SecurityException();
        if (newname.startsWith(".") || newname.contains("/../")  || newname.endsWith("/.."))
            throw new SecurityException();
        File file = inStorage(new File(application.getConfiguration().gcodeStorage, path));
        // The new name is resolved against the file's own parent, so "sub/old.gcode" renamed to
        // "new.gcode" stays in "sub"; the target is checked against the root as well.
        return file.renameTo(inStorage(new File(file.getParentFile(), newname)));
    }

    private static boolean recursiveRemove(File file)
    {
        // Symbolic links are deleted as links and never descended into.
        if (!Files.isSymbolicLink(file.toPath()) && !file.isFile())
        {
            File[] files = file.listFiles();
            if (files != null)
            {
                for (File child : files) {
                    // The first child that fails to delete stops the walk and returns false;
                    // entries already removed stay removed.
                    if (!recursiveRemove(child))
                        return false;
                }
            }
        }
        return file.delete();
    }

    @JRPCMethod()
    @UserAccess(Role.User)
    public JSONArray listMacros() {
        File root = new File(application.getConfiguration().gcodeStorage);
        return listMacrosRecursive(root, root);
    }

    private JSONArray listMacrosRecursive(File root, File child) {
        JSONArray array = new JSONArray();
        File[] files = child.listFiles();
        if (files != null)
        for (File file : files) {
            if (file.isDirectory()) {
                array.putAll(listMacrosRecursive(root, file));
            } else {
                if (file.getName().toLowerCase().endsWith(".js")) {
                    // Makes the path relative to storage by removing the root path plus a slash,
                    // e.g. root "g" and file "g/m/a.js" give "m/a.js".
                    array.put(file.getPath().replace(root.getPath() + "/", ""));
                }
            }
        }
        return array;
    }

    @JRPCMethod(description = "directory")
    @UserAccess(Role.User)
    public JSONArray listFiles(String directory) {
        Configuration configuration = application.getConfiguration();
        if (directory.startsWith(".") || directory.contains("/../") || directory.endsWith("/.."))
            throw new SecurityException();
        JSONArray list = new JSONArray();
        File dir;
        // An empty string lists the storage root itself, without going through inStorage.
        if (directory.isEmpty())
            dir = new File(configuration.gcodeStorage);
        else {
            dir = inStorage(new File(configuration.gcodeStorage, directory));
        }
        File[] files = dir.listFiles();
        if (files != null)
        for (File file: files)
        {
            String name = file.getName();
            if (name.startsWith("."))
                continue;
            JSONObject entry = new JSONObject();
            // The path is built from the argument as given, so entries at the root get a leading
            // slash, e.g. "/part.gcode".
            entry.put("path", directory + "/" + name);
            if (file.isDirectory()) {
                entry.put("dir", true);
                entry.put("name", name);
            } else {
                if (name.toLowerCase().endsWith(".gcode") ||
                        name.toLowerCase().endsWith(".js") ||
                        name.toLowerCase().endsWith(".wlog")) {
                    entry.put("dir", false);
                    entry.put("name", name);
                } else
                    continue;
            }
            list.put(entry);
        }
        return list;
    }

    @JRPCMethod(description = "path")
    @UserAccess(Role.User)
    public JSONObject getWorklogState(String path) throws IOException {
        if (path.startsWith(".") || path.contains("/../") || path.endsWith("/.."))
            throw new SecurityException();
        File file = inStorage(new File(application.getConfiguration().gcodeStorage, path));
        // a log without a valid line means that no line of the file was done yet
        JSONObject lastState = new JSONObject().put("line", 0);
        // Each log line has the form "hash:json". Lines without a colon or with a mismatched hash
        // are skipped, and the last matching line wins, so a damaged final line falls back to the
        // state before it. A non-numeric hash throws NumberFormatException out of the method.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty())
                    continue;
                String[] split = line.split(Pattern.quote(":"), 2);
                if (split.length < 2)
                    continue;
                int hash = Integer.parseInt(split[0]);
                String json = split[1];
                // Objects.hash of a single value is 31 plus that value's hashCode, so the stored
                // number must equal 31 plus the hashCode of the JSON text.
                if (Objects.hash(json) != hash)
                    continue;
                lastState = new JSONObject(json);
            }
        }

        // Drops the last five characters, the length of ".wlog": "parts/cube.wlog" reports file
        // "parts/cube.gcode".
        String fname = path.substring(0, path.length() - 5);
        lastState.put("file", fname + ".gcode");
        return lastState;
    }
}
