/*
 * Decodes standard Base64 text (A–Z, a–z, 0–9, '+', '/', with '=' padding) into bytes and returns
 * null instead of throwing when the input is malformed. The static block builds the lookup tables
 * once when the class loads. decode consults DECODE_TABLE through isValidChar, which must run
 * before any indexing because the table covers only ASCII. decode first compacts whitespace out of
 * a char array with stripWhitespace, then decodes every quad but the last in a loop, and handles
 * the last quad separately so padding can shorten the result.
 */
package com.melnorel.deviceauth.zenvotro;

public final class Base64Codec {

	    /** Mapping table from 6-bit nibbles to Base64 characters. */
	    private static final char[] ENCODE_TABLE = new char[64];

	    /** Mapping table from Base64 characters to 6-bit nibbles. */
	    private static final byte[] DECODE_TABLE = new byte[128];


	    /**  * Static initializer for conversion tables.  */

	    static {

	        // set the entire DECODE_TABLE to -1
	        for (int i = 0; i < 128; i++) {
	            // Every entry starts as -1, so any character not assigned below, including '=',
	            // fails isValidChar.
	            DECODE_TABLE[i] = (byte) -1;
	        }

	        // A-Z
	        for (int i = 'Z'; i >= 'A'; i--) {
	            // Letters and digits map to consecutive values: 'A'..'Z' to 0..25, 'a'..'z' to
	            // 26..51 and '0'..'9' to 52..61; the loop direction does not affect the result.
	            DECODE_TABLE[i] = (byte) (i - 'A');
	        }

	        // a-z
	        for (int i = 'z'; i >= 'a'; i--) {
	            DECODE_TABLE[i] = (byte) (i - 'a' + 26);
	        }

	        // 0-9
	        for (int i = '9'; i >= '0'; i--) {
	            DECODE_TABLE[i] = (byte) (i - '0' + 52);
	        }

	        DECODE_TABLE['+'] = 62;
	        DECODE_TABLE['/'] = 63;

	        // fill the ENCODE_TABLE
	        for (int i = 0; i <= 25; i++) {
	            // ENCODE_TABLE is the inverse mapping, from the index 0..63 to its character.
	            ENCODE_TABLE[i] = (char) ('A' + i);
	        }

	        for (int i = 26, j = 0; i <= 51; i++, j++) {
	            ENCODE_TABLE[i] = (char) ('a' + j);
	        }

	        for (int i = 52, j = 0; i <= 61; i++, j++) {
	            ENCODE_TABLE[i] = (char) ('0' + j);
	        }

	        ENCODE_TABLE[62] = '+';
	        ENCODE_TABLE[63] = '/';
	    }


	    public static byte[] decode(String base64) {

	        if (base64 == null) {
	            return null;
	        }

	        // toCharArray gives a new array, so stripWhitespace can compact it in place; chars
	        // past the returned length are leftovers and must be ignored.
	        char[] input = base64.toCharArray();

	        // count and strip spaces; check length
	        int len = stripWhitespace(input);
	        // Padded Base64 without whitespace always comes in groups of four characters, so any
	        // other length is rejected with null.
	        if (len % 4 != 0) {
	            return null; // length not mod 4
	        }

	        if (len == 0) {
	            return new byte[0]; // empty array
	        }

	        // Sized for full quads; when the last quad carries padding, a shorter copy is returned
	        // instead.
	        byte[] output = new byte[(len / 4) * 3];

	        // bytes decoded from all quads but the last
	        int plen = (len / 4 - 1) * 3;

	        int i = 0;
	        int op = 0;

	        char s0;
	        char s1;
	        char s2;
	        char s3;
	        byte c0;
	        byte c1;

	        // Stops one quad early: with len 8 it decodes chars 0..3 and leaves 4..7 for the
	        // padding-aware code below.
	        while (i < len-4) {

	            s0 = input[i++];
	            s1 = input[i++];
	            s2 = input[i++];
	            s3 = input[i++];

	            if (!isValidChar(s0) || !isValidChar(s1) || !isValidChar(s2) || !isValidChar(s3)) {
	                return null;
	            }


	            c0 = DECODE_TABLE[s0];
	            c1 = DECODE_TABLE[s1];

	            byte c2 = DECODE_TABLE[s2];
	            byte c3 = DECODE_TABLE[s3];

	            // Byte one takes the 6 bits of c0 plus the top 2 of c1; byte two the low 4 of c1
	            // plus the top 4 of c2; byte three the low 2 of c2 plus all of c3.
	            output[op++] = (byte) (c0 << 2 | c1 >> 4);
	            output[op++] = (byte) ((c1 & 0xf) << 4 | (c2 >> 2) & 0xf);
	            output[op++] = (byte) (c2 << 6 | c3);
	        }

	        // The first two chars of the last quad may never be padding, because at least one byte
	        // is always decoded from them.
	        s0 = input[i++];
	        s1 = input[i++];

	        if (!isValidChar(s0) || !isValidChar(s1)) {
	            return null;
	        }

	        c0 = DECODE_TABLE[s0];
	        c1 = DECODE_TABLE[s1];
	        s0 = input[i++];
	        s1 = input[i++];

	        // Three cases follow: no padding, two '=' (one byte) or one '=' (two bytes); a '='
	        // followed by a data char falls through to the final null.
	        if (isValidChar(s0) && isValidChar(s1)) {

	            byte c2 = DECODE_TABLE[s0];
	            byte c3 = DECODE_TABLE[s1];
	            
	            output[op++] = (byte) (c0 << 2 | c1 >> 4);
	            output[op++] = (byte) ((c1 & 0xf) << 4 | (c2 >> 2) & 0xf);
	            output[op++] = (byte) (c2 << 6 | c3);

	            return output;

	        } else if (isPadding(s0) && isPadding(s1)) {

	            // xx==

	            if ((c1 & 0xf) != 0) {
	                return null; // last nibble not zero
	            }

	            // The result holds the plen bytes from earlier quads plus one; op equals plen
	            // here, so the new byte lands at the end.
	            byte[] out = new byte[plen + 1];
	            System.arraycopy(output, 0, out, 0, plen);
	            out[op] = (byte) (c0 << 2 | c1 >> 4);

	            return out;

	        } else if (isValidChar(s0) && isPadding(s1)) {

	            // xxx=

	            byte c2 = DECODE_TABLE[s0];

	            // With one '=', only the top 4 bits of c2 are used, so its low 2 bits must be
	            // zero. For "TWE=", T=19, W=22 and E=4 give 19<<2|22>>4 = 77 and 6<<4|1 = 97.
	            if ((c2 & 0x3) != 0) {
	                return null; // last nibble not zero
	            }

	            byte[] out = new byte[plen + 2];
	            System.arraycopy(output, 0, out, 0, plen);
	            out[op++] = (byte) (c0 << 2 | c1 >> 4);
	            out[op] = (byte) ((c1 & 0xf) << 4 | (c2 >> 2) & 0xf);

	            return out;

	        } else {
	            return null;
	        }

	    }


	    protected static boolean isValidChar(char c) {

	        // Non-ASCII chars are rejected first because DECODE_TABLE has only 128 entries and a
	        // larger index would throw.
	        if (c >= 128) {
	            return false;
	        }

	        return DECODE_TABLE[c] != -1;
	    }


	    protected static boolean isPadding(char c) {
	        return c == '=';
	    }


	    protected static boolean isWhitespace(char c) {
	        return c == ' ' || c == '\r' || c == '\n' || c == '\t';
	    }


	    /**
	     * Moves every non-whitespace char to the front, keeping their order, and returns how many
	     * were kept; a null array counts as length 0.
	     */
	    protected static int stripWhitespace(char[] data) {

	        if (data == null) {
	            return 0;
	        }

	        int newSize = 0;
	        int len = data.length;

	        for (int i = 0; i < len; i++) {
	            if (!isWhitespace(data[i])) {
	                data[newSize++] = data[i];
	            }
	        }

	        return newSize;
	    }

	}
