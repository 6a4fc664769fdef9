/*
 * Sends requests to a companion app's intent service and routes the results back to the static
 * callback slots in CallbackHolder. Either initialize or restoreInstanceState must run first. Both
 * verify a signed license and open a secure session. initialize also sends handshake request 101
 * with the client key and nonce. Each later request is built by buildRequestIntent, which attaches
 * a ResultCallbackReceiver, and sent by startAuthService, which also starts a polling timeout. The
 * receiver's listener stops the service and passes the bundle to handleResult. Each public request
 * calls CallbackHolder.clearCallbacks before setting its own slot, and notifyError reports to
 * whichever slot is set.
 */
package app.auth.core;

import android.app.ActivityManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import app.cert.CallbackHolder;
import app.cert.CertResult;
import app.crypto2.LicenseParser;
import app.crypto2.SecureSessionManager;

import java.io.File;

import org.json.JSONObject;

public class AuthClient {

  /**
   * Package-private so that RunCallback and ReconnectResultCallback can call signAndSend on it
   * directly. It is null until initialization succeeds, and release(CERT) or release(OTP) sets it
   * back to null.
   */
  PassSignBridge certImpl;
  private ContextStatusChecker fidoImpl;
  private SharedPreferences prefs;

  public enum ImplType {
    CERT, FIDO, OTP
  }

  public enum InstallState {
    INSTALL, UPDATE, ENABLING
  }
  private static AuthClient instance;
  private static final String externalPath = Environment.getExternalStorageDirectory().getAbsolutePath();

  static {
    String androidDS = File.separator;
    String licensePath = externalPath + androidDS + "OpenPass"+androidDS+"Source"+androidDS;
  }

  Context context;
  private String appPackage;
  private String channelId;
  /**
   * Taken from the successful 101 handshake reply and only logged.
   */
  private String uiVersion = null;
  /**
   * logoUrl and logoHeight are loaded from preferences in restoreInstanceState and copied into run
   * parameters. A height of -1 means unset, and run skips any height of zero or less.
   */
  private String logoUrl = null;
  private int logoHeight = -1;
  String logTag = "[MyPass]SKCore";
  /**
   * Set from a successful 133 reply. execute answers from this cache instead of calling the
   * service unless an update is forced.
   */
  String installedVersion;
  /**
   * When non-null and a 102 reply carries status 1400, handleResult relaunches this intent as the
   * companion activity.
   */
  private Intent pendingIntent;



  public static AuthClient getInstance() {
    if (instance==null)
      instance = new AuthClient();
    return instance;
  }

  // Check Services are running
  private boolean isServiceRunning(){

    // Without a context there is no ActivityManager, so the service is reported as not running.
    if(context == null) return false;
    ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Compares each running service against the service class that startAuthService targets. The
    // result is only used for a log line in the result listener.
    for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
      if("com.dalronia.openpasscore.service.SKIntentService".equals(service.service.getClassName())){
        return true;
      }
    }
    return false;
  }

  // Check application is enabled
  private boolean isAppEnabled(){

    PackageManager pm = context.getPackageManager();
    boolean result;
    // Any exception, including an unknown package, is treated as not enabled, so callers report
    // 1111.
    try {
      ApplicationInfo appInfo = pm.getApplicationInfo(targetPackage, 16384);
      result = appInfo.enabled;
    } catch (Exception e) {
      e.printStackTrace();
      result = false;
    }

    return result;
  }

  // Check MyPass is exist
  private boolean isAppInstalled() {

    PackageManager pm = context.getPackageManager();
    PackageInfo packageInfo = null;
    // Returns true only when getPackageInfo returned a non-null info without throwing. A missing
    // package yields false and becomes 1103 in the callers.
    boolean found=true;
    try {
      packageInfo = pm.getPackageInfo(targetPackage, 0);
    } catch (PackageManager.NameNotFoundException e) {
      found=false;
    }
    if(packageInfo == null) {
      return false;
    } else {
      return found;
    }
  }


  private String licenseData;
  private String targetPackage;
  /**
   * 0 means unset, and reconnect refuses to run with 0. checkLicense accepts only 1 or 2.
   */
  private int launchMode = 0;

  /**
   * Runs when the service sends a result through the ResultCallbackReceiver. It stops the service
   * and dispatches the bundle; a false return from handleResult is only logged.
   */
  ResultCallbackReceiver.ResultListener serviceResultListener = new ResultCallbackReceiver.ResultListener() {
    @Override
    public void onResult(int resultCode, Bundle resultBundle) {

      // Must run first. It cancels the queued timeout tick, so 1104 is not reported after a real
      // result has arrived.
      resetRetryCount();

      if (isServiceRunning()) {
        Log.e(logTag, "****************** service is running ***********************");
      }

      stopService();

      boolean bSent = handleResult(resultCode, resultBundle);

      if(!bSent) {
        Log.e("SKResultReceiver", "SKCoreService : Fail to send result.");
      }

    }
  };

  /**
   * Counts one-second timeout ticks. resetRetryCount and startTimeout reset it to 0.
   */
  private int retryCount = 0;
  /**
   * Created with the looper of the thread that builds the singleton. Each message 0 is one tick.
   * Trace: startTimeout posts at 0 s with count 0. Ticks raise the count to 6 by 5 s, and the tick
   * at about 6 s sees 6 > 5, stops the service and reports timeout 1104 with request code -1.
   */
  private Handler handler = new Handler(new Handler.Callback() {
    @Override
    public boolean handleMessage(Message msg) {

      if(msg.what == 0){
        if(retryCount > 5) {
          retryCount = 0;
          handler.removeMessages(0);

          stopService();

          notifyError(-1, 1104);
        }else {
          retryCount++;
          handler.sendEmptyMessageDelayed(0, 1000);
        }
      }

      return true;
    }
  });

  /**
   * Called only after the service has started. The first tick is handled immediately, and later
   * ticks come every 1000 ms until a result resets them.
   */
  private  void startTimeout(){
    retryCount = 0;
    Message message = new Message();
    message.what = 0;
    handler.sendMessage(message);
  }

  private void stopService() {

    Log.i(logTag, "service stopping...");

    // Uses the same package and action as startAuthService but sets no class name. The logged
    // boolean is Context.stopService's return value.
    Intent serviceIntent = new Intent();
    serviceIntent.setPackage(targetPackage);
    serviceIntent.setAction("com.dalronia.openpasscore.service.SKIntentService");
    boolean bRet = context.stopService(serviceIntent);
    Log.i(logTag, "service stop: "+bRet);
  }


  private int initChannel(Context context) {
    Log.i(logTag, "MyPass channel initializing");
    // Old stored keys for the target package are dropped first. open is then called with true,
    // where restoreInstanceState passes false, and a negative return maps to 1107.
    SecureSessionManager.getInstance().clearKeys(context, targetPackage);
    if (SecureSessionManager.getInstance().open(context, "secp256r1", targetPackage, true) < 0) {
      return 1107;
    }
    // The token is sent as clientNonce in the handshake and given back to initSession when the 101
    // reply arrives.
    channelId = SecureSessionManager.getInstance().generateToken();
    return 0;
  }


  /**
   * 버전 비교
   * @param version 현재 설치되어있는 패키지 버전
   * @param compareVersion 비교 버전
   * @return 0: 같다, -1 : 낮다, 1: 높다.
   */
  private int compareVersion(String version, String compareVersion) {
    // Only the first three dot-separated numbers are compared, in order. Example: "2.3.47" against
    // "2.3.48" gives 2=2, 3=3, then 47-48 < 0, so the result is -1. Any parse error, null, or
    // fewer than three parts is caught and returns 0, which isVersionCompatible treats as not
    // lower. Parts after the third are ignored.
    int resultValue = 0;

    try {
      String[] versionArr = version.split("\\.");
      String[] compareArr = compareVersion.split("\\.");

      int result = 0;

      if ((result = Integer.parseInt(versionArr[0]) - Integer.parseInt(compareArr[0])) != 0) {
        return (result > 0) ? 1 : -1;
      }
      if ((result = Integer.parseInt(versionArr[1]) - Integer.parseInt(compareArr[1])) != 0) {
        return (result > 0) ? 1 : -1;
      }
      if ((result = Integer.parseInt(versionArr[2]) - Integer.parseInt(compareArr[2])) != 0) {
        return (result > 0) ? 1 : -1;
      }
    } catch (Exception e) {
      e.printStackTrace();
      return 0;
    }
    return resultValue;
  }

  /**
   * resultCode is the request code of the operation and resultCodeError is the bundle's status.
   * The method returns false for unknown request codes; the certImpl branches return whatever
   * certImpl returns.
   */
  private boolean handleResult(int resultCode, Bundle resultBundle) {

    // A missing bundle is still counted as handled, and the general callback gets status -1.
    if (resultBundle == null) {
      Log.e("SKResultReceiver", "SKCoreService : resultBundle is null");
      if (CallbackHolder.generalCallback != null)
        CallbackHolder.generalCallback.onStatus(resultCode, -1, "Result Data from OpenPass is null");
      return true;
    }

    int resultCodeError = resultBundle.getInt("resultCode");
    // -100 means no pending request. When the incoming code equals PassSignBridge's
    // pendingResultCode, the result is relabeled as the pending request and written into the
    // bundle, so the switch and downstream handlers see the original request code.
    if(PassSignBridge.pendingRequestCode != -100 && PassSignBridge.pendingResultCode == resultCode) {
      resultCode = PassSignBridge.pendingRequestCode;
      resultBundle.putInt("requestCode", resultCode);
      Log.i(logTag, "[MyPass] prcode back: "+resultCode);
    }
    String resultMessage = resultBundle.getString("resultMessage");
    boolean isTrustZone = resultBundle.getBoolean("useTrustZone");

    // Status 1108 drops the stored session keys, so the next initialize starts from a fresh key
    // pair.
    if (resultCodeError == 1108 && context != null) {
      SecureSessionManager.getInstance().clearKeys(context, targetPackage);
    }

    switch (resultCode) {
      // Handshake reply. The session is derived from the peer's key and nonce plus the local
      // channelId. The reply's ciphertext is then decrypted and compared, ignoring case, with a
      // fixed expected string: a match gives status 0, a mismatch 1603, and a failed initSession
      // 1107.
      case 101:
        if (resultCodeError == 0) {
          String force_key = resultBundle.getString("openpassNonce");
          String public_key = resultBundle.getString("openpassPublicKey");
          uiVersion = resultBundle.getString("uiResourceVersion");
          Log.v(logTag, "UI Version is " + uiVersion);
          if (SecureSessionManager.getInstance().initSession(public_key, force_key, channelId) < 0) {
            if (CallbackHolder.generalCallback != null)
              CallbackHolder.generalCallback.onStatus(resultCode, 1107, "MyPass와 통신 중 오류가 발생하였습니다.");
          } else {

            byte[] encrypted = resultBundle.getByteArray("encryptedPlainText");
            // Without ciphertext the method returns with no callback at all, so the initialize
            // caller gets no status.
            if (encrypted == null) return true;

            byte[] decrypted = SecureSessionManager.getInstance().decryptData(encrypted);
            if (decrypted != null && (new String(decrypted)).equalsIgnoreCase("DalroNia")) {
              if (CallbackHolder.generalCallback != null)
                CallbackHolder.generalCallback.onStatus(resultCode, 0, "성공");
            } else {
              if (CallbackHolder.generalCallback != null)
                CallbackHolder.generalCallback.onStatus(resultCode, 1603, "MyPass와 통신 중 오류가 발생하였습니다.");
            }
          }
        } else {
          if(CallbackHolder.generalCallback != null)
            CallbackHolder.generalCallback.onStatus(101, resultCodeError, resultMessage);
        }
        break;

      // obtain MyPass version.
      case 133:
        // installedVersion is only updated when a general callback is set and the status is 0.
        if(CallbackHolder.generalCallback != null){
          if(resultCodeError == 0) {
            installedVersion = resultMessage;
          }
          CallbackHolder.generalCallback.onStatus(resultCode, resultCodeError, resultMessage);
        }
        break;

      case 102:
        // Status 1400 with a saved intent switches to the activity path instead of reporting. Any
        // other status goes to the general callback.
        if(resultCodeError == 1400 && pendingIntent != null) {
          startAuthActivity(pendingIntent, resultCode);
        } else if(CallbackHolder.generalCallback != null)
          CallbackHolder.generalCallback.onStatus(resultCode, resultCodeError, resultMessage);
        break;

      case 213:
      case 217:
      case 218:
      case 220:
      case 221:
      case 224:
      case 226:
      case 230:
      case 241:
      case 242:
      case 243:
      case 244:
        // These codes are passed to the certificate bridge with the status already extracted. Its
        // return value becomes the listener's success flag.
        return certImpl.dispatchResult(resultCode, resultCodeError, resultMessage, resultBundle, isTrustZone);

      case 140:
        if(CallbackHolder.resultCallback != null)
          CallbackHolder.resultCallback.onResult(new CertResult(resultCode, resultCodeError, resultMessage));
        break;

      // The reply carries its result as a JSON string in resultData. An empty string or one that
      // fails to parse becomes status -1 with the generic update message.
      case 161:
        String data = resultBundle.getString("resultData");
        CertResult result;
        if (TextUtils.isEmpty(data)) {
          result = new CertResult(resultCode, -1, "예상치 못한 오류가 발생했습니다. MyPass가 최신 버전으로 업데이트 되어 있는지 확인해주세요.");
        } else {
          try {
            result = new CertResult(new JSONObject(data));
          } catch (Exception e) {
            e.printStackTrace();
            result = new CertResult(resultCode, -1, "예상치 못한 오류가 발생했습니다. MyPass가 최신 버전으로 업데이트 되어 있는지 확인해주세요.");
          }
        }
        if (CallbackHolder.resultCallback != null)
          CallbackHolder.resultCallback.onResult(result);

        break;

      case 104:
      case 106:
      case 107:
      case 109:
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
      case 132:
      case 134:
      case 135:
      case 136:
      case 137:
      case 138:
      case 139:
      case 141:
      case 142:
      case 143:
      case 150:
      case 151:
      case 152:
        // These codes are passed to the certificate bridge with the raw bundle.
        return certImpl.onResult(resultCode, resultBundle);

      // Code 9000 results reach the result callback. ReconnectCallback treats code 9000 with a
      // non-zero status as a reason to reconnect.
      case 9000:
        if (CallbackHolder.resultCallback != null)
          CallbackHolder.resultCallback.onResult(new CertResult(resultCode, resultCodeError, resultMessage));
        break;

      default:
        return false;
    }

    return true;
  }

  /**
   * 버전 타당성 체크
   * @param value 설치된 버전
   * @param rcode 요청 코드
   * @return 타당 여부
   */
  final boolean isVersionCompatible(String value, int rcode) {

    //최소 지원 버전(2.3.0) 이상인지 확인한다.
    if (compareVersion(value, "2.3.0") < 0) {
      // Every request code needs 2.3.0 or later, and a version that compareVersion cannot parse
      // passes because it compares as equal.
      return false;
    }

    //140 요청은 2.3.48 이상 필요
    if(rcode == 140) {
      // Example: "2.3.47" passes the base check because 47 > 0, but against "2.3.48" it gives -1,
      // so request 140 is refused.
      if (compareVersion(value, "2.3.48") < 0) {
        return false;
      }
    }

    // Request 161 needs 2.3.49 or later; all other codes need only the base minimum.
    if(rcode == 161) {
      if (compareVersion(value, "2.3.49") < 0) {
        return false;
      }
    }

    return true;
  }

  private int checkLicense(String b64LicenseData, int launchMode) {
    // Only the parameter is range-checked. The key choice and the app id check below read the
    // field this.launchMode, so callers must assign that field before calling, as both entry
    // points do.
    if(launchMode != 2 && launchMode != 1) {
      Log.e(logTag, "undefined launch mode");
      return 1100;
    }

    // Stored before verification, so it stays set, and is sent with later requests and reused by
    // reconnect, even when verification fails.
    licenseData = b64LicenseData;

    LicenseParser parser = new LicenseParser();
    // Mode 1 verifies against the first embedded public key and every other mode against the
    // second.
    String pubKey = this.launchMode == 1
        ? "MIIBCgKCAQEA3r6y13jMojJT8k0nJBoUHP4kwP0orpM3UlwtbfEBQzN2N69BXzPP/JrYtSEgVDQe+nOHNaZ9AfkOsVlZY5uarDu3qIYMRK61MnsYk/C28Vb7c+wSLp/XVvcQkL3/xNIG8xBn6H/X5Pk4w6XB6lS2oSGxCYhJ4TpdQ48ZBkB5JAAs58ENrJCSYYJSQ+FjpWeN8ZBBdG5aBHYeXD8GOblF9U9xu8Uqd+TiaBKJqTGkcXTEuD9aHSetyVusKQxM/W+znMLdxyLuYCrHOzxTHADdeMMgDJms2/sOC/gnCFXDGj/S7NUGIhBcxXwClTJFUTzZE9Yv14Z6PjjuYS+P4TJ6HwIDAQAB"
        : "MIIBCgKCAQEAqZRECxEzNauOPXnTlikkXk82gXUQTMl2xAgA43J6JQyAkkTiFx6EpJUE+jGDgcImV4zc68OPTTyCbovT+1a4pJTqfX+oFbVovjqUUuMcfwO0oq8smyvfcXHn8n93R8Lo4y5OqOiNaomLRs9npg+RpZ4i8VeEtJnKS6MNU/xrm9QkZRAte02gekGeIfwNnfTC9PjjwvVQDLeNJv8MByG5+B/KNGIqUdQdiGse43Go2becSnIdU0Ikd4HsCU7e2j/i1aljlTCFWUZTnUDqYi/b3hYYiqH5H5CiToVqPhMMLy7DZdisVoZ3c7CeXb4PuQj01Ay4HfhtDucrvDNOD/w5QwIDAQAB";
    if (!parser.verifySignature(b64LicenseData,pubKey)) {
      Log.e(logTag, "license validation failed");
      return 1201;
    }

    appPackage = parser.getAppId();
    String appName = parser.getAppName();
    String companyId = parser.getCompanyId();
    String companyName = parser.getCompanyName();

    // Only in mode 1 must the license's app id equal this app's package name; mode 2 skips the
    // check.
    if (this.launchMode == 1) {
      if (!appPackage.equals(context.getPackageName())) {
        Log.e(logTag, "app id is not matched");
        return 1201;
      }
    }

    return 0;
  }

  public String getCertInfo(String serialNum, String passwd) {

    // Returns null until certImpl exists; otherwise the answer comes from certImpl.findParam.
    if(certImpl==null) {
      Log.e(logTag, "Not initialized");
      return null;
    }

    return certImpl.findParam(serialNum, passwd);
  }

  public void setContext(Context context) {
    this.context = context;
  }

  // 초기화 여부 확인
  public boolean isInitialized()
  {
    return false;
  }

  void resetRetryCount() {
    // Also removes any queued tick, which ends the timeout loop.
    retryCount = 0;
    handler.removeMessages(0);
  }


  // Restore to context state
  public int restoreInstanceState(Context context, String licenseData, int launchMode)
  {
    // Rebuilds state from a saved session without a handshake. It does not check that the app is
    // installed or enabled and does not require an Activity context. The final code comes from
    // fidoImpl.resolveCode.
    Log.e(logTag, "restoreInstanceState");

    if (context==null) {
      Log.e(logTag, "restoreInstanceState: context is null");
      return 1100;
    }

    // The logo settings are only read here and later merged into run parameters.
    prefs = context.getSharedPreferences("com.dalronia.mypass.pref", Context.MODE_PRIVATE);

    if(prefs.contains("logo_url"))
      logoUrl = prefs.getString("logo_url", null);

    if(prefs.contains("logo_height"))
      logoHeight = prefs.getInt("logo_height", -1);

    this.context = context;
    // Fixed target package. Every intent, session and key call uses it.
    targetPackage = "com.ahnlab.v3mobileplus";
    this.launchMode = launchMode;

    int code;
    code = checkLicense(licenseData,launchMode);
    if (code != 0) {
      Log.e(logTag, "restoreInstanceState: license error");
      return code;
    }

    // Reopens with false, unlike initChannel, and the stored session must then pass verifySession.
    // Any non-zero result from either call is reported as 1107.
    code = SecureSessionManager.getInstance().open(this.context, "secp256r1", targetPackage, false);
    if (code != 0) {
      Log.e(logTag, "restoreInstanceState:prepare: "+code+"/"+SecureSessionManager.getInstance().getErrorMessage());
      return 1107;
    }
    code = SecureSessionManager.getInstance().verifySession(targetPackage);
    if (code != 0) {
      Log.e(logTag, "restoreInstanceState:restore: "+code+"/"+SecureSessionManager.getInstance().getErrorMessage());
      return 1107;
    }

    // An existing bridge is reused, but init runs on every restore and its non-zero code is
    // returned as is.
    if(certImpl == null) {
      certImpl = new PassSignBridge(context);
    }

    code = certImpl.init(context);
    if(code != 0)
      return code;

    if(fidoImpl == null) {
      fidoImpl = new ContextStatusChecker(context);
    }
    Log.i(logTag, "Impl: "+Integer.toHexString(certImpl.hashCode())+"/"+Integer.toHexString(fidoImpl.hashCode()));

    return fidoImpl.resolveCode(context);
  }


  // MyPass 초기화
  public int initialize(Context context, String licenseData, int launchMode, CallbackHolder.GeneralCallback __callback) {

    Log.v(logTag, "MyPass Interface Library Version: 1.4.13");

    if (context == null) {
      Log.e(logTag, "Context is null.");
      return 1100;
    }

    // The context checks below return 1100.
    prefs = context.getSharedPreferences("com.dalronia.mypass.pref", Context.MODE_PRIVATE);

    // Application and Service contexts are rejected because startAuthActivity later calls
    // startActivity on this context without a new-task flag.
    if((context instanceof Application) || (context instanceof Service)) {
      Log.e(logTag, "Parameter context is not instance of Activity. Activity context is required.");
      return 1100;
    }

    // Assigned before the checks below, so reconnect can reuse these values even after a failed
    // attempt.
    this.context = context;
    this.launchMode = launchMode;

    this.licenseData = licenseData;
    this.targetPackage = "com.ahnlab.v3mobileplus";

    /*
     * 앱 설치 확인
     */
    if (!isAppInstalled()) {
      return 1103;
    }

    /*
     * 앱 활성화 확인
     */
    if (!isAppEnabled()) {
      return 1111;
    }

    /*
     * 라이선스 검증
     */
    int code = checkLicense(licenseData,launchMode);
    if (code != 0) {
      return code;
    }

    // As shown, isInitialized returns false, so every call goes on to open a new channel and send
    // a handshake.
    if (isInitialized()) {
      Log.i(logTag, "Already initialized.");
      __callback.onStatus(101, 0, "Already Initialized");
      return 0;
    }

    code = initChannel(context);
    if (code != 0) {
      Log.e(logTag, "channel creation failed");
      return code;
    }

    /*
     * mypass과 통신에 필요한 public key 값을 전송
     */
    CallbackHolder.clearCallbacks();

    final CallbackHolder.GeneralCallback callback = __callback;
    // Wraps the caller's callback. On status 0 it creates certImpl and fidoImpl if they are
    // missing; it forwards every status unchanged. startAuthService errors also arrive here
    // through notifyError.
    CallbackHolder.generalCallback = new CallbackHolder.GeneralCallback() {
      @Override
      public void onStatus(int opCode, int status, String message) {
        Log.i(logTag, "MyPass initialize result: " + status + "/" + message);
        if(status == 0) {
          if(certImpl == null) {
            certImpl = new PassSignBridge(AuthClient.this.context);
            Log.i(logTag, "CImpl created "+Integer.toHexString(certImpl.hashCode()));
          } else {
            Log.i(logTag, "CImpl restored "+Integer.toHexString(certImpl.hashCode()));
          }

          if(fidoImpl == null) {
            fidoImpl = new ContextStatusChecker(AuthClient.this.context);
            Log.i(logTag, "FImpl created "+Integer.toHexString(fidoImpl.hashCode()));
          } else {
            Log.i(logTag, "FImpl restored "+Integer.toHexString(fidoImpl.hashCode()));
          }
        }
        callback.onStatus(opCode, status, message);
      }
    };

    // Handshake payload: the session key id and the channel token, which the 101 reply must match.
    Bundle data = new Bundle();
    data.putString("clientPublicKey", SecureSessionManager.getInstance().getKeyId());
    data.putString("clientNonce", channelId);

    Intent intent = buildRequestIntent(data,  101);
    startAuthService(intent);

    // 0 only means the request was sent; the handshake outcome arrives later through the callback.
    return 0;
  }

  int reconnect(final CallbackHolder.GeneralCallback callback) {
    Log.i(logTag, "MyPass reconnecting...");
    int result;
    // Needs the license, the context and a launch mode from an earlier initialize or restore.
    // Otherwise it returns -1 and never calls the callback.
    if(TextUtils.isEmpty(licenseData) || context==null || (launchMode==0)) {
      result = -1;
      Log.e(logTag,"    One or more mandatory params are missing. ("
              +(licenseData==null)+"/"
              +(context==null)+"/"
              +(launchMode==0));
    } else {
      // Reruns the full initialize, which clears CallbackHolder and installs the wrapped callback.
      result = initialize(context, licenseData, launchMode, callback);
    }

    return result;
  }

  Intent buildRequestIntent(Bundle trans, int requestCode) {

    // A new receiver is created for each request and bound to the calling thread's looper. Every
    // receiver reports to the same serviceResultListener.
    ResultCallbackReceiver skResultReceiver = new ResultCallbackReceiver(new Handler());
    skResultReceiver.setListener(serviceResultListener);

    Bundle resultReceiverBundle = new Bundle();
    resultReceiverBundle.putParcelable("resultReceiver", skResultReceiver);

    //OpenPass 작업(trans)를 확인하기 위한 코드
    trans.putInt("requestCode",requestCode);

    //라이선스 데이터
    trans.putString("b64LicenseData", licenseData);

    Intent __activity = new Intent(context, CertActivity.class);
    __activity.putExtra("SOME_DATA", "txt");
    // Request code 12345 and the same target intent on every call, so FLAG_UPDATE_CURRENT updates
    // one shared PendingIntent instead of creating a new one.
    PendingIntent pendingIntent = PendingIntent.getActivity(context, 12345, __activity, PendingIntent.FLAG_UPDATE_CURRENT);
    trans.putParcelable("pendingActivity", pendingIntent);

    //요청한 앱의 PackageName
    trans.putString("clientPackageName", context.getPackageName());

    //결과를 전달받을 ResultReceiver
    trans.putBundle("resultReceiverBundle", resultReceiverBundle);

    //서비스에 전달할 Intent
    Intent requestIntent = new Intent();

    //요청할 대상 패키지 지정 (com.ahnlab.v3mobileplus)
    requestIntent.setPackage(targetPackage);

    // The passed bundle itself is modified and copied into the intent. Only the package is set
    // here; startAuthService or startAuthActivity add the component.
    requestIntent.putExtras(trans);

    return requestIntent;
  }


  void notifyError(int rcode, int status) {
    String message = errorMessage(status);

    Bundle dummy = new Bundle();
    dummy.putInt("resultCode", status);
    dummy.putString("resultMessage", message);

    // Exactly one callback is told, chosen in the order general, cert, info, list, result; if none
    // is set, the error is dropped.
    if(CallbackHolder.generalCallback != null)
      CallbackHolder.generalCallback.onStatus(rcode, status, message);
    else if (CallbackHolder.certCallback != null)
      CallbackHolder.certCallback.onCertResult(rcode, status, message, null, null, false);
    else if (CallbackHolder.infoCallback != null)
      CallbackHolder.infoCallback.onInfo(rcode, status, message, null, null, null);
    else if (CallbackHolder.listCallback != null)
      CallbackHolder.listCallback.onListResult(rcode, status, message, null);
    else if (CallbackHolder.resultCallback != null)
      CallbackHolder.resultCallback.onResult(new CertResult(rcode, status, message));
  }

  public void startRegistration(Context ctx, final CallbackHolder.ResultCallback resultCallback) {
    // The answer comes back through handleResult case 161 and is parsed from JSON.
    CallbackHolder.clearCallbacks();
    CallbackHolder.resultCallback = resultCallback;
    this.context = ctx;
    startAuthService(buildRequestIntent(new Bundle(), 161));
  }

  public void requestWithCert(@NonNull Context ctx, @NonNull JSONObject info, @NonNull final CallbackHolder.ResultCallback resultCallback) {
    CallbackHolder.clearCallbacks();
    CallbackHolder.resultCallback = resultCallback;
    this.context = ctx;
    Bundle bundle;
    bundle = new Bundle();
    try {
      // getString throws when userCert or userKey is missing. The error is then reported as
      // 140/1100 immediately and no request is sent.
      bundle.putString("userCert", info.getString("userCert"));
      bundle.putString("userKey", info.getString("userKey"));
      // The km pair is sent only when both parts are present.
      if (info.has("kmCert") && info.has("kmKey")) {
        bundle.putString("kmCert", info.getString("kmCert"));
        bundle.putString("kmKey", info.getString("kmKey"));
      }
    } catch (Exception e) {
      Log.e(logTag, "인증서 데이터 처리 중 오류가 발생했습니다 - " + e.toString());
      e.printStackTrace();
      resultCallback.onResult(new CertResult(140, 1100, "인증서 데이터 처리 중 오류가 발생했습니다"));
      return;
    }

    startAuthService(buildRequestIntent(bundle, 140));

  }

  public void execute(Context ctx, boolean update, final CallbackHolder.GeneralCallback generalCallback) {
    CallbackHolder.clearCallbacks();
    CallbackHolder.generalCallback = generalCallback;
    this.context = ctx;

    // The 133 version query is sent only when forced or when no version is cached. Otherwise the
    // callback runs synchronously with the cached version as the message.
    if(update || TextUtils.isEmpty(installedVersion)) {
      startAuthService(buildRequestIntent(new Bundle(), 133));
    } else {
      generalCallback.onStatus(133, 0, installedVersion);
    }
  }


  //생성된 Intent를 기반으로 MyPass Service를 요청
  void startAuthService(Intent intent) {
    /*
     * 앱 설치 확인
     */
    if (!isAppInstalled()) {
      // Pre-flight failures are reported with request code -1 through notifyError.
      notifyError(-1, 1103);
      return;
    }
    /*
     * 앱 활성화 확인
     */
    if (!isAppEnabled()) {
      notifyError(-1, 1111);
      return;
    }

    intent.setAction("com.dalronia.openpasscore.service.SKIntentService");
    // Relies on the package that buildRequestIntent already set to target the service class
    // explicitly.
    intent.setClassName(intent.getPackage(), "com.dalronia.openpasscore.service.SKIntentService");

    ComponentName svc;

    try {
      // From API 26 the service is started as a foreground service.
      if (Build.VERSION.SDK_INT >= 26) {
        svc = context.startForegroundService(intent);
      } else {
        svc = context.startService(intent);
      }
    } catch (IllegalStateException e) {
      Log.e(logTag, "startService throws an exception.");
      Log.e(logTag, e.toString());
      notifyError(-1, -1);
      return;
    }

    // A null component means no matching service, reported as 1110. Only a successful start begins
    // the roughly 6-second timeout.
    if (svc == null) {
      Log.e(logTag, "svc not found");
      notifyError(-1, 1110);
    } else {
      Log.i(logTag, "svc started");
      startTimeout();
    }
  }

  void startAuthActivity(Intent intent, int rcode) {
    /*
     * 앱 설치 확인
     */
    if (!isAppInstalled()) {
      // Same pre-flight checks as startAuthService, but failures carry the caller's request code.
      notifyError(rcode, 1103);
      return;
    }
    /*
     * 앱 활성화 확인
     */
    if (!isAppEnabled()) {
      notifyError(rcode, 1111);
      return;
    }

    intent.setClassName(intent.getPackage(), "com.dalronia.openpasscore.application.activity.ActivityTrans");
    intent.setAction(Intent.ACTION_VIEW);
    context.startActivity(intent);
  }

  // Release
  public void release(ImplType type) {

    // CERT and OTP both release the certificate bridge; FIDO refreshes and drops the status
    // checker.
    switch (type) {
      case CERT:
      case OTP:
        if(certImpl != null)
          certImpl.clear();
        certImpl = null;
        break;

      case FIDO:
        if(fidoImpl != null)
          fidoImpl.refresh();
        fidoImpl = null;
        break;
    }

    // Keys are cleared only after both parts are released. For example, release(CERT) while
    // fidoImpl is still set keeps the keys.
    if(context != null) {
      if(certImpl == null && fidoImpl == null)
        SecureSessionManager.getInstance().clearKeys(context, targetPackage);
    }
  }


  public void run(JSONObject param, final CallbackHolder.ResultCallback callback) {

    // Validation failures are reported synchronously: null param gives 1100, a missing bridge
    // 1108, and a missing requestCode or a put error -1.
    if(param == null) {
      Log.e(logTag, "[run] parameter is null");
      callback.onResult(new CertResult(-1, 1100, "parameter is null"));
      return;
    }
    if(certImpl == null) {
      Log.e(logTag, "[run] certImpl is null");
      callback.onResult(new CertResult(-1, 1108, "Not initialized"));
      return;
    }

    int requestCode;
    try {
      requestCode = param.getInt("requestCode");
      Log.i(logTag, "[run] request: "+requestCode);

      // param is changed in place, adding the logo settings restored from preferences.
      if(!TextUtils.isEmpty(logoUrl)) {
        param.put("logo_url", logoUrl);
        Log.i(logTag, "[run] logo url: "+logoUrl);
      }
      if(logoHeight > 0) {
        param.put("logo_height", logoHeight);
        Log.i(logTag, "[run] logo height: "+logoHeight);
      }
    } catch(Exception e) {
      String message = "[run] " + e.toString();
      Log.e(logTag, message);
      callback.onResult(new CertResult(-1, -1, message));
      return;
    }

    // Starts with a version check that uses the cache when possible. RunCallback then continues
    // with the actual request.
    execute(context, false, new RunCallback(this, callback, requestCode, param));

  }



  public byte[] processBytes(byte[] data) {

    // Returns null until certImpl exists; otherwise the bytes are signed by certImpl.compactSign.
    if(certImpl==null) {
      Log.e(logTag, "Not initialized");
      return null;
    }
    return certImpl.compactSign(data);
  }


  String errorMessage(int status) {
    String message;
    // Codes without a case here, such as 1108 or 1110, get the generic message.
    switch (status) {
      case 1100: //Parameter error
        message = "파라미터 오류입니다";
        break;
      case -1: //알수없는 상태값일 때
        message = "예상치 못한 오류가 발생했습니다. MyPass가 최신 버전으로 업데이트 되어 있는지 확인해주세요.";
        break;
      case 1103: //MyPass 앱이 설치되어 있지 않을 때
        message = "MyPass 앱이 미설치되어 있습니다.";
        break;
      case 1104: //MyPass 서비스 응답시간 초과일 때
        message = "MyPass 서비스 대기 시간이 오래 걸리고 있습니다.";
        break;
      case 1107: //MyPass 와 통신 중 오류일 때
        message = "MyPass와 통신 중 오류가 발생하였습니다.";
        break;
      case 1111: //MyPass 앱이 비활성화 되어 있을 때
        message = "MyPass 앱이 비활성화되어 있습니다.";
        break;
      case 1201: //마이패스 라이선스 검증에 실패하였습니다.
        message = "마이패스 라이선스 검증에 실패하였습니다";
        break;
      default:
        message =   "오류가 발생했습니다.";
        break;
    }
    return message;
  }
}
