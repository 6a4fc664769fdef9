/*
 * Turns hex strings of encrypted keypad touches back into characters, using a 16-byte session key
 * kept in a KeyState. Global.useModule picks the backend: 0 uses the local BlockCipher engine and
 * 1 uses the CMVP_Wrapper singleton. Each 32-hex-character block decrypts to a row and column
 * (first two bytes minus one), which index the KeypadView key-code tables; DEC_WORD then maps the
 * code to the output value. The Ex variants first match a 40-character hex prefix against a keyed
 * hash of the rest. The PBKDF2 variants gather results in the shared static buffer and re-encrypt
 * them, padded to 16-byte multiples. The engine exists only after setSecureKey, generateSecureKey
 * or the Serializable constructor has run.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.util.Log;

import com.quarira.transkey.cmvp.CMVP_Wrapper;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

@SuppressLint({"NewApi"})
public class TransKeyCipher {
    public static final String EMPTY = "";
    // Passed as the first argument to every engine call in this class and never reassigned here.
    private static byte[] key = new byte[0];
    // Scratch space for the PBKDF2 methods, shared by all instances, so those calls must not
    // overlap. Its 256 entries allow at most 256 blocks; block 257 throws inside the try and the
    // method returns null.
    static byte[] buffer = new byte[256];
    // Only the no-argument constructor touches this, and it only sets it to null.
    static byte[] cachedKey = null;
    // Stays null until a key is installed, so calls that use the engine (useModule 0) need a key
    // first.
    BlockCipher engine;
    KeyState state;

    // Fills a fresh 16-byte array through the engine in mode 0 or takes the wrapper's array in
    // mode 1; any other mode returns 16 zero bytes.
    public byte[] decryptData(byte[] buffer2, int length) {
        byte[] out = new byte[16];
        if (Global.useModule == 0) {
            this.engine.decrypt(key, buffer2, length, out);
        } else if (Global.useModule == 1) {
            out = CMVP_Wrapper.getInstance().decryptData(buffer2, length, this.state.secureKey);
        }
        return out;
    }

    // Mirrors decryptData: the engine in mode 0, the wrapper with the stored key in mode 1, zeros
    // otherwise.
    public byte[] encryptData(byte[] buffer2, int length) {
        byte[] out = new byte[16];
        if (Global.useModule == 0) {
            this.engine.encrypt(key, buffer2, length, out);
        } else if (Global.useModule == 1) {
            out = CMVP_Wrapper.getInstance().encryptData(buffer2, length, this.state.secureKey);
        }
        return out;
    }

    // Moves bit 0 to 7, bits 7-6 to 1-0, bits 5-4 to 3-2, bits 2-1 to 5-4 and bit 3 to 6. This is
    // a bit permutation that unpermuteByteBits exactly undoes; for example 1 becomes 128.
    static int permuteByteBits(int input) {
        return ((((((input & 1) << 7) | ((input & 192) >> 6)) | ((input & 48) >> 2)) | ((input & 6) << 3)) | ((input & 8) << 3)) & 255;
    }

    // Exact inverse of permuteByteBits, bit by bit; for example 128 becomes 1.
    static int unpermuteByteBits(int input) {
        return ((((((input & 48) >> 3) | ((input & 64) >> 3)) | ((input & 12) << 2)) | ((input & 3) << 6)) | ((input & 128) >> 7)) & 255;
    }

    // Long.toString gives only one digit for values under 16, so for those the
    // RecycleUtils.decodeString result goes in front first. The output is compared
    // case-insensitively against the 40-character hash prefix.
    public static String asHexString(byte[] hash) {
        StringBuffer buf = new StringBuffer(hash.length * 2);
        for (int i = 0; i < hash.length; i++) {
            if ((hash[i] & 255) < 16) {
                buf.append(RecycleUtils.decodeString(""));
            }
            buf.append(Long.toString(((long) hash[i]) & 255, 16));
        }
        return buf.toString();
    }

    // Reverses the order of the four nibbles, so 0x1234 becomes 0x4321. Applying it twice gives
    // back the input.
    static int swapNibbles16(int input) {
        return (((((input & 61440) >> 12) | ((input & 15) << 12)) | ((input & 240) << 4)) | ((input & 3840) >> 4)) & 65535;
    }

    // Swaps the two bytes and runs each through unpermuteByteBits twice. It is the inverse of
    // reverseWordBits.
    static int swapWordBits(int input) {
        return (((unpermuteByteBits(unpermuteByteBits(input)) << 8) & 65535) | unpermuteByteBits(unpermuteByteBits(input >> 8))) & 65535;
    }

    // Swaps the two bytes and runs each through permuteByteBits twice.
    static int reverseWordBits(int input) {
        return (((permuteByteBits(permuteByteBits(input)) << 8) & 65535) | permuteByteBits(permuteByteBits(input >> 8))) & 65535;
    }

    // Maps a keypad key code to its output value. For example, 0x0001 becomes 0x1000 after the
    // nibble reversal and then 0x0020, because the high byte 0x10 goes through permute twice
    // (0x10, then 0x04, then 0x20) and lands in the low byte. DEC_WORD(0) is 0.
    public static int DEC_WORD(int input) {
        return reverseWordBits(swapNibbles16(input)) & 65535;
    }

    // Undoes DEC_WORD, because it applies the inverses in reverse order. For example, 0x0020 goes
    // back to 0x0001.
    static int unscrambleWord(int input) {
        return swapNibbles16(swapWordBits(input)) & 65535;
    }

    // Leaves the engine null and clears the shared static cachedKey for every instance.
    public TransKeyCipher() {
        KeyState a = new KeyState();
        if (cachedKey != null) {
            cachedKey = null;
        }
        this.state = a;
        this.state.label = EMPTY;
    }

    // Keeps the given KeyState object itself, so later key changes show in both holders. Any other
    // Serializable is rejected with an exception.
    public TransKeyCipher(Serializable data) throws Exception {
        if (data instanceof KeyState) {
            this.state = (KeyState) data;
            this.engine = new BlockCipher();
            this.engine.setKey(this.state.secureKey);
            return;
        }
        throw new Exception(RecycleUtils.decodeString(""));
    }

    // Stores the argument as the label and, unlike the no-argument form, leaves cachedKey alone.
    public TransKeyCipher(String isHost) {
        KeyState a = new KeyState();
        this.state = a;
        this.state.label = isHost;
    }

    // Returns the stored array itself, so writes to it change this cipher's key.
    public byte[] getSecureKey() {
        return this.state.secureKey;
    }

    // Keeps a reference to the caller's array and rebuilds the engine with it. Debug builds log
    // the reference and its length.
    public void setSecureKey(byte[] key2) {
        this.state.secureKey = key2;
        if (Global.debug) {
            Log.d(RecycleUtils.decodeString(""), RecycleUtils.decodeString("") + key2);
        }
        if (Global.debug && key2 != null) {
            Log.d(RecycleUtils.decodeString(""), RecycleUtils.decodeString("") + key2.length);
        }
        this.engine = new BlockCipher();
        this.engine.setKey(this.state.secureKey);
    }

    // Reads two hex characters per byte, so "1f" gives 0x1F. An odd length makes charAt(i+1)
    // throw. Character.digit returns -1 for a non-hex character, and that -1 goes into the sum.
    public static byte[] toByteArray(String in) {
        int len = in.length();

        byte[] out = new byte[len/2];

        for(int i = 0; i < len; i += 2) {

            out[i/2] = (byte)((Character.digit(in.charAt(i), 16) << 4)

                              + Character.digit(in.charAt(i+1), 16));

        }

        return out;
    }

    // Replaces the key with a new 16-byte array and always rebuilds the engine afterwards,
    // whichever branch filled the bytes.
    public void generateSecureKey() {
        this.state.secureKey = new byte[16];
        if (Global.useModule == 0) {
            try {
                SecureRandom rand = SecureRandom.getInstance(RecycleUtils.decodeString(""));
                byte[] key2 = new byte[16];
                rand.nextBytes(key2);
                // The key comes from generateSeed, not from the nextBytes call before it.
                System.arraycopy(rand.generateSeed(16), 0, this.state.secureKey, 0, 16);
            } catch (NoSuchAlgorithmException e) {
                SecureRandom fallback = new SecureRandom();
                for (int i = 0; i < 16; i++) {
                    // Fallback bytes fall in the range 0 to 127, because nextInt(128) is used.
                    this.state.secureKey[i] = (byte) fallback.nextInt(128);
                }
            }
        } else if (Global.useModule == 1) {
            try {
                byte[] key3 = CMVP_Wrapper.getInstance().GenerateSecureKey();
                System.arraycopy(key3, 0, this.state.secureKey, 0, 16);
            } catch (NullPointerException e2) {
                for (int i2 = 0; i2 < 16; i2++) {
                    // Used only when the wrapper call throws NullPointerException. Each byte is
                    // getRandomIntData(1000) scaled by 128 and narrowed to a byte.
                    this.state.secureKey[i2] = (byte) ((int) (CMVP_Wrapper.getInstance().getRandomIntData(1000) * 128.0d));
                }
            }
        }
        this.engine = new BlockCipher();
        this.engine.setKey(this.state.secureKey);
    }

    // Accepts only a non-empty multiple of 32 hex characters; for example, 64 characters gives two
    // blocks. Each block writes one byte of out[i]. A block whose first two bytes are both zero
    // ends the input early with true and leaves later entries as they were.
    public boolean getDecryptCipherData(String in, byte[] out) {
        if (in == null || in.length() < 32 || in.length() % 32 != 0) {
            return false;
        }
        byte[] btInput = toByteArray(in);
        byte[] btInBuf = new byte[16];
        int nCount = in.length() / 32;
        for (int i = 0; i < nCount; i++) {
            try {
                System.arraycopy(btInput, i * 16, btInBuf, 0, 16);
                byte[] btOutBuf = new byte[16];
                if (Global.useModule == 0) {
                    this.engine.decrypt(key, btInBuf, 16, btOutBuf);
                } else if (Global.useModule == 1) {
                    btOutBuf = CMVP_Wrapper.getInstance().decryptData(btInBuf, 16, this.state.secureKey);
                }
                int rowArg1 = btOutBuf[0] - 1;
                int colArg1 = btOutBuf[1] - 1;
                if (rowArg1 == -1 && colArg1 == -1) {
                    return true;
                }
                int dec = 0;
                // Rows 4 to 9 select a table. Any other row leaves dec at 0, which writes 0. A
                // column outside the table throws, and the catch returns false; entries already
                // written stay in out.
                switch (rowArg1) {
                    case 4:
                        dec = KeypadView.row4KeyCodes[colArg1];
                        break;
                    case 5:
                        dec = KeypadView.row5KeyCodes[colArg1];
                        break;
                    case 6:
                        dec = KeypadView.row6KeyCodes[colArg1];
                        break;
                    case 7:
                        dec = KeypadView.row7KeyCodes[colArg1];
                        break;
                    case 8:
                        dec = KeypadView.row8KeyCodes[colArg1];
                        break;
                    case 9:
                        dec = KeypadView.row9KeyCodes[colArg1];
                        break;
                }
                out[i] = (byte) DEC_WORD(dec);
                btOutBuf[0] = 0;
                btOutBuf[1] = 0;
                // Both block buffers are wiped after each block, so decrypted rows and columns do
                // not stay in memory.
                Arrays.fill(btOutBuf, (byte) 0);
                Arrays.fill(btInBuf, (byte) 0);
            } catch (Exception e) {
                return false;
            }
        }
        return true;
    }

    // The length must be 40 plus a positive multiple of 32, for example 72 for one block. The same
    // rule and steps appear in getDecryptCipherDataEx.
    public boolean getDecryptCipherDataExWithPadding(String in, byte[] out) {
        if (in == null || in.length() < 72 || in.length() % 32 != 8) {
            return false;
        }
        String yHash = in.substring(0, 40);
        String cipherData2 = in.substring(40);
        // The remainder is lower-cased before hashing, so hex case does not change the hash. Only
        // when the hex digest matches the prefix, ignoring case, is the remainder decoded.
        if (asHexString(KeyedHashUtils.hash(cipherData2.toLowerCase(), this.state.secureKey, 16)).equalsIgnoreCase(yHash)) {
            return getDecryptCipherData(cipherData2, out);
        }
        return false;
    }

    public boolean getDecryptCipherDataEx(String in, byte[] out) {
        if (in == null || in.length() < 72 || in.length() % 32 != 8) {
            return false;
        }
        String yHash = in.substring(0, 40);
        String cipherData2 = in.substring(40);
        if (asHexString(KeyedHashUtils.hash(cipherData2.toLowerCase(), this.state.secureKey, 16)).equalsIgnoreCase(yHash)) {
            return getDecryptCipherData(cipherData2, out);
        }
        return false;
    }

    // Decodes like getDecryptCipherData but returns null on the all-zero end marker or on any
    // error, and collects the bytes in the static buffer.
    public String getPBKDF2DataEncryptCipherData(String in) {
        if (in == null || in.length() < 32 || in.length() % 32 != 0) {
            return null;
        }
        // Clearing first makes every padding byte past the decoded count zero.
        Arrays.fill(buffer, (byte) 0);
        byte[] btInput = toByteArray(in);
        byte[] btInBuf = new byte[16];
        int nCount = in.length() / 32;
        for (int i = 0; i < nCount; i++) {
            try {
                System.arraycopy(btInput, i * 16, btInBuf, 0, 16);
                byte[] btOutBuf = new byte[16];
                if (Global.useModule == 0) {
                    this.engine.decrypt(key, btInBuf, 16, btOutBuf);
                } else if (Global.useModule == 1) {
                    btOutBuf = CMVP_Wrapper.getInstance().decryptData(btInBuf, 16, this.state.secureKey);
                }
                int rowArg = btOutBuf[0] - 1;
                int colArg = btOutBuf[1] - 1;
                if (rowArg == -1 && colArg == -1) {
                    return null;
                }
                int dec2 = 0;
                switch (rowArg) {
                    case 4:
                        dec2 = KeypadView.row4KeyCodes[colArg];
                        break;
                    case 5:
                        dec2 = KeypadView.row5KeyCodes[colArg];
                        break;
                    case 6:
                        dec2 = KeypadView.row6KeyCodes[colArg];
                        break;
                    case 7:
                        dec2 = KeypadView.row7KeyCodes[colArg];
                        break;
                    case 8:
                        dec2 = KeypadView.row8KeyCodes[colArg];
                        break;
                    case 9:
                        dec2 = KeypadView.row9KeyCodes[colArg];
                        break;
                }
                buffer[i] = (byte) DEC_WORD(dec2);
                btOutBuf[0] = 0;
                btOutBuf[1] = 0;
            } catch (Exception e) {
                return null;
            }
        }
        // Rounds up to a whole number of 16-byte blocks: 5 becomes 16, 16 stays 16, and 17 becomes
        // 32.
        if (nCount % 16 != 0) {
            nCount = ((nCount / 16) * 16) + 16;
        }
        byte[] btBuf = new byte[nCount];
        this.engine.setKey(getSecureKey());
        byte[] doit = new byte[(nCount + 0)];
        System.arraycopy(buffer, 0, doit, 0, doit.length);
        // Encrypts the first nCount bytes of the shared buffer. The result is lowercase hex, so 5
        // decoded keys give 32 characters.
        this.engine.encryptBlocks(key, buffer, nCount, btBuf);
        Arrays.fill(doit, (byte) 0);
        Arrays.fill(buffer, (byte) 0);
        return bytesToHex(btBuf);
    }

    // Runs the same keyed-hash check as getDecryptCipherDataEx and returns null on a mismatch. It
    // then follows getPBKDF2DataEncryptCipherData on the remainder after the 40-character prefix.
    public String getPBKDF2DataEncryptCipherDataEx(String in) {
        if (in == null || in.length() < 72 || in.length() % 32 != 8) {
            return null;
        }
        String yHash = in.substring(0, 40);
        String cipherData2 = in.substring(40);
        if (!asHexString(KeyedHashUtils.hash(cipherData2.toLowerCase(), this.state.secureKey, 16)).equalsIgnoreCase(yHash)) {
            return null;
        }
        Arrays.fill(buffer, (byte) 0);
        byte[] btInput = toByteArray(cipherData2);
        byte[] btInBuf = new byte[16];
        int nCount = cipherData2.length() / 32;
        for (int i = 0; i < nCount; i++) {
            int rowArg = 0;
            try {
                System.arraycopy(btInput, i * 16, btInBuf, 0, 16);
                byte[] btOutBuf = new byte[16];
                if (Global.useModule == 0) {
                    this.engine.decrypt(key, btInBuf, 16, btOutBuf);
                } else if (Global.useModule == 1) {
                    btOutBuf = CMVP_Wrapper.getInstance().decryptData(btInBuf, 16, this.state.secureKey);
                }
                int rowArg2 = rowArg + (btOutBuf[0] - 1);
                int colArg = btOutBuf[1] - 1;
                if (rowArg2 == -1 && colArg == -1) {
                    return null;
                }
                int dec2 = 0;
                switch (rowArg2) {
                    case 4:
                        dec2 = KeypadView.row4KeyCodes[colArg];
                        break;
                    case 5:
                        dec2 = KeypadView.row5KeyCodes[colArg];
                        break;
                    case 6:
                        dec2 = KeypadView.row6KeyCodes[colArg];
                        break;
                    case 7:
                        dec2 = KeypadView.row7KeyCodes[colArg];
                        break;
                    case 8:
                        dec2 = KeypadView.row8KeyCodes[colArg];
                        break;
                    case 9:
                        dec2 = KeypadView.row9KeyCodes[colArg];
                        break;
                }
                buffer[i] = (byte) DEC_WORD(dec2);
                btOutBuf[0] = 0;
                btOutBuf[1] = 0;
            } catch (Exception e) {
                return null;
            }
        }
        if (nCount % 16 != 0) {
            nCount = ((nCount / 16) * 16) + 16;
        }
        byte[] btBuf = new byte[nCount];
        this.engine.setKey(getSecureKey());
        byte[] doit = new byte[(nCount + 0)];
        System.arraycopy(buffer, 0, doit, 0, doit.length);
        this.engine.encryptBlocks(key, buffer, nCount, btBuf);
        Arrays.fill(doit, (byte) 0);
        Arrays.fill(buffer, (byte) 0);
        Arrays.fill(buffer, (byte) 0);
        return bytesToHex(btBuf);
    }

    // Unlike the other PBKDF2 methods, an all-zero end block stops decoding instead of failing,
    // and only the keys before it are padded and encrypted.
    public String getPBKDF2DataEncryptCipherDataExWithPadding(String in) {
        if (in == null || in.length() < 72 || in.length() % 32 != 8) {
            return null;
        }
        String yHash = in.substring(0, 40);
        String cipherData2 = in.substring(40);
        if (!asHexString(KeyedHashUtils.hash(cipherData2.toLowerCase(), this.state.secureKey, 16)).equalsIgnoreCase(yHash)) {
            return null;
        }
        Arrays.fill(buffer, (byte) 0);
        byte[] btInput = toByteArray(cipherData2);
        byte[] btInBuf = new byte[16];
        int nCount = cipherData2.length() / 32;
        int i = 0;
        // i advances only after a key is stored, so after the loop it equals the number of decoded
        // keys.
        while (i < nCount) {
            try {
                System.arraycopy(btInput, i * 16, btInBuf, 0, 16);
                byte[] btOutBuf = new byte[16];
                if (Global.useModule == 0) {
                    this.engine.decrypt(key, btInBuf, 16, btOutBuf);
                } else if (Global.useModule == 1) {
                    btOutBuf = CMVP_Wrapper.getInstance().decryptData(btInBuf, 16, this.state.secureKey);
                }
                int rowArg = btOutBuf[0] - 1;
                int colArg = btOutBuf[1] - 1;
                if (rowArg != -1 || colArg != -1) {
                    int dec = 0;
                    switch (rowArg) {
                        case 4:
                            dec = KeypadView.row4KeyCodes[colArg];
                            break;
                        case 5:
                            dec = KeypadView.row5KeyCodes[colArg];
                            break;
                        case 6:
                            dec = KeypadView.row6KeyCodes[colArg];
                            break;
                        case 7:
                            dec = KeypadView.row7KeyCodes[colArg];
                            break;
                        case 8:
                            dec = KeypadView.row8KeyCodes[colArg];
                            break;
                        case 9:
                            dec = KeypadView.row9KeyCodes[colArg];
                            break;
                    }
                    buffer[i] = (byte) DEC_WORD(dec);
                    btOutBuf[0] = 0;
                    btOutBuf[1] = 0;
                    i++;
                } else {
                    // End marker: stop and pad what was collected so far
                    break;
                }
            } catch (Exception e) {
                return null;
            }
        }
        // If the marker is the first block, i stays 0 and btBuf has no bytes. Three keys before
        // the marker round up to 16 bytes, which gives 32 hex characters.
        if (i % 16 != 0) {
            i = ((i / 16) * 16) + 16;
        }
        byte[] btBuf = new byte[i];
        this.engine.setKey(getSecureKey());
        byte[] doit = new byte[(i + 0)];
        System.arraycopy(buffer, 0, doit, 0, doit.length);
        this.engine.encryptBlocks(key, buffer, i, btBuf);
        Arrays.fill(doit, (byte) 0);
        Arrays.fill(buffer, (byte) 0);
        return bytesToHex(btBuf);
    }

    // Builds a String instead of a byte array. It returns EMPTY for a bad length or any exception.
    // It has no end-marker check: a zero block falls through the switch and appends character 0.
    public String getDecryptCipherDataOld(String in) {
        if (in == null || in.length() < 32 || in.length() % 32 != 0) {
            return EMPTY;
        }
        byte[] btInput = toByteArray(in);
        byte[] btInBuf = new byte[16];
        int nCount = in.length() / 32;
        String szOut = EMPTY;
        for (int i = 0; i < nCount; i++) {
            try {
                System.arraycopy(btInput, i * 16, btInBuf, 0, 16);
                byte[] btOutBuf = new byte[16];
                if (Global.useModule == 0) {
                    this.engine.decrypt(key, btInBuf, 16, btOutBuf);
                } else if (Global.useModule == 1) {
                    btOutBuf = CMVP_Wrapper.getInstance().decryptData(btInBuf, 16, this.state.secureKey);
                }
                int c = 0;
                int rowArg = 0 + (btOutBuf[0] - 1);
                int colArg = btOutBuf[1] - 1;
                switch (rowArg) {
                    case 4:
                        c = KeypadView.row4KeyCodes[colArg];
                        break;
                    case 5:
                        c = KeypadView.row5KeyCodes[colArg];
                        break;
                    case 6:
                        c = KeypadView.row6KeyCodes[colArg];
                        break;
                    case 7:
                        c = KeypadView.row7KeyCodes[colArg];
                        break;
                    case 8:
                        c = KeypadView.row8KeyCodes[colArg];
                        break;
                    case 9:
                        c = KeypadView.row9KeyCodes[colArg];
                        break;
                }
                // The char keeps all 16 bits of the DEC_WORD result, whereas the byte-array
                // methods keep only the low byte.
                szOut = new StringBuilder().insert(0, szOut).append((char) DEC_WORD(c)).toString();
            } catch (Exception e) {
                return EMPTY;
            }
        }
        return szOut;
    }

    // Layout: 8 hex characters (4 bytes) compared as a string, then 32 hex characters forming the
    // 16-byte key, then the blocks. If nothing follows the 40 characters, getDecryptCipherDataOld
    // returns EMPTY.
    public static String decryptSecureData(String in) {
        if (in == null || in.length() < 40) {
            return EMPTY;
        }
        byte[] bytes = toByteArray(in.substring(0, 8));
        // new String uses the platform default charset to turn the 4 header bytes into text before
        // the comparison.
        if (!new String(bytes).equalsIgnoreCase(RecycleUtils.decodeString(""))) {
            System.out.println(RecycleUtils.decodeString(""));
            return EMPTY;
        }
        byte[] bytes1 = toByteArray(in.substring(8, 40));
        String cipherData2 = in.substring(40);
        // A throwaway instance gets the embedded key, so the caller's ciphers and cachedKey are
        // not touched.
        TransKeyCipher aCipher = new TransKeyCipher(EMPTY);
        aCipher.setSecureKey(bytes1);
        return aCipher.getDecryptCipherDataOld(cipherData2);
    }

    // Keeps byte order and uses lowercase, so {0xA5, 0x01} gives "a501". An empty array gives
    // EMPTY.
    private static String bytesToHex(byte[] bytes) {
        String result = EMPTY;
        for (byte b : bytes) {
            result = new StringBuilder().insert(0, result).append(byteToHex(b)).toString();
        }
        return result;
    }

    private static String byteToHex(byte b) {
        char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        // The sign-extended byte is masked after the shift, so -1 (0xFF) becomes >>>4 then &15 =
        // 15, which gives "ff".
        char[] array = {hexDigit[(b >>> 4) & 15], hexDigit[b & 15]};
        return new String(array);
    }
}
