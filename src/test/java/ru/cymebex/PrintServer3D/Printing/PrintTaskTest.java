/*
 * Tests PrintTask on G-code files in a temporary folder: which lines count as commands, how a
 * start offset is counted and clamped, and where its work log is placed, plus PrintService's check
 * for long-running commands.
 */
package ru.cymebex.PrintServer3D.Printing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintTaskTest {

    @TempDir
    Path folder;

    private File write(String name) throws Exception {
        // The sample has five lines but only three commands, because the '; header' line and the
        // blank line are not counted.
        return Files.writeString(folder.resolve(name), "; header\nG28\n\nG1 X1 ; move\nG1 X2\n").toFile();
    }

    @Test
    void lengthCountsOnlyCommandsAndOffsetCountsSkippedOnes() throws Exception {
        // With offset 2 the first two commands (G28 and G1 X1) are skipped, so next returns G1 X2
        // and the offset then becomes 3.
        PrintTask task = new PrintTask(write("part.gcode"), 2);
        assertEquals(3, task.getLength());
        assertEquals(2, task.getOffset());
        assertEquals("G1 X2", task.next());
        assertEquals(3, task.getOffset());
        assertFalse(task.hasNext());

        PrintTask beyond = new PrintTask(write("beyond.gcode"), 10);
        // An offset past the end is clamped to the length, 3, which leaves nothing to read.
        assertEquals(3, beyond.getOffset());
        assertFalse(beyond.hasNext());
        assertTrue(new PrintTask(write("whole.gcode"), 0).hasNext());
    }

    @Test
    void workLogLiesBesideTheFileWithoutItsLastExtension() throws Exception {
        // Only the text after the last dot is replaced, so part.v2.gcode maps to part.v2.wlog, and
        // a name with no dot simply gains .wlog.
        assertEquals(new File(folder.toFile(), "part.v2.wlog"), new PrintTask(write("part.v2.gcode"), 0).getWorkLogFile());
        assertEquals(new File(folder.toFile(), "part.wlog"), new PrintTask(write("part"), 0).getWorkLogFile());
    }

    @Test
    void longCommandsAreRecognised() {
        // M109 and G4 count as prolonged commands, while a plain G1 move does not.
        assertTrue(PrintService.isProlongedGcode("M109 S210"));
        assertTrue(PrintService.isProlongedGcode("G4 P1000"));
        assertFalse(PrintService.isProlongedGcode("G1 X4"));
    }
}
