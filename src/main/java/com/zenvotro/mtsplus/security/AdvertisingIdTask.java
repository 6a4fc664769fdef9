/*
 * Looks up the device's advertising id on a background thread through AdvertisingIdClient and
 * passes the result, or null if the lookup failed, to a Callback on the main thread. Callers start
 * it with execute2 so that the task runs on the shared thread pool.
 */
package com.zenvotro.mtsplus.security;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.zenvotro.mtsplus.support.Callback;

public class AdvertisingIdTask extends AsyncTask <Void, Void, String> {
    private Callback callback;
    private Context context;

    public  AdvertisingIdTask(Context context, Callback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        String advertisingId = null;

        // Any exception from the lookup leaves advertisingId null, so the callback then receives
        // null instead of the task failing.
        try {
            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            advertisingId = adInfo.getId();
        } catch (Exception e) {
            // ignored
        }

        return advertisingId;
    }

    public void execute2() {
        // On HONEYCOMB and later, plain execute() runs tasks one at a time, so the thread pool
        // executor keeps this lookup from waiting behind other AsyncTasks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        else
            execute();
    }

    @Override
    protected void onPostExecute(String result) {
        // onPostExecute runs on the main thread, and a null callback just drops the result.
        if (callback != null)
            callback.invoke(result);

    }
}
