/*
 * Stand-in for Firebase's received message (a push service, not served): the extras the push came with.
 */
package com.google.firebase.messaging;

import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** the sender's data fields: every extra but the push service's own (gcm.*, google.*) */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("gcm.") && !key.startsWith("google.")) {
                data.put(key, String.valueOf(extras.get(key)));
            }
        }
        return data;
    }

    /** an intent holding all the extras, the push service's included */
    public Intent toIntent() {
        return new Intent().putExtras(extras);
    }
}
