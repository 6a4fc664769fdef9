/*
 * Forwards chart commands from JavaScript to a ChartManager made in initialize, passing the
 * argument array unchanged. Only updateRealData answers its callback: it runs on Cordova's thread
 * pool and calls success after the update returns. Every other action sends no result. Any
 * exception is caught and printed, so execute returns true for every action name, whether known or
 * not.
 */
package org.apache.cordova.plugin;

import com.zenvotro.mtsplus.CordovaApp;
import com.zenvotro.mtsplus.security.ChartManager;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class ChartPlugin extends CordovaPlugin {
	private CordovaApp cordovaAct = null;
	private CordovaWebView cordovaWebView = null;
	/**
	 * Built once in initialize and used by every action, so execute depends on initialize having
	 * run first.
	 */
	private ChartManager chartManager = null;

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		cordovaWebView = webView;
		// The host activity must be a CordovaApp; otherwise this cast throws ClassCastException.
		cordovaAct = (CordovaApp) cordova.getActivity();
		if(chartManager == null)
			chartManager = new ChartManager(cordovaAct, webView);
	}

    @Override
    public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
    	// Catching Exception here covers every forwarded call, so a failing command is only
    	// printed and still returns true without a callback.
    	try{
	    	 if(action.equals("loadChartLayout")) {
	    		 chartManager.loadChartLayout(args);
	    	 }
	    	 else if (action.equals("bringToFront")) {
	    		 chartManager.bringToFront(args);
	    	 }
			 else if (action.equals("setAccrueName")) {
				 chartManager.setAccrueName(args);
			 }
			 else if (action.equals("setAccrueData")) {
				 chartManager.setAccrueData(args);
			 }
	    	 else if (action.equals("destroy")) {
	    		 chartManager.destroy(args);
	    	 }
	    	 else if (action.equals("setShowCrossLine")) {
	    		 chartManager.setShowCrossLine(args);
	    	 }
	    	 else if (action.equals("setLineColor")) {
	    		 chartManager.setLineColor(args);
	    	 }
	    	 else if (action.equals("setLoadChart")) {
	    		 chartManager.setLoadChart(args);
	    	 }
	    	 else if (action.equals("setSaveChart")) {
	    		 chartManager.setSaveChart(args);
	    	 }
	    	 else if (action.equals("setViewDataCount")) {
	    		 chartManager.setViewDataCount(args);
	    	 }
	    	 else if (action.equals("setDeleteIndicaBlock")) {
	    		 chartManager.setDeleteIndicaBlock(args);
	    	 }
	    	 else if (action.equals("setAddIndicaBlock")) {
	    		 chartManager.setAddIndicaBlock(args);
	    	 }
	    	 else if (action.equals("setStandardValue")) {
	    		 chartManager.setStandardValue(args);
	    	 }
	    	 else if (action.equals("setDataClear")) {
	    		 chartManager.setDataClear(args);
	    	 }
	    	 else if (action.equals("setVisibleUserGraph")) {
	    		 chartManager.setVisibleUserGraph(args);
	    	 }
	    	 else if (action.equals("setIsBaseLine")) {
	    		 chartManager.setIsBaseLine(args);
	    	 }
	    	 else if (action.equals("showChart")) {
	    		 chartManager.showChart(args);
	    	 }
	    	 else if (action.equals("hideChart")) {
	    		 chartManager.hideChart(args);
	    	 }
	    	 else if (action.equals("openDlg")) {
	    		 chartManager.openDlg(args);
	    	 }
	    	 else if (action.equals("updateOutputData")) {
	    		 chartManager.updateOutputData(args);
	    	 } 
	    	 else if (action.equals("updateRealData")) {
	    		 // Real-time updates run on Cordova's pool instead of the calling thread. execute
	    		 // returns before the update finishes, and the worker answers the callback.
	    		 cordova.getThreadPool().execute(new Runnable () {
					public void run() {
						try {
							// success is reached only if updateRealData returns normally; a
							// JSONException is printed and leaves the callback unanswered.
							chartManager.updateRealData(args);
							callbackContext.success();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
	    	 } 
	    	 else if (action.equals("setChartSize")) {
	    		 chartManager.setChartSize(args);
	    	 }
	    	 else if (action.equals("setCompareData")) {
	    		 chartManager.setCompareData(args);
	    	 }
	    	 else if (action.equals("setPeriod")) {
	    		 chartManager.setPeriod(args);
	    	 }
	    	 else if (action.equals("setSyncPeriodValueToChart")) {
	    		 chartManager.setSyncPeriodValueToChart(args);
	    	 }
	    	 else if (action.equals("getComparePopupData")) {
	    		 chartManager.getComparePopupData(args);
	    	 }
	    	 else if (action.equals("setCompareArrayFromPopup")) {
	    		 chartManager.setCompareArrayFromPopup(args);
	    	 }
	    	 else if (action.equals("setMarketCategory")) {
	    		 chartManager.setMarketCategory(args);
	    	 }
	    	 else if (action.equals("setMarketData")) {
	    		 chartManager.setMarketData(args);
	    	 }
	    	 else if (action.equals("toast")) {
	    		 chartManager.toast(args);
	    	 }
	    	 else if (action.equals("destroyAll")) {
	    		 chartManager.destroyAll(args);
	    	 }
	    	 else if (action.equals("setChartColorInfos")) {
	    		 chartManager.setChartColorInfos(args);
	    	 }
	     } catch (Exception e) {
	    	e.printStackTrace();
	     }
         // true is returned even for unknown action names, so JavaScript never gets an
         // invalid-action error from this plugin.
         return true;
    }
}
