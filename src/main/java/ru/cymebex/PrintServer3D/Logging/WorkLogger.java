/*
 * Writes a progress log with one line per call: a hash of the JSON text, a colon, then JSON
 * holding the position's x, y and z and a line number. Each line is flushed as soon as it is
 * written.
 */
package ru.cymebex.PrintServer3D.Logging;

import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Objects;

import org.json.JSONObject;

import ru.cymebex.PrintServer3D.Common.Vector3;

public class WorkLogger implements Closeable {

    private FileWriter writer;

    public WorkLogger(File target) throws IOException {
        // Opens without append, so an existing target file is emptied.
        this.writer = new FileWriter(target);
    }

    public void log(Vector3 position, long line) throws IOException {
        JSONObject json = new JSONObject();
        JSONObject vector = new JSONObject();
        vector.put("x", position.getX());
        vector.put("y", position.getY());
        vector.put("z", position.getZ());
        json.put("position", vector);
        json.put("line", line);
        String value = json.toString();
        // Objects.hash with one argument equals 31 plus the string's hashCode.
        int hash = Objects.hash(value);
        this.writer.append(String.valueOf(hash)).
                append(':').
                append(value).
                append('\n');
        this.writer.flush();
    }

    @Override
    public void close() throws IOException {
        // Closing twice is harmless, but after close the writer is null, so log must not be
        // called.
        if (this.writer != null) {
            this.writer.close();
            this.writer = null;
        }
    }

}
