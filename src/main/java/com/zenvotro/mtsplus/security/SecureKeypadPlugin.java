/*
 * Shows a secure on-screen keypad from a Cordova page and decrypts what it returns. showKeypad
 * reads JSON options, builds the keypad parameters, and starts the keypad activity for a result,
 * with the plugin registered as the result callback. handleKeypadResult then passes the encrypted
 * string and character count back to the page through SecurePadManager.padWorkDone. Class-level
 * static fields hold the last result, the public key, the request code and one shared decoder, so
 * every instance sees the same values. A random SEED key made once when the class loads ties
 * SEED-encrypted input to the decoder that can read it.
 */
package com.zenvotro.mtsplus.security;

import android.content.Intent;
import android.os.Handler;
import android.util.Base64;
import android.widget.Toast;

import com.zenvotro.mtsplus.BankCodes;

import kr.co.zalvevik.eversafe.keypad.Decoder;
import kr.co.zalvevik.eversafe.keypad.activity.ESSecureKeypadBtnActivity;
import kr.co.zalvevik.eversafe.keypad.params.ESEditTextParams;
import kr.co.zalvevik.eversafe.keypad.params.ESKeypadParams;
import kr.co.zalvevik.eversafe.keypad.widget.ESKeypadException;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESSecureKeypadResult;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONObject;

import java.security.SecureRandom;

public class SecureKeypadPlugin {

    /**
     * Built when the class loads, so it posts to the looper of the thread that first loaded the
     * class; showKeypad does all keypad setup through it.
     */
    private static final Handler handler = new Handler();
    private static String publicKey = null;
    /**
     * Stays -1 until handleKeypadResult stores a count.
     */
    private static int enteredCharacters = -1;
    private static String encryptedString = null;
    private static String keyData = null;
    /**
     * Set by showKeypad just before launch: 1 for RSA, 2 for SEED.
     */
    private static int requestCode = 1;
    /**
     * Shared by all instances; the constructor and both decrypt methods replace it whenever they
     * get a key.
     */
    private static Decoder decoder = null;
    /* 이 실행에서 키패드가 SEED로 암호화하고 decoder가 푸는 키 (16바이트, Base64) */
    private static final String seedKeyBase64 = newSeedKey();

    private CordovaPlugin plugin = null;
    private CordovaWebView webView = null;
    private CordovaInterface cordovaInterface = null;

    /* SEED로 암호화된 문자열을 복호화한다. 키가 주어지면 디코더를 새로 만든다. */
    public static char[] decryptToChars(String encString, String seedKey) {
        // Null or empty input returns null before the decoder is touched or rebuilt.
        if (encString == null || encString.equals("")) {
            return null;
        }

        // A null key reuses the decoder from the last construction or call. A key the library
        // rejects leaves the decoder null, so this and later null-key calls return null until a
        // new decoder is built.
        if (seedKey != null) {
            try {
                decoder = new Decoder(ESKeypadParams.EncryptMethod.e_seed, seedKey);
            } catch (ESKeypadException e) {
                decoder = null;
                e.printStackTrace();
            }
        }

        if (decoder == null) {
            return null;
        }

        return decoder.getPlainCharArrayForEncryptedString(encString);
    }

    /**
     * Unlike decryptToChars, there is no check for null or empty input. The string goes straight
     * to the decoder.
     */
    public static String decryptToText(String encString, String seedKey) {
        if (seedKey != null) {
            try {
                decoder = new Decoder(ESKeypadParams.EncryptMethod.e_seed, seedKey);
            } catch (ESKeypadException e) {
                decoder = null;
                e.printStackTrace();
            }
        }

        if (decoder == null) {
            return null;
        }

        return decoder.getPlainTextForEncryptedString(encString);
    }

    /**
     * 16 random bytes encoded with NO_WRAP give a 24-character string with no line break. It is
     * computed once per class load, so the keypad and the decoder use the same key.
     */
    private static String newSeedKey() {
        byte[] key = new byte[16];
        new SecureRandom().nextBytes(key);
        return Base64.encodeToString(key, Base64.NO_WRAP);
    }

    public SecureKeypadPlugin(CordovaPlugin plugin, CordovaWebView webView, CordovaInterface cordovaInterface) {
        this.plugin = plugin;
        this.webView = webView;
        this.cordovaInterface = cordovaInterface;

        final String keyStr = "-----BEGIN PUBLIC KEY-----\n" +
		"MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAx4kaDBT4vukf/sKrvy6/\n" +
		"9QAGxnpxSdTFtLmWD91/vwODUdLU56GcGzx7vxBs9yMOD20QxHuwptIjoUpPwRZa\n" +
		"i5VlpMrkubeOGqYLrSqZTirm0K+z6uDskt2lopoJlyAYObyozdDH1Ccztb/lCZmw\n" +
		"EC68It9FV7IPqOJjlRjkl6f/lP6DlzJBHM7iezZF1GvRN5uBBkLs7Lxqa8MTx3da\n" +
		"goZMBpA45a8x42r3d6pD9uZhO/brE/OE1+cduNPGZR3WJa0anqsB5SwXy05KfNYG\n" +
		"27PxzaOjIQQx40aBdsMi2dnIg/kJqKFynTwqUMCBZw03LyxqVPe2PNHflnuqBskX\n" +
		"oQIDAQAB\n" +
		"-----END PUBLIC KEY-----\n";

        // Serves as the RSA key whenever showKeypad gets no keydata option.
        setPublicKey(keyStr);

        try {
            // Prepares a decoder for the per-run SEED key, so SEED results can be decrypted later
            // by passing a null key.
            decoder = new Decoder(ESKeypadParams.EncryptMethod.e_seed, seedKeyBase64);
        } catch (ESKeypadException e) {
            decoder = null;
            e.printStackTrace();
        }
    }

    public void handleKeypadResult(final int resultCode, final Intent data, final int requestCode) {
        String resultValue = "1";

        // A resultCode of 0, which equals Activity.RESULT_CANCELED, reports "3" with a count of 0
        // and an empty string. Any other code reports "1".
        if (resultCode == 0) {
            resultValue = "3";

            enteredCharacters = 0;
            encryptedString = "";

        } else {

            // With no data the method returns without calling the page, so no padWorkDone is sent
            // and the previous values stay stored.
            if (data == null)
                return;

            ESSecureKeypadResult secureResult = ESSecureKeypadBtnActivity.getResult(data);

            encryptedString = secureResult.getEncryptedString();
            enteredCharacters = secureResult.getEnteredCharacters();

        }

        // Values go into single-quoted JavaScript literals. For example, a cancel sends
        // padWorkDone('3', '', '0').
        webView.sendJavascript("SecurePadManager.padWorkDone('" + resultValue + "', '" + encryptedString + "', '" + enteredCharacters + "')");

    }

    public void showKeypad(final JSONObject params) {

        // All setup runs later on the handler thread. Null params drop the request without any
        // callback.
        handler.post(new Runnable() {

            @Override
            public void run() {

                if (params == null)
                    return;

                LOG.d("zenvotro", "input type " + params.has("inputType"));

                // 키패드를 설정한다
                keyData = "";
                // Key precedence: the keydata option first, then the stored public key, otherwise
                // null.
                if (params.has("keydata")) { // 키패드 공개키를 파라메터에서 빼낸다
                    keyData = params.optString("keydata");
                } else { // 파라미터에 없으면 공개키가 있는지 판단해서 사용함
                    if (publicKey != null) {
                        keyData = publicKey;
                    } else {
                        // 공개키 없음
                        keyData = null;
                    }
                }

                ESEditTextParams.Builder builder = new ESEditTextParams.Builder();

                // 클릭사운드 끄기
                if(BankCodes.Bank.CAPE.code.equals("009")) {
                    builder.setKeyClickSound(false);
                }

                // 클릭사운드 조정(20%)
                if(BankCodes.Bank.BNK.code.equals("009")) {
                    builder.setKeyClickSoundVolume(0.2f);
                }

                // Only an encryptMethod of "seed", in any case, selects SEED with the per-run key.
                // Any other value, or no value, selects RSA with keyData.
                if (params.has("encryptMethod")) { // SEED
                    if (params.optString("encryptMethod").equalsIgnoreCase("seed")) {

                        requestCode = 2;

                        // A failure here is printed and swallowed, and the keypad is still
                        // launched.
                        try {
                            builder.setEncryptMethodWithKey(ESKeypadParams.EncryptMethod.e_seed, seedKeyBase64);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else { // RSA

                        requestCode = 1;

                        try {
                            builder.setEncryptMethodWithKey(ESKeypadParams.EncryptMethod.e_rsa, keyData);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else { // RSA
                    requestCode = 1;

                    try {
                        builder.setEncryptMethodWithKey(ESKeypadParams.EncryptMethod.e_rsa, keyData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                builder.setTitle("보안키패드");
                // The description defaults to "보안입력" when no title is given.
                final String title = params.has("title") ? params.optString("title") : "보안입력";
                builder.setDescription(title);
                // 확대경 설정
                builder.setKeyMagnifier(true);
                builder.setKeypadMagAppearanceManager(new MagnifierAppearance(plugin.cordova.getActivity()));

                // "alpha_u" and "alpha_l" set up the same QWERTY layout and appearance. Other
                // padType values leave the builder defaults.
                if (params.has("padType")) {
                    String type = params.optString("padType");

                    if (type.equalsIgnoreCase("alpha_u")) {
                        builder.setKeypadType(ESKeypadParams.KeypadType.e_qwerty);

                        KeypadAppearanceProvider appearanceProvider = new KeypadAppearanceProvider(plugin.cordova.getActivity());
                        builder.setKeypadAppearanceManager(appearanceProvider);
                        builder.setKeypadBtnAppearanceManager(appearanceProvider);
                    } else if (type.equalsIgnoreCase("alpha_l")) {
                        builder.setKeypadType(ESKeypadParams.KeypadType.e_qwerty);

                        KeypadAppearanceProvider appearanceProvider = new KeypadAppearanceProvider(plugin.cordova.getActivity());
                        builder.setKeypadAppearanceManager(appearanceProvider);
                        builder.setKeypadBtnAppearanceManager(appearanceProvider);
                    } else if (type.equalsIgnoreCase("number")) {
                        builder.setKeypadType(ESKeypadParams.KeypadType.e_numeric);

                        NumericAppearance appearance = new NumericAppearance(plugin.cordova.getActivity());
                        builder.setKeypadAppearanceManager(appearance);
                        builder.setKeypadBtnAppearanceManager(appearance);
                    }
                }

                if (params.has("inputType")) {
                    String type = params.optString("inputType");

                    // "pwd" shows the last typed character for 2000 ms, "pwdl" shows it for 0 ms,
                    // and other values keep the default.
                    if (type.equalsIgnoreCase("pwd"))
                        builder.setLastCharDisplayTime(2000L);
                    else if (type.equalsIgnoreCase("pwdl"))
                        builder.setLastCharDisplayTime(0L);
                }

                // Defaults to 16 when absent. optInt yields 0 for a non-numeric value.
                int maxLength = params.has("maxLength") ? params.optInt("maxLength") : 16;
                builder.setMaxInputLength(maxLength);

                if (params.has("minLength")) {

                    params.optInt("minLength");
                    final int minLength = params.optInt("minLength");

                    // The listener is installed only when minLength is present. With minLength 6
                    // and 4 characters entered, the done press shows a toast and returns false,
                    // which refuses it.
                    builder.setOnKeypadBtnActivityListener(new ESSecureKeypadBtnActivity.ESSecureKeypadBtnActivityBtnClickListener() {

                        @Override
                        public void onCancelBtnClick() {
                        }

                        @Override
                        public boolean onDoneBtnClick(ESSecureKeypadResult result) {

                            // 보안키패드 최소입력글자수 체킹
                            if (result.getEnteredCharacters() < minLength) {
                                Toast.makeText(cordovaInterface.getActivity(), minLength + "글자 이상 입력하세요 ", Toast.LENGTH_SHORT).show();
                                return false;
                            }

                            return true;
                        }
                    });
                }

                Intent intent = ESSecureKeypadBtnActivity.makeIntent(plugin.cordova.getActivity(), builder.build());
                // The plugin is registered before the start so Cordova routes the activity result
                // to it. requestCode tells SEED input (2) from RSA input (1).
                cordovaInterface.setActivityResultCallback(plugin);
                plugin.cordova.getActivity().startActivityForResult(intent, requestCode);
            }
        });

    }

    /**
     * The key is stored statically, so it affects later showKeypad calls on every instance that
     * lack keydata.
     */
    public void setPublicKey(String key) {
        publicKey = key;
    }
}
