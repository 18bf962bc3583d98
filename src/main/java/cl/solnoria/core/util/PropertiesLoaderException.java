package cl.solnoria.core.util;

/**
 * Signals a properties file that cannot be loaded or holds invalid values.
 */
public class PropertiesLoaderException extends Exception {

    /**
     * Fixed so serialized instances stay readable while the fields stay the same.
     */
    private static final long serialVersionUID = 4310982240667382714L;

    /**
     * For invalid values, where there is no underlying exception.
     */
    public PropertiesLoaderException(String message) { super(message); }
    public PropertiesLoaderException(String message, Throwable cause) { super(message, cause); }
}
