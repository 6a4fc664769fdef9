/*
 * Abstract contract for a key configuration that holds a cipher, an encryption key, a Mac and a
 * MAC key. Implementations fill these fields through one of three initializers: from a password
 * with a work factor, from two ready keys, or from one raw key-material buffer. initCipher
 * re-creates only the cipher.
 */
package com.quarira.transkey.crypto;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public abstract class BaseKeyConfig {
    protected Cipher cipher;
    protected SecretKeySpec encKey;
    protected SecretKeySpec macKey;
    protected Mac mac;

    public abstract String getAlgorithmName();

    public abstract int getKeyLength();

    public abstract int getKeySize();

    public abstract BaseKeyConfig newInstance();

    public abstract void initWithKeyMaterial(byte[] keyMaterial) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException;

    public abstract void initWithKeys(SecretKeySpec encKey, SecretKeySpec macKey) throws NoSuchAlgorithmException, NoSuchPaddingException;

    public abstract void initWithPassword(String password, int keySize) throws UnsupportedEncodingException, GeneralSecurityException;

    public abstract boolean initCipher();
}
