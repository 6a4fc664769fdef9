/*
 * Derives a 64-byte block from a password in one PBKDF2 run and splits it into a 32-byte
 * encryption key and a 32-byte MAC key. It can also take both keys directly, or as one
 * concatenated buffer sized by getKeyBits and getMacBits. Algorithm names, salt and sizes come
 * from overridable protected getters. keySize holds the password work factor, or -1 when the keys
 * were supplied.
 */
package com.quarira.transkey.crypto;

import android.annotation.SuppressLint;

import com.quarira.transkey.KeyedHashUtils;
import com.quarira.transkey.Utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2KeyConfig extends BaseKeyConfig {
    protected int keySize = -1;

    @Override
    public int getKeyLength() {
        return (getKeyBits() + getMacBits()) / 8;
    }

    @Override
    public BaseKeyConfig newInstance() {
        return new Pbkdf2KeyConfig();
    }

    @Override
    public String getAlgorithmName() {
        return Utils.decodeString("");
    }

    @Override
    @SuppressLint("NewApi")
    public void initWithPassword(String password, int keySize) throws UnsupportedEncodingException, GeneralSecurityException {
        if (password.length() == 0)
            throw new IllegalArgumentException(KeyedHashUtils.decodeString(""));
        // keySize 1..31 is an exponent, so keySize 12 gives 4096 iterations. Values 32..63 are
        // rejected, and 64 or more is used as the iteration count itself.
        if (keySize < 1 || (keySize >= 32 && keySize < 64))
            throw new IllegalArgumentException(Utils.decodeString(""));
        int iterations = keySize < 64 ? 1 << keySize :
                                        keySize;
        // The split at byte 32 is fixed and does not follow getKeyBits or getMacBits, which affect
        // only initWithKeyMaterial and getKeyLength.
        byte[] keyBytes = Pbkdf2.deriveKey(getPrfAlgorithm(), password.getBytes(KeyedHashUtils.decodeString("")), this.getSalt(),
                iterations, 64);
        this.cipher = Cipher.getInstance(this.getCipherAlgorithm());
        this.encKey = new SecretKeySpec(Utils.copyOfRange(keyBytes, 0, 32), this.getEncAlgorithm());
        this.mac = Mac.getInstance(this.getMacAlgorithm());
        this.macKey = new SecretKeySpec(Utils.copyOfRange(keyBytes, 32, 64), this.getMacAlgorithm());
        this.keySize = keySize;
    }

    @Override
    public void initWithKeys(SecretKeySpec encKey, SecretKeySpec macKey) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.cipher = Cipher.getInstance(this.getCipherAlgorithm());
        this.encKey = encKey;
        this.mac = Mac.getInstance(this.getMacAlgorithm());
        this.macKey = macKey;
        this.keySize = -1;
    }

    @Override
    public void initWithKeyMaterial(byte[] keyMaterial) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        int encKeySize = this.getKeyBits() / 8;
        int macKeySize = this.getMacBits() / 8;
        // With the default sizes the buffer must be 64 bytes: bytes 0..31 become the encryption
        // key and bytes 32..63 the MAC key.
        if (keyMaterial.length != encKeySize + macKeySize)
            throw new InvalidKeySpecException(KeyedHashUtils.decodeString(""));
        this.cipher = Cipher.getInstance(this.getCipherAlgorithm());
        this.encKey = new SecretKeySpec(keyMaterial, 0, encKeySize, this.getEncAlgorithm());
        this.mac = Mac.getInstance(this.getMacAlgorithm());
        this.macKey = new SecretKeySpec(keyMaterial, encKeySize, macKeySize, this.getMacAlgorithm());
        this.keySize = -1;
    }

    @Override
    public boolean initCipher() {
        // If any exception occurs it returns false and keeps the previous cipher.
        try {
            this.cipher = Cipher.getInstance(this.getCipherAlgorithm());
            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    protected byte[] getSalt() {
        return new byte[] {};
    }

    protected int getKeyBits() {
        return 256;
    }

    protected String getMacAlgorithm() {
        return Utils.decodeString("");
    }

    @Override
    public int getKeySize() {
        return this.keySize;
    }

    protected String getCipherAlgorithm() {
        return KeyedHashUtils.decodeString("");
    }

    protected String getEncAlgorithm() {
        return Utils.decodeString("");
    }

    protected int getMacBits() {
        return 256;
    }

    protected String getPrfAlgorithm() {
        return KeyedHashUtils.decodeString("");
    }
}
