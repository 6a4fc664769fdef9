/*
 * Forwards certificate and signing actions from JavaScript to a MyPassBridge taken from the
 * hosting activity's sessionManager field. Each action passes the callback on to the bridge, which
 * replies through it. execute() returns true for every action name, so an unknown name produces
 * neither an invalid-action error nor a reply.
 */
package org.apache.cordova.plugin;

import android.content.Intent;

import com.zenvotro.mtsplus.CordovaApp;
import com.zenvotro.mtsplus.security.MyPassBridge;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/**
 * 인증 Plugin
 * 
 */
public class MyPassCertPlugin extends CordovaPlugin {

	private CordovaApp actThis;
	/**
	 * This field is public, and initialize() fills it only while it is still null, so a bridge
	 * assigned from outside beforehand is kept.
	 */
	public MyPassBridge myPassCertManager = null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

		if (action.equals("getSignedData")) {
			// Arguments come through opt getters, so missing entries arrive as 0 or empty strings
			// instead of throwing.
			myPassCertManager.requestSignWithRetry(args.optInt(0), args.optString(1), args.optString(2),
					args.optString(3), callbackContext);
		} else if (action.equals("getCertsInfo")) {
			myPassCertManager.getCertList(callbackContext);
		} else if (action.equals("exportCertToMyPass")) {
			myPassCertManager.getCertInfo(args.optString(0), callbackContext);
		} else if (action.equals("registerAuthTypeSetting")) {
			myPassCertManager.setAuthSettingPrimary(args, callbackContext);
		} else if (action.equals("removeAuthTypeSetting")) {
			myPassCertManager.setAuthSettingSecondary(args, callbackContext);
		} else if (action.equals("changeAuthTypeSetting")) {
			myPassCertManager.setAuthSettingTertiary(args, callbackContext);
		} else if (action.equals("clear")) {
			// The clear action calls release() and never uses callbackContext.
			myPassCertManager.release();
		}

		return true;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);

		actThis = (CordovaApp) cordova.getActivity();

		if (myPassCertManager == null)
			myPassCertManager = actThis.sessionManager;
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

}
