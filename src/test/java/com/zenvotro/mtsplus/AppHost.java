package com.zenvotro.mtsplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.security.PermissionActivity;
import com.zenvotro.mtsplus.support.PermissionPrefs;
import com.zenvotro.mtsplus.support.PrefStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import updateserver.UpdateServer;

/**
 * The host's part of a run under Robolectric: starts CordovaApp against the update server stand-in, answers
 * the privilege dialog and the permission request as a user would, and plays the page's side of the
 * Cordova bridge (exec calls as cordova.js sends them, and the messages the app sends back).
 */
public class AppHost {
    public final UpdateServer server;
    public ActivityController<CordovaApp> controller;
    public CordovaApp app;
    private CordovaBridge bridge;
    private String origin;
    private int secret;
    private int callbackIds;

    public AppHost(File serverRoot) throws Exception {
        // the app's singletons keep the first context they are given: a new run starts without them
        for (Class<?> holder : new Class<?>[] {PermissionPrefs.class, PrefStore.class}) {
            Field field = holder.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field dialog = CordovaApp.class.getDeclaredField("progressDialog");
        dialog.setAccessible(true);
        dialog.set(null, null);
        server = new UpdateServer(serverRoot, 0, "3.32.0");
        server.install();
    }

    /** a whole start (grant given, page loaded, bridge open) against a server knowing this app version, no patches */
    public static AppHost launch(File serverRoot) throws Exception {
        new File(serverRoot, "3_32_0").mkdirs();
        AppHost host = new AppHost(serverRoot);
        host.start();
        host.answerPrivilegeDialog(true);
        host.answerPermissions(true);
        waitFor(() -> host.loadedUrl() != null);
        host.openBridge();
        return host;
    }

    public CordovaApp start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), CordovaApp.class));
    }

    public CordovaApp start(Intent intent) {
        controller = Robolectric.buildActivity(CordovaApp.class, intent).setup();
        app = controller.get();
        return app;
    }

    /** presses OK (or Cancel) on the privilege dialog, once it shows */
    public void answerPrivilegeDialog(boolean ok) {
        waitFor(() -> app.getFragmentManager().findFragmentByTag("textProgress") != null);
        DialogFragment dialog = (DialogFragment) app.getFragmentManager().findFragmentByTag("textProgress");
        dialog.getView().findViewById(ok ? R.id.preOK : R.id.preCancel).performClick();
        idle();
    }

    /** answers the permission request that PermissionActivity makes */
    public void answerPermissions(boolean grant) {
        Application application = RuntimeEnvironment.getApplication();
        waitFor(() -> peekPermissionIntent() != null);
        Intent intent = shadowOf(application).getNextStartedActivity();
        String[] permissions = intent.getStringArrayExtra("permissions");
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        int[] results = new int[permissions.length];
        if (grant) {
            shadowOf(application).grantPermissions(permissions);
        } else {
            shadowOf(application).denyPermissions(permissions);
            java.util.Arrays.fill(results, -1);
        }
        activity.onRequestPermissionsResult(10, permissions, results);
        idle();
        if (!grant) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
    }

    private Intent peekPermissionIntent() {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        return next != null && PermissionActivity.class.getName().equals(next.getComponent().getClassName()) ? next : null;
    }

    public String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    public WebView webView() {
        return (WebView) appView().getView();
    }

    public CordovaWebView appView() {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** opens the bridge as cordova.js does on the loaded page */
    public void openBridge() throws Exception {
        Field field = SystemWebViewEngine.class.getDeclaredField("bridge");
        field.setAccessible(true);
        bridge = (CordovaBridge) field.get(appView().getEngine());
        origin = loadedUrl();
        secret = Integer.parseInt(bridge.promptOnJsPrompt(origin, "", "gap_init:0"));
    }

    /**
     * one exec call from the page, made as cordova.js makes it (on the JavaScript bridge's thread); returns
     * the encoded messages the app sends back at once
     */
    public String exec(String service, String action, String args) {
        String callbackId = service + (++callbackIds);
        String[] answer = new String[1];
        Thread bridgeThread = new Thread(() -> {
            try {
                answer[0] = bridge.jsExec(secret, service, action, callbackId, args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, "JavaBridge");
        bridgeThread.start();
        waitFor(() -> !bridgeThread.isAlive());
        idle();
        return answer[0];
    }

    /** the messages (plugin results and JavaScript) the app has queued for the page since the last call */
    public String poll() {
        idle();
        return bridge.promptOnJsPrompt(origin, "0", "gap_poll:" + secret);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds (background threads post to it), at most 10 s */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void close() {
        server.close();
    }
}
