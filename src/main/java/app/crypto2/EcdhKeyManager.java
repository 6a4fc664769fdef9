/*
 * Keeps an ECDH session key pair for each account in private SharedPreferences, guarded by an RSA
 * key pair in the AndroidKeyStore, and turns the ECDH shared secret into AES key/IV material.
 * prepareCipherEnv sets the account and loads or creates both key pairs. initSession then takes
 * the peer public key and two salts and stores two RSA-wrapped key/IV blobs, one for sending and
 * one for receiving. encryptData and decryptData unwrap the matching blob on each call, and
 * makeCipherEnv reopens an account whose blobs already exist.
 */
package app.crypto2;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.KeyPairGeneratorSpec;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Calendar;

import javax.crypto.Cipher;
import javax.security.auth.x500.X500Principal;

/**
 * Uses an AndroidKeyStore RSA key to protect the EC DH session keypair
 */
public class EcdhKeyManager extends EcKeyExchange {

    private Context context = null; //State:isInited
    /**
     * AES transform for data; it expects the 16-byte key and 16-byte IV cut from each unwrapped
     * blob.
     */
    private String cipherTransform = "AES/CBC/PKCS5Padding";
    /**
     * Session salt, set only by initSession and mixed into the sending key/IV digest.
     */
    private String salt = null; //State:isStored
    /**
     * Suffix of every preference entry name; while it is null, validateEnv reports the object as
     * not prepared.
     */
    private String accountId = null; //State:init()
    private String sessionKey = null; //State:init()

    private PrivateKey keystorePrivateKey = null; //State:isInited
    private PublicKey keystorePublicKey = null; //State:isInited

    /**
     * The curve type is kept in sessionKey and handed to generateKeyPair whenever a new session
     * key pair is made.
     */
    public EcdhKeyManager (Context ctx, String curveType)
    {
        this.context = ctx;
        this.sessionKey = curveType;
    }

    /**
     * Both entries are named with accountId as suffix; apply queues the first one, and the later
     * commit writes both synchronously.
     */
    private int storeKeys(String privKey, String pubKey) {
        SharedPreferences pref = context.getSharedPreferences("OPENPASS_SESSION_ECDH", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("OPENPASS_SESSION_PUBLICKEY_" + accountId, pubKey);
        editor.apply();
        editor.putString("OPENPASS_SESSION_PRIVATEKEY_" + accountId, privKey);
        editor.commit();
        return 0;
    }

    /**
     * Hashes the Base64 shared secret twice, with the session salt for sending and with eSalt for
     * receiving, so each direction has its own key and IV. Each digest is wrapped with the
     * keystore RSA public key before storage, and the plain copies are zeroed. Returns -1 without
     * touching errorCode while sharedSecret is null.
     */
    private int storeEncryptedKeys(PublicKey srcPublicKey, String keyAlias, String eSalt) {
        if (sharedSecret == null) { return -1; }
        String sharedSecretBase64 = Base64Codec.encodeBase64(sharedSecret);

        MessageDigester md = new MessageDigester("SHA256");
        byte[] scEncKeyIVData = md.digest((sharedSecretBase64 + salt).getBytes());
        byte[] scDecKeyIVData = md.digest((sharedSecretBase64 + eSalt).getBytes());

        RsaKeyManager rsaKeyHelper = new RsaKeyManager();
        byte[] encodedKey = srcPublicKey.getEncoded();
        byte[] encryptedEncKeyIV = rsaKeyHelper.encrypt(scEncKeyIVData, encodedKey);
        byte[] encryptedDecKeyIV = rsaKeyHelper.encrypt(scDecKeyIVData, encodedKey);

        //평문 키IV 데이터는 사용 후 지운다.
        Arrays.fill(scEncKeyIVData, (byte) 0x00);
        Arrays.fill(scDecKeyIVData, (byte) 0x00);

        SharedPreferences pref = context.getSharedPreferences("OPENPASS_SESSION_ECDH", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        // Entry names end in keyAlias, so several accounts share one preference file; removeKeys
        // deletes the same four names.
        editor.putString("OPENPASS_DEC_KEYIV_" + keyAlias, Base64Codec.encodeBase64(encryptedDecKeyIV));
        editor.putString("OPENPASS_ENC_KEYIV_" + keyAlias, Base64Codec.encodeBase64(encryptedEncKeyIV));
        editor.commit();

        return 0;
    }

    /**
     * Keystore의 RSA 키쌍을 준비하고 ECDH 세션 키쌍을 복원하거나 새로 생성한다.
     *
     * @param regenerateKey true이면 세션 키쌍을 새로 생성한다.
     * @return 성공시 0
     */
    private int initKeyStore(boolean regenerateKey) {
        try {
            KeyStore keystore = KeyStore.getInstance("AndroidKeyStore");
            // The AndroidKeyStore must be loaded with a null parameter before its aliases can be
            // queried.
            keystore.load(null);

            boolean has_store = keystore.containsAlias("OPENPASS_KEYSTORE_RSA_KEY");
            if (has_store) {
                this.keystorePrivateKey = (PrivateKey) keystore.getKey("OPENPASS_KEYSTORE_RSA_KEY", null);
                this.keystorePublicKey = keystore.getCertificate("OPENPASS_KEYSTORE_RSA_KEY").getPublicKey();

            } else {
                // A missing RSA alias is created with a self-signed certificate, serial 1, valid
                // for ten years from now.
                Calendar start = Calendar.getInstance();
                Calendar end = Calendar.getInstance();
                end.add(Calendar.YEAR, 10);
                KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                        .setAlias("OPENPASS_KEYSTORE_RSA_KEY")
                        .setSubject(new X500Principal("CN=OPENPASS_KEYSTORE_RSA_KEY"))
                        .setSerialNumber(BigInteger.ONE)
                        .setStartDate(start.getTime())
                        .setEndDate(end.getTime())
                        .build();
                KeyPairGenerator kpGenerator = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
                kpGenerator.initialize(spec);
                KeyPair kp = kpGenerator.generateKeyPair();

                this.keystorePublicKey = kp.getPublic();
                this.keystorePrivateKey = kp.getPrivate();

            }

            // Restoring is only tried when the RSA key already existed, because the stored session
            // private key came from encryptPrivateKey under that key. Example: regenerateKey
            // false, alias present and both entries stored leads to restoreSession; a new RSA key
            // or regenerateKey true leads to a new key pair that overwrites the stored entries.
            if (!regenerateKey && has_store && hasSessionKeys(accountId)) {
                int rv = restoreSession();
                if (rv < 0) {
                    errorCode = rv;
                    return rv;
                }
            } else {
                generateKeyPair(sessionKey);
                String privKey = encryptPrivateKey(keystorePublicKey);
                String pubKey = getEncodedPublicKey();
                storeKeys(privKey, pubKey);
            }
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
            errorCode = -10000;
            errorMessage = "키 생성/복원 중 예외가 발생했습니다.";
            return errorCode;
        }
    }

    //세션 키쌍이 SharedPreferences에 저장되어 있는지 확인한다.
    private boolean hasSessionKeys(String keyAlias) {
        SharedPreferences pref = context.getSharedPreferences("OPENPASS_SESSION_ECDH", Context.MODE_PRIVATE);
        return (pref.contains("OPENPASS_SESSION_PUBLICKEY_" + keyAlias) && pref.contains("OPENPASS_SESSION_PRIVATEKEY_" + keyAlias));
    }

    /**
     * A missing or empty stored entry returns -1; otherwise both strings go to importEncryptedKeys
     * with the keystore private key.
     */
    private int restoreSession() {
        if ((validateEnv() < 0))
            return getErrorCode();
        SharedPreferences pref = context.getSharedPreferences("OPENPASS_SESSION_ECDH", Context.MODE_PRIVATE);
        String privKey = pref.getString("OPENPASS_SESSION_PRIVATEKEY_" + accountId, "");
        String pubKey = pref.getString("OPENPASS_SESSION_PUBLICKEY_" + accountId, "");
        if ((privKey.length() == 0) || (pubKey.length() == 0)) {
            return -1;
        }
        int rv = importEncryptedKeys(keystorePrivateKey, privKey, pubKey);
        return rv;
    }

    //키IV 데이터가 이미 존재하는지 확인하는 메소드
    private boolean hasKeyIv(String keyAlias) {
        if ((validateEnv() < 0))
            return false;
        SharedPreferences pref = context.getSharedPreferences("OPENPASS_SESSION_ECDH", Context.MODE_PRIVATE);
        return (pref.contains("OPENPASS_DEC_KEYIV_" + keyAlias) && pref.contains("OPENPASS_ENC_KEYIV_" + keyAlias));
    }

    /**
     * Static, so stored entries can be dropped without preparing an instance; a null context
     * returns false, and otherwise the commit result is returned.
     */
    public static boolean removeKeys(Context ctx, String aliasId) {
        if (ctx == null) { return false; }

        SharedPreferences pref = ctx.getSharedPreferences("OPENPASS_SESSION_ECDH", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove("OPENPASS_SESSION_PUBLICKEY_" + aliasId);
        editor.remove("OPENPASS_SESSION_PRIVATEKEY_" + aliasId);
        editor.remove("OPENPASS_DEC_KEYIV_" + aliasId);
        editor.remove("OPENPASS_ENC_KEYIV_" + aliasId);
        boolean bb = editor.commit();

        return bb;
    }

    //Context와 accountId가 준비되었는지 검증한다.
    private int validateEnv() {
        // Sets errorCode back to 0 on every call but leaves errorMessage unchanged; the context is
        // checked before accountId.
        errorCode = 0;

        if (context == null) {
            errorCode = -11303;
            errorMessage = "Context가 존재하지 않습니다. SKECDHWithKeyStore를 재생성하여 주십시오.";
        } else if (accountId == null) {
            errorCode = -10000;
            errorMessage = "prepareCipherEnv()를 통한 암복호화 환경 준비가 선행되어야 합니다.";
        }
        return errorCode;
    }

    /**
     * A null keyAlias passes this context check and then fails validateEnv with -10000;
     * regenerateKey true always replaces any stored session key pair.
     */
    public int prepareCipherEnv(String keyAlias, boolean regenerateKey) {
        if (context == null) {
            errorCode = -11303;
            errorMessage = "Context가 null 입니다.";
            return getErrorCode();
        }
        this.accountId = keyAlias;
        if ((validateEnv() < 0))
            return getErrorCode();

        if (initKeyStore(regenerateKey) < 0)
            return getErrorCode();

        return 0;
    }

    public int makeCipherEnv(String keyAlias) {
        this.accountId = keyAlias;
        if ((validateEnv() < 0))
            return getErrorCode();

        // Reopening needs both key/IV blobs that an earlier initSession wrote for this alias;
        // initKeyStore(false) then restores the stored session key pair instead of making a new
        // one.
        if(!hasKeyIv(this.accountId)) {
            errorCode = -10000;
            errorMessage = "지정된 이름의 키가 존재하지 않습니다. makeCipherEnv()로 암복호화 환경이 먼저 생성되어야 합니다.";
            return getErrorCode();
        }

        //RSA 키쌍과 세션 키쌍을 복원한다.
        if(initKeyStore(false) < 0)
            return getErrorCode();

        return 0;
    }


    /**
     * 토큰을 생성한다.
     *
     * @return 토큰
     */
    public String generateToken() {
        // Uses only random bytes and no instance state, so it also works on an instance with a
        // null context.
        byte[] token = (new RandomBytes()).randomBytes(20);
        String tokenStr = Base64Codec.encodeBase64(token);
        return tokenStr;
    }

    /**
     * 서버로부터 수신한 데이터를 복호화한다.
     *
     * @param data 서버로부터 수신한 데이터 원문
     * @return 성공시 복호화된 데이터, 실패시 null
     */
    public byte[] decryptData(byte[] data) {
        if ((validateEnv() < 0))
            return null;

        // A missing entry yields an empty string; any failure in the unwrap or AES setup inside
        // the try block returns null.
        String keyIV2DecBase64 = context.getSharedPreferences("OPENPASS_SESSION_ECDH", Context.MODE_PRIVATE).getString("OPENPASS_DEC_KEYIV_" + this.accountId, "");

        byte[] keyIVV = Base64Codec.decodeBase64(keyIV2DecBase64);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keystorePrivateKey);
            byte[] decriptedKeyIV = cipher.doFinal(keyIVV);

            // The unwrapped blob holds the AES key in bytes 0 to 15 and the IV in bytes 16 to 31;
            // copyOfRange pads with zero bytes if the blob is shorter.
            byte[] scDecKey = Arrays.copyOfRange(decriptedKeyIV, 0, 16);
            byte[] scDecIV = Arrays.copyOfRange(decriptedKeyIV, 16, 32);

            AesCipher aesCipher = new AesCipher(cipherTransform);
            aesCipher.setKey(scDecKey);
            aesCipher.setIv(scDecIV);

            // AES error codes are not copied to this object, so a failed decrypt only shows up as
            // null.
            byte[] decryptedData = aesCipher.decrypt(data);

            Arrays.fill(decriptedKeyIV, (byte) 0x00);
            return decryptedData;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 서버로 전송할 데이터를 암호화한다.
     *
     * @param data 서버로 전송할 데이터 원문
     * @return 성공시 암호화된 데이터, 실패시 null
     */
    public byte[] encryptData(byte[] data) {
        // Mirrors decryptData but unwraps the sending blob, so output uses the salt-derived key
        // and IV instead of the eSalt-derived ones.
        if ((validateEnv() < 0))
            return null;

        String keyIV2encB64E = context.getSharedPreferences("OPENPASS_SESSION_ECDH", Context.MODE_PRIVATE).getString("OPENPASS_ENC_KEYIV_" + this.accountId, "");

        byte[] keyIV2EnC = Base64Codec.decodeBase64(keyIV2encB64E);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            // The stored blob is RSA-wrapped, so it is unwrapped in decrypt mode even though the
            // data is then encrypted.
            cipher.init(Cipher.DECRYPT_MODE, keystorePrivateKey);
            byte[] decriptedKeyIV = cipher.doFinal(keyIV2EnC);

            byte[] scEncKey = Arrays.copyOfRange(decriptedKeyIV, 0, 16);
            byte[] scEncIv = Arrays.copyOfRange(decriptedKeyIV, 16, 32);

            AesCipher aesCipher = new AesCipher(cipherTransform);
            aesCipher.setKey(scEncKey);
            aesCipher.setIv(scEncIv);

            byte[] encryptedData = aesCipher.encrypt(data);

            Arrays.fill(decriptedKeyIV, (byte) 0x00);
            return encryptedData;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when both key/IV entries exist for the current account; whether they still unwrap is
     * not checked.
     */
    public boolean isSessionValid() {
        if ((validateEnv() < 0))
            return false;

        return hasKeyIv(accountId);
    }

    /**
     * Null arguments are rejected with -11303 before any state changes.
     */
    public int initSession(String serverPubKeyBase64, String sessionSalt, String pinValue) {
        if ((validateEnv() < 0))
            return getErrorCode();

        if(serverPubKeyBase64 == null || sessionSalt == null || pinValue == null){
            errorCode = -11303;
            errorMessage = "파라메터 중 null 값이 포함되어 있습니다.";
            return getErrorCode();
        }

        //세션 salt를 저장한다.
        this.salt = sessionSalt;
        // The salt set above must be in place before storeEncryptedKeys reads it;
        // storeEncryptedKeys also returns -1 while sharedSecret is null.
        if (setPeerPublicKeyBase64(serverPubKeyBase64) != 0) {
            return getErrorCode();
        }
        // pinValue becomes eSalt, so the receiving material is derived from the shared secret plus
        // this value.
        if (storeEncryptedKeys(keystorePublicKey, accountId, pinValue) != 0) {
            return getErrorCode();
        }
        return 0;
    }
}
