package cl.solnoria.core.util;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

/**
 * Lista las entradas de un directorio y, si se pide, de sus
 * subdirectorios.
 */
public class Directory {

    /**
     * Path as given, kept unresolved, so a relative name is read against the working directory at
     * each listing.
     */
    private File dir;

    public Directory(String dirName) {
        dir = new File(dirName);
    }

    /**
     * Returns the files that the filter accepts, and the directories it
     * accepts only when includeDirectories is true. Subdirectories are
     * looked into when recursive is true, whether or not the filter accepts
     * them. Returns null when the directory cannot be listed.
     */
    public File[] getEntries(
            boolean recursive,
            boolean includeDirectories,
            FilenameFilter filter) {
        List entries = new ArrayList();
        if(!addEntries(dir, recursive, includeDirectories, filter, entries)) {
            return null;
        }
        // Order follows listFiles, which sets no order.
        return (File[]) entries.toArray(new File[0]);
    }

    private static boolean addEntries(
            File dir,
            boolean recursive,
            boolean includeDirectories,
            FilenameFilter filter,
            List entries) {
        // listFiles gives null when the path is not a directory or cannot be read; only the top
        // directory turns that into a null result.
        File[] files = dir.listFiles();
        if(files == null) {
            return false;
        }
        for(int i = 0; i < files.length; i++) {
            File file = files[i];
            // The filter sees the parent directory and the bare name; a null filter accepts every
            // entry.
            boolean accepted = filter == null || filter.accept(dir, file.getName());
            if(file.isDirectory()) {
                if(includeDirectories && accepted) {
                    entries.add(file);
                }
                if(recursive) {
                    // The result is dropped, so a subdirectory that cannot be listed is skipped
                    // and the rest of the listing still returns.
                    addEntries(file, recursive, includeDirectories, filter, entries);
                }
            } else if(accepted) {
                entries.add(file);
            }
        }
        return true;
    }
}
