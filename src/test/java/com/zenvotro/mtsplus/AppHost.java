package com.zenvotro.mtsplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.WebView;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.security.PermissionActivity;
import com.zenvotro.mtsplus.support.PermissionPrefs;
import com.zenvotro.mtsplus.support.PrefStore;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaBridge;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import keystore.AndroidKeyStoreProvider;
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
    private final HandlerThread bridgeThread = new HandlerThread("JavaBridge");
    private final List<CordovaApp> apps = new ArrayList<>();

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
        AndroidKeyStoreProvider.install();
        bridgeThread.start();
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
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        return host;
    }

    public CordovaApp start() {
        return start(new Intent(RuntimeEnvironment.getApplication(), CordovaApp.class));
    }

    public CordovaApp start(Intent intent) {
        controller = Robolectric.buildActivity(CordovaApp.class, intent).setup();
        app = controller.get();
        apps.add(app);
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
        Intent[] found = new Intent[1];
        waitFor(() -> (found[0] = nextPermissionIntent()) != null);
        Intent intent = found[0];
        String[] permissions = intent.getStringArrayExtra("permissions");
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, intent).setup().get();
        int[] results = new int[permissions.length];
        if (grant) {
            shadowOf(application).grantPermissions(permissions);
        } else {
            shadowOf(application).denyPermissions(permissions);
            java.util.Arrays.fill(results, -1);
        }
        if (activity.isFinishing()) {
            return; // nothing was asked: all were granted before
        }
        activity.onRequestPermissionsResult(10, permissions, results);
        idle();
        if (!grant) {
            // the deny message PermissionActivity shows (not a dialog some other run put up late)
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                Context context = dialog.getContext();
                while (context instanceof ContextWrapper && context != activity) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if (context == activity) {
                    ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
                }
            }
            idle();
        }
    }

    /** the next PermissionActivity started, passing over the other activities started before it */
    private static Intent nextPermissionIntent() {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && PermissionActivity.class.getName().equals(next.getComponent().getClassName())) {
                return next;
            }
        }
        return null;
    }

    public String loadedUrl() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    public WebView webView() {
        return (WebView) appView().getView();
    }

    public CordovaWebView appView() {
        return appView(app);
    }

    private static CordovaWebView appView(CordovaActivity activity) {
        try {
            Field field = CordovaActivity.class.getDeclaredField("appView");
            field.setAccessible(true);
            return (CordovaWebView) field.get(activity);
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
     * one exec call from the page, made as cordova.js makes it (on the web view's JavaBridge thread); returns
     * the encoded messages the app sends back at once
     */
    public String exec(String service, String action, String args) {
        String callbackId = service + (++callbackIds);
        AtomicReference<String> answer = new AtomicReference<>();
        AtomicBoolean done = new AtomicBoolean();
        new Handler(bridgeThread.getLooper()).post(() -> {
            try {
                answer.set(bridge.jsExec(secret, service, action, callbackId, args));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            } finally {
                done.set(true);
            }
        });
        waitFor(done::get);
        idle();
        return answer.get();
    }

    /** the messages (plugin results and JavaScript) the app has queued for the page since the last call */
    public String poll() {
        idle();
        return bridge.promptOnJsPrompt(origin, "0", "gap_poll:" + secret);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** runs the main looper until the condition holds (background threads post to it), at most 30 s */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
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

    /**
     * ends the run: its apps' update threads are let finish, and their page loads' timeouts cleared (Robolectric's
     * web view never finishes a load), so none puts a dialog up in a later run
     */
    public void close() {
        for (CordovaApp started : apps) {
            try {
                CordovaWebView view = appView(started);
                if (view != null && view.getEngine() instanceof SystemWebViewEngine) {
                    Field client = SystemWebViewEngine.class.getDeclaredField("client");
                    client.setAccessible(true);
                    ((CordovaWebViewEngine.Client) client.get(view.getEngine())).clearLoadTimeoutTimer();
                }
                Field field = CordovaApp.class.getDeclaredField("configLoader");
                field.setAccessible(true);
                Thread update = (Thread) field.get(started);
                if (update != null) {
                    update.join(30000);
                }
            } catch (ReflectiveOperationException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        bridgeThread.quit();
        server.close();
    }
}
