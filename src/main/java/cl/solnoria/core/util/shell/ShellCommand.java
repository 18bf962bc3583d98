package cl.solnoria.core.util.shell;

import java.io.InputStream;
import java.io.PrintStream;

/**
 * Comando que el shell crea por el nombre de su clase y ejecuta con el
 * resto de las palabras de la línea como argumentos.
 */
public interface ShellCommand {

    /**
     * Returns the command's exit code, 0 on success.
     */
    public int execute(
            Shell shell,
            String[] args,
            InputStream in,
            PrintStream out,
            PrintStream err);
}
