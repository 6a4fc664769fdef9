/*
 * Answers JavaScript requests for device identifiers. Each action calls one DeviceIdProvider
 * getter, made in initialize, with the first argument as a boolean flag, and sends back the string
 * it returns.
 */
package org.apache.cordova.plugin;

import com.zenvotro.mtsplus.security.DeviceIdProvider;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class DevicePlugin extends CordovaPlugin {

	public DeviceIdProvider deviceManager = null;

	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
    	String result = "";

		if(action.equals("getDeviceUniqueId")) {
			// optBoolean gives false when the first argument is missing or is not a boolean.
			result = deviceManager.getCombinedId(args.optBoolean(0));
		}
		else if(action.equals("getSerialNo")) {
			result = deviceManager.getQuaternaryId(args.optBoolean(0));
		}
		else if(action.equals("getDeviceId")) {
			result = deviceManager.getPrimaryId(args.optBoolean(0));
		}
		else if(action.equals("getIMEI")) {
			result = deviceManager.getFallbackId(args.optBoolean(0));
		}
		else if(action.equals("getIMSI")) {
			result = deviceManager.getSecondaryId(args.optBoolean(0));
		}
		else if(action.equals("getSimSerialNo")) {
			result = deviceManager.getQuinaryId(args.optBoolean(0));
		}
		else if(action.equals("getPhoneNo")) {
			result = deviceManager.getTertiaryId(args.optBoolean(0));
		}
		else if(action.equals("getWifiMac")) {
			result = deviceManager.getSenaryId(args.optBoolean(0));
		}
		else {
			// Unknown actions return true without a result, so their callback is never answered.
			return true;
		}

		callbackContext.success(result);
		return true;
    }

	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        
		// The provider is made once from the host activity and is kept if initialize runs again.
		if(deviceManager == null)
			deviceManager = new DeviceIdProvider(cordova.getActivity());
    }
}
