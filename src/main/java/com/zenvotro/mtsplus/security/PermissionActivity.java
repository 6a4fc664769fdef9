/*
 * Asks for only those permissions in the intent's "permissions" extra that
 * PermissionHelper.hasPermission reports as missing. It reports the outcome to a listener that
 * start stores in a static field. After the system prompt it checks the whole list again instead
 * of reading grantResults. With a deny message, the denial waits for the OK of a dialog that
 * cannot be cancelled. Each outcome finishes the activity before the listener is called.
 */
package com.zenvotro.mtsplus.security;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the permissions in the "permissions" extra that are not granted yet and tells
 * PermissionHelper's listener the outcome. A denial shows "deny_title"/"deny_message" first, when
 * given.
 */
public class PermissionActivity extends Activity {
    private static final int REQUEST_CODE = 10;
    /**
     * Static so that start can hand it over before the activity exists; each call to start
     * replaces it, and this class never clears it.
     */
    private static PermissionHelper.PermissionListener listener;

    public static void start(Context context, Intent intent, PermissionHelper.PermissionListener permissionListener) {
        listener = permissionListener;
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String[] permissions = getIntent().getStringArrayExtra("permissions");
        List<String> needed = new ArrayList<>();
        // The extra must be present, since a null array throws here.
        for (String permission : permissions) {
            if (!PermissionHelper.hasPermission(this, permission)) {
                needed.add(permission);
            }
        }
        // When all are already granted, the system is not asked and the listener hears of success
        // at once.
        if (needed.isEmpty()) {
            granted();
        } else {
            requestPermissions(needed.toArray(new String[0]), REQUEST_CODE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final List<String> denied = new ArrayList<>();
        // Checks the full original list again, so a permission left out of the request counts as
        // denied if it has since been revoked.
        for (String permission : getIntent().getStringArrayExtra("permissions")) {
            if (!PermissionHelper.hasPermission(this, permission)) {
                denied.add(permission);
            }
        }
        if (denied.isEmpty()) {
            granted();
            return;
        }
        CharSequence message = getIntent().getCharSequenceExtra("deny_message");
        // An absent or empty message skips the dialog and reports the denial at once.
        if (TextUtils.isEmpty(message)) {
            denied(denied);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getCharSequenceExtra("deny_title"))
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        denied(denied);
                    }
                })
                .show();
    }

    private void granted() {
        finish();
        if (listener != null) {
            listener.onPermissionGranted();
        }
    }

    private void denied(List<String> permissions) {
        finish();
        if (listener != null) {
            listener.onPermissionDenied(permissions);
        }
    }
}
