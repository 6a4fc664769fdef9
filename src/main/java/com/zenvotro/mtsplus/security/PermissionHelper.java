/*
 * Collects the permissions, listener and denial texts through chained setters, then
 * requestPermissions either reports them granted at once or hands everything to PermissionActivity
 * in an intent. setPermissionListener and setPermissions must be called before requestPermissions,
 * which throws otherwise.
 */
package com.zenvotro.mtsplus.security;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.List;
import java.util.Map;

/**
 * <pre>
 * Description 사용자 권한 동적 획득 Builder
 * </pre>
 */
public class PermissionHelper {

    private PermissionListener listener;
    private String[] permissions;
    private CharSequence denyTitle;
    private CharSequence denyMessage;

    private Context context;
    /**
     * Passed to PermissionActivity as the "temp" extra; false unless the caller changes it.
     */
    public boolean tempRequest;

    public PermissionHelper(Context context) {
        this.context = context;
        this.tempRequest = false;
    }

    /** 권한 획득 여부 */
    public static boolean hasPermission(Context context, @NonNull String permisson) {
        // True only when the given permission is currently granted for this context.
        return ContextCompat.checkSelfPermission(context, permisson) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * 권한 요청
     */
    public void requestPermissions() {
        // Both checks run before the OS version test, so a missing listener or permission list
        // throws even on versions where nothing would be asked.
        if (this.listener == null) {
            throw new IllegalArgumentException("You must setPermissionListener()");
        }
        if (isEmpty(this.permissions)) {
            throw new IllegalArgumentException("You must setPermissions()");
        }

        // Under marshmallow
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Versions below M do not use runtime permissions, so the listener hears a grant
            // without any check.
            this.listener.onPermissionGranted();
            return;
        }

        Intent intent = new Intent(this.context, PermissionActivity.class);
        intent.putExtra("permissions", this.permissions);
        intent.putExtra("deny_title", this.denyTitle);
        intent.putExtra("deny_message", this.denyMessage);
        intent.putExtra("temp", this.tempRequest);

        // FLAG_ACTIVITY_NEW_TASK allows an activity to be started from a context that is not an
        // Activity, such as an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_USER_ACTION);

        PermissionActivity.start(this.context, intent, this.listener);
    }

    /**
     * Returns true for null, a String that is blank after trim, an empty Map or List, or an empty
     * array of objects. Any other value is never empty, including a non-empty array or an unlisted
     * type such as a Set; for example, "  " gives true and new String[]{"a"} gives false.
     */
    public static boolean isEmpty(Object argParam) {
        boolean result = false;

        if (argParam == null) {
            result = true;
        } else if (argParam instanceof String && ((String)argParam).trim().length() == 0) {
            result = true;
        } else if (argParam instanceof Map<?, ?>) {
            result = ((Map<?, ?>)argParam).isEmpty();
        } else if (argParam instanceof List<?>) {
            result = ((List<?>)argParam).isEmpty();
        } else if (argParam instanceof Object[]) {
            result = ((Object[])argParam).length == 0 ? true : false;
        }

        return result;
    }

    public PermissionHelper setDenyMessage(CharSequence denyMessage) {
        this.denyMessage = denyMessage;
        return this;
    }

    public PermissionHelper setDenyTitle(CharSequence denyTitle) {
        this.denyTitle = denyTitle;
        return this;
    }

    public PermissionHelper setPermissionListener(PermissionListener listener) {
        this.listener = listener;
        return this;
    }

    public PermissionHelper setPermissions(String... permissions) {
        this.permissions = permissions;
        return this;
    }

    public interface PermissionListener {
        void onPermissionGranted();

        void onPermissionDenied(List<String> deniedPermissions);
    }
}
