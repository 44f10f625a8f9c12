package ru.cymebex.PrintServer3D.Printing;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Queue;

import ru.cymebex.PrintServer3D.GcodeUtils;

/**
 * Printing task based on supplied gcode file
 */
public class PrintTask implements Iterator<String> {
    //Internal queue for gcode commands
    private final Queue<String> gcode = new ArrayDeque<>();
    //Length of source gcode
    private final int length;
    //File contains gcode
    private final File sourceFile;
    //Current offset
    private volatile int offset = 0;


    /**
     * Create new printing task based on gcode file
     *
     * @param gcodeFile    gcode source file
     * @param initialIndex initial line for print start
     * @throws IOException on any IO issue
     */
    public PrintTask(File gcodeFile, int initialIndex) throws IOException {
        // The whole file is loaded into memory here, so length counts the kept commands, not the
        // raw lines of the file.
        try (FileInputStream is = new FileInputStream(gcodeFile)) {
            //Parse the input and escape commands
            fillFromInputStream(is);
            //Grab length stats
            length = gcode.size();
        }
        //remember
        sourceFile = gcodeFile;

        //skip the lines before the initial index
        for (int i = 0; i < initialIndex; i++) {
            // An initialIndex beyond the command count stops at the end, leaving an empty task
            // with offset equal to length; zero or a negative index skips nothing.
            if (!hasNext()) return;
            // Skipped lines go through next(), so they are counted in offset; for example,
            // initialIndex 3 starts the task with offset 3.
            next();
        }
    }


    /**
     * Source of gcode file
     *
     * @return original gcode file
     */
    public File getSourceFile() {
        return sourceFile;
    }

    /**
     * Lines count in gcode file
     *
     * @return gcode length
     */
    public int getLength() {
        return length;
    }

    /**
     * Current gcode's offset
     *
     * @return offset
     */
    public int getOffset() {
        return offset;
    }

    /**
     * Parse gcode from raw data input stream
     *
     * @param is input stream
     * @throws IOException on any IO issue
     */
    private void fillFromInputStream(InputStream is) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A line whose escaped form is empty is dropped and never counted in length.
                final String code = GcodeUtils.escapeCommand(line);
                //Skip empty commands
                if (code.isEmpty()) {
                    continue;
                }
                //Add command line to the queue
                gcode.add(code);
            }
        }
    }

    @Override
    public boolean hasNext() {
        synchronized (gcode) {
            return !gcode.isEmpty();
        }
    }

    @Override
    public String next() {
        String next;
        // The increment and the poll share the queue lock, so two callers cannot take the same
        // line while offset drifts apart from it.
        synchronized (gcode) {
            //Increment offset and grab next line
            offset++;
            next = gcode.poll();
        }
        return next;
    }

    /**
     * Log file associated with the task.
     * It is placed next to the source file with the .wlog extension.
     *
     * @return print task log file
     */
    public File getWorkLogFile() {
        String name = sourceFile.getName();
        // Only the last extension is stripped: "part.v2.gcode" gives "part.v2.wlog", and a name
        // without a dot such as "part" gives "part.wlog".
        int pos = name.lastIndexOf(".");
        if (pos > -1) {
            name = name.substring(0, pos);
        }
        return new File(sourceFile.getParentFile(), name + ".wlog");
    }
}
