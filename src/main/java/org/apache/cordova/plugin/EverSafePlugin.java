/*
 * Connects JavaScript to an EversafeTokenHelper made in initialize, which handles token requests
 * and relaunches. execute never uses the Cordova callback. In emergency mode the result is pushed
 * to the page as a script call instead.
 */
package org.apache.cordova.plugin;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.CordovaApp;
import com.zenvotro.mtsplus.security.EversafeTokenHelper;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class EverSafePlugin extends CordovaPlugin {

	private CordovaApp cordovaAct = null;
	private CordovaWebView cordovaWebView = null;
	private EversafeTokenHelper esManager = null;
	
	@Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
		String arg1;
		String arg3;
		
		// While eversafeEmergency is set, every action, whatever its name, returns empty session and
		// token values plus the emergency string, and esManager is not used.
		if(cordovaAct.eversafeEmergency)
		{
			arg1 = "";
			arg3 = "";
			// Calls EverSafeManager.getSessionIdAndTokenDone on the page, with the es_emergency
			// resource string placed between the two empty values.
			webView.sendJavascript("EverSafeManager.getSessionIdAndTokenDone('" + arg1 + "', '" + cordovaAct.getString(R.string.es_emergency) + "', '" + arg3 + "');");			
		}
		else if(action.equals("getSessionIdAndTokenTask"))
		{
			esManager.requestToken();			
		}
		else if(action.equals("relaunch"))
		{
			esManager.relaunch2();
		}
		else
		{
			// Returning false lets Cordova report an invalid action for any name other than the
			// two handled ones.
			return false;
			
		}
         
        return true;
    }
	
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView){
		super.initialize(cordova, webView);
		cordovaWebView = webView;
		// cordovaAct must be set here before execute reads its eversafeEmergency flag.
		cordovaAct = (CordovaApp) cordova.getActivity();
		if(esManager == null)
			esManager = new EversafeTokenHelper(cordovaAct, webView);
	}

}
