/*
 * Encrypts with AES in CBC mode under the given key and IV. The data must be whole 16-byte blocks,
 * the IV 16 bytes and the key 16, 24 or 32 bytes, or a GeneralSecurityException is thrown.
 */
package com.dalronia.certmanager;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** AES-CBC without padding: the caller pads (BillActivity.encryptAes). */
public class AesCipher {
    public byte[] encrypt(byte[] data, byte[] iv, byte[] key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
