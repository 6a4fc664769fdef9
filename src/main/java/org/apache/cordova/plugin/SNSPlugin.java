/*
 * Sends a feed link built from three string arguments through a KakaoFeedSender created from the
 * web view's context. Only the kakaoLink action does anything, and execute() returns true without
 * using the callback for any action name.
 */
package org.apache.cordova.plugin;

import android.content.Intent;

import com.zenvotro.mtsplus.security.KakaoFeedSender;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class SNSPlugin extends CordovaPlugin {

	public KakaoFeedSender snsManager = null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		if (action.equals("kakaoLink")) {
			snsManager.sendFeedLink(args.optString(0), args.optString(1), args.optString(2));
		}

		return true;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		// The sender is created once, and one already assigned to the public field is kept.
		if (snsManager == null) {
			snsManager = new KakaoFeedSender(webView.getContext());
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
