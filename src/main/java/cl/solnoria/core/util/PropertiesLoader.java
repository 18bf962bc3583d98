package cl.solnoria.core.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Carga archivos de propiedades desde el sistema de archivos.
 */
public class PropertiesLoader {

    /**
     * A file that cannot be read gives an exception whose cause is the
     * IOException, a FileNotFoundException when the file is missing.
     */
    public Properties load(String fileName)
        throws PropertiesLoaderException {
        Properties properties = new Properties();
        try {
            // Opened inside the try, so the FileNotFoundException for a missing file is wrapped
            // too.
            InputStream in = new FileInputStream(fileName);
            try {
                properties.load(in);
            } finally {
                // Closed even when load fails; a failing close is an IOException as well and gets
                // wrapped.
                in.close();
            }
        } catch(IOException e) {
            throw new PropertiesLoaderException(
                new StringBuffer()
                .append("Cannot load properties file '")
                .append(fileName)
                .append("'")
                .toString(),
                e
            );
        }
        return properties;
    }
}
