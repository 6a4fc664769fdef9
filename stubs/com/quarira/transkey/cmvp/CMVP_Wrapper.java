package com.quarira.transkey.cmvp;

import com.quarira.transkey.BlockCipher;

import java.security.SecureRandom;

/**
 * Stand-in for the validated crypto module that TransKeyCipher switches to when Global.useModule is 1 (nothing sets
 * it): SEED through BlockCipher and keys from SecureRandom.
 */
public class CMVP_Wrapper {
    private static final CMVP_Wrapper INSTANCE = new CMVP_Wrapper();
    private final SecureRandom random = new SecureRandom();

    public static CMVP_Wrapper getInstance() {
        return INSTANCE;
    }

    public byte[] encryptData(byte[] in, int length, byte[] key) {
        BlockCipher cipher = new BlockCipher();
        cipher.setKey(key);
        byte[] out = new byte[16];
        cipher.encrypt(null, in, length, out);
        return out;
    }

    public byte[] decryptData(byte[] in, int length, byte[] key) {
        BlockCipher cipher = new BlockCipher();
        cipher.setKey(key);
        byte[] out = new byte[16];
        cipher.decrypt(null, in, length, out);
        return out;
    }

    public byte[] GenerateSecureKey() {
        byte[] key = new byte[16];
        random.nextBytes(key);
        return key;
    }

    // a fraction in [0, 1)
    public double getRandomIntData(int bound) {
        return random.nextInt(bound) / (double) bound;
    }
}
