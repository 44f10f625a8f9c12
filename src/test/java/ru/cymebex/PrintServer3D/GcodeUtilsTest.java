/*
 * Checks that GcodeUtils.escapeCommand removes a trailing ';' comment, an ending '*' checksum and
 * extra whitespace, returning an empty string for a line that is only a comment.
 */
package ru.cymebex.PrintServer3D;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GcodeUtilsTest {

    @Test
    void escapeCommandDropsCommentsChecksumAndExtraSpaces() {
        assertEquals("G1 X1 Y2", GcodeUtils.escapeCommand("  G1   X1 Y2 ; move"));
        assertEquals("N3 G28", GcodeUtils.escapeCommand("N3 G28*18"));
        assertEquals("", GcodeUtils.escapeCommand("; only a comment"));
        // Only the last '*' part is cut off, so an asterisk inside the text stays.
        assertEquals("M117 a*b", GcodeUtils.escapeCommand("M117 a*b*7"));
    }
}
