/*
 * Exposes ArrayEncoder's string conversions for byte, int, short and long arrays as static
 * methods. Each one delegates directly, with no added checks or handling.
 */
package app.util;

public final class PrimitiveArrayStrings extends ArrayEncoder {
    public static String bytesToString(byte[] array) {
        return ArrayEncoder.bytesToString(array);
    }

    public static String intsToString(int[] array) {
        return ArrayEncoder.intsToString(array);
    }

    public static String shortsToString(short[] array) {
        return ArrayEncoder.shortsToString(array);
    }
    public static String longsToString(long[] array) {
        return ArrayEncoder.longsToString(array);
    }
}
