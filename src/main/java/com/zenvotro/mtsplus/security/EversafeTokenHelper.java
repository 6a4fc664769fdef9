/*
 * Requests a verification token from the Eversafe library and delivers it to the page through the
 * JavaScript call EverSafeManager.getSessionIdAndTokenDone. Results 0 to 3 deliver the token,
 * result 4 delivers an empty token, and result -1 delivers nothing. Any other result retries, up
 * to three tries in all.
 */
package com.zenvotro.mtsplus.security;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.EversafeHelper;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;

public class EversafeTokenHelper {
	private CordovaWebView webView;
	
	public EversafeTokenHelper(Activity activity, CordovaWebView webView) {
		new ArrayList<String>();
		this.webView = webView;
	}
	
	public void requestToken() {
		// Passing 0 makes the first task count itself as attempt 1.
		new TokenRequestTask(0).execute();
	}
	
	/**
	 * Token 요청 Task
	 *
	 */
	private class TokenRequestTask extends EversafeHelper.GetVerificationTokenTask {
		/**
		 * The number of this try, starting at 1, and each retry builds its task from it.
		 */
		int attempts;
		
		TokenRequestTask(int attempts) {
			super();
			
			this.attempts = attempts + 1;
			setTimeout(10000);
		}

		@Override
		public void onAction(byte[] ts, String _token, int _result) {
			LOG.d("chiron", "EVERSAFE GET TOKEN result: " + _result);
			
			switch (_result) {
	            case -1:
	                // Result -1 sends nothing to the page, so the JavaScript side gets no
	                // completion call.
	                break;
		        case 0:
		            webView.sendJavascript("EverSafeManager.getSessionIdAndTokenDone('', '" + _token + "', '');");
		            break;
	            case 1:
	                webView.sendJavascript("EverSafeManager.getSessionIdAndTokenDone('', '" + _token + "', '');");
	                break;
	            case 2:
	                webView.sendJavascript("EverSafeManager.getSessionIdAndTokenDone('', '" + _token + "', '');");
	                break;
	            case 3:
	                webView.sendJavascript("EverSafeManager.getSessionIdAndTokenDone('', '" + _token + "', '');");
	                break;

	            case 4:
	            	webView.sendJavascript("EverSafeManager.getSessionIdAndTokenDone('', '', '');");
	                break;

	            default:
	                // 토큰생성 실패
	            	System.out.println("RESULT_FAIL : " + attempts);
	            	// For example, a failure at attempts 1 or 2 schedules a retry as attempts 2 or
	            	// 3. A failure at attempts 3 stops and reports an empty token, so at most
	            	// three requests are made.
	            	if(attempts != 3) {
	            		System.out.println("execute ==============================");
	            		// The retry is posted 10 ms later through a Handler on the calling
	            		// thread's looper, rather than being started inside this callback.
	            		new Handler().postDelayed(new Runnable() {
	    	    			@Override
	    	    			public void run() {
	    	    				new TokenRequestTask(attempts).execute();
	    	    			}
	    	    		}, 10);
	            	} else {
	            		System.out.println("MAX_TRY =================================");
		            	webView.sendJavascript("EverSafeManager.getSessionIdAndTokenDone('', '', '');");
	            	}
	            	break;
            }
		}
	}
	
	public void relaunch2() {
		EversafeHelper.getInstance().relaunch();
	}
}
