package org.apache.cordova.plugin;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.CordovaApp;
import com.zenvotro.mtsplus.security.TokenRequester;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/**
 * NFTF 이벤트 핸들러 Plugin
 * 
 */
public class NFTFPlugin extends CordovaPlugin {

	private CordovaApp cordovaAct = null;
	private CordovaWebView cordovaWebView = null;
	private TokenRequester nftfManager = null;
	
	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

				// While isEversafeEmergency() is true, every action, including unknown ones, only
				// calls getSessionIdAndTokenDone with es_emergency as the middle argument. The
				// resource is placed inside a single-quoted literal, so it must contain no single
				// quote.
				if (cordovaAct.isEversafeEmergency()) {
					webView.sendJavascript("NFTFManager.getSessionIdAndTokenDone('', '" + cordovaAct.getString(R.string.es_emergency) + "', '');");
					return true;
				}

				if (action.equals("getSessionIdAndTokenTask")) { // 세션ID 생성
					nftfManager.requestToken();

				} else if (action.equals("relaunch")) { // 재기동
					nftfManager.relaunchEversafe();

				} else {
					// Unknown actions return false only when the check above did not answer.
					return false;
				}

				return true;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		cordovaWebView = webView;
		cordovaAct = (CordovaApp) cordova.getActivity();
		// Created once per plugin instance and bound to this webView.
		if (nftfManager == null) {
			nftfManager = new TokenRequester(cordovaAct, webView);
		}
	}
}
