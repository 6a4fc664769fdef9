/*
 * Bridges app requests to an external authentication app through intents. sendRequest turns a JSON
 * request into an encrypted, Base64 "parameters" bundle entry and starts the auth activity.
 * onResult routes each reply either to dispatchResult, when a cert, general, info or list callback
 * is registered, or to CallbackHolder.resultCallback. For sign request codes the "data" payload
 * can first be wrapped with a local RSA public key, and for the pending codes it is replaced by
 * its SHA-256 hash while the original bytes wait in pendingData so applyCompactSign can splice
 * them back into the returned signature. Callbacks live in static CallbackHolder fields, and the
 * last built intents are kept so a 1400 result can relaunch them.
 */
package app.auth.core;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import app.cert.CallbackHolder;
import app.cert.CertResult;
import app.crypto2.Base64Codec;
import app.crypto2.MessageDigester;
import app.crypto2.RsaKeyManager;
import app.crypto2.SecureSessionManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PassSignBridge {

    private static String logTag = "[MyPass]SKCert";
    /**
     * -100 means nothing pending; dispatchResult puts both back to -100 after retargeting
     * backIntent's requestCode extra.
     */
    public static int pendingResultCode = -100;
    public static int pendingRequestCode = -100;

    /**
     * Last intent started as an activity; dispatchResult restarts it on a 1400 sign result when
     * signIntent is null.
     */
    private Intent callIntent;
    private Intent signIntent;
    /**
     * Relaunched for the status-only code group on result 1400; its "requestCode" extra is
     * rewritten while a pending request code is set.
     */
    private Intent backIntent;
    /**
     * Relaunched for request 132 on result 1400.
     */
    private Intent sessionIntent;
    /**
     * Relaunched for OTP requests 226 and 244 on result 1400.
     */
    private Intent otpIntent;

    /**
     * RSA key holder. clear() deletes its key pair and nulls it; init and compactSign recreate it,
     * and the local-sign worker in sendRequest replaces it with a new RsaKeyManager built with
     * "RSA2048".
     */
    private RsaKeyManager signer;
    private Context context;

    /**
     * Reference to this instance, reset by init; the local-sign worker logs its hash so log lines
     * can be tied to one bridge.
     */
    private PassSignBridge self = this;

    /**
     * Original payload bytes of the current pending-sign request as a one-element list, filled by
     * prepareSignedParams and read by applyCompactSign; sendRequest sets it to null at the start
     * of each signed request.
     */
    private ArrayList<byte[]> pendingData = null;

    // signed callback list
    private static boolean isSignedRequest(int requestCode) {
        // These are the codes whose "data" goes through prepareSignedParams in sendRequest. Every
        // pending-sign code (135-138, 150, 151) is included through isPendingSignCode, so adding a
        // code there also makes it a signed request.
        if (requestCode == 104 ||
                requestCode == 106 ||
                requestCode == 109 ||
                requestCode == 134 ||
                requestCode == 107 ||
                requestCode == 139 ||
                requestCode == 152 ||
                isPendingSignCode(requestCode)
        ) {
            return true;
        }
        return false;
    }

    /**
     * Finds a placeholder made of a start byte, then up to patternLen-1 end bytes, then another
     * start byte, and returns the index of the first start byte or -1. Example with start S, end E
     * and patternLen 4: for [S,E,E,E,S] len reaches 4 at pe 4, data[4] is S, so 0 is returned and
     * applyCompactSign copies 4 bytes over indexes 0-3. [S,S,...] also returns 0, since zero end
     * bytes are allowed.
     */
    private int indexOfPattern(byte[] data, byte start, byte end, int patternLen) {
        if (data == null || data.length == 0 || data.length < patternLen) return -1;

        int found = -1;

        for (int ps = 0; ps < data.length; ps++) {
            if (data[ps] == start) {
                int pe = ps + 1;
                int len = 1;
                // len already counts the start byte, so at most patternLen-1 end bytes are
                // consumed before the closing byte is checked.
                while (data[pe] == end && len < patternLen) {
                    len++;
                    pe++;
                }
                if (data[pe] == start) {
                    found = ps;
                    break;
                }
                // data[pe] is known not to be the start byte here, so moving to pe, plus the
                // loop's increment, resumes the scan after the run just checked.
                ps = pe;
            }
        }
        return found;
    }

    /**
     * Codes 135-138 are the only ones whose successful results pass through applyCompactSign, in
     * both onResult and dispatchResult; they are a subset of the pending-sign codes.
     */
    private static boolean isLocalSignCode(int requestCode) {
        if (requestCode == 135 ||
                requestCode == 136 ||
                requestCode == 137 ||
                requestCode == 138
        ) {
            return true;
        }
        return false;
    }

    /**
     * Layers the request as JSON text, then Base64, then URL-encoding in UTF-8, then session
     * encryption, then Base64 again, stored under "parameters". onResult peels reply payloads in
     * the reverse order. On any failure the callback gets code -1 with the exception text, and the
     * method returns false so callers simply stop.
     */
    private boolean encodeParameters(Bundle bundle, JSONObject param, int requestCode, CallbackHolder.ResultCallback resultCallback) {
        try {
            String apdRequest = URLEncoder.encode(Base64Codec.encodeBase64(param.toString().getBytes()), "UTF-8");
            bundle.putString("parameters", Base64Codec.encodeBase64(SecureSessionManager.getInstance().encryptData(apdRequest.getBytes())));

            return true;
        } catch (UnsupportedEncodingException e) {
            String errorMsg = "parameter encoding failed: " + e.toString();
            Log.e(logTag, errorMsg);
            resultCallback.onResult(new CertResult(requestCode, -1, errorMsg));
        } catch (Exception e) {
            String errorMsg = "unexpected error: " + e.toString();
            Log.e(logTag, errorMsg);
            resultCallback.onResult(new CertResult(requestCode, -1, errorMsg));
        }

        return false;
    }

    /**
     * Rewrites the Base64 "data" field of param in place for a signed request, then encodes the
     * bundle. With a signer, the bytes are first wrapped with the public key. Pending codes send a
     * hash in place of the bytes and keep the bytes in pendingData, while other codes get the
     * possibly wrapped bytes back as Base64. A missing or malformed "data" reports code 1100 to
     * the callback.
     */
    private boolean prepareSignedParams(Bundle bundle, JSONObject param, int requestCode, RsaKeyManager signer, CallbackHolder.ResultCallback resultCallback) {
        try {
            byte[] bData = Base64Codec.decodeBase64(param.getString("data"));

            if (null != signer) {
                bData = buildSignPayload(signer, bData);
            }

            if (isPendingSignCode(requestCode)) {
                pendingData = new ArrayList<>(1);
                pendingData.add(bData);

                // A hashing failure returns false having only logged it; the callback is not
                // called on this path.
                if (!putHashSign(param, bData)) {
                    return false;
                }
            } else {
                param.put("data", Base64Codec.encodeBase64(bData));
            }

            return encodeParameters(bundle, param, requestCode, resultCallback);
        } catch (Exception e) {
            Log.e(logTag, "sign param error." + e.toString());
            resultCallback.onResult(new CertResult(requestCode, 1100, "파라미터 오류입니다"));
            return false;
        }
    }

    /**
     * Replaces "data" with the Base64 SHA-256 of bData and adds "dum_data" "G" and "dum_length"
     * set to the unhashed byte count; a 300-byte payload sends dum_length 300. applyCompactSign
     * uses that same length as patternLen when it searches the returned signature and copies bData
     * back.
     */
    private boolean putHashSign(JSONObject param, byte[] bData) {
        try {
            byte[] hashsign = sha256(bData);
            param.put("dum_data", "G").put("dum_length", bData.length).put("data", Base64Codec.encodeBase64(hashsign));

            return true;
        } catch (Exception e) {
            Log.e(logTag, "cannot create hash sign");
        }

        return false;
    }

    /**
     * Concatenates "$data=", the raw bData, "$pubkey=" and the Base64 public key text, with the
     * prefixes in the platform default charset. For 3 data bytes and an n-character key string the
     * array is 6 + 3 + 8 + n bytes long.
     */
    private byte[] buildSignPayload(RsaKeyManager signer, byte[] bData) {
        byte[] bDataPref = "$data=".getBytes();
        byte[] bPubKeyPref = "$pubkey=".getBytes();
        byte[] pubkey = Base64Codec.encodeBase64(signer.getPublicKeyEncoded()).getBytes();

        byte[] newData = new byte[bDataPref.length + bData.length + bPubKeyPref.length + pubkey.length];
        System.arraycopy(bDataPref, 0, newData, 0, bDataPref.length);
        int off = bDataPref.length;
        System.arraycopy(bData, 0, newData, off, bData.length);
        off += bData.length;
        System.arraycopy(bPubKeyPref, 0, newData, off, bPubKeyPref.length);
        off += bPubKeyPref.length;
        System.arraycopy(pubkey, 0, newData, off, pubkey.length);

        return newData;
    }

    /**
     * Restores the real payload into a signature returned for a hashed request. For 137 and 138
     * the returned bytes are a "$key=value" string whose "data" value holds the Base64 signature;
     * for 135 and 136 the whole return is that Base64. The decoded signature is searched for a
     * placeholder the length of pendingData's payload, the payload is copied over it, and the
     * result is re-encoded. Empty input, no placeholder or any exception gives null, which callers
     * turn into a -1 result.
     */
    private byte[] applyCompactSign(byte[] signData, int requestCode) {
        boolean resultApplyflg = (requestCode == 137 || requestCode == 138);

        try {
            String encodedData;
            if (resultApplyflg) {
                encodedData = findParam(new String(signData), "data");
            } else {
                encodedData = new String(signData);
            }

            // No "data" field, or empty input, leaves nothing to patch.
            if (TextUtils.isEmpty(encodedData)) return null;

            byte[] dataSign = Base64Codec.decodeBase64(encodedData);
            byte[] bData = pendingData.get(0);
            int contentLen = bData.length;
            int offset = indexOfPattern(dataSign, (byte) (0x3F), (byte) (0x47), contentLen);

            if (offset < 0) {
                return null;
            }
            // Overwrites contentLen bytes starting at the placeholder's first start byte.
            System.arraycopy(bData, 0, dataSign, offset, contentLen);

            if (resultApplyflg) {
                // String.replace swaps the old Base64 text for the patched one and keeps the other
                // $-fields as they were.
                return (new String(signData).replace(encodedData, Base64Codec.encodeBase64(dataSign))).getBytes();
            } else {
                return Base64Codec.encodeBase64(dataSign).getBytes();
            }
        } catch (Exception ex) {
        }

        // Also reached after any exception, including when no payload was stored in pendingData.
        return null;
    }

    /**
     * Codes whose payload is sent as a hash and kept in pendingData: the local codes 135-138 plus
     * 150 and 151. Only the local four have the payload spliced back on return.
     */
    private static boolean isPendingSignCode(int requestCode) {
        return isLocalSignCode(requestCode)
                || requestCode == 150
                || requestCode == 151
                ;
    }

    /**
     * The digest name "SHA256" is passed to MessageDigester as written; putHashSign uses the
     * result in place of the payload.
     */
    private byte[] sha256(byte[] content) {
        MessageDigester digest = new MessageDigester("SHA256");
        return digest.digest(content);
    }

    /**
     * Bound to the Looper of the thread that constructs the bridge, so the local-sign worker posts
     * here to start the request from that thread. what 1 starts a service and keeps the intent as
     * signIntent; what 2 starts an activity and keeps it as callIntent. Both fields are cleared
     * first, so a 1400 relaunch in dispatchResult uses the intent just sent. A non-zero arg2
     * reports a key-generation error to certCallback with the intent's "requestCode" extra.
     * Returning false lets the Handler's own handleMessage run as well.
     */
    Handler callbackHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (message.what == 1 || message.what == 2) {
                Bundle bundle = (Bundle) message.obj;
                Intent intent = AuthClient.getInstance().buildRequestIntent(bundle, message.arg1);
                callIntent = null;
                signIntent = null;

                // 결과값이 0일때만 전달, 나머지 경우 콜백함수로 에러 반환
                if (message.arg2 == 0) {
                    if (message.what == 1) {
                        signIntent = intent;
                        AuthClient.getInstance().startAuthService(intent);
                    } else {
                        callIntent = intent;
                        Log.i(logTag, "[run] call: " + message.arg1);
                        AuthClient.getInstance().startAuthActivity(callIntent, message.arg1);
                    }
                } else {
                    // 콜백 함수로 결과값 전달
                    CallbackHolder.CertCallback certCallback = CallbackHolder.certCallback;
                    if (certCallback != null) {
                        certCallback.onCertResult(intent.getExtras().getInt("requestCode"), -1, "키 생성 중 오류가 발생하였습니다.", null, "", false);
                    }
                }
            }
            return false;
        }
    });

    /**
     * Creates the signer immediately and keeps the context for signWithContext and for the
     * local-sign key.
     */
    PassSignBridge(Context context) {
        signer = new RsaKeyManager();
        this.context = context;
    }

    /**
     * Re-binds an existing bridge: recreates the signer if clear() removed it and replaces the
     * context. It returns 0 on every call.
     */
    int init(Context context) {
        self = this;

        if (signer == null) {
            signer = new RsaKeyManager();
        }

        this.context = context;

        return 0;
    }

    /**
     * Returns the text after the first "=" in the first "$"-separated segment containing key
     * followed by "=". For "$data=AB==$pubkey=XY" and key "data", the segments are "", "data=AB=="
     * and "pubkey=XY", giving "AB==". A matching segment with nothing after its first "=" ends the
     * search with null, as do null or empty input and no match. Matching uses contains, so
     * "mydata=1" also matches key "data".
     */
    String findParam(String source, String key) {
        if (null == source) { return null; }
        if (!TextUtils.isEmpty(source)) {
            String tmpSplit[] = source.split("\\$");
            for (int i = 0; i < tmpSplit.length; i++) {

                if (tmpSplit[i].contains(key + "=")) {
                    int si = tmpSplit[i].indexOf("=");
                    if ((si < 0) || (si + 1 >= tmpSplit[i].length())) { break; }
                    return tmpSplit[i].substring(si + 1);
                }
            }
        }
        return null;
    }

    /**
     * Probes the authentication app with request code 9000 and a version-2 bundle started as a
     * service. It replaces CallbackHolder.resultCallback with a wrapper that maps the reply to a
     * 9000 result: code 0 gets a success message, and any other code is kept with a failure
     * message. The reply reaches the wrapper through onResult only while no typed holder callback
     * is set.
     */
    void checkChannelHealth(final CallbackHolder.ResultCallback callback)
    {
        Log.i(logTag, "MyPass channel health check...");

        Bundle bundle = new Bundle();
        bundle.putInt("version", 2);

        final Intent intent = AuthClient.getInstance().buildRequestIntent(bundle, 9000);

        CallbackHolder.resultCallback = new CallbackHolder.ResultCallback() {
            @Override
            public void onResult(CertResult result) {
                int resultCode = result.getResultCode();
                if (resultCode == 0) {
                    Log.i(logTag, "MyPass channel health check: done");
                    callback.onResult(new CertResult(9000, resultCode, "성공"));
                } else {
                    Log.e(logTag, "MyPass channel health check: failed");
                    callback.onResult(new CertResult(9000, resultCode, "요청하신 서비스 처리에 실패하였습니다."));
                }
            }
        };

        AuthClient.getInstance().startAuthService(intent);
    }

    /**
     * Sends the real request only after the health check returns 0; otherwise the check's 9000
     * failure result goes to the caller unchanged. sendRequest then installs the caller's callback
     * in place of the health-check wrapper.
     */
    void signAndSend(final JSONObject param, final CallbackHolder.ResultCallback callback){

        // onResult diverts replies to dispatchResult while any cert, general, info or list
        // callback is set, so the holder is cleared before the check is sent.
        CallbackHolder.clearCallbacks();
        checkChannelHealth(new CallbackHolder.ResultCallback() {
            @Override
            public void onResult(CertResult result) {
                if ( 0 == result.getResultCode()) {
                    sendRequest(param, callback);
                } else {
                    callback.onResult(result);
                }
            }
        });
    }

    /**
     * Delivers replies to callers that registered typed callbacks, grouped by request code, and
     * returns false only for codes it does not handle. In each group, result 1400 restarts that
     * group's stored intent as an activity instead of delivering a result.
     */
    boolean dispatchResult(int requestCode, int resultCode, String resultMessage, Bundle bundle, boolean useTrustZone) {
        switch (requestCode) {
            case 104:
            case 106:
            case 107:
            case 109:
            case 134:
            case 135:
            case 136:
            case 137:
            case 138:
            case 139:
            case 150:
            case 151:
            case 152:
                // The sign group relaunches signIntent when it was set by the service path,
                // otherwise callIntent.
                if (resultCode == 1400) {
                    AuthClient.getInstance().startAuthActivity(signIntent != null ? signIntent : callIntent, requestCode);
                } else {
                    CallbackHolder.CertCallback certCallback = CallbackHolder.certCallback;
                    if (certCallback == null) {
                        Log.e(logTag, "Cannot send result. (Callback is null)");
                    } else {
                        String signData = null;
                        String certData = "";
                        // On success the signature arrives encrypted under "signData", and local
                        // codes also get the payload spliced back. A decrypt or splice failure
                        // falls through to a -1 result with empty signData and certData and
                        // useTrustZone false.
                        if (resultCode == 0) {
                            SecureSessionManager secureSessionManager = SecureSessionManager.getInstance();
                            byte[] encryptedSignData = bundle.getByteArray("signData");
                            byte[] signedData = secureSessionManager.decryptData(encryptedSignData);
                            certData = bundle.getString("certificateData");
                            if (signedData != null) {
                                if (isLocalSignCode(requestCode)) {
                                    signedData = applyCompactSign(signedData, requestCode);
                                }
                                if (signedData != null) {
                                    certCallback = CallbackHolder.certCallback;
                                    String strSignData = new String(signedData);
                                    certCallback.onCertResult(requestCode, resultCode, resultMessage, strSignData, certData, useTrustZone);
                                    return true;
                                }
                            }
                            certCallback = CallbackHolder.certCallback;
                            resultCode = -1;
                            useTrustZone = false;
                            resultMessage = "요청하신 서비스 처리에 실패하였습니다.";
                            signData = "";
                            certData = "";
                        } else {
                            // Non-zero host results keep their code and message and are sent with
                            // null signData, empty certData and useTrustZone false.
                            useTrustZone = false;
                        }
                        certCallback.onCertResult(requestCode, resultCode, resultMessage, signData, certData, useTrustZone);
                    }
                }
                return true;
            // OTP registration reply: the id, client public key and value each arrive encrypted
            // and are returned Base64-encoded. A missing field or a failed decryption becomes -1
            // with its own message.
            case 226:
                String otpCreateInfo = null;
                if (resultCode == 1400) {
                    AuthClient.getInstance().startAuthActivity(otpIntent, requestCode);
                } else {
                    CallbackHolder.InfoCallback infoCallback = CallbackHolder.infoCallback;
                    if (infoCallback == null) {
                        Log.e(logTag, "Cannot send result. (Callback is null)");
                    } else {
                        if (resultCode != 0) {
                            // Host errors keep their code and take the message from the bundle.
                            resultMessage = bundle.getString("resultMessage");
                        } else {
                            SecureSessionManager secureSessionManager = SecureSessionManager.getInstance();
                            byte[] otpId = bundle.getByteArray("otpId");
                            byte[] cliPub = bundle.getByteArray("otpCliPub");
                            byte[] otpValue = bundle.getByteArray("otpValue");
                            if (otpId == null || cliPub == null || otpValue == null) {
                                infoCallback = CallbackHolder.infoCallback;
                                resultCode = -1;
                                resultMessage = "OTP 등록 처리에 실패하였습니다.";
                            } else {
                                byte[] otpIdValue = secureSessionManager.decryptData(otpId);
                                byte[] cliPubValue = secureSessionManager.decryptData(cliPub);
                                byte[] otpValueValue = secureSessionManager.decryptData(otpValue);
                                if (otpIdValue == null || cliPubValue == null || otpValueValue == null) {
                                    infoCallback = CallbackHolder.infoCallback;
                                    resultCode = -1;
                                    resultMessage = "OTP 등록 처리 중 복호화에 실패하였습니다.";
                                    otpCreateInfo = Base64Codec.encodeBase64(otpIdValue);
                                } else {
                                    otpCreateInfo = Base64Codec.encodeBase64(otpIdValue);
                                    String sOtpValue = Base64Codec.encodeBase64(otpValueValue);
                                    String cliPubenc = Base64Codec.encodeBase64(cliPubValue);
                                    resultCode = 0;
                                    resultMessage = "성공";

                                    infoCallback = CallbackHolder.infoCallback;
                                    infoCallback.onInfo(requestCode, resultCode, resultMessage, otpCreateInfo, sOtpValue, cliPubenc);
                                    return true;
                                }
                            }
                        }
                        // Error paths end here with no value or key passed to the callback.
                        infoCallback.onInfo(requestCode, resultCode, resultMessage, otpCreateInfo, null, null);
                    }
                }
                return true;
            // OTP request reply: same flow as 226 but without the client public key.
            case 244:
                otpCreateInfo = null;
                if (resultCode == 1400) {
                    AuthClient.getInstance().startAuthActivity(otpIntent, requestCode);
                } else {
                    CallbackHolder.InfoCallback infoCallback = CallbackHolder.infoCallback;
                    if (infoCallback == null) {
                        Log.e(logTag, "Cannot send result. (Callback is null)");
                    } else {
                        if (resultCode != 0) {
                            resultMessage = bundle.getString("resultMessage");
                        } else {
                            SecureSessionManager secureSessionManager = SecureSessionManager.getInstance();
                            byte[] otpId = bundle.getByteArray("otpId");
                            byte[] otpValue = bundle.getByteArray("otpValue");
                            if (otpId == null || otpValue == null) {
                                infoCallback = CallbackHolder.infoCallback;
                                resultCode = -1;
                                resultMessage = "OTP 요청에 실패하였습니다.";
                            } else {
                                byte[] otpIdValue = secureSessionManager.decryptData(otpId);
                                byte[] otpValueValue = secureSessionManager.decryptData(otpValue);
                                if (otpIdValue == null || otpValueValue == null) {
                                    infoCallback = CallbackHolder.infoCallback;
                                    resultCode = -1;
                                    resultMessage = "OTP 요청 중 복호화에 실패하였습니다.";
                                } else {
                                    otpCreateInfo = Base64Codec.encodeBase64(otpIdValue);
                                    String sOtpValue = Base64Codec.encodeBase64(otpValueValue);
                                    resultCode = 0;
                                    resultMessage = "성공";

                                    infoCallback = CallbackHolder.infoCallback;
                                    infoCallback.onInfo(requestCode, resultCode, resultMessage, otpCreateInfo, sOtpValue, null);
                                    return true;
                                }
                            }
                        }
                        infoCallback.onInfo(requestCode, resultCode, resultMessage, otpCreateInfo, null, null);
                    }
                }
                return true;
            // Session request: status only through generalCallback, with nothing to decrypt.
            case 132:
                if (resultCode == 1400) {
                    AuthClient.getInstance().startAuthActivity(sessionIntent, requestCode);
                } else if (CallbackHolder.generalCallback != null) {
                    CallbackHolder.generalCallback.onStatus(requestCode, resultCode, resultMessage);
                }
                return true;
            // Status-only codes share backIntent for the 1400 relaunch.
            case 111:
            case 112:
            case 113:
            case 114:
            case 115:
            case 116:
            case 117:
            case 118:
            case 119:
            case 120:
            case 121:
            case 123:
            case 124:
            case 125:
            case 126:
            case 127:
            case 128:
            case 130:
            case 141:
            case 142:
            case 143:
            case 213:
            case 217:
            case 218:
            case 220:
            case 221:
            case 224:
            case 230:
            case 241:
            case 242:
            case 243:
                // While a pending request code is set, backIntent is retargeted to this reply's
                // code before any relaunch, and both pending codes return to -100, so the rewrite
                // happens once per pending request.
                if (pendingRequestCode != -100) {
                    Bundle back_bundle = backIntent.getExtras();
                    back_bundle.putInt("requestCode", requestCode);
                    backIntent.putExtras(back_bundle);
                    Log.i(logTag, "[MyPass] intent prcode back: " + requestCode);
                    pendingRequestCode = -100;
                    pendingResultCode = -100;
                }
                if (resultCode == 1400) {
                    AuthClient.getInstance().startAuthActivity(backIntent, requestCode);
                } else if (CallbackHolder.generalCallback != null) {
                    CallbackHolder.generalCallback.onStatus(requestCode, resultCode, resultMessage);
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Entry point for a reply bundle from the authentication app. If any typed callback is
     * registered, the reply goes to dispatchResult. Otherwise resultCallback gets the decrypted
     * "result" payload as a CertResult or, when there is no payload, the plain code and message.
     * Returns false only when the reply is not delivered anywhere.
     */
    boolean onResult(int requestCode, Bundle bundle) {
        int resultCode = bundle.getInt("resultCode");
        String resultMessage = bundle.getString("resultMessage");
        boolean useTrustZone = bundle.getBoolean("useTrustZone");
        byte[] resultData = bundle.getByteArray("result");
        if (CallbackHolder.certCallback != null
            || CallbackHolder.generalCallback != null
            || CallbackHolder.infoCallback != null
            || CallbackHolder.listCallback != null
        ) {
            return dispatchResult(requestCode, resultCode, resultMessage, bundle, useTrustZone);
        }

        if (CallbackHolder.resultCallback == null) {
            Log.e(logTag, "Cannot send result. (Callback is null)");
            return false;
        }

        // Payload layers are undone in reverse of encodeParameters: session decrypt, URL-decode as
        // UTF-8, Base64-decode, then parse as JSON.
        if (resultData != null && resultData.length != 0) {
            SecureSessionManager secureSessionManager = SecureSessionManager.getInstance();
            byte[] decryptedResult = secureSessionManager.decryptData(resultData);

            if (decryptedResult == null) {
                Log.e(logTag, "Result decryption failed.");
                CallbackHolder.resultCallback.onResult(new CertResult(requestCode, -1, "Result decryption failed."));
                return true;
            }

            try {
                String result = URLDecoder.decode(new String(decryptedResult, "UTF-8"), "UTF-8");
                CertResult certResult = new CertResult(new JSONObject(new String(Base64Codec.decodeBase64(result), "UTF-8")));
                if(certResult.getResultCode() == 0) {
                    // Successful local-sign replies get the real payload spliced into "resultData"
                    // before delivery, and each failing step reports its own -1 message.
                    if(isLocalSignCode(requestCode)) {
                        byte[] signData = certResult.getResultData();
                        if (signData == null) {
                            CallbackHolder.resultCallback.onResult(new CertResult(requestCode, -1, "Sign Data not found."));
                            return true;
                        }

                        signData = applyCompactSign(signData, requestCode);
                        if (signData == null) {
                            CallbackHolder.resultCallback.onResult(new CertResult(requestCode, -1, "Sign Data processing failed."));
                            return true;
                        }

                        JSONObject jObj = certResult.getJson();
                        try {
                            jObj.put("resultData", new String(signData));
                            certResult = new CertResult(jObj);
                        } catch (Exception ex) {
                            CallbackHolder.resultCallback.onResult(new CertResult(requestCode, -1, "Sign Data replacement failed."));
                            return true;
                        }
                    }
                }
                CallbackHolder.resultCallback.onResult(certResult);
                return true;
            } catch (Exception e) {
                Log.e(logTag, "Result decryption failed.");
                CallbackHolder.resultCallback.onResult(new CertResult(requestCode, -1, "Result decryption failed."));
            }
            return true;
        }

        // Without a payload, an empty message or request code 0 counts as no reply.
        if (resultMessage == null || resultMessage.isEmpty() || requestCode == 0) {
            Log.e(logTag, "No result returned.");
            CallbackHolder.resultCallback.onResult(new CertResult(requestCode, -1, "No result returned."));
            return true;
        }

        CallbackHolder.resultCallback.onResult(new CertResult(requestCode, resultCode, resultMessage));

        return true;
    }

    /**
     * Signs data with the local key through signWithContext and recreates the key holder if
     * clear() removed it. Null data or a missing context returns null without signing; a null
     * signature is logged with the signer's error code and message and returned as is.
     */
    byte[] compactSign(byte[] data) {
        if (signer == null) {
            Log.e(logTag, "compactSign: key instance is null. regen.");
            signer = new RsaKeyManager();
        }

        if (data == null) {
            Log.e(logTag, "compactSign: param is null");
            return null;
        }

        if (context == null) {
            Log.e(logTag, "compactSign: context is null");
            return null;
        }

        byte[] signValue = signer.signWithContext(context, data);
        if (signValue == null) {
            Log.e(logTag, "compactSign: failed: " + signer.getErrorCode() + "/" + signer.getErrorMessage());
        }
        return signValue;
    }

    /**
     * Deletes the key pair and drops the signer; init, compactSign or the next local-sign request
     * creates a new one.
     */
    void clear() {
        Log.i(logTag, "clear");
        if (signer != null) {
            signer.deleteKeyPair();
            signer = null;
        }
    }

    /**
     * Sends one request using its "requestCode"; if the field is missing, -1 is reported to the
     * callback. Signed codes need a ready secure session (otherwise 1108) and may opt into local
     * signing with "useLocalSign", which is removed before the JSON goes out. Other codes are only
     * encoded. The caller's callback becomes resultCallback after the holder is cleared.
     */
    void sendRequest(final JSONObject param, final CallbackHolder.ResultCallback callback) {

        CallbackHolder.clearCallbacks();
        CallbackHolder.resultCallback = callback;

        final Bundle bundle = new Bundle();
        bundle.putInt("version", 2);
        int requestCode = -1;
        try {
            requestCode = param.getInt("requestCode");
            if (isSignedRequest(requestCode)) {
                // Drops any earlier request's payload so a splice cannot reuse stale bytes.
                pendingData = null;
                if (!SecureSessionManager.getInstance().isReady()) {
                    String errorMsg = "MyPass와 암호화 통신을 위한 환경이 생성되어 있지 않습니다.";
                    Log.e(logTag, errorMsg);
                    CallbackHolder.resultCallback.onResult(new CertResult(requestCode, 1108, errorMsg));
                    return;
                }

                boolean useLocalSign = false;
                // A missing or non-boolean flag leaves local signing off.
                try {
                    useLocalSign = param.getBoolean("useLocalSign");
                    param.remove("useLocalSign");   // 앱->호스트App전달 간 제거
                } catch (Exception ex) {
                    Log.i(logTag, "compact sign option is missing or error: " + ex.toString());
                }

                Log.i(logTag, "compact sign option: " + useLocalSign);
                if (useLocalSign) {
                    final int rCode = requestCode;
                    // Key creation and payload wrapping run off the calling thread. The bundle is
                    // then posted to callbackHandler as what 2 with arg2 0, which builds
                    // callIntent and starts the activity. If preparation fails, nothing is posted.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            Log.i(logTag, "[run] compact sign preparing...");
                            signer = new RsaKeyManager("RSA2048", true, context);
                            Log.i(logTag, "[run] key is ready " + Integer.toHexString(self.hashCode()));
                            if (!prepareSignedParams(bundle, param, rCode, signer, callback)) {
                                Log.e(logTag, "[run] prepare param error");
                                return;
                            }

                            Message msg = new Message();
                            msg.what = 2;
                            msg.arg1 = rCode;
                            msg.arg2 = 0;
                            msg.obj = bundle;
                            callbackHandler.sendMessage(msg);
                        }
                    }).start();
                } else {
                    if (!prepareSignedParams(bundle, param, requestCode, null, callback)) {
                        Log.e(logTag, "[run] prepare param error");
                        return;
                    }

                    // Cleared so a 1400 relaunch in dispatchResult uses this callIntent rather
                    // than an older service intent.
                    signIntent = null;
                    Log.i(logTag, "[run] call: " + requestCode);
                    callIntent = AuthClient.getInstance().buildRequestIntent(bundle, requestCode);
                    AuthClient.getInstance().startAuthActivity(callIntent, requestCode);
                }
            } else if (encodeParameters(bundle, param, requestCode, callback)) {
                Log.i(logTag, "[run] call: " + requestCode);
                callIntent = AuthClient.getInstance().buildRequestIntent(bundle, requestCode);
                AuthClient.getInstance().startAuthActivity(callIntent, requestCode);
            }

        } catch (JSONException e) {
            // requestCode is still -1 here if the "requestCode" field itself was missing.
            Log.e(logTag, "cannot find mandatory parameter");
            callback.onResult(new CertResult(requestCode, -1, "cannot find mandatory parameter"));
        }
    }
}
