/*
 * Computes HMAC-SHA1 on Sha1: the key, cut to its first 64 bytes and zero-padded, is XORed with
 * 0x36 to start the inner hash, update feeds the message, and hmacDigest hashes the key XOR 0x5C
 * followed by the 20-byte inner result. hmacDigest resets the inner hash, so one instance yields
 * one digest.
 */
package com.zenvotro.mtsplus.security.deviceid;

public class HmacSha1 {

    private Sha1 iHash;
    private byte key[] = new byte[64];
    private int keyLength;

    public HmacSha1(byte key[]) {

        this.keyLength = key.length > 64 ? 64 : key.length;
        System.arraycopy(key, 0, this.key, 0, this.keyLength);

        byte iPad[] = new byte[64];
        for (int i = 0; i < 64; i++)
            iPad[i] = (byte) (this.key[i] ^ (byte) 0x36);

        iHash = new Sha1();
        iHash.update(iPad, 0, iPad.length);
    }

    public byte[] hmacDigest() {

        byte oHashValue[] = new byte[20];
        iHash.doFinal(oHashValue, 0);

        byte oPad[] = new byte[64];
        for (int i = 0; i < 64; i++)
            oPad[i] = (byte) (this.key[i] ^ (byte) 0x5C);

        Sha1 oHash = new Sha1();
        oHash.update(oPad, 0, oPad.length);
        oHash.update(oHashValue, 0, oHashValue.length);

        byte hmacDigest[] = new byte[20];
        oHash.doFinal(hmacDigest, 0);

        return hmacDigest;
    }

    public void update(byte digest[]) {

        iHash.update(digest, 0, digest.length);
    }
}
