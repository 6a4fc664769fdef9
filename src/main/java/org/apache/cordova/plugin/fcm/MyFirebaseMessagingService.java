package org.apache.cordova.plugin.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;

import org.apache.cordova.plugin.mpush.MPushHelper;

/**
 * Takes what the push service delivers: a message goes to MyBroadcastService (stored, receipt reported)
 * and to the page; a new token is flagged for registration (MPushPlugin regUser) and sent to the page.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        startService(message.toIntent().setClass(this, MyBroadcastService.class));
        FCMPlugin.sendPushPayload(new HashMap<String, Object>(message.getData()));
    }

    @Override
    public void onNewToken(String token) {
        MPushHelper.getInstance(this, "YOUR_PUSH_APP_ID", "https://push.example").setTokenRefreshed(true);
        FCMPlugin.sendTokenRefresh(token);
    }
}
