/*
 * Holds one EC key pair and an ECDH shared secret, and reports failures through the inherited
 * errorCode and errorMessage. The own pair comes from generateKeyPair, or from
 * importEncryptedKeys, which RSA-decrypts a key structure and rebuilds secp256r1 keys from it.
 * setPeerPublicKey parses the peer's X.509 key and at once derives sharedSecret, so an own private
 * key must already exist or the call fails with -11102. The own public key goes out as X.509 bytes
 * or Base64, and encryptPrivateKey wraps the private key under an RSA public key.
 */
package app.crypto2;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Vector;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;

public class EcKeyExchange extends StatusHolder {

    /**
     * Set only by generateKeyPair; importKeyPair fills publicKey and privateKey without it.
     */
    private KeyPair keyPair = null;

    protected PublicKey publicKey = null;
    protected PublicKey peerPublicKey = null;
    protected PrivateKey privateKey = null;
    /**
     * Raw ECDH output; only a successful deriveSecret replaces it.
     */
    protected byte[] sharedSecret = null;

    /**
     * Parses an X.509 SubjectPublicKeyInfo into peerPublicKey. On success it returns the status
     * that reset() left, and setPeerPublicKey goes on only when that status is 0.
     */
    private int loadPeerPublicKey(byte[] peerPublicKeyX509EncodedBytes){
        reset();
        try {
            X509EncodedKeySpec keySpec =
                    new X509EncodedKeySpec(
                            peerPublicKeyX509EncodedBytes);

            KeyFactory kf = KeyFactory.getInstance("EC");
            this.peerPublicKey = (ECPublicKey) kf.generatePublic(keySpec);

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            errorCode = -10001;
            errorMessage = "ERROR_NoSuchAlgorithmException";
            return errorCode;

        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            errorCode = -10002;
            errorMessage = "ERROR_InvalidKeySpecException";
            return errorCode;
        }
        return errorCode;
    }

    /**
     * Runs a single-phase ECDH between privateKey and peerPublicKey and stores the result in
     * sharedSecret. It returns 0, or a negative code with errorMessage set.
     */
    private int deriveSecret(){
        reset();
        if(this.privateKey == null){
            errorCode = -11102;
            errorMessage = "ERROR_NoPrivateKey";
            return errorCode;
        }

        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(this.privateKey);
            ka.doPhase(this.peerPublicKey, true);
            this.sharedSecret = ka.generateSecret();
            errorCode = 0;
            return errorCode;

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            errorCode = -10001;
            errorMessage = "ERROR_NoSuchAlgorithmException";

        } catch (InvalidKeyException e) {
            e.printStackTrace();
            errorCode = -10003;
            errorMessage = "ERROR_InvalidKeyException";
        }
        return errorCode;
    }

    /**
     * The outer sequence's third element holds, as its content, an inner sequence. That sequence's
     * second element is the private scalar and its third is the tagged public point. Any exception
     * ends in -1, including the one raised when pubkeyBytes stays null. privateKey is assigned
     * before the point is parsed, so a late failure can leave privateKey set while publicKey is
     * not.
     */
    private int importKeyPair(byte[] vKeyStructure){

        try {

            Vector<byte[]> keyStructElements = SequenceEncoder.decodeSequence(vKeyStructure);
            Vector<byte[]> rfcStructElueemnts = SequenceEncoder.decodeSequence(TlvEncoder.getContent(keyStructElements.get(2)));

            byte[] prvKeyElement = rfcStructElueemnts.get(1);
            byte[] pubKeyElement = rfcStructElueemnts.get(2);

            // Public key is wrapped in an explicit tag holding a bit string; strip the unused-bits byte
            byte[] pubkeyBytes = null;
            // The low four bits of the tag byte must be 1; any other tag leaves pubkeyBytes null.
            if ((pubKeyElement[0] & (byte) 0x0F) == 0x01) {
                byte[] oc = TlvEncoder.getContent(TlvEncoder.getContent(pubKeyElement));
                if (oc[0] == 0x00) {
                    pubkeyBytes = new byte[oc.length - 1];
                    System.arraycopy(oc, 1, pubkeyBytes, 0, oc.length - 1);
                }
            }

            // Only used to obtain the secp256r1 domain parameters
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair kp = kpg.generateKeyPair();

            ECParameterSpec ecParboDomp = ((ECKey) kp.getPublic()).getParams();

            byte[] prvkeyBytes = TlvEncoder.getContent(prvKeyElement);

            // Signum 1 reads the bytes as an unsigned big-endian scalar, so a set high bit does
            // not make it negative.
            BigInteger prv = new BigInteger(1, prvkeyBytes);

            ECPrivateKeySpec prvspec = new ECPrivateKeySpec(prv, ecParboDomp);

            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            this.privateKey = keyFactory.generatePrivate(prvspec);

            // Uncompressed point: 0x04 || X || Y
            int palgth = (pubkeyBytes.length - 1) / 2;
            byte[] xXordinate = new byte[palgth];
            byte[] yXordinate = new byte[palgth];

            System.arraycopy(pubkeyBytes, 1, xXordinate, 0, palgth);
            System.arraycopy(pubkeyBytes, palgth + 1, yXordinate, 0, palgth);

            BigInteger xX = new BigInteger(1, xXordinate);
            BigInteger yY = new BigInteger(1, yXordinate);

            ECPoint w = new ECPoint(xX, yY);

            ECPublicKeySpec pubspec = new ECPublicKeySpec(w, ecParboDomp);

            this.publicKey = KeyFactory.getInstance("EC").generatePublic(pubspec);

        } catch (Exception e){
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * RSA-encrypts the private key's standard encoding under the given key's X.509 encoding, using
     * RsaKeyManager's ECB/PKCS1 defaults. It returns Base64, or null when encryption fails,
     * because encodeBase64 passes null through.
     */
    protected String encryptPrivateKey(PublicKey publicKey){
        RsaKeyManager rsaKeyManager = new RsaKeyManager();
        byte[] encryptedPrivateKey =
                rsaKeyManager.encrypt(this.privateKey.getEncoded(), publicKey.getEncoded());

        return Base64Codec.encodeBase64(encryptedPrivateKey);
    }

    /**
     * On an unknown algorithm or curve name the key fields keep their earlier values and only
     * errorCode and errorMessage change.
     */
    protected void generateKeyPair(String curveId){

        reset();

        try {
            KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
            kpg.initialize(new ECGenParameterSpec(curveId));
            this.keyPair = kpg.generateKeyPair();

            this.publicKey = this.keyPair.getPublic();
            this.privateKey = this.keyPair.getPrivate();

            BigInteger xx = ((ECPublicKey) this.publicKey).getW().getAffineX();
            double key_size = Math.ceil(xx.bitLength() / 8);
        } catch (NoSuchAlgorithmException e){
            e.printStackTrace();
            errorCode = -10001;
            errorMessage = "ERROR_NoSuchAlgorithmException";
        } catch (InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            errorCode = -10009;
            errorMessage = "ERROR_InvalidAlgorithmParameterException";
        }
    }

    /**
     * Returns null with errorCode -11101 when no key has been generated or imported.
     */
    public String getEncodedPublicKey(){

        byte[] pubKeyBytes = getPublicKeyBytes();
        if(pubKeyBytes == null)
            return null;

        return Base64Codec.encodeBase64(pubKeyBytes);
    }

    public  byte[] getPublicKeyBytes(){
        reset();
        if(publicKey == null){
            errorCode = -11101;
            errorMessage = "ERROR_NoPublicKey";
            return null;
        }

        return publicKey.getEncoded();
    }

    public int setPeerPublicKeyBase64(String value){

        // A null string decodes to null, which setPeerPublicKey rejects with -11301.
        return setPeerPublicKey(Base64Codec.decodeBase64(value));
    }


    /**
     * Returns 0 only when the peer key parses and ECDH succeeds; otherwise it returns the first
     * failing step's code, and sharedSecret is left as it was.
     */
    public int setPeerPublicKey(byte[] peerPublicKeyX509EncodedBytes){
        int tempErrorCode = 0;

        reset();

        if(peerPublicKeyX509EncodedBytes == null){
            errorCode = -11301;
            errorMessage = "ERROR_InvalidArguement";
            return errorCode;
        }

        tempErrorCode = loadPeerPublicKey(peerPublicKeyX509EncodedBytes);
        if(tempErrorCode != 0)
            return tempErrorCode;

        tempErrorCode = deriveSecret();
        if(tempErrorCode != 0)
            return tempErrorCode;

        return tempErrorCode;

    }

    /**
     * Decrypts the Base64 structure with RSA PKCS1 using the caller's private key, then imports
     * the result. It returns 0, -2 when decryption throws or yields null, or -1 from
     * importKeyPair.
     */
    public int importEncryptedKeys(PrivateKey privateKey, String encryptedStructure, String curve){

        byte[] esb = Base64Codec.decodeBase64(encryptedStructure);

        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] keyStructure = cipher.doFinal(esb);
            if(keyStructure == null)
                return -2;

            int importResult = importKeyPair(keyStructure);
            if(importResult != 0)
                return importResult;

        } catch (Exception e) {
            e.printStackTrace();
            return -2;
        }

        return 0;
    }

}
