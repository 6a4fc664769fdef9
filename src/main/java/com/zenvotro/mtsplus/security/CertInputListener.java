/*
 * Forwards fingerprint certificate events from FingerprintCertManager to a
 * CertificateManagerPlugin. A completed operation passes its result and decrypted key through
 * unchanged, and an error ends the plugin's pending call with a status code and a message.
 * setListener must be called before any callback arrives.
 */
package com.zenvotro.mtsplus.security;

import com.dalronia.certmanager.FingerprintCertManager;

/**
 * 지문인식 이벤트 리스너
 */
public class CertInputListener implements FingerprintCertManager.AuthCallback {
    private CertificateManagerPlugin listener;

    @Override
    public void onComplete(FingerprintCertManager.Operation operation, int result, byte[] decryptedKey) {
        listener.onFingerprintResult(operation, result, decryptedKey);
    }

    @Override
    public void onError(int errCode, CharSequence errString) {
        // Error 7 finishes the pending call with code "2"; error 13 and any other error finish it
        // with code "3".
        if (errCode == 13) {
            listener.finishPendingCall("3", "지문 인식 작업이 취소되었습니다.");
        } else if (errCode == 7) {
            listener.finishPendingCall("2", "시도 횟수가 너무 많습니다. 나중에 다시 시도하세요");
        } else {
            listener.finishPendingCall("3", String.valueOf(errString));
        }
    }

    /**
     * A single unmatched fingerprint leaves the pending call open, because only onComplete and
     * onError reach the listener.
     */
    @Override
    public void onAuthFailed() {
    }

    public void setListener(CertificateManagerPlugin listener) {
        this.listener = listener;
    }


}
