/*
 * Bridges push notifications and Firebase analytics between native Android code and the JavaScript
 * of a Cordova web view. Static methods such as sendPushPayload, sendTokenRefresh and
 * touchNotification can be called from other native code. They push data into the page by running
 * JavaScript callbacks named in static fields, through the web view that initialize stores in
 * gWebView. A payload that cannot be delivered because the page is not ready is held in lastPush
 * until the page calls the registerNotification action, which replays it. execute dispatches the
 * page's actions, and the token and topic work answers the CallbackContext later from another
 * thread.
 */
package org.apache.cordova.plugin.fcm;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.plugin.mpush.MPushHelper;
import org.json.JSONArray;
import org.json.JSONObject;

public class FCMPlugin extends CordovaPlugin {
    private static final String TAG = "chiron FCMPlugin";

    /**
     * Shared by all plugin instances and static callers; it is set in initialize and cleared in
     * onDestroy, so static senders can find it null.
     */
    public static CordovaWebView gWebView;
    public static String notificationCallBack = "PushManager.onNotificationReceived";
    public static String tokenRefreshCallBack = "PushManager.onTokenRefreshReceived";
    /**
     * Starts true, so pushes go straight to the page until onDestroy turns it off;
     * registerNotification turns it back on.
     */
    public static Boolean notificationCallBackReady = true;
    /**
     * Holds only the most recent undelivered payload, so a newer one overwrites an older one.
     */
    public static Map<String, Object> lastPush = null;

    public static MPushHelper mpushHelper = null;

    private Intent intent = null;

	GAManager analyticsManager = null;

    /**
     * Serializes the map as the callback's argument; for example, {title=Hi} becomes
     * javascript:PushManager.onNotificationReceived({"title":"Hi"}). With no web view set, the
     * payload is dropped without being saved. If the page is not ready or sending throws, the
     * payload is kept in lastPush for registerNotification to replay.
     */
    public static void sendPushPayload(Map<String, Object> newPush) {
        LOG.d(TAG, "==> sendPushPayload");
        if (gWebView == null) {
            return;
        }
        try {
            JSONObject jo = new JSONObject();

            Set<String> keys = newPush.keySet();
            for (String key : keys) {
                jo.put(key, newPush.get(key));
            }

            String callBack = "javascript:" + notificationCallBack + "(" + new JSONObject(newPush).toString() + ")";

            if (notificationCallBackReady && gWebView != null) {
                gWebView.sendJavascript(callBack);
            } else {
                LOG.d(TAG, "\tView not ready. SAVED NOTIFICATION: " + callBack);
                lastPush = newPush;
            }
        } catch (Exception e) {
            LOG.d(TAG, "\tERROR sendPushToView. SAVED NOTIFICATION: " + e.getMessage());
            lastPush = newPush;
        }
    }

    /**
     * Wraps the token in single quotes as a JavaScript string literal. If gWebView is null, the
     * call throws inside the try and is only logged, and nothing resends the token.
     */
    public static void sendTokenRefresh(String instanceId) {
        LOG.d(TAG, "==> sendRefreshToken");
        try {
            String callBack = "javascript:" + tokenRefreshCallBack + "('" + instanceId + "')";
            gWebView.sendJavascript(callBack);
        } catch (Exception e) {
            LOG.d(TAG, "\tERROR sendRefreshToken: " + e.getMessage());
        }
    }

    /**
     * Copies a tapped notification's intent extras into a map and forwards it through
     * sendPushPayload, ignoring intents with no extras. Before delivery it removes the pending hot
     * message from the MPushHelper singleton.
     */
    public static void touchNotification(Intent intent) {
        Bundle extras = intent.getExtras();

        if (extras == null) {
            return;
        }

        Map<String, Object> data = new HashMap<>();
        for (String key : extras.keySet()) {
            data.put(key, extras.get(key));
        }

		MPushHelper mPushHelper = MPushHelper.getInstance();
		mPushHelper.removeHotMessage();

        sendPushPayload(data);
    }


    /**
     * Returns true for every recognized action. It returns false for an unknown action, or when an
     * exception escapes a branch, after reporting the error to the callback. Actions that post a
     * Runnable return true at once and answer the callback later from that thread.
     */
    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
        LOG.d(TAG, "==> action: " + action);
        try {
            if (action.equals("ready")) {
                callbackContext.success();

            } else if (action.equals("getToken")) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {

                        	FirebaseInstanceId.getInstance().getToken();

							String instanceId = FirebaseInstanceId.getInstance().getToken();
							callbackContext.success(instanceId);
                        } catch (Exception e) {
                            callbackContext.error(e.getMessage());
                        }
                    }
                });

            } else if (action.equals("registerNotification")) {
                // Set before the replay is posted, so the replayed payload and any later ones go
                // straight to the page.
                notificationCallBackReady = true;
                cordova.getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        if (lastPush != null) {
                            // lastPush is cleared before the resend, so a failed resend saves the
                            // payload again instead of leaving a stale copy.
                            Map<String, Object> pending = lastPush;
                            lastPush = null;
                            sendPushPayload(pending);
                        }

                        callbackContext.success();
                    }
                });


            } else if (action.equals("subscribeToTopic")) {
                // Topic calls run on Cordova's thread pool; a missing topic argument makes
                // args.getString(0) throw, and that is reported through error.
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                            FirebaseMessaging.getInstance().subscribeToTopic(args.getString(0));
                            callbackContext.success();
                        } catch (Exception e) {
                            callbackContext.error(e.getMessage());
                        }
                    }
                });
            } else if (action.equals("unsubscribeFromTopic")) {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        try {
                        	FirebaseMessaging.getInstance().unsubscribeFromTopic(args.getString(0));
                            callbackContext.success();
                        } catch (Exception e) {
                            callbackContext.error(e.getMessage());
                        }
                    }
                });
            }else if (action.equals("setUserProperty")) {
				String name  = args.optString(0);
				String value = args.optString(1);
				// The analytics wrapper is created on the first analytics action and reused by
				// later ones.
				if( analyticsManager == null ) {
					analyticsManager = new GAManager(cordova.getActivity());
				}
				analyticsManager.setUserProperty(name, value);
				callbackContext.success();
			} else if (action.equals("logEvent")) {
				String eventName = args.optString(0);
				JSONObject params = args.optJSONObject(1);
				if( analyticsManager == null ) {
					analyticsManager = new GAManager(cordova.getActivity());
				}
				analyticsManager.logEvent(eventName, params);
				callbackContext.success();
			} else if (action.equals("setUserId")) {
				String userid = args.optString(0);
				if( analyticsManager == null ) {
					analyticsManager = new GAManager(cordova.getActivity());
				}
				analyticsManager.setUserId(args.optString(0));
				callbackContext.success();
			}else {
                callbackContext.error("Method not found");
                return false;
            }
        } catch (Exception e) {
            LOG.d(TAG, "ERROR: onPluginAction: " + e.getMessage());
            callbackContext.error(e.getMessage());
            return false;
        }

        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
            }
        });
        cordova.getActivity().runOnUiThread(new Runnable() {
            public void run() {
            }
        });

        return true;
    }

    @Override
    public void onPause(boolean multitasking) {
    }

    @Override
    public void onResume(boolean multitasking) {
    }


    @Override
    public void onDestroy() {
        // After this, sendPushPayload returns early because gWebView is null, and sendTokenRefresh
        // only logs an error.
        this.gWebView = null;

        FCMPlugin.notificationCallBackReady = false;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        // Basic args
        String PUSH_APPID = "YOUR_PUSH_APP_ID";
        LOG.d(TAG, "==> initialize PUSH_APPID: " + PUSH_APPID);

        // Set CordovaWebView
        FCMPlugin.gWebView = webView;

        // Initializing MpushHelper Instance
        MPushHelper mPushHelper = MPushHelper.getInstance(cordova.getActivity(), PUSH_APPID, "https://push.example");
        // Stored statically so code running outside this instance can reach the helper built with
        // the activity.
        mpushHelper = mPushHelper;

        this.intent = cordova.getActivity().getIntent();

    }
}
