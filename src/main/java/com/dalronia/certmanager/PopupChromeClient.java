/*
 * Hosts a WebView's JavaScript popups. Alerts become a modal dialog, and new-window requests
 * create a child WebView that is added to the given container. Close requests remove the window
 * that asked to close. Each child gets this same client, so nested windows and their alerts follow
 * the same path. childView holds only the most recently created child.
 */
package com.dalronia.certmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Message;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public class PopupChromeClient extends WebChromeClient {
	protected Activity activity;
	protected RelativeLayout container;
	protected WebView childView;
	public PopupChromeClient(final Activity activity, final WebView webView, final RelativeLayout container) {
		this.activity = activity;
		this.container = container;
	}

	@Override
	public boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
		// The dialog cannot be cancelled, so the page's script stays blocked until OK calls
		// confirm. Returning true tells WebView that the alert was handled here.
		new AlertDialog.Builder(activity).setTitle("").setMessage(message)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						result.confirm();
					}
				}).setCancelable(false).create().show();
		return true;
	}


	@Override
	public boolean onCreateWindow(final WebView view, final boolean dialog, final boolean userGesture, final Message resultMsg) {

		childView = new WebView(view.getContext());
		childView.getSettings().setJavaScriptEnabled(true);
		// Installing this same client on the child sends the child's own popups into container and
		// routes its alerts through the same dialog.
		childView.setWebChromeClient(this);
		childView.setWebViewClient(new WebViewClient());

		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		childView.setLayoutParams(params);

		container.addView(childView);

		// Putting the child in the WebViewTransport and sending the message lets WebView load the
		// new window into childView. Returning true reports that a window was created.
		WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
		transport.setWebView(childView);
		resultMsg.sendToTarget();
		return true;
	}

	@Override
	public void onCloseWindow(final WebView window) {
		super.onCloseWindow(window);
		// This removes the window the page closed, which is not necessarily the latest childView.
		container.removeView(window);
	}
}
