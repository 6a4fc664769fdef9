/*
 * Compares two byte arrays element by element: the same reference, including both null, is equal,
 * one null is not, and different lengths fail before any byte is read.
 */
package asn1.der;

public class ByteArrayUtil {
    public static boolean areEqual(byte[] one, byte[] two) {
        if (one == two) {
            return true;
        } else if (one == null || two == null) {
            return false;
        } else if (one.length != two.length) {
            return false;
        } else {
            int i = 0;
            while (i != one.length) {
                if (one[i] != two[i]) {
                    return false;
                }
                ++i;
            }
            return true;
        }
    }
}
