/*
 * Decrypts a Base64 storage-info blob with a fixed master key and IV, parses its XOR-masked
 * tag-length-value records into a device id, cipher, digest and data key, then uses that key to
 * encrypt and decrypt data. Byte-array output carries the ESSS marker, a 4-byte version and a
 * 16-byte random IV before the ciphertext, while the stream methods write the marker, one version
 * byte and the IV. Keys are wrapped and unwrapped with the master key in AES/CBC with no header.
 * The public data and stream methods rely on the info parsed in the constructor.
 */
package kr.co.zalvevik.eversafe.secureStorage.crypto;

import android.util.Base64;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kr.co.zalvevik.eversafe.secureStorage.GeneralSecureStorageException;
import lombok.SneakyThrows;
import org.apache.commons.codec.binary.Hex;

public final class SecureStorageCrypto {

    /**
     * Base64 text, decoded on each use as the AES key and IV for the storage info and for key
     * wrapping.
     */
    private static final String MASTER_KEY = "MASTER_KEY_PLACEHOLDER";
    private static final String MASTER_IV = "MASTER_IV_PLACEHOLDER";
    /**
     * Four-byte marker that starts each encrypted payload; both readers reject input whose first
     * four bytes differ.
     */
    private static final byte[] SECURE_STORAGE_SEPARATOR = { 'E', 'S', 'S', 'S' };
    /**
     * Length of the random IV; the readers assume it by reading exactly 16 bytes back.
     */
    private static final int SALT_SIZE = 16;

    private final SecureStorageInfo mSecureStorageInfo;

    /**
     * Maps the one-byte cipher id from the info to a JCA transformation; the three AES ids share
     * one transformation, so the AES key size comes only from the length of the stored key.
     */
    private enum CipherAlgorithm {

        AES_128_CBC((byte)0x00),
        AES_192_CBC((byte)0x01),
        AES_256_CBC((byte)0x02),
        SEED_CBC((byte)0x03),
        BF_CBC((byte)0x04);

        private final byte mId;

        CipherAlgorithm(byte id) {
            mId = id;
        }

        /**
         * Returns null for an id outside 0x00 to 0x04.
         */
        public static CipherAlgorithm fromId(byte id) {
            switch (id) {
                case 0x00:
                    return AES_128_CBC;
                case 0x01:
                    return AES_192_CBC;
                case 0x02:
                    return AES_256_CBC;
                case 0x03:
                    return SEED_CBC;
                case 0x04:
                    return BF_CBC;
            }
            return null;
        }

        private String getAlgorithmString(byte id) {
            switch (id) {
                case 0x00:
                case 0x01:
                case 0x02:
                    return "AES/CBC/PKCS5Padding";
                case 0x03:
                    return "SEED/CBC/PKCS5Padding";
                case 0x04:
                    return "Blowfish/CBC/PKCS5Padding";
            }
            return null;
        }

        public String getAlgorithmString() {
            return getAlgorithmString(mId);
        }

        public byte getId() {
            return mId;
        }
    }

    /**
     * Maps the id in the info's DIGEST_ALGORITHM record; ids outside 0x01 to 0x04 give null.
     */
    private enum DigestAlgorithm {

        CHECK_SUM((byte) 0x01),
        MD5((byte) 0x02),
        SHA256((byte) 0x03),
        SHA512((byte) 0x04);

        byte mId;

        DigestAlgorithm(byte mId){
            this.mId = mId;
        }

        public static DigestAlgorithm fromId(byte id) {
            switch (id) {
                case 0x01:
                    return CHECK_SUM;
                case 0x02:
                    return MD5;
                case 0x03:
                    return SHA256;
                case 0x04:
                    return SHA512;
            }
            return null;
        }

        public String getAlgorithmString() {
            return getAlgorithmString(mId);
        }

        public String getAlgorithmString(byte id) {
            switch (id) {
                case 0x01:
                    return "CHECK_SUM";
                case 0x02:
                    return "MD5";
                case 0x03:
                    return "SHA256";
                case 0x04:
                    return "SHA512";
            }
            return null;
        }

        public byte getmId() {
            return mId;
        }
    }

    /**
     * Tags of the records inside the decrypted info; tag 0x04 has no entry, so fromTag returns
     * null for it.
     */
    private enum SecureStorageEntity {
        DEVICE_ID((byte) 0x01),
        ALGORITHM((byte) 0x02),
        SECURE_STORAGE_KEY((byte) 0x03),
        DIGEST_ALGORITHM((byte) 0x05);

        private final byte mTag;

        SecureStorageEntity(byte tag) {
            mTag = tag;
        }

        public static SecureStorageEntity fromTag(byte tag) {
            switch (tag) {
                case 0x01:
                    return DEVICE_ID;
                case 0x02:
                    return ALGORITHM;
                case 0x03:
                    return SECURE_STORAGE_KEY;
                case 0x05:
                    return DIGEST_ALGORITHM;
            }
            return null;
        }

        public byte getTag() {
            return mTag;
        }
    }

    /**
     * Holds the fields parsed from the decrypted info: the first 4 bytes are the version, the
     * fifth is an XOR key, and the remaining bytes, once XORed, are records of one tag byte, one
     * length byte and that many data bytes.
     */
    private static class SecureStorageInfo {
        private int mVersion;

        private String mDeviceId;
        private CipherAlgorithm mAlgorithm;
        private DigestAlgorithm mDigest;
        private byte[] mSecureStorageKey;

        SecureStorageInfo(byte[] secureStorageInfo) {
            parse(secureStorageInfo);
        }

        /**
         * The length is a signed byte, so a record holds at most 127 bytes; a length byte of 0x80
         * or more reads as negative and the allocation throws, which the outer constructor turns
         * into GeneralSecureStorageException.
         */
        private byte[] getEntityData(ByteBuffer buffer) {
            byte length = buffer.get();
            byte[] data = new byte[length];
            buffer.get(data, 0, length);
            return data;
        }

        /**
         * Copies everything from the buffer's position to its limit into a new buffer, XORing each
         * byte with the key, so 0x03 with key 0x5A becomes 0x59. Working on a slice leaves the
         * source position unchanged.
         */
        private ByteBuffer getXorredBuffer(ByteBuffer buffer, byte xork) {
            ByteBuffer slicedBuffer = buffer.slice();
            ByteBuffer xorredBuffer = ByteBuffer.allocate(slicedBuffer.limit());
            while (slicedBuffer.hasRemaining()) {
                byte b = (byte) (slicedBuffer.get() ^ xork);
                xorredBuffer.put(b);
            }
            return xorredBuffer;
        }

        public void parse(byte[] secureStorageInfo) {
            ByteBuffer buffer = ByteBuffer.wrap(secureStorageInfo);

            byte[] bytes = new byte[4];
            buffer.get(bytes);
            ByteBuffer versionBuffer = ByteBuffer.wrap(bytes);
            // ByteBuffer defaults to big-endian, and a platform that is not little-endian has
            // big-endian native order, so the version is read big-endian everywhere; bytes 00 00
            // 00 02 give version 2.
            if(!ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                versionBuffer = versionBuffer.order(ByteOrder.nativeOrder());
            }
            mVersion = versionBuffer.getInt();

            byte xork = buffer.get();
            // The XOR key is the byte right after the version. After the copy the returned
            // buffer's position sits at its end, so it is rewound before the record loop.
            ByteBuffer xorredBuffer = getXorredBuffer(buffer, xork);
            ((Buffer) xorredBuffer).position(0);

            while (xorredBuffer.hasRemaining()) {
                // An unknown tag gives null and the switch then throws NullPointerException; a
                // truncated record throws BufferUnderflowException. Both reach the constructor's
                // catch. A repeated tag overwrites the earlier value.
                SecureStorageEntity entity = SecureStorageEntity.fromTag(xorredBuffer.get());
                byte[] data = getEntityData(xorredBuffer);

                switch (entity) {
                    case DEVICE_ID:
                        // Lowercase hex, so bytes 0A FF give "0aff"; isValidDeviceId compares
                        // against this form.
                        mDeviceId = new String(Hex.encodeHex(data, true));
                        break;
                    case ALGORITHM:
                        // Only the first data byte counts, and an empty record throws; record 02
                        // 01 02 selects AES_256_CBC.
                        mAlgorithm = CipherAlgorithm.fromId(data[0]);
                        break;
                    case SECURE_STORAGE_KEY:
                        mSecureStorageKey = data;
                        break;
                    case DIGEST_ALGORITHM:
                        mDigest = DigestAlgorithm.fromId(data[0]);
                        break;
                }
            }
        }
    }

    /**
     * constructor
     *
     * @param secureStorageString
     *        secureStorage
     * @throws GeneralSecureStorageException
     *         secureStorageString이 유효하지 않거나 복호화 과정에서 키값이 주어진 값과 달라 에러가 발생했을때.
     */
    public SecureStorageCrypto(String secureStorageString) throws GeneralSecureStorageException {
        // The blob is Base64, then AES/CBC under the master key and IV; any failure in decoding,
        // decryption or parsing, unchecked ones included, becomes one
        // GeneralSecureStorageException without the cause.
        try {
            byte[] secureStoragePure = Base64.decode(secureStorageString, Base64.DEFAULT);
            SecureStorageInfo info = new SecureStorageInfo(decrypt( secureStoragePure,
                    CipherAlgorithm.AES_256_CBC,
                    Base64.decode(MASTER_KEY, Base64.DEFAULT),
                    Base64.decode(MASTER_IV, Base64.DEFAULT)));
            this.mSecureStorageInfo = info;
        } catch(Exception e) {
            throw new GeneralSecureStorageException("Invalid secure storage info");
        }
    }

    private Cipher cipherCreate(CipherAlgorithm cipherAlgorithm, int cipherMode, byte[] key, byte[] iv) throws GeneralSecureStorageException {
        try {
            Cipher cipher = Cipher.getInstance(cipherAlgorithm.getAlgorithmString());
            // The IV is cut to the block size: a 16-byte IV stays whole for AES and SEED, while
            // Blowfish's 8-byte block uses only its first 8 bytes.
            cipher.init(cipherMode, new SecretKeySpec(key, cipherAlgorithm.getAlgorithmString()), new IvParameterSpec(iv, 0, Math.min(iv.length, cipher.getBlockSize())));
            return cipher;
        } catch (NoSuchPaddingException e) {
            throw new GeneralSecureStorageException("Could not create cipher. Check your secure storage information");
        } catch (NoSuchAlgorithmException e) {
            throw new GeneralSecureStorageException("Could not create cipher. Check your secure storage information");
        } catch (InvalidAlgorithmParameterException e) {
            throw new GeneralSecureStorageException("Could not create cipher. Check your secure storage information");
        } catch (InvalidKeyException e) {
            throw new GeneralSecureStorageException("Could not create cipher. Check your secure storage information");
        }
    }

    /**
     * A fresh SecureRandom fills the bytes; callers use them as the CBC IV, so each encryption
     * gets its own IV.
     */
    private byte[] createSalt() {
        byte[] salt = new byte[SALT_SIZE];
        new SecureRandom().nextBytes(salt);
        return salt;
    }

    private byte[] encrypt(byte[] plainData, CipherAlgorithm cipherAlgorithm, byte[] key, byte[] iv) throws GeneralSecureStorageException {
        try {
            Cipher cipher = cipherCreate(cipherAlgorithm, Cipher.ENCRYPT_MODE, key, iv);
            byte[] encryptData = cipher.doFinal(plainData);
            // Layout is marker, 4-byte big-endian version, IV, ciphertext. A 20-byte plaintext
            // under AES pads to 32 bytes of ciphertext, giving 4 + 4 + 16 + 32 = 56 bytes.
            ByteBuffer data = ByteBuffer.allocate(SECURE_STORAGE_SEPARATOR.length + 4 + iv.length + encryptData.length);
            data.put(SECURE_STORAGE_SEPARATOR);
            data.putInt(mSecureStorageInfo.mVersion);
            data.put(iv);
            data.put(encryptData);
            return data.array();
        } catch (BadPaddingException e) {
            throw new GeneralSecureStorageException("Could not encrypt." + e.getMessage());
        } catch (IllegalBlockSizeException e) {
            throw new GeneralSecureStorageException("Could not encrypt." + e.getMessage());
        } catch (GeneralSecureStorageException e) {
            throw new GeneralSecureStorageException("Could not encrypt." + e.getMessage());
        }
    }

    private String getSecureId() {
        return mSecureStorageInfo.mDeviceId;
    }

    /**
     * Throws the unchecked SecurityException, so it never appears in the readers' throws clauses.
     */
    private void isValidEncrypted(byte[] miniHeader) {
        if(!Arrays.equals(miniHeader, SECURE_STORAGE_SEPARATOR)) {
            throw new SecurityException("Could not used encrypted file");
        }
    }

    /**
     * 데이터 복호화
     *
     * @param planData 디스크에서 읽어온 암호화된 데이터
     * @return 평문
     */
    public byte[] decrypt(byte[] planData) {
        // Expects the layout from encrypt(byte[]); input shorter than the 24-byte header throws
        // BufferUnderflowException.
        ByteBuffer buffer = ByteBuffer.wrap(planData);

        byte[] miniHeader = new byte[4];
        buffer.get(miniHeader);
        isValidEncrypted(miniHeader);

        // The version is skipped, not compared with the info's version.
        buffer.getInt();

        byte[] iv = new byte[16];
        buffer.get(iv);


        // The ciphertext is everything after the 24-byte header; for the 56-byte example, 56 - 16
        // - 4 - 4 = 32 bytes.
        byte[] encryptData = new byte[buffer.limit() - iv.length - SECURE_STORAGE_SEPARATOR.length - 4];
        buffer.get(encryptData);

        return decrypt(encryptData,
                mSecureStorageInfo.mAlgorithm,
                mSecureStorageInfo.mSecureStorageKey,
                iv);
    }

    @SneakyThrows
    private byte[] decrypt(byte[] encryptedData, CipherAlgorithm cipherAlgorithm, byte[] key, byte[] iv) {
        try {
            Cipher cipher = cipherCreate(cipherAlgorithm, Cipher.DECRYPT_MODE, key, iv);
            return cipher.doFinal(encryptedData);
        } catch (GeneralSecurityException e) {
            throw new GeneralSecureStorageException(e.getMessage());
        }
    }

    /**
     * Read File's encrypted key
     *
     * @param encryptedKey File에 저장된 키
     * @return decrypted key
     */
    public byte[] decryptKey(String encryptedKey) {
        // Takes Base64 text and returns raw bytes; encryptKey returns raw bytes, so the two meet
        // only if the caller Base64-encodes that output.
        return decrypt(Base64.decode(encryptedKey, Base64.DEFAULT),
                CipherAlgorithm.AES_256_CBC,
                Base64.decode(MASTER_KEY, Base64.DEFAULT),
                Base64.decode(MASTER_IV, Base64.DEFAULT));
    }

    /**
     * write data
     *
     * @param plainData 평문 데이터
     * @return 암호화된 데이터
     */
    public byte[] encrypt(byte[] plainData) throws GeneralSecureStorageException {
        // Each call draws a new IV, so encrypting the same data twice gives different output.
        byte[] salt = createSalt();
        return encrypt(plainData,
                mSecureStorageInfo.mAlgorithm,
                mSecureStorageInfo.mSecureStorageKey,
                salt);
    }


    /**
     * Encrypt key with the master key
     *
     * @param plainKey 평문 키
     * @return encrypted key
     */
    public byte[] encryptKey(byte[] plainKey) throws GeneralSecureStorageException {
        try {
            // Same master key and IV as the constructor and decryptKey; the result has no marker,
            // version or IV header.
            Cipher cipher = cipherCreate(CipherAlgorithm.AES_256_CBC, Cipher.ENCRYPT_MODE,
                    Base64.decode(MASTER_KEY, Base64.DEFAULT),
                    Base64.decode(MASTER_IV, Base64.DEFAULT));

            return cipher.doFinal(plainKey);
        } catch (GeneralSecureStorageException e) {
            throw new GeneralSecureStorageException("Could not encrypt key.");
        } catch (BadPaddingException e) {
            throw new GeneralSecureStorageException("Could not encrypt key.");
        } catch (IllegalBlockSizeException e) {
            throw new GeneralSecureStorageException("Could not encrypt key.");
        }
    }

    /**
     * Create input stream used for decrypting data
     *
     * @param fis fileInputstream
     */
    public CipherInputStream getCipherInputStream(FileInputStream fis) throws IOException, GeneralSecureStorageException {
        // Reads the 21-byte header from getCipherOutputStream: 4-byte marker, one version byte,
        // 16-byte IV. The file stream is left at the ciphertext, which the returned stream
        // decrypts as it is read.
        try {
            byte[] miniHeader = new byte[4];
            fis.read(miniHeader);
            isValidEncrypted(miniHeader);

            // Expects the one-byte version from getCipherOutputStream, not the four-byte version
            // from encrypt(byte[]).
            fis.read();

            byte[] iv = new byte[16];
            fis.read(iv);
            Cipher cipher = cipherCreate(mSecureStorageInfo.mAlgorithm, Cipher.DECRYPT_MODE, mSecureStorageInfo.mSecureStorageKey, iv);

            return new CipherInputStream(fis, cipher);

        } catch (IOException e) {
            throw new IOException(e.getMessage());
        } catch (GeneralSecureStorageException e) {
            throw new GeneralSecureStorageException(e.getMessage());
        }
    }

    /**
     * Create output stream used for encrypting data
     *
     * @param fos fileOutputstream
     */
    public CipherOutputStream getCipherOutputStream(FileOutputStream fos) throws IOException, GeneralSecureStorageException {
        try {
            fos.write(SECURE_STORAGE_SEPARATOR);
            // OutputStream.write(int) writes only the low 8 bits, so version 258 is written as
            // 0x02.
            fos.write(mSecureStorageInfo.mVersion);

            byte[] salt = createSalt();
            // The cipher is built before the salt is written, so a cipher error leaves only the
            // marker and version byte in the file.
            Cipher cipher = cipherCreate(mSecureStorageInfo.mAlgorithm, Cipher.ENCRYPT_MODE, mSecureStorageInfo.mSecureStorageKey, salt);
            fos.write(salt);
            // Closing the returned stream is what writes the final padded block.
            return new CipherOutputStream(fos, cipher);
        } catch (IOException e){
            throw new IOException(e.getMessage());
        } catch (GeneralSecureStorageException e) {
            throw new GeneralSecureStorageException(e.getMessage());
        }
    }

    /**
     * 파일에 저장된 deviceId와 받은 deviceId 비교 및 검증
     *
     * @param deviceId File에 저장된 deviceId
     */
    public void isValidDeviceId(String deviceId) {
        // The stored id is null when the info had no DEVICE_ID record, and the call then throws
        // NullPointerException; a mismatch throws SecurityException. The argument must be
        // lowercase hex to match.
        if(getSecureId().equals(deviceId)) {
            return;
        }
        throw new SecurityException("Could not used encrypted file");
    }
}
