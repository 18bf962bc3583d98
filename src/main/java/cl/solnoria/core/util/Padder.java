package cl.solnoria.core.util;

import java.util.Locale;

/**
 * Da formato a cifras con separadores de miles (',') y decimales ('.'),
 * rellenas con espacios a la izquierda, sin depender del locale.
 */
public class Padder {

    /**
     * Wide enough for any long with its separators and sign.
     */
    private final static int LONG_WIDTH = 26;

    public static String padSeparators(long value) {
        // Locale.US fixes ',' and '.', so 2000 gives "2,000" padded on the left to 26 characters.
        return String.format(Locale.US, "%," + LONG_WIDTH + "d", value);
    }

    /**
     * Width is a minimum: a longer value is not cut, and decimals are rounded.
     */
    public static String lpadSeparators(double value, int width, int decimals) {
        return String.format(
            Locale.US,
            new StringBuffer()
            .append("%,")
            .append(width)
            .append(".")
            .append(decimals)
            .append("f")
            .toString(),
            value
        );
    }
}
