/*
 * Runs a root check on the main thread at once and then once a minute. Each check posts the next
 * one only while DeviceInfo.isRooted is not "y". The first rooted result shows the integrity error
 * dialog and ends the repeats.
 */
package com.zenvotro.mtsplus.security;

import android.os.Handler;
import android.os.Looper;

import com.hygood.mtsplus.R;
import com.melnorel.deviceauth.zenvotro.DeviceInfo;
import com.zenvotro.mtsplus.CordovaApp;
import com.zenvotro.mtsplus.support.ErrorDialog;

/**
 * Watches the device's integrity while the app runs: a rooted device (DeviceInfo.isRooted) gets the
 * error dialog, whose OK ends the app.
 */
public class DeviceIntegrityMonitor {
    private static final long CHECK_INTERVAL_MS = 60 * 1000;

    private final CordovaApp app;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            if ("y".equals(DeviceInfo.isRooted())) {
                new ErrorDialog(app, app, R.string.title_err, R.string.err_integrity).show();
                return;
            }
            handler.postDelayed(this, CHECK_INTERVAL_MS);
        }
    };

    public DeviceIntegrityMonitor(CordovaApp app) {
        this.app = app;
    }

    public void startMonitoring() {
        // A check already waiting is dropped first, so calling start again never runs two chains
        // of checks side by side.
        handler.removeCallbacks(check);
        handler.post(check);
    }
}
