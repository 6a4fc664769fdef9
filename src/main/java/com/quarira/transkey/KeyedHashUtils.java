package com.quarira.transkey;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** The keyed hash over cipher hex strings (HMAC-SHA1, 20 bytes, shown as the 40-hex prefix of the Ex results). */
public class KeyedHashUtils {

    // hidden strings stay as they are
    public static String decodeString(String s) {
        return s;
    }

    public static byte[] hash(String data, byte[] key, int keyLength) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, 0, keyLength, "HmacSHA1"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
