package cl.solnoria.core.util.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Map;

/**
 * Shell interactivo que ejecuta comandos de shell por nombre de clase,
 * procesos del sistema operativo y guarda variables.
 */
public class Shell {

    /**
     * Shared with the caller, not copied; getVariable expects String values.
     */
    private Map variables;

    public Shell(Map variables) {
        this.variables = variables;
    }

    public String getVariable(String name) {
        return (String) variables.get(name);
    }

    /**
     * Reads and runs one line after another from standard input until
     * "exit" or the end of input. A failing line is reported and the loop
     * goes on.
     */
    public void execute() throws IOException {
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(System.in));
        while(true) {
            System.out.print("> ");
            System.out.flush();
            String line = reader.readLine();
            // "exit" may be surrounded by spaces.
            if(line == null || line.trim().equals("exit")) {
                break;
            }
            try {
                execute(line);
            } catch(Exception e) {
                // Only the exception text is printed, not its stack trace.
                System.err.println(e);
            }
        }
    }

    /**
     * The words of the line are split on white space. "set NAME VALUE"
     * stores a variable, a first word that names a ShellCommand class runs
     * that command, and any other line runs as an operating-system process.
     * Returns the exit code of the command or process.
     */
    public int execute(String commandLine) throws Exception {
        // Trimmed first so leading spaces give no empty first word; an empty line still splits
        // into [""].
        String[] words = commandLine.trim().split("\\s+");
        if(words[0].equals("")) {
            return 0;
        }
        // "set" with any other word count falls through and is tried as a class or process.
        if(words[0].equals("set") && words.length == 3) {
            variables.put(words[1], words[2]);
            return 0;
        }
        Class commandClass = null;
        try {
            // The first word must be a binary class name, with '$' for a nested class.
            commandClass = Class.forName(words[0]);
        } catch(ClassNotFoundException e) {
            // no es un comando de shell, se ejecuta como proceso
        }
        // A class that exists but is no ShellCommand runs as a process of that name.
        if(commandClass != null && ShellCommand.class.isAssignableFrom(commandClass)) {
            ShellCommand command =
                (ShellCommand) commandClass.getDeclaredConstructor().newInstance();
            return command.execute(
                this,
                Arrays.copyOfRange(words, 1, words.length),
                System.in,
                System.out,
                System.err
            );
        }
        // Words go straight to the process with no shell between, so there is no quoting, piping,
        // globbing or variable expansion.
        final Process process = new ProcessBuilder(words).start();
        // Closing its input lets a process that reads standard input see end of file instead of
        // waiting.
        process.getOutputStream().close();
        // Standard error is drained on its own thread so neither pipe fills up and blocks the
        // process while the other is read.
        Thread errCopier = new Thread() {
            public void run() {
                copy(process.getErrorStream(), System.err);
            }
        };
        errCopier.start();
        copy(process.getInputStream(), System.out);
        // Joined before waitFor so all error output is written before the exit code returns.
        errCopier.join();
        return process.waitFor();
    }

    private static void copy(InputStream in, OutputStream out) {
        byte[] buffer = new byte[8192];
        try {
            int n;
            while((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
                // Flushed per chunk so output shows as it arrives.
                out.flush();
            }
        } catch(IOException e) {
            // ignore
        }
    }
}
