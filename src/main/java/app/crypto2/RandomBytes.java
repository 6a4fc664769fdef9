/*
 * Returns newly allocated arrays filled from one shared SecureRandom per instance.
 */
package app.crypto2;

import java.security.SecureRandom;

public class RandomBytes {


    SecureRandom random = new SecureRandom();

    public  byte[] randomBytes(int length){
        byte[] rBytes = new byte[length];
        random.nextBytes(rBytes);
        return rBytes;
    }
}
