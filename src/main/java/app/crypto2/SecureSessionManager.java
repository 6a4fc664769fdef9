/*
 * Holds one EcdhKeyManager and exposes session setup and data encryption through it, copying the
 * helper's error code and message into its own fields on failure. The expected order is open, then
 * initSession for a new exchange or verifySession for stored keys, then encryptData and
 * decryptData. The ready flag is set only by those two session calls and is rechecked against the
 * stored keys by isReady.
 */
package app.crypto2;

import android.content.Context;

/**
 * ECDH 기반 키교환과 데이터 TX/RX 암호화 구현 클래스
 */
public class SecureSessionManager extends StatusHolder {

    public SecureSessionManager() {
    }

    private static SecureSessionManager instance;

    public static SecureSessionManager getInstance() {
        if (instance == null) {
            instance = new SecureSessionManager();
        }
        return instance;
    }


    private EcdhKeyManager keyHelper = null;
    private boolean ready = false;


    /**
     * Keeps keyHelper, so later encryptData and decryptData calls fail because the stored entries
     * are gone.
     */
    public boolean clearKeys(Context ctx, String accountId) {
        ready = false;
        return EcdhKeyManager.removeKeys(ctx, accountId);
    }


    public String generateToken() {
        // Without a helper, a throwaway manager with a null context is enough, since generateToken
        // reads no context.
        if (keyHelper == null)
            return (new EcdhKeyManager(null, "secp256r1")).generateToken();
        else
            return keyHelper.generateToken();
    }

    public byte[] decryptData(byte[] encData) {
        byte[] rv = null;
        if (keyHelper == null) {
            errorCode = -11303;
            errorMessage = "ECDH 키쌍을 위한 SKECDHWithKeyStore 인스턴스가 없습니다.";
            return null;
        }
        rv = keyHelper.decryptData(encData);
        if (rv == null) {
            errorCode = keyHelper.getErrorCode();
            errorMessage = keyHelper.getErrorMessage();
        }
        return rv;
    }

    public byte[] encryptData(byte[] plainData) {
        byte[] rv = null;
        if (keyHelper == null) {
            errorCode = -11303;
            errorMessage = "ECDH 키쌍을 위한 SKECDHWithKeyStore 인스턴스가 없습니다.";
            return null;
        }
        rv = keyHelper.encryptData(plainData);
        if (rv == null) {
            errorCode = keyHelper.getErrorCode();
            errorMessage = keyHelper.getErrorMessage();
        }
        return rv;
    }

    public String getKeyId() {
        if (keyHelper == null) {
            errorCode = -10000;
            errorMessage = "ECDH 키쌍을 위한 SKECDHWithKeyStore 인스턴스가 없습니다.";
            return null;
        }
        return keyHelper.getEncodedPublicKey();
    }

    /**
     * Once ready is false it stays false here until initSession or verifySession sets it again;
     * when true, it is confirmed by checking that both key/IV entries still exist.
     */
    public boolean isReady() {
        boolean rv = false;
        if (ready && keyHelper != null)
            rv = keyHelper.isSessionValid();
        ready = rv;
        return rv;
    }

    public int initSession(String remotePubKey, String salt, String encKeyInfo) {
        if (keyHelper == null) {
            errorCode = -10000;
            errorMessage = "ECDH 키쌍을 위한 SKECDHWithKeyStore 인스턴스가 없습니다.";
            ready = false;
            return errorCode;
        }
        int rv = keyHelper.initSession(remotePubKey, salt, encKeyInfo);
        if (rv < 0) {
            errorCode = keyHelper.getErrorCode();
            errorMessage = keyHelper.getErrorMessage();
        }
        ready = (rv == 0);
        return rv;
    }

    /**
     * checkValidNeeded is passed as regenerateKey, so true replaces any stored session key pair;
     * each call also replaces the previous helper.
     */
    public int open(Context context, String ecType, String accountId, boolean checkValidNeeded) {
        keyHelper = new EcdhKeyManager(context, ecType);
        return keyHelper.prepareCipherEnv(accountId, checkValidNeeded);
    }

    public int verifySession(String accountId) {
        if (keyHelper == null) {
            errorCode = -10000;
            errorMessage = "prepareCipherEnv() 함수를 먼저 호출하십시오.";
            return errorCode;
        }
        // Example: makeCipherEnv returns 0, ready becomes true, and isReady then confirms the
        // stored entries, so 0 is returned.
        ready = (keyHelper.makeCipherEnv(accountId) == 0);
        if (!isReady()) {
            errorCode = keyHelper.getErrorCode();
            errorMessage = accountId + "에 해당하는 통신암호화 키가 존재하지 않습니다.";
            return keyHelper.getErrorCode();
        }
        return 0;
    }
}
