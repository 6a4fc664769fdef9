package com.quarira.transkey.crypto;

import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class Pbkdf2 {

    /**
     Implement PBKDF2 per RFC 2898 section 5.2.

       PBKDF2 (P, S, c, dkLen)

       Options:        PRF        underlying pseudorandom function (h-Len
                                  denotes the length in octets of the
                                  pseudorandom function output)

       Input:          P          password, an octet string
                       S          salt, an octet string
                       c          iteration count, a positive integer
                       dkLen      intended length in octets of the derived
                                  key, a positive integer, at most
                                  (2^32 - 1) * hLen

       Output:         DK         derived key, a dkLen-octet string

     */
     public static void fillBlocks(Mac prf, byte[] S, int c, byte[] DK, int dkLen) throws GeneralSecurityException  {
     int hLen = prf.getMacLength();
     if (dkLen > (Math.pow(2.0, 32.0) - 1.0) * (double)hLen) {
     throw new GeneralSecurityException(decodeString(""));
     }

     byte[] U = new byte[hLen];
     byte[] T = new byte[hLen];
     byte[] INT_block = new byte[S.length + 4];

     int l = (int)Math.ceil((double)dkLen / (double)hLen);
     int r = dkLen - (l-1)*hLen;

     System.arraycopy(S, 0, INT_block, 0, S.length);

     for (int i = 1; i <= l; i++) {

     // We concatenate a 32 bit big endian representation of i.
     INT_block[S.length + 0] = (byte)(( i >> 24 ) & 0xff);
     INT_block[S.length + 1] = (byte)(( i >> 16 ) & 0xff);
     INT_block[S.length + 2] = (byte)(( i >> 8 ) & 0xff);
     INT_block[S.length + 3] = (byte)(( i >> 0 ) & 0xff);

     prf.update(INT_block);
     prf.doFinal(U, 0);
     System.arraycopy(U, 0, T, 0, hLen);

     for (int j = 1; j < c; j++) {
     prf.update(U);
     prf.doFinal(U, 0);
     for (int k = 0; k < hLen; k++) {
     T[k] ^= U[k];
     }
     }

     // if last fill this part
     System.arraycopy(T, 0, DK, hLen * (i - 1), (i == l) ? r : hLen);
     }
     }

     public static byte[] deriveKey(String algorithmName, byte[] password, byte[] S, int c, int dkLen) throws GeneralSecurityException
     {
     // Now, take as input the PRF name, P, S, c, and dkLen.
     Mac prf = Mac.getInstance(algorithmName);
     SecretKeySpec passwordKey = new SecretKeySpec(password, algorithmName);
     prf.init(passwordKey);

     byte[] DK = new byte[dkLen];
     fillBlocks(prf, S, c, DK, dkLen);
     return DK;
     }

    // Decodes an obfuscated string by XOR-ing alternating characters with fixed keys
       public static String decodeString(String encoded) {
        int length = encoded.length();
        char[] chars = new char[length];
        int index = length - 1;
        while(index >= 0) {
            int prevIndex = index - 1;
            char current = encoded.charAt(index);
            chars[index] = ((char)(current ^ 4));
            if(prevIndex < 0) {
                break;
            }

            index = prevIndex - 1;
            chars[prevIndex] = ((char)(encoded.charAt(prevIndex) ^ 119));
        }

        return new String(chars);
    }
}
