/*
 * Computes SHA-1 incrementally: update packs input bytes four at a time into big-endian words in
 * W, and every sixteenth word makes processBlock mix the 64-byte block into H0..H4 and clear W.
 * doFinal pads, writes the five state words as 20 big-endian bytes and resets, so an instance can
 * be reused. digest is update then doFinal, so bytes already fed by update are hashed too.
 */
package com.zenvotro.mtsplus.security.deviceid;

public class Sha1 {

    private long byteCount;
    /**
     * Holds the bytes of the current partial word; blockOffset counts how many are filled (0 to 3
     * between calls), while byteCount counts all bytes for the length field.
     */
    private byte block[] = new byte[4];
    private int blockOffset = 0;
    private int wordIndex;
    private int H0, H1, H2, H3, H4;
    private int[] W = new int[80];

    public Sha1() {

        reset();
    }

    private int choose(int u, int v, int w) {

        return ((u & v) | ((~u) & w));
    }

    private int majority(int u, int v, int w) {

        return ((u & v) | (u & w) | (v & w));
    }

    private int parity(int u, int v, int w) {

        return (u ^ v ^ w);
    }

    private void processBlock() {

        // Expands the 16 input words to 80; the round sums below rely on int addition wrapping
        // modulo 2^32.
        for (int i = 16; i <= 79; i++)
            W[i] = rotateLeft((W[i - 3] ^ W[i - 8] ^ W[i - 14] ^ W[i - 16]), 1);

        int A = H0, B = H1, C = H2, D = H3, E = H4;

        for (int i = 0; i <= 19; i++) {
            int tmp = rotateLeft(A, 5) + choose(B, C, D) + E + W[i] + 0x5a827999;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = tmp;
        }

        for (int i = 20; i <= 39; i++) {
            int tmp = rotateLeft(A, 5) + parity(B, C, D) + E + W[i] + 0x6ed9eba1;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = tmp;
        }

        for (int i = 40; i <= 59; i++) {
            int tmp = rotateLeft(A, 5) + majority(B, C, D) + E + W[i] + 0x8f1bbcdc;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = tmp;
        }

        for (int i = 60; i <= 79; i++) {
            int tmp = rotateLeft(A, 5) + parity(B, C, D) + E + W[i] + 0xca62c1d6;
            E = D;
            D = C;
            C = rotateLeft(B, 30);
            B = A;
            A = tmp;
        }

        H0 += A;
        H1 += B;
        H2 += C;
        H3 += D;
        H4 += E;
        wordIndex = 0;

        // W must be zero afterwards: pad fills only up to a word boundary and leaves the remaining
        // words of the last block as they are.
        for (int i = 0, len = W.length; i != len; i++)
            W[i] = 0;
    }

    private void addLength(long encodedLength) {

        // Two free word slots are needed for the 64-bit length. Example: a 56-byte message plus
        // 0x80 and three zero bytes fills 15 words, so a block is processed first and the length
        // goes into a fresh zeroed block; a 55-byte message needs only 14 words and fits.
        if (wordIndex > 14)
            processBlock();

        W[14] = (int) (encodedLength >>> 32);
        W[15] = (int) (encodedLength);
    }

    private void processWord(byte[] in, int inOff) {

        W[wordIndex++] = ((in[inOff] & 0xff) << 24) | ((in[inOff + 1] & 0xff) << 16) | ((in[inOff + 2] & 0xff) << 8)
                | ((in[inOff + 3] & 0xff));

        if (wordIndex == 16) {
            processBlock();
        }
    }

    private int rotateLeft(int x, int n) {

        return (x << n) | (x >>> (32 - n));
    }

    private void writeBigEndian(int aInt, byte[] out, int outOffset) {

        out[outOffset] = (byte) (aInt >>> 24);
        out[outOffset + 1] = (byte) (aInt >>> 16);
        out[outOffset + 2] = (byte) (aInt >>> 8);
        out[outOffset + 3] = (byte) aInt;
    }

    public byte[] digest(byte[] in) {

        byte digest[] = new byte[20];

        update(in, 0, in.length);

        doFinal(digest, 0);

        return digest;
    }

    public int doFinal(byte[] out, int outOffset) {

        pad();

        writeBigEndian(H0, out, outOffset);
        writeBigEndian(H1, out, outOffset + 4);
        writeBigEndian(H2, out, outOffset + 8);
        writeBigEndian(H3, out, outOffset + 12);
        writeBigEndian(H4, out, outOffset + 16);

        reset();

        return 20;
    }

    public void pad() {

        long bitLength = (byteCount << 3);

        // The 0x80 marker follows the data, then zero bytes until the last word is complete.
        update((byte) 128);

        while (blockOffset != 0)
            update((byte) 0);

        addLength(bitLength);

        processBlock();
    }

    public void reset() {

        byteCount = 0;
        blockOffset = 0;
        for (int i = 0, len = block.length; i < len; i++)
            block[i] = 0;

        H0 = 0x67452301;
        H1 = 0xefcdab89;
        H2 = 0x98badcfe;
        H3 = 0x10325476;
        H4 = 0xc3d2e1f0;

        wordIndex = 0;

        for (int i = 0, len = W.length; i != len; i++)
            W[i] = 0;
    }

    public void update(byte in) {

        block[blockOffset++] = in;
        if (blockOffset == block.length) {
            processWord(block, 0);
            blockOffset = 0;
        }

        byteCount++;
    }

    public void update(byte[] in, int inOff, int len) {

        // Finishes a partial word byte by byte, then takes whole words straight from the input,
        // then buffers the leftovers; the strict > sends a final 4-byte piece through the byte
        // path, which still completes its word.
        while ((blockOffset != 0) && (len > 0)) {
            update(in[inOff]);
            inOff++;
            len--;
        }

        while (len > block.length) {
            processWord(in, inOff);

            inOff += block.length;
            len -= block.length;
            byteCount += block.length;
        }

        while (len > 0) {
            update(in[inOff]);
            inOff++;
            len--;
        }
    }
}
