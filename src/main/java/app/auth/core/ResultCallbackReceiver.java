/*
 * Forwards each result this ResultReceiver gets to one settable listener; results that arrive
 * while no listener is set are dropped, and setListener replaces any earlier listener.
 */
package app.auth.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class ResultCallbackReceiver extends ResultReceiver {

    private ResultListener listener;

    public interface ResultListener {
        void onResult(int resultCode, Bundle data);
    }

    public ResultCallbackReceiver(Handler handler) {
        super(handler);
    }

    public void setListener(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        if (listener != null) {
            listener.onResult(resultCode, resultData);
        }
    }
}
