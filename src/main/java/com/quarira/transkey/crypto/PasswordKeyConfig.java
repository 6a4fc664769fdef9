/*
 * Derives the encryption and MAC keys from a password with two separate PBKDF2 runs, each with its
 * own salt and bit length; it can also accept the keys directly or as one concatenated buffer. The
 * protected getters supply algorithm names, salts and sizes, and subclasses override them to
 * switch algorithms. keySize holds the password work factor, or -1 when the keys were supplied.
 */
package com.quarira.transkey.crypto;

import com.quarira.transkey.Utils;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class PasswordKeyConfig extends BaseKeyConfig {
    private int keySize = -1;

    private static SecretKeySpec deriveSecretKey(String prfAlgorithm, String keyAlgorithm, String password,
                            byte[] salt, int keySize, int keyBits) throws UnsupportedEncodingException,
                                                                          GeneralSecurityException {
        if (password.length() == 0)
            throw new IllegalArgumentException(Utils.decodeString(""));
        // A keySize below 64 is an exponent, so 1..31 are accepted and 32..63 are rejected; 64 or
        // more is used directly as the iteration count.
        if (keySize < 1 || (keySize >= 32 && keySize < 64))
            throw new IllegalArgumentException(Utils.decodeString(""));
        // keySize 10 gives 1 << 10 = 1024 iterations, while keySize 1000 gives 1000.
        int iterations = keySize < 64 ? 1 << keySize : keySize;
        // keyBits / 8 sets the output length, so 256 bits give a 32-byte key.
        byte[] keyBytes = Pbkdf2.deriveKey(prfAlgorithm, password.getBytes(Utils.decodeString("")),
                                                          salt, iterations, keyBits / 8);
        return new SecretKeySpec(keyBytes, keyAlgorithm);
    }

    @Override
    public int getKeyLength() {
        // With the default 256-bit key and MAC sizes this is 64 bytes, the exact length
        // initWithKeyMaterial requires.
        return (getKeyBits() + getMacBits()) / 8;
    }

    @Override
    public BaseKeyConfig newInstance() {
        return new PasswordKeyConfig();
    }

    @Override
    public String getAlgorithmName() {
        return Utils.decodeString("");
    }

    @Override
    public void initWithPassword(String password, int keySize) throws UnsupportedEncodingException, GeneralSecurityException {
        this.cipher = Cipher.getInstance(this.getPrfAlgorithm());
        // The encryption key uses getEncSalt and getKeyBits; the MAC key uses getSalt and
        // getMacBits. keySize is recorded only after both derivations succeed.
        this.encKey = deriveSecretKey(this.getCipherAlgorithm(), this.getMacAlgorithm(), password, this.getEncSalt(), keySize, this.getKeyBits());
        this.mac = Mac.getInstance(this.getEncAlgorithm());
        this.macKey = deriveSecretKey(this.getCipherAlgorithm(), this.getEncAlgorithm(), password, this.getSalt(), keySize, this.getMacBits());
        this.keySize = keySize;
    }

    @Override
    public void initWithKeys(SecretKeySpec encKey, SecretKeySpec macKey) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.cipher = Cipher.getInstance(this.getPrfAlgorithm());
        this.encKey = encKey;
        this.mac = Mac.getInstance(this.getEncAlgorithm());
        this.macKey = macKey;
        this.keySize = -1;
    }

    @Override
    public void initWithKeyMaterial(byte[] keyMaterial) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        int encKeySize = this.getKeyBits() / 8;
        int macKeySize = this.getMacBits() / 8;
        // The first getKeyBits/8 bytes become the encryption key and the remaining getMacBits/8
        // bytes the MAC key.
        if (keyMaterial.length != encKeySize + macKeySize)
            throw new InvalidKeySpecException(Utils.decodeString(""));
        this.cipher = Cipher.getInstance(this.getPrfAlgorithm());
        this.encKey = new SecretKeySpec(keyMaterial, 0, encKeySize, this.getMacAlgorithm());
        this.mac = Mac.getInstance(this.getEncAlgorithm());
        this.macKey = new SecretKeySpec(keyMaterial, encKeySize, macKeySize, this.getEncAlgorithm());
        this.keySize = -1;
    }


    @Override
    public boolean initCipher() {
        try {
            // If any exception occurs it returns false, and the previous cipher stays in place.
            this.cipher = Cipher.getInstance(this.getPrfAlgorithm());
            return true;
        } catch (Exception ex) {  
        	 return false;
        }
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
        return Utils.decodeString("");
    }

    protected byte[] getEncSalt() {
        return new byte[] {};
    }

    protected String getEncAlgorithm() {
        return Utils.decodeString("");
    }

    protected int getMacBits() {
        return 256;
    }

    protected String getPrfAlgorithm() {
        return Utils.decodeString("");
    }
}
