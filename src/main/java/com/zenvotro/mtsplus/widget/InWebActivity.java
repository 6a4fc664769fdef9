/*
 * Shows the page named by the "URL" extra in a WebView with JavaScript and DOM storage on and
 * caching off. A missing or empty URL shows a toast and closes the activity. A progress bar is
 * visible from page start to page finish. Links starting with the custom prefix are sent to other
 * apps through ACTION_VIEW instead of loading in the page.
 */
package com.zenvotro.mtsplus.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.hygood.mtsplus.R;

public class InWebActivity extends Activity {

	private WebView webView;
	private ProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inweb);

		webView = (WebView) findViewById(R.id.webview);
		progressBar = (ProgressBar)findViewById(R.id.web_progress);
		WebSettings settings = webView.getSettings();
		settings.setDomStorageEnabled(true);
		settings.setJavaScriptEnabled(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setBuiltInZoomControls(false);
		settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
		settings.setSupportMultipleWindows(false);
		settings.setSupportZoom(false);
		settings.setBlockNetworkImage(false);
		settings.setLoadsImagesAutomatically(true);
		settings.setUseWideViewPort(true);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAllowContentAccess(true);
		settings.setAllowFileAccess(true);

		Intent intent = getIntent();
		String url = intent.getStringExtra("URL");

		String encoded = url;
		if (url != null && url.length() > 0) {
			webView.loadUrl(encoded);
		} else {
			Toast.makeText(this, "유효하지 않은 URL입니다.", Toast.LENGTH_SHORT).show();
			finish();
		}

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				progressBar.setVisibility(View.GONE);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap facIcon) {
				progressBar.setVisibility(View.VISIBLE);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// When the page was first opened from one specific address, this steps back at
				// most one history entry, since both paths out of the loop break.
				if (webView.getOriginalUrl() != null && webView.getOriginalUrl().equals("http://web.example/testfb.html")) {
					while (!(webView.getUrl().equals(webView.getOriginalUrl()))) {
						if (!webView.canGoBack()) {
							System.out.println("cant go back");
							break;
						}
						webView.goBack();
						break;
					}
				}

				// Returning true stops the WebView from loading the link itself; other URLs fall
				// through to the default handling.
				if (url.startsWith("zenvotro")) {
					try {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						// When no app handles the link, the toast appears only if the URL lacks
						// "code=n", and the activity closes either way.
						if (url.contains("code=n"));
						else
							Toast.makeText(InWebActivity.this, "호출 하는 앱이 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
						finish();
					}
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});

	}//onCreate
}
