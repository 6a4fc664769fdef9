package com.quarira.transkey;

import org.bouncycastle.crypto.engines.SEEDEngine;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SEED (RFC 4269, Bouncy Castle's engine) on 16-byte blocks under the key given to setKey. The key argument of the
 * block calls is not used: TransKeyCipher always passes an empty one.
 */
public class BlockCipher {
    private final SEEDEngine encryptor = new SEEDEngine();
    private final SEEDEngine decryptor = new SEEDEngine();

    public void setKey(byte[] key) {
        if (key == null || key.length == 0) {
            return;
        }
        encryptor.init(true, new KeyParameter(key));
        decryptor.init(false, new KeyParameter(key));
    }

    public void encrypt(byte[] unusedKey, byte[] in, int length, byte[] out) {
        encryptor.processBlock(in, 0, out, 0);
    }

    public void decrypt(byte[] unusedKey, byte[] in, int length, byte[] out) {
        decryptor.processBlock(in, 0, out, 0);
    }

    // each 16-byte block on its own
    public void encryptBlocks(byte[] unusedKey, byte[] in, int length, byte[] out) {
        for (int i = 0; i + 16 <= length; i += 16) {
            encryptor.processBlock(in, i, out, i);
        }
    }

    // mixes two buffers byte by byte into the first length bytes of out
    public static void combine(byte[] out, byte[] first, byte[] second, int length) {
        for (int i = 0; i < length; i++) {
            out[i] = (byte) (first[i] ^ second[i]);
        }
    }
}
