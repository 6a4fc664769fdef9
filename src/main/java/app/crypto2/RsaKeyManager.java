/*
 * Manages one RSA key pair, either generated in memory or created in the Android keystore under a
 * fixed alias, and uses RSA to encrypt, sign and verify. Operations set the inherited errorCode
 * and errorMessage and return null or a negative code on failure. Public keys appear in two forms:
 * getPublicKeyEncoded gives a bare modulus/exponent sequence, and wrapPublicKeyInfo turns such
 * bytes into the X.509 form that encrypt and verifyWithKey parse. signWithContext reloads the
 * stored keystore pair before signing.
 */
package app.crypto2;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class RsaKeyManager extends StatusHolder{

    private PublicKey publicKey = null;
    private PrivateKey privateKey = null;

    /**
     * Joined with blockMode into the Cipher transformation "RSA/ECB/PKCS1Padding" that encrypt
     * uses.
     */
    private String paddingScheme = "PKCS1Padding";
    private String blockMode = "ECB";
    private Context context = null;

    public RsaKeyManager(){
    }
    /**
     * With useAndroidKeyStore the context is kept for the spec builder and any aliased pair is
     * replaced. Otherwise an in-memory pair is generated, and an unrecognized keySize then leaves
     * both keys null, since the result code is dropped.
     */
    public RsaKeyManager(String keySize, boolean useAndroidKeyStore, Context context){

            if(useAndroidKeyStore) {
                this.context = context;
                createKeyPair(keySize);
            }
            else
                generateKeyPair(keySize);

    }

    /**
     * Deletes any earlier entry first, then generates a keystore-backed pair whose self-signed
     * certificate is valid from now for ten years. It returns false on any exception.
     */
    private boolean createKeyPair(String keySize){

        deleteKeyPair();
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            keystore.load(null);

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();
            end.add(Calendar.YEAR, 10);

            KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(this.context)
                    .setAlias("OPENPASS_CLIENT_KEYSTORE_RSA_KEY_ALIAS")
                    .setSubject(new X500Principal("CN=OPENPASS_CLIENT_KEYSTORE_RSA_KEY_ALIAS"))
                    .setSerialNumber(BigInteger.ONE)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .setKeySize(keySizeBits(keySize))
                    .build();

            KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
            gen.initialize(spec);

            KeyPair keypair = gen.generateKeyPair();

            this.publicKey = keypair.getPublic();
            this.privateKey = keypair.getPrivate();

            return true;

        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Maps names to bit lengths with 2048 as the default, so "RSA2048", null and unknown names all
     * give 2048; generateKeyPair instead rejects unknown names.
     */
    private static int keySizeBits(String keySize){
        if ("RSA1024".equals(keySize))
            return 1024;
        if ("RSA4096".equals(keySize))
            return 4096;
        return 2048;
    }

    /**
     * Builds SEQUENCE { INTEGER modulus, INTEGER exponent }. Because toByteArray gives two's
     * complement, a modulus with its top bit set gains a leading 0x00 and stays positive.
     */
    private byte[] encodePublicKey(PublicKey publicKey){

        if(publicKey == null)
            return null;

        RSAPublicKey rsaPublicKey = ((RSAPublicKey) publicKey);
        BigInteger mod = rsaPublicKey.getModulus();
        BigInteger pubExp = rsaPublicKey.getPublicExponent();
        Vector<byte[]> seqOfKeyParts = new Vector();
        seqOfKeyParts.add(IntegerEncoder.encodeInteger(mod.toByteArray()));
        seqOfKeyParts.add(IntegerEncoder.encodeInteger(pubExp.toByteArray()));

        return SequenceEncoder.encodeSequence(seqOfKeyParts);
    }

    private  int loadKeyPair(){
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            ks.load(null);

            // Returns -1 when no pair is stored, -3 on any keystore error, or 0 once both keys are
            // loaded; the public key comes from the stored certificate.
            if(!ks.containsAlias("OPENPASS_CLIENT_KEYSTORE_RSA_KEY_ALIAS"))
                return -1;

            this.privateKey = (PrivateKey)ks.getKey("OPENPASS_CLIENT_KEYSTORE_RSA_KEY_ALIAS",null);
            this.publicKey =
                    ks.getCertificate("OPENPASS_CLIENT_KEYSTORE_RSA_KEY_ALIAS").getPublicKey();

        } catch (Exception e){

            e.printStackTrace();
            return -3;
        }

        return 0;
    }

    /**
     * Wraps raw public key bytes as SEQUENCE { AlgorithmIdentifier, BIT STRING }, the
     * SubjectPublicKeyInfo layout, so output from getPublicKeyEncoded becomes bytes that
     * X509EncodedKeySpec can parse.
     */
    public byte[] wrapPublicKeyInfo(byte[] pKeyBytes){

        reset();

        byte[] seqContent = BitStringEncoder.encodeBitString(pKeyBytes);

        Vector<byte[]> seqOfKeyParts = new Vector();

        // AlgorithmIdentifier: rsaEncryption OID with NULL parameters
        byte[] algorithmInformation =
                new byte[]{(byte) 0x30,(byte)
                        0x0d,(byte)
                        0x06, (byte)
                        0x09,(byte)
                        0x2a,(byte)
                        0x86,(byte)
                        0x48,(byte)
                        0x86,(byte)
                        0xf7,(byte) 0x0d,
                        (byte)0x01,
                        (byte)0x01,
                        (byte)0x01,
                        (byte)0x05,
                        (byte)0x00};
        seqOfKeyParts.add(algorithmInformation);
        seqOfKeyParts.add(seqContent);
        byte[] internalKeyInfo = SequenceEncoder.encodeSequence(seqOfKeyParts);

        return internalKeyInfo;

    }
    public void deleteKeyPair(){

        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            // Loops until the alias is gone. Keystore exceptions are only printed, so callers get
            // no failure signal.
            while (keyStore.containsAlias("OPENPASS_CLIENT_KEYSTORE_RSA_KEY_ALIAS")){
                keyStore.deleteEntry("OPENPASS_CLIENT_KEYSTORE_RSA_KEY_ALIAS");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses publicKeybytes as X.509 and encrypts pText in one doFinal call. With PKCS1 padding
     * the plaintext may be at most the key size minus 11 bytes, for example 245 bytes for a
     * 2048-bit key; longer input gives -10007 and null.
     */
    public byte[]  encrypt(byte[] pText, byte[] publicKeybytes){

        reset();

        String algorithm = "RSA/"+this.blockMode+"/"+this.paddingScheme;

        try {

            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(publicKeybytes);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(x509EncodedKeySpec);

            Cipher cipher = Cipher.getInstance(algorithm);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] cText = cipher.doFinal(pText);
            return cText;

        } catch(NoSuchAlgorithmException e){
            e.printStackTrace();
            errorCode = -10001;
            errorMessage = "ERROR_NoSuchAlgorithmException";

        } catch(InvalidKeySpecException e){
            e.printStackTrace();
            errorCode = -10002;
            errorMessage = "ERROR_InvalidKeySpecException";

        } catch(NoSuchPaddingException e){
            e.printStackTrace();
            errorCode = -10005;
            errorMessage = "ERROR_NoSuchPaddingException";

        } catch(InvalidKeyException e){
            e.printStackTrace();
            errorCode = -10003;
            errorMessage = "ERROR_InvalidKeyException";

        } catch(BadPaddingException e){
            e.printStackTrace();
            errorCode = -10006;
            errorMessage = "ERROR_BadPaddingException";

        } catch(IllegalBlockSizeException e){
            e.printStackTrace();
            errorCode = -10007;
            errorMessage = "ERROR_IllegalBlockSizeException";

        }

        return null;
    }

    /**
     * Gives the bare modulus/exponent form, not X.509; run it through wrapPublicKeyInfo before
     * using it with encrypt or verifyWithKey. Returns null when no pair exists.
     */
    public byte[] getPublicKeyEncoded(){
        reset();
        return encodePublicKey(this.publicKey);
    }

    /**
     * Accepts only "RSA1024", "RSA2048" or "RSA4096"; null and other names return -10010 without
     * setting errorCode or touching the keys.
     */
    public int generateKeyPair(String keySize) {
        reset();
        try {

            KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");

            if (keySize == null)
                return -10010;

            if (keySize.equals("RSA1024"))
                kpg.initialize(1024);
            else if (keySize.equals("RSA2048"))
                kpg.initialize(2048);
            else if (keySize.equals("RSA4096"))
                kpg.initialize(4096);
            else
                return -10010;



            KeyPair keyPair = kpg.generateKeyPair();
            this.privateKey = keyPair.getPrivate();
            this.publicKey = keyPair.getPublic();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            errorCode = -10001;
            errorMessage = "ERROR_NoSuchAlgorithmException";
            return errorCode;
        }
        return 0;
    }

    /**
     * Replaces any in-memory keys with the aliased keystore pair and signs with SHA256WithRSA. It
     * returns null if the alias is missing or the keystore fails, and errorCode is not set for
     * that case.
     */
    public byte[] signWithContext(Context context, byte[] message){
        reset();
        this.context = context;
        if(loadKeyPair() != 0)
            return null;

        return signData("SHA256WithRSA", message);
    }

    /**
     * Signs with privateKey using the named algorithm; on failure it returns null with errorCode
     * set.
     */
    public byte[] signData(String algorithm, byte[] message){

        reset();
        try {
            Signature instance = Signature.getInstance(algorithm);
            instance.initSign(this.privateKey);
            instance.update(message);
            return instance.sign();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            errorCode = -10001;
            errorMessage = "ERROR_NoSuchAlgorithmException";
        } catch (SignatureException e) {
            e.printStackTrace();
            errorCode = -10004;
            errorMessage = "ERROR_SignatureException";
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            errorCode = -10003;
            errorMessage = "ERROR_InvalidKeyException";
        }

        return null;
    }

    /**
     * Expects the bare modulus/exponent form, as from getPublicKeyEncoded, and wraps it into X.509
     * before verifying.
     */
    public int verifySignature(byte[] data, byte[] signature, byte[] publicKeyBytes){
        byte[] seqContent = wrapPublicKeyInfo(publicKeyBytes);

        return verifyWithKey(data, signature, seqContent);

    }

    /**
     * Always uses SHA256withRSA and sets no errorCode. It returns 0 for a valid signature, -1 for
     * a mismatch, and the matching negative code on key or algorithm errors.
     */
    public int verifyWithKey(byte[] data, byte[] signature, byte[] publicKeyBytes){

        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(publicKeyBytes);

            KeyFactory kf = KeyFactory.getInstance("RSA");
            PublicKey publicKey = kf.generatePublic(keySpec);

            String algorithm = "SHA256withRSA";

            Signature sig = Signature.getInstance(algorithm);
            sig.initVerify(publicKey);
            sig.update(data);

            if (sig.verify(signature))
                return 0;

            return -1;

        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return -10002;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return -10001;
        } catch (SignatureException e) {
            e.printStackTrace();
            return -10004;
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return -10003;
        }
    }
}
