/*
 * Obtains a verification token through EversafeHelper's GetVerificationTokenTask and sends the
 * result to the page by calling NFTFManager.getSessionIdAndTokenDone through the Cordova web view.
 * requestToken starts the first attempt, and result codes that the task does not recognize start
 * further attempts until three have failed.
 */
package com.zenvotro.mtsplus.security;

import android.app.Activity;
import android.os.Handler;

import java.util.ArrayList;

import kr.co.zalvevik.eversafe.EversafeHelper;

import org.apache.cordova.CordovaWebView;

public class TokenRequester {

	private CordovaWebView webView;

	public TokenRequester(Activity activity, CordovaWebView webView) {
		ArrayList activityList = new ArrayList();
        this.webView = webView;
	}
	
	public void requestToken() {
		new RetryTokenTask(0).execute();
	}
	
	public void relaunchEversafe() {
		EversafeHelper.getInstance().relaunch();
	}

    private class RetryTokenTask extends EversafeHelper.GetVerificationTokenTask {

        int tryCount;

        RetryTokenTask(int tryCount) {
            // The count is stored one higher than the given value, so requestToken's
            // RetryTokenTask(0) is attempt 1 and each retry passes its own count to make the next
            // one.
            this.tryCount = tryCount+1;
            setTimeout(10000);
        }

        @Override
        public void onAction(byte[] bytes, final String responseString, int resultCode) {
            // Codes 0 to 3 pass the response string to the page, 4 sends an empty token and -1
            // sends nothing at all. Every other code counts as a failed attempt.
            if (resultCode == -1) {
                // 아무 처리도 하지 않음
            } else if (resultCode == 0) {
            	webView.sendJavascript("NFTFManager.getSessionIdAndTokenDone('', '" + responseString + "', '');");

            } else if (resultCode == 1) {
            	webView.sendJavascript("NFTFManager.getSessionIdAndTokenDone('', '" + responseString + "', '');");

            } else if (resultCode == 2) {
            	webView.sendJavascript("NFTFManager.getSessionIdAndTokenDone('', '" + responseString + "', '');");

            } else if (resultCode == 3) {
                webView.sendJavascript("NFTFManager.getSessionIdAndTokenDone('', '" + responseString + "', '');");

            } else if (resultCode == 4) {
                webView.sendJavascript("NFTFManager.getSessionIdAndTokenDone('', '', '');");

            } else {
                System.out.println("RESULT_FAIL : " + this.tryCount);
                // After failures on attempts 1 and 2, new tasks start with counts 2 and 3; a
                // failure on attempt 3 sends an empty token and stops.
                if (this.tryCount == 3) {
                    System.out.println("MAX_TRY =================================");
                    
                    webView.sendJavascript("NFTFManager.getSessionIdAndTokenDone('', '', '');");
                } else {
                    System.out.println("execute ==============================");
                    // delay
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            (new RetryTokenTask(tryCount)).execute();
                        }
                    }, 10);
                }
            }
        }

    }
}
