/*
 * Stand-in for Firebase's instance id (a push service, not served). The token is one random id kept per
 * install in the app's preferences; when it is first made, it is handed to the app's messaging service
 * (the service that takes com.google.firebase.MESSAGING_EVENT) as a new token, as the push service does.
 */
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        Context context = ActivityThread.currentApplication();
        SharedPreferences prefs = context.getSharedPreferences("firebase_iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("token", token).commit();
            ResolveInfo service = context.getPackageManager().resolveService(
                    new Intent(FirebaseMessagingService.MESSAGING_EVENT).setPackage(context.getPackageName()), 0);
            if (service != null) {
                context.startService(new Intent(FirebaseMessagingService.NEW_TOKEN)
                        .setClassName(context.getPackageName(), service.serviceInfo.name).putExtra("token", token));
            }
        }
        return token;
    }
}
