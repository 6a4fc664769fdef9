package app.crypto3;

import android.os.Parcel;
import android.os.Parcelable;

import com.selvetra.ks.KSException;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 기본적인 EncryptedBuffer
 */
public class EncryptedBuffer implements Parcelable, SecretData {

    protected byte[] iv = null;

    protected byte[] key = null;

    protected byte[] cipherText = null;

    protected byte[] plainText = null;

    protected SecureRandom random = null;

    public EncryptedBuffer() {
        random = new SecureRandom();

        iv = new byte[16];
        random.nextBytes(iv);

        key = new byte[16];
        random.nextBytes(key);
    }

    public EncryptedBuffer(Parcel src) {
        super();

        int len = 0;
        len = src.readInt();
        if(len>0) {key = new byte[len]; src.readByteArray(key);}

        len = src.readInt();
        if(len>0) {iv = new byte[len]; src.readByteArray(iv);}

        len = src.readInt();
        if(len>0) {cipherText = new byte[len]; src.readByteArray(cipherText);}

        len = src.readInt();
        // Fields are read in the order writeToParcel writes them (key, iv, cipherText, plainText).
        // A length of 0 leaves the field null, so an empty array comes back as null. The random
        // field stays null here, and clear() and fillRandom() create it when first needed.
        if(len>0) {plainText = new byte[len]; src.readByteArray(plainText);}
    }

    public EncryptedBuffer(byte[] plaintext) {
        this();
        encrypt(plaintext);
    }

    /**
     * 암호화된 데이터를 복호화한다.
     * 데이터를 복호화한 후에도 저장된 값은 그대로 있다. 즉 decrypt()를 여러번
     * 호출하면 여러번 데이터를 복호화하게 된다. 따라서 decrypt()를 한번 호출한 후에,
     * clear()를 먼저 호출하지 않고 다시 decypt()를 호출하는 것은 별 의미가 없으므로
     * 그러한 경우에는 decrypt()를 호출하기 무료하다.
     *    원본 데이터를 사용한 후에는 clear()를 호출해서 그 변수를 clear시켜주기 바란다.
     */
    @Override
    public byte[] decrypt() throws KSException {
        if(cipherText==null || cipherText.length==0)
            throw new KSException(-3801);

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec secretkey = new SecretKeySpec(key, "AES");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);

            cipher.init(Cipher.DECRYPT_MODE, secretkey, ivSpec);

            // The XOR mask is taken off after AES decryption because encrypt() put it on before
            // encryption. The returned array is the plainText field itself, so a later clear()
            // also overwrites the caller's copy.
            plainText = xorMask(cipher.doFinal(cipherText));
            return plainText;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        }
        // This is reached only after one of the crypto exceptions above was caught. Every such
        // failure becomes the same -3802.
        throw new KSException(-3802);
    }

    protected void writeField(Parcel dest, byte[] f) {
        // Null and empty arrays are both written as length 0 with no bytes, which the Parcel
        // constructor depends on.
        if(f==null || f.length==0) dest.writeInt(0);
        else {
            dest.writeInt(f.length);
            dest.writeByteArray(f);
        }
    }

    protected void fillRandom(byte[] f) {
        if(f!=null) {
            if(random==null) random = new SecureRandom();
            random.nextBytes(f);
        }
    }

    /**
     * 보관된 데이터를 모두 지워서 내부 버퍼의 데이터를 안전하게 삭제한다.
     */
    @Override
    public void clear() {
        if(plainText!=null) {
            if(random==null) random = new SecureRandom();
            // The bytes are overwritten in place and the reference is kept. Key, iv and cipherText
            // are left as they are, so decrypt() still works afterwards.
            random.nextBytes(plainText);
        }
    }

    protected byte[] xorMask(byte[] src) {
        // This works on a copy, so the caller's array is never changed. XOR with the same byte
        // undoes itself, for example 0x41 becomes 0xC3 and then 0x41 again.
        byte[] ret = Arrays.copyOf(src, src.length);
        for(int i=0; i<ret.length; ++i) {
            ret[i] = (byte)(ret[i] ^ (byte)0x82);
        }
        return ret;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's
     * marshaled representation.
     * <p>
     * <p>If you are defining a {@link Parcelable Parcelable} that can contain
     * file descriptors, be sure to return {Parcelable#CONTENTS_FILE_DESCRIPTOR} here.</p>
     *
     * @return a bitmask indicating the set of special object types marshaled
     * by the Parcelable.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * plaintext를 AES128으로 암호화해서 cipherText에 저장한다.
     */
    public int encrypt(byte[] plaintext) {
        // On empty or null input the existing cipherText is left untouched.
        if(plaintext==null || plaintext.length==0) return -20;

        if(cipherText!=null) {
            // The old ciphertext array is filled with random bytes before the field is replaced.
            fillRandom(cipherText);
        }

        byte[] rawKey = key;
        SecretKeySpec secretKey = new SecretKeySpec(rawKey, "AES");

        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            IvParameterSpec ivSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivSpec);

            // PKCS5 always pads up to the next multiple of 16, so 20 bytes become 32 and 16 bytes
            // also become 32.
            cipherText = cipher.doFinal(xorMask(plaintext));
            return 0;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace(); return -1;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace(); return -1;
        } catch (InvalidKeyException e) {
            e.printStackTrace(); return -3;
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace(); return -5;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace(); return -6;
        } catch (BadPaddingException e) {
            e.printStackTrace(); return -7;
        }
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     * May be 0.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeField(dest, key);
        writeField(dest, iv);
        writeField(dest, cipherText);
        writeField(dest, plainText);
    }

    public static final Parcelable.Creator CREATOR
            = new Parcelable.Creator() {
        @Override
        public EncryptedBuffer createFromParcel(Parcel src) {
            return new EncryptedBuffer(src);
        }

        @Override
        public EncryptedBuffer[] newArray(int size) {
            return new EncryptedBuffer[size];
        }
    };
}
