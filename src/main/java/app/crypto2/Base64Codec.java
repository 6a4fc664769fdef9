/*
 * Null-tolerant helpers convert between bytes and single-line Base64 (NO_WRAP, so no line breaks)
 * and turn bytes into lowercase hex. Each method returns null for null input.
 */
package app.crypto2;

import android.util.Base64;

public class Base64Codec {

    public static byte[] decodeBase64(String encodedString){

        if(encodedString == null)
            return null;

        return Base64.decode(encodedString, Base64.NO_WRAP);
    }

    public static String encodeBase64(byte[] value){

        if(value == null)
            return null;

        return Base64.encodeToString(value, Base64.NO_WRAP);
    }

    public static String toHex(byte[] byteStream){

        if(byteStream == null)
            return null;

        StringBuilder sb = new StringBuilder();
        for (byte b : byteStream) {
            // Masking with 0xff keeps negative bytes to two digits, so -1 prints as ff and not as
            // a sign-extended value.
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();

    }
}
