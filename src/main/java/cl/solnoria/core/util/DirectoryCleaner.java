package cl.solnoria.core.util;

import java.io.File;
import java.nio.file.Files;

/**
 * Vacía un directorio: lo renombra, deja uno vacío con el nombre original
 * y borra el renombrado con todo su contenido.
 */
public class DirectoryCleaner {

    /**
     * A directory that does not exist is left alone.
     */
    public static void renameAndCleanup(String dirName) {
        File dir = new File(dirName);
        if(!dir.isDirectory()) {
            return;
        }
        // The suffix makes a new sibling name, as "docs" becoming "docs.<millis>".
        File renamedDir = new File(
            new StringBuffer()
            .append(dirName)
            .append(".")
            .append(System.currentTimeMillis())
            .toString()
        );
        // If the rename fails, nothing is deleted and the directory keeps its content.
        if(!dir.renameTo(renamedDir)) {
            return;
        }
        // The empty directory exists again before the slow delete starts.
        dir.mkdir();
        delete(renamedDir);
    }

    private static void delete(File file) {
        // Symbolic links are removed, not followed.
        if(file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] files = file.listFiles();
            for(int i = 0; files != null && i < files.length; i++) {
                delete(files[i]);
            }
        }
        // Children go first, because File.delete fails on a non-empty directory.
        file.delete();
    }
}
