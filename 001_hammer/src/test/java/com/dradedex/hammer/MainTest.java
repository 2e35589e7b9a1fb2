/*
 * Checks what Main.main prints and reports in its two modes: commands piped through standard
 * input, and one command line given as arguments. Each test swaps System.out and System.err for
 * in-memory streams, and restoreConsole puts the saved streams and System.in back afterwards. The
 * assertions then compare the captured text and the status from Main.getMainExitStatus.
 */
package com.dradedex.hammer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// surefire runs in target/, so daticaldb.log and the logs folder are made there
class MainTest {

    /**
     * Saved when the test instance is made, before any stream is replaced, so restoreConsole can
     * put the real ones back.
     */
    private final InputStream in = System.in;
    private final PrintStream out = System.out;
    private final PrintStream err = System.err;
    private final ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
    private final ByteArrayOutputStream errBytes = new ByteArrayOutputStream();

    @BeforeEach
    void captureConsole() {
        System.setOut(new PrintStream(outBytes, true, StandardCharsets.UTF_8));
        System.setErr(new PrintStream(errBytes, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void restoreConsole() {
        System.setIn(in);
        System.setOut(out);
        System.setErr(err);
    }

    @Test
    void replReportsUnknownCommandAndGoesOnToExit() {
        // An unknown word, a blank line that is skipped, then exit to end the loop.
        System.setIn(new ByteArrayInputStream("nosuchcommand\n\nexit\n".getBytes(StandardCharsets.UTF_8)));

        Main.main(new String[0]);

        assertEquals("Unknown command: nosuchcommand", errBytes.toString(StandardCharsets.UTF_8).trim());
        // one prompt a line read; left at "exit", not at the end of input
        assertEquals("hammer> hammer> hammer> ", outBytes.toString(StandardCharsets.UTF_8));
        // The failing line is only reported, so the interactive run still succeeds.
        assertTrue(Main.getMainExitStatus().isSuccess());
        // Nothing writes to the logs folder, so the run must leave none behind.
        assertFalse(new File("logs").exists());
    }

    @Test
    void unknownCommandOnCommandLineFails() {
        Main.main(new String[] {"nosuchcommand", "now"});

        // The two arguments come back joined by one space into a single command line.
        assertEquals("Unknown command: nosuchcommand now", errBytes.toString(StandardCharsets.UTF_8).trim());
        // No prompt is printed when the command is given as arguments.
        assertEquals("", outBytes.toString(StandardCharsets.UTF_8));
        // Unlike in the REPL, an unknown command given as arguments makes the whole run fail.
        assertFalse(Main.getMainExitStatus().isSuccess());
    }
}
