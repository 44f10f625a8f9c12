/*
 * Normalizes one G-code line: it drops a ';' comment and anything from the last '*', then
 * collapses runs of spaces. For example, "G1  X10 *71 ; move" is cut to "G1  X10 *71 ", then to
 * "G1  X10 ", and comes out as "G1 X10".
 */
package ru.cymebex.PrintServer3D;

import java.util.StringJoiner;
import java.util.regex.Pattern;

public class GcodeUtils {

    public static String escapeCommand(String command) {
        int comStart = command.indexOf(';');
        if (comStart != -1) {
            command = command.substring(0, comStart);
        }
        int star = command.lastIndexOf('*');
        if (star != -1) {
            command = command.substring(0, star);
        }
        String[] parts = command.split(Pattern.quote(" "));
        StringJoiner seq = new StringJoiner(" ");
        for (String part : parts) {
            if (!part.trim().isEmpty()) {
                seq.add(part);
            }
        }
        return seq.toString();
    }
}
