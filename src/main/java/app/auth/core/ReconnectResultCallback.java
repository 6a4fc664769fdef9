/*
 * Handles the reconnect handshake status. Status 0 resends the saved request with the caller's
 * callback directly, so a second failure is not retried. Any other status is reported with the
 * original request code.
 */
package app.auth.core;

import android.util.Log;

import app.cert.CallbackHolder;
import app.cert.CertResult;

class ReconnectResultCallback implements CallbackHolder.GeneralCallback {
  final ReconnectCallback reconnectCallback;

  ReconnectResultCallback(ReconnectCallback cb) {
    reconnectCallback = cb;
  }

  @Override
  public void onStatus(int i, int status, String message) {

    String m = "Reconnecting MyPass result: "+status+"/"+message;
    if(status == 0) {
      Log.i(reconnectCallback.runCallback.client.logTag, m);
      reconnectCallback.runCallback.client.certImpl.signAndSend(reconnectCallback.runCallback.object, reconnectCallback.runCallback.resultCallback);
    } else {
      Log.e(reconnectCallback.runCallback.client.logTag, m);
      reconnectCallback.runCallback.resultCallback.onResult(new CertResult(reconnectCallback.requestCode, status, message));
    }
  }
}
