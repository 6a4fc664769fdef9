/*
 * Runs androidx BiometricPrompt authentication bound to the cipher in a builder's configuration
 * and reports each outcome to a FingerprintCertManager. authenticate builds the prompt from the
 * configured activity, shows it with the configured texts, and wraps config.cipher in a
 * CryptoObject. The prompt field is shared with cancel, which only acts once authenticate has
 * stored a prompt.
 */
package com.dalronia.certmanager;

import android.annotation.TargetApi;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricPrompt;

import java.util.concurrent.Executor;

@TargetApi(23)
public class BiometricAuthenticator {
    FingerprintCertManager.Builder config = null;
    BiometricPrompt prompt = null;

    public BiometricAuthenticator(FingerprintCertManager.Builder config) {
        new CancellationSignal();
        this.config = config;
    }

    /** Executor that runs on the main thread */
    public class MainThreadExecutor implements Executor {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(@NonNull Runnable command) {
            // Posting queues the callback on the main looper, so it runs later even when called
            // from the main thread.
            handler.post(command);
        }
    }

    /**
     * Each call with an activity set builds a fresh prompt; without one and with no earlier prompt,
     * the call reports ERROR_CANCELED. Errors, rejected attempts and success each go to their own
     * manager callback, and a rejected attempt leaves the prompt open.
     */
    public void authenticate(@NonNull FingerprintCertManager manager) {
        if (config.activity != null) {
            // Replacing the field drops any earlier prompt, so cancel reaches only the newest one.
            prompt = new BiometricPrompt(config.activity, new MainThreadExecutor(),
                    new BiometricPrompt.AuthenticationCallback() {
                        @Override
                        public void onAuthenticationError(
                                int errorCode, @NonNull final CharSequence errString) {
                            super.onAuthenticationError(errorCode, errString);
                            manager.notifyError(errorCode, errString);
                        }

                        @Override
                        public void onAuthenticationFailed() {
                            super.onAuthenticationFailed();
                            manager.notifyAuthFailed();
                        }

                        @Override
                        public void onAuthenticationSucceeded(
                                @NonNull BiometricPrompt.AuthenticationResult result) {
                            super.onAuthenticationSucceeded(result);
                            manager.onAuthSucceeded();
                        }
                    });
        }

        // With no activity but an earlier prompt, that old prompt is reused, and its callbacks
        // still report to the manager captured on that earlier call.
        if (prompt == null) {
            manager.notifyError(BiometricPrompt.ERROR_CANCELED, "지문 인식 화면을 열 수 없습니다.");
            return;
        }

        BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(config.title)
                .setSubtitle(config.subtitle)
                .setDescription(config.description)
                .setNegativeButtonText(config.negativeText)
                .build();

        // The success result carries this crypto object, but onAuthSucceeded takes no argument, so
        // the manager must reach the cipher another way.
        prompt.authenticate(info, new BiometricPrompt.CryptoObject(config.cipher));
    }

    public void cancel() {
        // Calling cancel before any prompt exists does nothing.
        if (prompt != null) {
            prompt.cancelAuthentication();
        }
    }
}
