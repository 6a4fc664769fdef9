/*
 * Wraps one javax.crypto Cipher built from an "algorithm/mode/padding" transform, and encrypts or
 * decrypts whole buffers with a key and IV set through setKey and setIv. The listed crypto
 * exceptions are never thrown to the caller; they return null and leave a negative code and
 * message in the inherited StatusHolder fields, which each public operation first clears through
 * reset().
 */
package app.crypto2;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES Cipher 를 수행하는 클래스이다.
 */
public class AesCipher extends StatusHolder {

    private Cipher cipher = null;
    private byte[] keyBytes = null;
    private byte[] ivBytes = null;
    private int blockSize = 0; //Block Size
    private String algorithm = null; //algorithm(AES)
    private String mode = null;

    /**
     * 본 클래스는 AES모듈을 구성한다.
     * @param AesSpec
     */
    public AesCipher(String AesSpec) {
        super();
        reset(); //에러 상태를 리셋한다.
        try {
            cipher = Cipher.getInstance(AesSpec);
            // The transform must have three slash-separated parts. "AES/CBC/PKCS5Padding" gives
            // algorithm "AES" and mode "CBC", and blockSize becomes 16, the AES block size.
            String[] aesModes = AesSpec.split("/");
            algorithm = aesModes[0]; //알고리즘(AES)
            mode = aesModes[1]; //모드(CBC 등)
            String padding = aesModes[2]; //PKCS5Padding
            blockSize = cipher.getBlockSize();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            errorCode = -10001;
            errorMessage = "ERROR_NoSuchAlgorithmException";
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            errorCode = -10005;
            errorMessage = "ERROR_NoSuchPaddingException";
        }
        return;
    }

    /**
     * Decrypt 기능을 수행한다.
     * @param input Cipher Text
     * @return Plain Text
     */
    public byte[] decrypt(byte[] input) {
        reset();
        return doCipher(Cipher.DECRYPT_MODE, input);
    }

    /**
     * Encrypt 기능을 수행한다.
     * @param input Plain Text
     * @return Cipher Text
     */
    public byte[] encrypt(byte[] input) {
        reset();

        //키나 IV값이 지정되지 않았다면 랜덤하게 채워진다.
        RandomBytes rb = new RandomBytes();
        // A missing key is generated from blockSize random bytes, so AES gets a 16-byte key; it is
        // stored through setKey and reused by later calls on this object.
        if (keyBytes == null) {
            setKey(keyBytes = rb.randomBytes(blockSize));
        }

        // ECB takes no IV, so only other modes get a random blockSize-byte IV when none was set.
        if(!this.mode.equalsIgnoreCase("ecb")) {
            if (ivBytes == null) {
                setIv(ivBytes = rb.randomBytes(blockSize));
            }
        }
        return doCipher(Cipher.ENCRYPT_MODE, input);
    }

    /**
     * 지정한 모드로 암복호화를 수행한다.
     */
    public byte[] doCipher(int mode, byte[] input) {
        reset();
        try {
            // Each call re-initializes the cipher with the current secretKey and iv, so a change
            // made through setKey or setIv takes effect on the next call; the mode parameter here
            // is the Cipher opmode, not the mode field.
            cipher.init(mode, secretKey, iv);
            return cipher.doFinal(input);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            errorCode = -10003;
            errorMessage = "ERROR_InvalidKeyException";
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            errorCode = -10009;
            errorMessage = "ERROR_InvalidAlgorithmParameterException";
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            errorCode = -10007;
            errorMessage = "ERROR_IllegalBlockSizeException";
        } catch (BadPaddingException e) {
            e.printStackTrace();
            errorCode = -10006;
            errorMessage = "ERROR_BadPaddingException";
        }
        return null;
    }


    SecretKeySpec secretKey = null;
    IvParameterSpec iv = null;

    /**
     * IV값 설정
     * @param ivbytes 해당 모듈에 적용할 IV값
     */
    public int setIv(byte[] ivbytes) {
        ivBytes = ivbytes;
        iv = new IvParameterSpec(ivBytes);
        return 0;
    }

    /**
     * 키 적용
     * @param key 적용하고자 하는 대칭키
     */
    public int setKey(byte[] key) {
        keyBytes = key;
        secretKey = new SecretKeySpec(keyBytes, algorithm);
        return 0;
    }

}
