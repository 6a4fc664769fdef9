/*
 * Wraps FirebaseAnalytics for the plugin's analytics actions, and does nothing when the event
 * name, user id or property name is null or empty.
 */
package org.apache.cordova.plugin.fcm;

import android.app.Activity;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.zenvotro.mtsplus.CordovaApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GAManager {

	private final CordovaApp actThis;
	private FirebaseAnalytics mFirebaseAnalytics;

	public GAManager(Activity act) {
		// The cast throws ClassCastException unless the activity passed in is a CordovaApp.
		actThis = ((CordovaApp) act);
		if (mFirebaseAnalytics == null) {
			mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.actThis);
		}
	}

	public void logEvent(String eventName, JSONObject params) {

		Bundle bundle = new Bundle();

		if (eventName == null || eventName.equals("")) {
			return;
		}

		// An event with no parameters is logged with a null bundle. Otherwise each value is added
		// as a string read with getString, and a value whose read throws is skipped after its
		// stack trace is printed.
		if(params == null || params.length() == 0) {
			bundle = null;
		} else {
			JSONArray names = params.names();
			for(int i=0; i<names.length(); i++) {
				try {
					String key = names.getString(i);
					bundle.putString(key, params.getString(key));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	public void setUserId(String userId) {

		if (userId == null || userId.equals("")) {
			return;
		}

		mFirebaseAnalytics.setUserId(userId);
	}

	public void setUserProperty(String property, String value) {

		if (property == null || property.equals("")) {
			return;
		}

		mFirebaseAnalytics.setUserProperty(property, value);
	}
}
