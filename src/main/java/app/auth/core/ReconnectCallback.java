/*
 * Receives the final result of a sign request started by RunCallback. A result with request code
 * 9000 and a non-zero status triggers one reconnect, handled by ReconnectResultCallback. Any other
 * result passes straight to the caller.
 */
package app.auth.core;

import android.util.Log;

import app.cert.CallbackHolder;
import app.cert.CertResult;

class ReconnectCallback implements CallbackHolder.ResultCallback {
  final RunCallback runCallback;
  final int requestCode;

  ReconnectCallback(RunCallback runCallback, int requestCode) {
    this.runCallback = runCallback;
    this.requestCode = requestCode;
  }

  @Override
  public void onResult(CertResult result) {
    int status = result.getResultCode();
    if (result.getRequestCode() == 9000 && status != 0) {
      if (runCallback.client.reconnect(new ReconnectResultCallback(this)) != 0) {
        Log.e(runCallback.client.logTag, "Reconnecting MyPass failed");
        runCallback.resultCallback.onResult(new CertResult(requestCode, -1, "요청하신 서비스 처리에 실패하였습니다."));
      }
    } else {
      runCallback.resultCallback.onResult(result);
    }
  }
}
