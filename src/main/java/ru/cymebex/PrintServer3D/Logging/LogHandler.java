/*
 * A java.util.logging handler that prints each record to standard output as "[dd.MM.yyyy
 * HH:mm:ss][LEVEL] message" in the system time zone. Once setOutputFile has been called, it also
 * writes each record to one appended file shared by all instances.
 */
package ru.cymebex.PrintServer3D.Logging;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class LogHandler extends Handler {

    private static final DateTimeFormatter dateFormat = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss", Locale.US).withZone(ZoneId.systemDefault());
    private static PrintWriter outputFile = null;

    private String format(LogRecord logRecord) {
        Instant date = Instant.ofEpochMilli(logRecord.getMillis());
        // Uses the raw message text, not one filled with the record's parameters; the message must
        // be non-null.
        return "[" + dateFormat.format(date) + "][" + logRecord.getLevel().getName() + "] " + logRecord.getMessage().trim();
    }

    public static void setOutputFile(File f) {
        try {
            outputFile = new PrintWriter(new BufferedWriter(new FileWriter(f, true)));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void publish(LogRecord logRecord) {
        System.out.println(format(logRecord));
        if (outputFile != null) {
            outputFile.println(format(logRecord));
            // Flushing after every record keeps the file current, which is why flush() has nothing
            // to do.
            outputFile.flush();
        }
    }

    @Override
    public void flush() {

    }

    @Override
    public void close() throws SecurityException {

    }
}
