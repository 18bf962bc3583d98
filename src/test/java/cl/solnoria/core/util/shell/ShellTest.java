/*
 * Runs the three kinds of line that Shell.execute accepts: set, a ShellCommand class name, and an
 * operating-system process. Each is checked through its exit code.
 */
package cl.solnoria.core.util.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;
import java.io.PrintStream;
import java.util.HashMap;

import org.junit.Test;

public class ShellTest {

    /**
     * The exit code equals the number of words after the class name.
     */
    public static class CountArgs implements ShellCommand {
        public int execute(Shell shell, String[] args, InputStream in, PrintStream out, PrintStream err) {
            return args.length;
        }
    }

    @Test
    public void runsSetCommandClassesAndProcesses() throws Exception {
        Shell shell = new Shell(new HashMap());
        assertNull(shell.getVariable("pdnDebug"));
        // Extra spaces are trimmed and split away, leaving exactly three words.
        assertEquals(0, shell.execute("  set pdnDebug   true "));
        assertEquals("true", shell.getVariable("pdnDebug"));

        assertEquals(3, shell.execute("cl.solnoria.core.util.shell.ShellTest$CountArgs a b c"));

        assertEquals(0, shell.execute(""));
        // These names are not classes, so they run as processes.
        assertEquals(0, shell.execute("true"));
        assertEquals(1, shell.execute("false"));
    }
}
