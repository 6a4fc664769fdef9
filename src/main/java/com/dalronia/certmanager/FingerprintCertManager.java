/*
 * Manages signing certificates stored inside the app behind a fingerprint prompt, using two AES
 * keys in the Android keystore. initialize() must run first: it checks biometric support, then
 * either loads the unauthenticated key and decrypts the on-disk key file into keyBlob, or
 * regenerates the key, IV file and key file, and finally prepares decryptCipher from a second key
 * that requires user authentication. Public requests record an Operation and its inputs in fields,
 * then hand decryptCipher to a freshly built BiometricAuthenticator; onAuthSucceeded later reads
 * those same fields to sign, delete or register. Results go to the AuthCallback when one is set,
 * otherwise to a Toast or the log.
 */
package com.dalronia.certmanager;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.biometric.BiometricManager;
import androidx.fragment.app.FragmentActivity;

import app.crypto3.EncryptedBuffer;
import app.crypto3.SecretData;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSSign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.util.Vector;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Module : FingerprintCertManager
 * 설명 : 안드로이드 마쉬멜로(API 23) 이상 지문 인식이 가능한 경우 지문 인식을 이용한 인증서 관리
 */
@RequiresApi(api = Build.VERSION_CODES.M)
public class FingerprintCertManager {
    /**
     * Paths stay empty until initialize() derives them from the app data directory; the key file
     * holds keyBlob's bytes encrypted with the keystore key, and the IV file holds the IV needed
     * to decrypt them.
     */
    private String keyDirPath = "";
    private String keyFilePath = "";
    private String ivFilePath = "";

    /**
     * Created in initialize(); createKeys uses it for the IV, for the key material's length and
     * contents, and to overwrite the ciphertext copy.
     */
    private SecureRandom random;
    /**
     * When no callback is set, true shows status messages as Toasts and false writes them to the
     * log.
     */
    private Boolean useToast = true;

    /**
     * Set by each public start method just before authentication; onAuthSucceeded switches on it,
     * so a request started before an earlier prompt finishes replaces the pending one.
     */
    private Operation operation;
    private KSCertificate certificate = null;

    /**
     * Kept until the next sign request; ZENVOTRO_BRIEF_SIGN sizes its output buffer from its
     * length.
     */
    private byte[] signData = null; //인증서 서명시 사용

    private Context context = null;
    private KeyStore keyStore = null;
    private IvParameterSpec ivSpec = null;
    /**
     * Used in decrypt mode by decryptKeyFile and in encrypt mode by createKeys.
     */
    private Cipher encryptCipher = null;
    /**
     * Initialised in encrypt mode with the authentication-bound key; the shown code only passes it
     * to the builder before each prompt.
     */
    private Cipher decryptCipher = null;
    private SecretKey secretKey = null;
    /**
     * Milliseconds from System.currentTimeMillis(), stamped on every success, including successes
     * reached without a prompt.
     */
    private long authTime;   //인증된 시간
    private BiometricAuthenticator authHelper = null;   //지문인식을 도와주는 함수 클래스
    private Builder builder = null; //authHelper 생성시 사용하기 위한 builder 클래스
    /**
     * Holds the plaintext key material produced by createKeys or decryptKeyFile; it is passed to
     * the signing and password-change calls in place of any user secret.
     */
    private SecretData keyBlob = null;
    /**
     * Caller's key data kept between registCertificate and the REGIST_CERT branch of
     * onAuthSucceeded.
     */
    private SecretData registKeyBlob = null;
    /**
     * Last failure as a negative number, either from ErrorCode.getCode() or from a KSException's
     * code; nothing resets it on success.
     */
    private int errorCode;

    /**
     * Together with timeoutSeconds and authenticated, this decides in isAuthExpired whether a sign
     * request may skip the prompt.
     */
    private boolean authRequired = false;
    private int timeoutSeconds = 0;
    private boolean authenticated = false;
    /**
     * Set only when initialize() completes every step, so a failed call can be retried and a
     * repeated successful call returns 0 at once.
     */
    private boolean initialized;

    private AuthCallback callback = null;

    public enum ErrorCode {
        ERROR_KEYSTORE_LOADING,           //1
        ERROR_API_LEVEL_UNDER_23,         //2
        ERROR_GET_FINGERPRINT_MANAGER,    //3
        ERROR_NO_HARDWARE,                //4
        ERROR_NO_ENROLLED_FINGERPRINT,    //5
        ERROR_NO_HARDWARE_OR_NO_FINGERPRINT, //6
        ERROR_SAVECERTANDKEY_TO_APP,      //7
        ERROR_GET_CERTANDKEY_IN_APP,      //8
        ERROR_FINGERPRINT_AUTHENTICATION, //9
        ERROR_CHANGEPWD_IN_APP,           //10
        ERROR_REGIST_CERTIFICATE,         //11
        ERROR_GET_RANDOM,                 //12
        ERROR_INIT_KEYSTORE;              //13

        /**
         * Maps the ordinal to a negative code: ERROR_KEYSTORE_LOADING (ordinal 0) gives -(0 + 5000
         * + 1) = -5001 and ERROR_INIT_KEYSTORE (ordinal 12) gives -5013, so inserting or
         * reordering constants changes every later code.
         */
        public int getCode(){
            int errorCode = this.ordinal() + 5000 + 1;
            errorCode *= -1;
            return errorCode;
        }
    }
    public enum Operation{
        ZENVOTRO_SIGN, ZENVOTRO_BRIEF_SIGN, CMS_SIGN, CMS_BRIEF_SIGN, DELETE_CERT, REGIST_CERT, GET_RANDOM;
    }

    /**
     * Creates or truncates the file and writes the whole buffer; the stream is closed even when
     * writing fails, and the IOException reaches the caller.
     */
    private void writeFile(String path, byte[] buffer) throws IOException {
        FileOutputStream fis = new FileOutputStream(new File(path));
        try {
            fis.write(buffer);
            fis.flush();
        } finally {
            fis.close();
        }
    }

    /**
     * Files inside a directory are deleted before the directory itself, because File.delete only
     * removes empty directories; a plain file or a missing path goes straight to the final delete,
     * whose result is ignored.
     */
    private void deleteRecursively(File f) {
        if (f.isDirectory()) {
            for (File c : f.listFiles()) {
                if(c.isDirectory())
                    deleteRecursively(c);
                else
                    c.delete();
            }
        }
        f.delete();
    }

    /**
     * Always prompts, ignoring any earlier authentication window; registration and deletion use
     * this path.
     */
    private void startAuthentication(){
        try {
            if(callback == null) {
                if (useToast) {
                    Toast.makeText(this.context, "Scan fingerprint now!!", Toast.LENGTH_SHORT).show();
                } else {
                    Log.v("FingerprintCertManager", "Scan fingerprint now!!");
                }
            }
            // The cipher must be set before build() because the authenticator is created from the
            // builder's current fields.
            this.builder.setCipher(decryptCipher);
            authHelper = builder.build();               //새로운 세션을 위해 authHelper 다시 build
            authHelper.authenticate(this);
        }
        catch (SecurityException e){
            e.printStackTrace();
            ErrorCode errorCode = ErrorCode.ERROR_FINGERPRINT_AUTHENTICATION;
            String message = "지문 검증 작업에 문제가 있습니다 : " + errorCode.name();
            this.errorCode = errorCode.getCode();
        }
    }

    /**
     * Used by the sign requests: when isAuthExpired() reports a live window, onAuthSucceeded runs
     * at once on the calling thread without a prompt.
     */
    private void startAuthenticationWithCheck(){
        try {
            if(isAuthExpired()){
                if(callback == null) {
                    if (useToast) {
                        Toast.makeText(this.context, "Scan fingerprint now!!", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.v("FingerprintCertManager", "Scan fingerprint now!!");
                    }
                }
                this.builder.setCipher(decryptCipher);
                authHelper = builder.build();               //새로운 세션을 위해 authHelper 다시 build
                authHelper.authenticate(this);
            }else{
                // onAuthSucceeded stamps authTime again, so each prompt-free request extends the
                // window: with a 60 s timeout, requests at 0 s, 50 s and 100 s need only the first
                // prompt.
                onAuthSucceeded();
            }
        }
        catch (SecurityException e){
            e.printStackTrace();
            ErrorCode errorCode = ErrorCode.ERROR_FINGERPRINT_AUTHENTICATION;
            String message = "지문 검증 작업에 문제가 있습니다 : " + errorCode.name();
            this.errorCode = errorCode.getCode();
        }
    }

    /**
     * Reverses the last steps of createKeys by reading the stored ciphertext and IV, decrypting
     * with secretKey and wrapping the plaintext in keyBlob. It needs loadSecretKey() to have set
     * secretKey first, which the short-circuit in initialize() ensures. Any read or cipher
     * failure, such as a padding error, returns false so initialize() regenerates everything.
     */
    private boolean decryptKeyFile(){
        try {
            byte[] encryptedData = readFile(keyFilePath);
            byte[] iv = readFile(ivFilePath);

            ivSpec = new IvParameterSpec(iv);
            encryptCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            encryptCipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            byte[] plainData = encryptCipher.doFinal(encryptedData);

            keyBlob = new EncryptedBuffer(plainData);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } catch (NoSuchPaddingException |
                NoSuchAlgorithmException |
                InvalidAlgorithmParameterException |
                InvalidKeyException |
                BadPaddingException |
                IllegalBlockSizeException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean keyDirExists(){
        File keyDir = new File(keyDirPath);
        if(keyDir.exists() && keyDir.isDirectory())
            return true;
        return false;
    }

    /**
     * Looks up the unauthenticated key by its alias; a missing entry, a non-secret entry or a
     * keystore exception all give false and leave secretKey unchanged.
     */
    private boolean loadSecretKey() {
        try {
            KeyStore.Entry entry = keyStore.getEntry("DalroNiaFingerprint", null);
            if (entry == null) {
                return false;
            }

            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                return false;
            }

            this.secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();
            return true;
        } catch (KeyStoreException  | NoSuchAlgorithmException | UnrecoverableEntryException e) {
        }
        return false;
    }

    /**
     * Fetches the key that requires user authentication and initialises decryptCipher with it in
     * encrypt mode, letting the provider choose the IV; false sends initialize() on to
     * createAuthKey.
     */
    private boolean initDecryptCipher() {
        try {
            KeyStore.Entry entry = keyStore.getEntry("SignKoreaFingerprint2", null);
            if (entry == null) {
                return false;
            }

            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                return false;
            }

            SecretKey secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();

            decryptCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            decryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return true;

        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableEntryException | NoSuchPaddingException | InvalidKeyException e) {
        }
        return false;
    }

    /**
     * The result of mkdirs is not checked, so this always returns 0.
     */
    private int createKeyDir() {
        File keyDirFile = new File(keyDirPath);
        keyDirFile.mkdirs();
        return 0;
    }

    /**
     * Returns false only when authenticated is true, timeoutSeconds is non-zero, authRequired is
     * true and fewer than timeoutSeconds * 1000 ms have passed since authTime; every other case
     * counts as expired. With a timeout of 30, 29,999 ms elapsed gives false and 30,000 ms gives
     * true. Because timeoutSeconds is capped at 86400, the int product stays at most 86,400,000.
     */
    private boolean isAuthExpired(){
        long currentTime;
        if(!this.authenticated)
            return true;

        if(timeoutSeconds == 0)
            return true;

        if(this.authRequired == true){
            currentTime = System.currentTimeMillis();
            if((currentTime - authTime) < (timeoutSeconds * 1000))
                return false;
            else
                return true;
        }
        else
            return true;
    }

    /**
     * Sizes the buffer from the channel's size, cast to int, and fills it with a single read call.
     */
    private byte[] readFile(String filePath) throws IOException {
        FileInputStream fis = new FileInputStream(new File(filePath));
        FileChannel fic = fis.getChannel();
        int fileSize = (int) fic.size();
        byte[] buffer = new byte[fileSize];
        fis.read(buffer);
        fis.close();
        return buffer;
    }

    /**
     * Returns 0 on success, -1 when the generated key cannot be found by its alias, -2 when the
     * entry is not a secret key and -3 for any exception. The old directory, key file and IV file
     * are deleted first, so earlier files never pair with the new key.
     */
    private int createKeys() {
        try {
            //디렉토리 및 키 이전 정보를 삭제
            deleteRecursively(new File(this.keyDirPath));
            deleteRecursively(new File(this.keyFilePath));
            deleteRecursively(new File(this.ivFilePath));

            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            //SecretKey 생성 및 Key 파일 암호화
            byte[] iv = new byte[16];
            random.nextBytes(iv);
            ivSpec = new IvParameterSpec(iv);

            KeyGenerator keyGenerator;
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec keyGenParameterSpec =
                    new KeyGenParameterSpec.Builder("DalroNiaFingerprint",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setAlgorithmParameterSpec(ivSpec)
                            .setUserAuthenticationRequired(false)
                            .setKeySize(128)
                            .build()
                    ;

            keyGenerator.init(keyGenParameterSpec);
            SecretKey secretKey = keyGenerator.generateKey();
            KeyStore.Entry entry = keyStore.getEntry("DalroNiaFingerprint", null);
            if (entry == null) {
                //생성된 Entry 가 없는 경우
                return -1;
            }

            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                return -2;
            }

            // Reading the key back through its alias follows the same path loadSecretKey uses on
            // later runs, and failures on that path map to -1 and -2.
            secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();

            this.secretKey = secretKey;
            this.encryptCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/" + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            this.encryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);
            byte[] result;
            // Initialising without parameters lets the provider generate the IV, which must be
            // saved because decryptKeyFile needs the same IV to decrypt.
            result = encryptCipher.getIV();
            //IV 파일 만들기
            writeFile(ivFilePath, result);

            //키서브젝트 만들기
            byte[] plainData = new byte[144 + random.nextInt(128)];
            random.nextBytes(plainData);
            byte[] encryptedData = encryptCipher.doFinal(plainData);
            // keyBlob keeps the plaintext for this session, while only the ciphertext reaches
            // disk.
            keyBlob = new EncryptedBuffer(plainData);

            //키 파일 만들기
            writeFile(keyFilePath, encryptedData);

            //Overwrite the encrypted key buffer
            random.nextBytes(encryptedData);

            //Create directory
            createKeyDir();

        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
        return 0;
    }

    /**
     * Generates a second AES-128 key that requires user authentication and initialises
     * decryptCipher with it in encrypt mode. It reuses ivSpec, which createKeys or decryptKeyFile
     * set earlier in initialize(). Return codes match createKeys: -1 for no entry, -2 for a
     * non-secret entry, -3 for any exception.
     */
    private int createAuthKey() {
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            KeyGenerator keyGenerator;

            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            KeyGenParameterSpec keyGenParameterSpec =
                    new KeyGenParameterSpec.Builder("SignKoreaFingerprint2",
                            KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                            .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                            .setAlgorithmParameterSpec(ivSpec)
                            .setUserAuthenticationRequired(true)
                            .setKeySize(128)
                            .build()
                    ;

            keyGenerator.init(keyGenParameterSpec);
            SecretKey secretKey = keyGenerator.generateKey();

            KeyStore.Entry entry = keyStore.getEntry("SignKoreaFingerprint2", null);
            if (entry == null) {
                return -1;
            }

            if (!(entry instanceof KeyStore.SecretKeyEntry)) {
                return -2;
            }

            secretKey = ((KeyStore.SecretKeyEntry) entry).getSecretKey();

            this.decryptCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                    + KeyProperties.BLOCK_MODE_CBC + "/"
                    + KeyProperties.ENCRYPTION_PADDING_PKCS7);
            this.decryptCipher.init(Cipher.ENCRYPT_MODE, secretKey);

        } catch (Exception e) {
            e.printStackTrace();
            return -3;
        }
        return 0;
    }

    //지문인식 후 인증서와 비밀번호를 저장 (결과는 onComplete 로 알림)
    public void registCertificate(KSCertificate certificate, SecretData keyData){
        // Returns before the fingerprint result; the REGIST_CERT branch of onAuthSucceeded later
        // runs the synchronous registration with the stored key data.
        this.operation = Operation.REGIST_CERT;
        this.certificate = certificate;
        this.registKeyBlob = keyData;
        startAuthentication();
    }

    /**
     * Both sign requests may skip the prompt inside the authentication window; the signature bytes
     * arrive through onComplete, or only a Toast or log line appears when there is no callback.
     */
    public void startBriefSign(KSCertificate cert, byte[] plain){
        operation = Operation.ZENVOTRO_BRIEF_SIGN;
        certificate = cert;
        signData = plain;
        startAuthenticationWithCheck();
    }

    public void startSign(KSCertificate cert, byte[] plain){
        operation = Operation.ZENVOTRO_SIGN;
        certificate = cert;
        signData = plain;
        startAuthenticationWithCheck();
    }

    /**
     * Turning the requirement on when it was off clears authentication but keeps the timeout.
     * Asking again while it is on keeps a live window (remaining time above zero) and otherwise
     * clears authentication and sets the timeout to 0. Turning it off clears both. With a timeout
     * of 0, isAuthExpired always reports expired, so setTimeoutSeconds must be called again to
     * allow prompt-free signing.
     */
    public void setAuthRequired(boolean isAuthRequired) {
        if( isAuthRequired ) {
            if( !authRequired ) {
                authRequired = true;
                authenticated = false;
                return;
            }
            if( !authenticated )
                return;
            long remaining = getRemainingAuthTime();
            if( remaining > 0 )
                return;
        } else {
            authRequired = false;
        }
        authenticated = false;
        timeoutSeconds = 0;
    }

    /**
     * Negative values are ignored, values above 86400 are capped at 86400, and 0 also clears
     * authentication. A timeout longer than the current one discards the current authentication,
     * while a shorter one keeps it: going from 60 to 120 forces a new prompt, but going from 60 to
     * 30 does not.
     */
    public void setTimeoutSeconds(int timeoutSeconds) {
        if( timeoutSeconds < 0 )
            return;
        else if(timeoutSeconds == 0){
            this.timeoutSeconds = 0;
            authenticated = false;
        }
        else if(timeoutSeconds > 86400)
            timeoutSeconds = 86400;
        if(timeoutSeconds > this.timeoutSeconds) {
            // a longer timeout resets the authentication
            authenticated = false;
        }
        this.timeoutSeconds = timeoutSeconds;
    }

    /**
     * Stores only the context and builder; initialize() must succeed before any operation, because
     * the paths, random, keyStore, keyBlob and the ciphers are still unset.
     */
    public FingerprintCertManager(Context context, Builder builder) {
        this.context = context;
        this.errorCode = 0;
        this.initialized = false;
        this.builder = builder;
    }

    //지문인식 결과 보여주기 위해서 Callback 함수 등록
    public void setCallback(AuthCallback callback) {
        this.callback = callback;
    }

    //지문인식 결과 알림을 Toast 로 보여줄지 여부 지정
    public void setUseToast(Boolean useToast) {
        this.useToast = useToast;
    }

    //인증서와 비밀번호를 저장하기 위해 지문인식이 필요한 함수
    //인자 중 isAsync 이 참(true) 인 경우는 인증서 등록 후 결과를 onComplete 로 알려주고,
    //isAsync 이 거짓(false) 인 경우는 Sync 타입으로 작동하여 즉시 등록 결과를 돌려주고 onComplete 은 호출되지 않는다.
    public int registCertificate(KSCertificate certificate, SecretData keyData, boolean isAsync){
        // In asynchronous mode the returned 0 only means the prompt was started.
        if(isAsync){
            //Asynchronous mode
            registCertificate(certificate, keyData);
            return 0;
        }
        else{
            //Synchronous mode
            return registCertificateSync(certificate, keyData);
        }
    }

    //지문인식 작업 취소
    public void cancelAuthentication(){
        // Does nothing when no prompt has been started yet.
        if(this.authHelper != null)
            this.authHelper.cancel();
    }

    //앱에 저장된 인증서와 비밀키 삭제
    public int deleteCertificate(KSCertificate certificate) {
        // Deletes without any fingerprint check.
        return KSCertificateManager.deleteCert(certificate);
    }

    //삭제하기 전, 지문인식 결과를 먼저 활동
    public void startDeleteCertificate(KSCertificate certificate) {
        this.operation = Operation.DELETE_CERT;
        this.certificate = certificate;
        startAuthentication();
    }

    //만약 isAsync 이 참(true) 이면 인증서 삭제를 위해 지문인식을 먼저 사용하고 결과를 onComplete 로 알림.
    //isAsync 이 거짓(false) 이면 Sync 타입으로 작동하여 삭제 결과를 즉시 반환하고 onComplete 은 호출되지 않는다.
    public int removeCertificate(KSCertificate certificate, boolean isAsync){
        // In asynchronous mode the returned 0 only means the prompt was started; the deletion
        // result comes later through onComplete.
        if(isAsync) {
            //지문인식을 이용한 비동기식 인증서 삭제
            startDeleteCertificate(certificate);
            return 0;
        }
        else{
            //지문인식과는 무관한 동기식 인증서 삭제
            return deleteCertificate(certificate);
        }
    }

    //지문용으로 앱에 저장된 인증서 중 만료되지 않은 인증서 목록을 반환
    public Vector<KSCertificate> getCertificateList(){
        // Reads the certificates saved under the same name that registCertificateSync stores them
        // with, then drops expired ones. A KSException records its code in errorCode before
        // returning null, while an IOException returns null without updating errorCode.
        try {
            Vector<KSCertificate> certificates = KSCertificateLoader.IterableToVector(KSCertificateLoader.getCertificateListfromAppWithGpki(this.context, "DalroNiaFingerprint"));

            //만료된 인증서를 필터링
            certificates = KSCertificateLoader.FilterByExpiredTime(certificates);

            return certificates;
        } catch (KSException e) {
            e.printStackTrace();
            String message = "인증서 목록 추출중에 문제가 발생했습니다 : " + e.errorCode;
            this.errorCode = e.errorCode;
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }


    //auth timeout seconds 에서 얼마만큼 시간이 남았는지 반환한다.
    //-1을 반환하면 타임아웃 된 것을 의미한다.
    public long getRemainingAuthTime(){
        // Returns milliseconds: with a 30 s timeout and 12,000 ms since authTime it returns 30,000
        // - 12,000 = 18,000. A clock that has not moved or has gone backwards since authTime
        // (spendTime <= 0) also returns -1.
        long currentTime = System.currentTimeMillis();
        long spendTime = currentTime - authTime;

        if((isAuthExpired() == true) || (spendTime <= 0))
            return -1;
        else{
            long remainTime = timeoutSeconds * 1000 - spendTime;
            return remainTime;
        }
    }

    /**
     * Returns 0 or a negative ErrorCode value that is also kept in errorCode. The order matters:
     * the keystore is loaded before any alias lookup, and the file key step runs before
     * createAuthKey because createAuthKey uses the ivSpec that step sets.
     */
    public int initialize(){
        if(initialized){
            Log.v("FingerprintCertManager", "FCM is already initialized.");
            return 0;
        }

        // All three paths sit directly in the app's data directory.
        this.keyDirPath = this.context.getApplicationInfo().dataDir + "/DalroNiaFingerprint";
        this.keyFilePath = this.context.getApplicationInfo().dataDir + "/DalroNiaFingerprint.key";
        this.ivFilePath = this.context.getApplicationInfo().dataDir + "/DalroNiaFingerprint.iv";

        this.random = new SecureRandom();
        // Stays an empty buffer until decryptKeyFile or createKeys replaces it.
        this.keyBlob = new EncryptedBuffer();

        //keystore 생성 및 로딩
        try {
            this.keyStore = KeyStore.getInstance("AndroidKeyStore");
            this.keyStore.load(null);
        } catch (Exception e) {
            ErrorCode errCode = ErrorCode.ERROR_KEYSTORE_LOADING ;
            String message = "키스토어 로딩에 실패했습니다 : " + errCode.name();
            errorCode = errCode.getCode();
            return errorCode;
        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ErrorCode errCode = ErrorCode.ERROR_API_LEVEL_UNDER_23;
                String message = "API Level 23이상(마쉬멜로우)만 지원합니다 : " + errCode.name();
                errorCode = errCode.getCode();
                return errorCode;
            }

            BiometricManager biometricManager = BiometricManager.from(this.context);
            // HW_UNAVAILABLE and NO_HARDWARE both map to ERROR_NO_HARDWARE (-5004) and
            // NONE_ENROLLED maps to -5005; any other result, including success, continues.
            int bioRet = biometricManager.canAuthenticate();
            if(bioRet == BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE) {
                ErrorCode errCode = ErrorCode.ERROR_NO_HARDWARE;
                String message = "기기에 등록된 지문인식장치가 없습니다 : " + errCode.name();
                errorCode = errCode.getCode();
                return errorCode;
            }
            else if(bioRet == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
                ErrorCode errCode = ErrorCode.ERROR_NO_ENROLLED_FINGERPRINT;
                String message = "기기에 등록된 지문이 없습니다 : " + errCode.name();
                errorCode = errCode.getCode();
                return errorCode;
            }
            else if(bioRet == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE){
                ErrorCode errCode = ErrorCode.ERROR_NO_HARDWARE;
                String message = "기기에 등록된 지문인식장치가 없습니다 : " + errCode.name();
                errorCode = errCode.getCode();
                return errorCode;
            }

            // The && runs decryptKeyFile only after loadSecretKey succeeds. If either fails,
            // createKeys wipes the files and makes a new key and new key material, so keyBlob then
            // differs from the one used before.
            if(loadSecretKey() && decryptKeyFile()){
                if(!keyDirExists()){
                    createKeyDir();
                }
            }
            else{
                //키가 생성되지 않았거나 쓸수 없는 상태라면 기존 키를 삭제하고 다시 만든다
                int keyRet = createKeys();
                if(keyRet != 0){
                    ErrorCode errCode = ErrorCode.ERROR_INIT_KEYSTORE;
                    errorCode = errCode.getCode();
                    return errorCode;
                }
            }

            if(!initDecryptCipher()){
                int ret = createAuthKey();
                if(ret != 0){
                    ErrorCode errCode = ErrorCode.ERROR_INIT_KEYSTORE;
                    String message = "지문등록에 필요한 키 생성에 실패했습니다. : " + "(" + ret + ")" + errCode.name();
                    errorCode = errCode.getCode();
                    return errorCode;
                }
            }
        }
        catch (SecurityException e){
            e.printStackTrace();
            ErrorCode errCode = ErrorCode.ERROR_NO_HARDWARE_OR_NO_FINGERPRINT;
            String message = "지문장치가 없거나 등록된 지문이 없습니다 : " + errCode.name();
            errorCode = errCode.getCode();
            return errorCode;
        }

        initialized = true;
        return 0;
    }

    /**
     * With a callback, the error goes only to onError; otherwise it goes to a long Toast on the
     * application context or to the log, depending on useToast.
     */
    public void notifyError(int code, @NonNull CharSequence errString) {
        if(this.callback == null) {
            if (this.useToast) {
                Toast.makeText(this.context.getApplicationContext(), errString, Toast.LENGTH_LONG).show();
            } else {
                Log.v("FingerprintCertManager", errString.toString());
            }
        }
        else{
            callback.onError(code, errString);
        }
    }

    /**
     * Uses the same routing as notifyError but calls onAuthFailed; authentication state is left
     * unchanged.
     */
    public void notifyAuthFailed() {
        if(this.callback == null) {
            if (this.useToast) {
                Toast.makeText(this.context.getApplicationContext(), "onAuthenticationFailed", Toast.LENGTH_LONG).show();
            }else {
                Log.v("FingerprintCertManager", "onAuthenticationFailed");
            }
        }
        else{
            callback.onAuthFailed();
        }
    }

    //지문 인식이 성공하면 실행됨
    public void onAuthSucceeded() {

        // For the signing branches resultCode is the length of resultData, or 0 when a signer
        // returns null; for DELETE_CERT and REGIST_CERT it is the delete or registration result.
        byte[] resultData = null;
        int resultCode = 0;

        // Success is marked before the operation runs, so the window starts even if the operation
        // then throws.
        authenticated = true;
        authTime = System.currentTimeMillis();
        if(this.callback == null) {
            if (this.useToast) {
                Toast.makeText(context.getApplicationContext(), "onAuthenticationSucceeded", Toast.LENGTH_LONG).show();
            }else {
                Log.v("FingerprintCertManager", "onAuthenticationSucceeded");
            }
        }

        try {
            switch(operation){
                case DELETE_CERT:{
                    resultCode = KSCertificateManager.deleteCert(certificate);
                    break;
                }
                case ZENVOTRO_SIGN:{
                    resultData = KSSign.zenvotroSign(certificate, this.signData, this.keyBlob);
                    resultCode = resultData != null ? resultData.length : 0;
                    break;
                }
                case ZENVOTRO_BRIEF_SIGN:{
                    // The output buffer is the input length plus 4096 bytes: 100 bytes to sign
                    // give a 4196-byte buffer, and a return of 1500 copies the first 1500 bytes
                    // into resultData. A zero or negative return becomes -3003 with null data.
                    byte[] tempBuffer = new byte[this.signData.length + 4096];
                    resultCode = KSSign.zenvotroBriefSign(tempBuffer, this.signData, certificate.getCertPath(), this.keyBlob);
                    if(resultCode > 0){
                        resultData = new byte[resultCode];
                        System.arraycopy(tempBuffer, 0, resultData, 0, resultCode);
                    }
                    else{
                        resultCode = -3003;
                    }
                    break;
                }
                case CMS_SIGN:{
                    // These branches pass the decrypted raw bytes of keyBlob, while the ZENVOTRO
                    // branches pass the SecretData itself.
                    byte[] decryptedKeyBlob = keyBlob.decrypt();
                    resultData = KSSign.cmsByteSign(certificate, this.signData, decryptedKeyBlob);
                    resultCode = resultData != null ? resultData.length : 0;
                    break;
                }
                case CMS_BRIEF_SIGN:{
                    byte[] decryptedKeyBlob = keyBlob.decrypt();
                    resultData = KSSign.briefByteSign(certificate, this.signData, decryptedKeyBlob);
                    resultCode = resultData != null ? resultData.length : 0;
                    break;
                }
                case GET_RANDOM:{
                    byte[] decryptedKeyBlob = keyBlob.decrypt();
                    resultData = KSCertificateManager.getRandom(certificate, decryptedKeyBlob);
                    resultCode = resultData != null ? resultData.length : 0;
                    break;
                }
                case REGIST_CERT:{
                    // Uses the key data saved by registCertificate; the registration's own result
                    // or error code becomes resultCode.
                    resultCode = registCertificateSync(certificate, this.registKeyBlob);
                    break;
                }
                default:
                    break;
            }
            // Completion is signalled even when resultCode is negative, so the callback must check
            // its sign.
            if(this.callback == null) {
                if (this.useToast) {
                    Toast.makeText(context.getApplicationContext(), operation.name() + " completed.", Toast.LENGTH_LONG).show();
                } else {
                    Log.v("FingerprintCertManager", operation.name() + " completed.");
                }
            }
            else{
                callback.onComplete(operation, resultCode, resultData);
            }
        }
        catch (KSException e){
            e.printStackTrace();
            errorCode = e.errorCode;
            String message = "지문검증 후에 발생하는 에러입니다 : " + e.errorCode;
            if(callback != null) {
                callback.onComplete(operation, e.errorCode, null);
            }
        }
    }

    /**
     * Returns 0 on success, -5007 when saving fails, -5008 when the saved certificate cannot be
     * found again, -5010 on IOException, or the negative code from changePwd or a KSException. The
     * stored copy is the first one whose subject DN matches exactly. changePwd is then called with
     * the caller's key data and keyBlob, and a negative result deletes that copy, so no partly
     * registered certificate stays behind.
     */
    public int registCertificateSync(KSCertificate certificate, SecretData keyData){
        try {
            if(!KSCertificateManager.saveCertAndKeytoApp("DalroNiaFingerprint", certificate.getCertByteArray(), certificate.getKeyByteArray() , this.context))
            {
                ErrorCode errCode = ErrorCode.ERROR_SAVECERTANDKEY_TO_APP ;
                String message = "saveCertAndKey : 인증서와 비밀키 저장에 실패했습니다 : " + errCode.name();
                errorCode = errCode.getCode();
                return errorCode;
            }

            KSCertificate c = null;
            for( KSCertificate i : KSCertificateLoader.getCertificateListfromAppWithGpki(this.context, "DalroNiaFingerprint")){
                if(i.getSubjectDn().compareTo(certificate.getSubjectDn()) == 0) {
                    c = i;
                    break;
                }
            }
            if(c == null){
                ErrorCode errCode = ErrorCode.ERROR_GET_CERTANDKEY_IN_APP ;
                String message = "saveCertAndKey : 앱 내부에서 인증서와 비밀키 가져오기에 실패했습니다 : " + errCode.name();
                errorCode = errCode.getCode();
                return errorCode;
            }

            int ret = KSCertificateManager.changePwd(c, keyData, keyBlob);
            if(ret < 0){
                String message = "인증서와 비밀키 저장 후 패스워드 변경에 실패했습니다 : " + ret;
                errorCode = ret;
                KSCertificateManager.deleteCert(c);
                return ret;
            }

        } catch (IOException e) {
            e.printStackTrace();
            ErrorCode errCode = ErrorCode.ERROR_CHANGEPWD_IN_APP ;
            String message = "지문 인증서의 패스워드 변경에 실패했습니다 : " + errCode.name();
            errorCode = errCode.getCode();
            return errorCode;

        } catch (KSException e) {
            errorCode = e.errorCode;
            String message = "앱 내부에서 인증서 목록을 만드는데 실패했습니다 : " + e.errorCode;
            return errorCode;
        }
        return 0;
    }

    /**
     * Builder.
     */
    public static class Builder {
        /**
         * Public fields are read when build() creates a BiometricAuthenticator, so changes take
         * effect on the next build.
         */
        public String title;
        public String description;
        public String subtitle;
        public String negativeText;
        public Cipher cipher;
        public FragmentActivity activity;

        public Builder(FragmentActivity activity) {
            this.activity = activity;
        }

        /**
         * Each call makes a new authenticator, which is why the start methods rebuild before every
         * prompt.
         */
        public BiometricAuthenticator build() {
            return new BiometricAuthenticator(this);
        }

        /**
         * Returns void, unlike the other setters, so it cannot be chained.
         */
        public void setCipher(Cipher cipher) {
            this.cipher = cipher;
        }

        /**
         * Set Subtitle.
         *
         * @param subtitle subtitle
         * @return Builder
         */
        public Builder setSubtitle(@NonNull String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public Builder setDescription(@NonNull String description) {
            this.description = description;
            return this;
        }

        /**
         * Set negative button text.
         *
         * @param negativeText negative button text.
         * @return Builder
         */
        public Builder setNegativeText(@NonNull String negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        /**
         * Set title.
         *
         * @param title title
         * @return Builder
         */
        public Builder setTitle(@NonNull String title) {
            this.title = title;
            return this;
        }
    }

    /**
     * onAuthSucceeded, notifyError and notifyAuthFailed call these methods directly, so they run
     * on whatever thread called those methods. onComplete is called both after a finished
     * operation and after a KSException.
     */
    public interface AuthCallback {
        //onComplete 에는 다음 같은 정보가 포함되어 있음
        //resultCode : 음수의 값은 Error Code 를 의미하고, 결과 데이터가 있는 작업은 그 길이를 의미함
        //resultData : 작업(Operation) 에 따른 결과값
        //DELETE_CERT -> null, ZENVOTRO_SIGN -> SignData, ZENVOTRO_BRIEF_SIGN -> SignData,
        //CMS_SIGN -> SignData, CMS_BRIEF_SIGN -> SignData
        void onComplete(Operation operation, int resultCode, byte[] resultData);

        /**
         * When an error has been encountered during authentication.
         *
         * @param errorCode An integer ID associated with the error.
         * @param errString A human-readable error string that can be shown in UI.
         */
        public void onError(int errorCode, CharSequence errString);

        public void onAuthFailed();
    }
}
