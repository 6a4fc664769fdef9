package com.selvetra.ks;

/** Hex text of bytes. */
public class KSHex {
    /** Lower-case hex, one space between bytes ("0a 1b"). */
    public static String encodeLowerSpace(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; data != null && i < data.length; i++) {
            if (i > 0) sb.append(' ');
            sb.append(String.format("%02x", data[i] & 0xff));
        }
        return sb.toString();
    }
}
