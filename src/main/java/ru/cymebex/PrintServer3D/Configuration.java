/*
 * Holds the server settings as public fields and converts them to and from JSON by reflection,
 * with each field's name as the JSON key. The static block caches the public fields once.
 * serialize writes every value as a string, and deserialize reads typed values back; this works on
 * that output because org.json's typed getters also convert numeric and "true"/"false" strings.
 * Files hold this same JSON text.
 */
package ru.cymebex.PrintServer3D;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Configuration {

    private static final Field[] fields;

    static {
        fields = Configuration.class.getFields();
        for (Field field : fields) {
            field.setAccessible(true);
        }
    }

    public int httpPort = 8080;
    public boolean writeLogs = false;
    public String serialPortName = "";
    public int baudRate = 115200;
    public long commandTimeout = 60000;
    public long maxCommandTimeout = 600000;
    public boolean debug = true;
    public boolean saveWorklogs = true;
    public String logPath = ".";
    public String password = "admin";
    public String gcodeStorage = "./gcode";

    public void loadFromFile(File file) {
        // JSON syntax errors surface as unchecked exceptions from the tokener; I/O errors are
        // wrapped.
        try (FileInputStream ins = new FileInputStream(file)) {
            JSONObject json = new JSONObject(new JSONTokener(ins));
            deserialize(json);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void saveToFile(File file) {
        // The file is truncated and rewritten in full, and the bytes use the platform's default
        // charset.
        try (FileOutputStream outs = new FileOutputStream(file)) {
            outs.write(serialize().toString().getBytes());
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void deserialize(JSONObject json) {
        try {
            for (Field field : fields) {
                String key = field.getName();
                // a key that is left out keeps its current value
                if (!json.has(key))
                    continue;
                // Only String, int, boolean and long fields are read; a public field of any other
                // type is skipped here, though serialize still writes it.
                if (field.getType().equals(String.class)) {
                    field.set(this, json.getString(key));
                } else if (field.getType().equals(int.class)) {
                    field.setInt(this, json.getInt(key));
                } else if (field.getType().equals(boolean.class)) {
                    field.setBoolean(this, json.getBoolean(key));
                } else if (field.getType().equals(long.class)) {
                    field.setLong(this, json.getLong(key));
                }
            }
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
    }

    public JSONObject serialize() {
        JSONObject json = new JSONObject();
        for (Field field : fields) {
            String key = field.getName();
            try {
                // Every field must be non-null here, since its toString is taken; e.g. httpPort
                // 8080 is stored as "8080".
                json.put(key, field.get(this).toString());
            } catch (IllegalAccessException ex) {
                throw new RuntimeException(ex);
            }
        }
        return json;
    }

}
