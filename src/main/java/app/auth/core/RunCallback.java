/*
 * Continues run after execute reports the installed version: a successful status carries the
 * version string as its message. It checks compatibility for the saved request code, then starts
 * registration for 161 or a certificate request for 140. Any other code is signed and sent with
 * ReconnectCallback, which allows one reconnect.
 */
package app.auth.core;

import android.util.Log;

import app.cert.CallbackHolder;
import app.cert.CertResult;

import org.json.JSONObject;

class RunCallback implements CallbackHolder.GeneralCallback {
  final int requestCode;
  final JSONObject object;
  final CallbackHolder.ResultCallback resultCallback;

  final AuthClient client;

  RunCallback(AuthClient client, CallbackHolder.ResultCallback resultCallback, int requestCode, JSONObject object) {
    this.client = client;
    this.resultCallback = resultCallback;
    this.requestCode = requestCode;
    this.object = object;
  }

  @Override
  public void onStatus(int rcode, int status, String message) {
    try {
      if (status == 0) {
        Log.i(client.logTag, "[run] MyPass version: "+client.installedVersion);
        // Example: message "2.3.48" with request 161 fails the 2.3.49 minimum and returns 1110
        // without contacting the service.
        if(client.isVersionCompatible(message, requestCode)) {
          if(requestCode == 161) {
            client.startRegistration(client.context, resultCallback);
          } else if(requestCode == 140) {
            client.requestWithCert(client.context, object, resultCallback);
          } else {
            client.certImpl.signAndSend(object, new ReconnectCallback(this, requestCode));
          }
        } else {
          Log.i(client.logTag, "[run] Installed MyPass version is not compatible: "+client.installedVersion);
          resultCallback.onResult(new CertResult(requestCode, 1110, "MyPass를 업데이트 후 이용해주세요."));
        }
      } else {
        Log.e(client.logTag, "[run] MyPass version check failed");
        resultCallback.onResult(new CertResult(requestCode, status, message));
      }
    }catch (Exception e) {
      String m = "[run] " + e.toString();
      Log.e(client.logTag, m);
      resultCallback.onResult(new CertResult(requestCode, -1, m));
    }

  }
}
