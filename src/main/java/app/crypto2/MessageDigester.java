/*
 * Wraps one MessageDigest picked by algorithm name. digest returns null if that lookup failed
 * (errorCode -10001), and otherwise the hash of the whole message.
 */
package app.crypto2;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MessageDigester extends StatusHolder{

    MessageDigest messageDigest = null;

    public MessageDigester(String algorithm){
        reset();
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            errorCode = -10001;
            errorMessage = "ERROR_NoSuchAlgorithmException";
        }
    }

    public byte[] digest(byte[] message){

        if(errorCode == -10001)
            return null;

        return messageDigest.digest(message);
    }
}
