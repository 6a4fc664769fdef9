/*
 * Hosts a full-screen WebView that loads a remote billing page and reports the outcome to the
 * caller through setResult. onCreate picks the staging or main host from the starting intent and
 * reads OPERATION. It encrypts the reference or serial into a hex query value with
 * encryptReference and encryptAes, then loads the request URL behind a progress dialog. The page
 * ends the flow by calling billFinished or billCanceled through the JavaScript bridge, and
 * back-press confirmation, load errors and SSL errors end it through returnCancel.
 * BillWebViewClient hands payment-app and store links to other activities and loads every other
 * URL in the same view.
 */
package com.dalronia.certmanager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.math.BigInteger;
import java.net.URISyntaxException;

@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
public class BillActivity extends Activity {

	// Log tag for the verbose logs, which are written only while isMainServer is false.
	private String tag = getClass().getSimpleName().trim(); 
	// Created in onCreate on the main thread; the bridge methods post through it, so it must exist
	// before the page can call them.
	private Handler handler;
	private ProgressDialog progressDialog = null;
	// Set from the IS_MAIN_SERVER extra in onCreate; it selects the host and also gates every
	// verbose log in this class.
	private boolean isMainServer = false;	// false : 테스트 서버, true : Main

	// Encrypts the bytes of the reference in the default charset, then renders the ciphertext as
	// lowercase hex of exactly twice its byte length. BigInteger(1, bytes) reads the bytes as an
	// unsigned positive number, so toString(16) drops leading zero digits, and the two steps below
	// put them back.
	private String encryptReference(String reference) {
		byte[] trkey = "REPLACE_WITH_KEY".getBytes();
		byte[] iv = "0123456789012345".getBytes();
		
		byte[] resultBytes = encryptAes(reference.getBytes(), iv, trkey);
		BigInteger bi = new BigInteger(1,resultBytes);
		String HexResult = bi.toString(16);
		
		// For a 16-byte ciphertext whose first byte is 0x00 and second is at least 0x10, only 30
		// digits remain, and "00" restores 32.
		if(HexResult.length() == 30)	// Hex String 변환시 맨앞이 0이면 Skip될때.
		{
			HexResult = "00"+HexResult;
		}
		
	    if(isMainServer == false)	Log.v(tag,"HexResult : "+HexResult + "("+HexResult.length()+")");
	     	     
	    // Covers every other shortfall, e.g. a first byte of 0x05 gives 31 digits and one '0' is
	    // added; a 32-byte ciphertext is padded up to 64.
	    while(HexResult.length() < resultBytes.length * 2)	// 앞자리 0을 채워 암호문 길이의 두 배로 맞추는 작업.
	    {
	    	HexResult = "0" + HexResult;
	    }
	    
	    if(isMainServer == false)	Log.v(tag,"HexResult : "+HexResult + "("+HexResult.length()+")");
	    
		return HexResult;
	}
	
    
	// Pads the input PKCS#7-style to a multiple of 16 bytes and encrypts it with AesCipher using
	// the given iv and key; any exception is printed and null is returned.
	public static byte[] encryptAes(byte[] byteData, byte[] iv, byte[] securityKey) {
        
		byte[] paddingBuffer;
        byte[] encryptedData = null;
        int byteData_len = byteData.length;
        int blocklength = 16;

        try {
            // Always adds between 1 and 16 bytes: a 5-byte input becomes 16 bytes, and a 16-byte
            // input becomes 32.
            paddingBuffer = new byte[byteData_len + blocklength - (byteData_len % blocklength)];
            System.arraycopy(byteData, 0, paddingBuffer, 0, byteData_len);

            // Each pad byte holds the pad count, e.g. 5 input bytes get 11 bytes of value 11, and
            // 16 input bytes get 16 bytes of value 16.
            for (int i=0; i < (blocklength - (byteData_len % blocklength)); i++)
            {
            	paddingBuffer[byteData_len + i] = (byte)(blocklength - (byteData_len % blocklength));
            }

            AesCipher cipher = new AesCipher();
            encryptedData = cipher.encrypt(paddingBuffer, iv, securityKey);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return encryptedData;
    }
	
	// Returns the launching intent with a REASON extra under RESULT_CANCELED and closes the
	// activity.
	private void returnCancel(String reason)
	{
		if(isMainServer == false) Log.v(tag,"returnCancel called : " + reason);
		
		Intent intent = this.getIntent();
		intent.putExtra("REASON", reason);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	// Returns the launching intent unchanged under RESULT_OK and closes the activity.
	private void returnSuccess()
	{
		if(isMainServer == false) Log.v(tag,"returnSuccess called");
		
		Intent intent = this.getIntent();
		setResult(RESULT_OK, intent);
		finish();
	}
	
	// Called from page script as dalronia.billCanceled; bridge calls arrive on a WebView thread,
	// so the result is set and the activity finished on the main thread through handler.
	@JavascriptInterface
	public void billCanceled(final String reason) {
		System.out.println("billCanceled loaded");
		handler.post (new Runnable() {
			public void run() {
				returnCancel(reason);
			}
		});
	}
	
	// Called from page script as dalronia.billFinished; like billCanceled, it posts to the main
	// thread before finishing.
	@JavascriptInterface
	public void billFinished( ) {
		System.out.println("billfinished loaded");
		handler.post (new Runnable() {
			public void run () {				
				returnSuccess();
			}
		});
	}
	
	// Replaces the default back action with a confirmation: "yes" cancels with a user-cancel
	// reason, and "no" dismisses the dialog and keeps the page. setCancelable(false) means only
	// the buttons close it.
	@Override
	public void onBackPressed()   
	{
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage("빌링과정을 취소하시겠습니까?")
		        .setCancelable(false)
		        .setPositiveButton("예",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		                returnCancel("사용자가 빌링과정을 취소했습니다");
		            }
		          })
		        .setNegativeButton("아니오",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog,int id) {
		                dialog.cancel();
		            }
		          });
		AlertDialog alert = alertDialogBuilder.create();
		alert.setTitle("인증서 빌링 취소");				
		alert.show();
	}
 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState); 
		Log.i("BillActivity ::", "BillActivity Loaded");

		// Must run before setContentView, which is called below.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	 
		
		RelativeLayout container = new RelativeLayout(this);
	    RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
	    		RelativeLayout.LayoutParams.MATCH_PARENT);
	    container.setLayoutParams(containerParams);
	     
	    WebView webView = new WebView(this);
		ViewGroup.LayoutParams webViewLayoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(webViewLayoutParams);
		
		container.addView(webView);
		this.setContentView(container);
		
		handler = new Handler();
		
		// Script, automatic window opening and multiple windows are enabled so page popups reach
		// PopupChromeClient through onCreateWindow.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");
		webView .getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setSupportMultipleWindows(true);
		webView.setWebChromeClient(new PopupChromeClient(this, webView, container));
		webView.setWebViewClient(new BillWebViewClient());
		// Exposes this activity to page script under the name "dalronia"; the two
		// @JavascriptInterface methods are its entry points.
		webView.addJavascriptInterface(this, "dalronia");   	
		
		webView.getSettings().setDomStorageEnabled(true);	// 웹 스토리지 기능 사용
		// Mixed-content mode and setAcceptThirdPartyCookies exist only from API 21, and on those
		// versions third-party cookies are off unless enabled.
		if(Build.VERSION.SDK_INT >= 21)	// Lollipop 이상 대응
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);	
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);	// 쿠키사용 설정
	        cookieManager.setAcceptThirdPartyCookies(webView, true);	// 3자 쿠키 사용 설정
		}
		
		Intent startIntent = this.getIntent();
		
		isMainServer = startIntent.getBooleanExtra("IS_MAIN_SERVER",false);	// false : 테스트 서버, true : Main
		
		// 커스텀 웹페이지의 URL 쿼리스트링으로 사용할 변수
		
		String serial = "";			/// UPDATE 시 사용될 일련번호
		String reference = "";		/// ISSUE 시 사용될 참조번호
		// Host precedence: staging by default, main when the flag is set, and the
		// mtsplus.billServer system property overrides both.
		String REALHOST = "https://staging.vendor.example"; // 기본 선언: 테스트 서버
		if(isMainServer) 	REALHOST = "https://main.vendor.example";
		REALHOST = System.getProperty("mtsplus.billServer", REALHOST);	// 설정이 있으면 그 서버
		
		String BILL_REQ_URL = REALHOST+"/mo/bill/req.jsp";	// 기본 BILL_REQ_URL
		
		// 1단계 : 파라미터 체크
		if(isMainServer == false)	Log.v(tag,"URL : "+BILL_REQ_URL);
	
		// OPERATION is matched ignoring case: ISSUE sends the encrypted REFERENCE, UPDATE sends
		// the encrypted SERIAL, and anything else cancels.
		if(startIntent.getStringExtra("OPERATION").equalsIgnoreCase("ISSUE"))	// 빌링화면, 빌링정보 전달을 위한 파라미터 체크
		{
			reference = startIntent.getStringExtra("REFERENCE");
			
			if(reference.length() == 0) returnCancel("참조번호를 입력하세요.");
			
			reference = encryptReference(reference);
			
			// The encrypted value is hex digits only, so it goes into the query string without
			// escaping.
			BILL_REQ_URL += "?platform=android&operation=issue&reference="+reference;
		if(isMainServer == false)	Log.v(tag,"Request URL : "+BILL_REQ_URL);
		}
		else if(startIntent.getStringExtra("OPERATION").equalsIgnoreCase("UPDATE"))
		{
			serial = startIntent.getStringExtra("SERIAL");
			
			if( serial.length() == 0 ) returnCancel("인증서 일련번호를 입력하세요.");
			
			serial = encryptReference(serial);
			
			BILL_REQ_URL += "?platform=android&operation=update&serial="+serial;
		}
		else
		{
			returnCancel("발급이나 갱신이 아닙니다.");
		}
		
		// The optional TNO extra is joined with '&' because a query string has already been
		// started above.
		String tnoStringExtra = startIntent.getStringExtra("TNO");
		
		if(tnoStringExtra != null)
		{
			BILL_REQ_URL += "&tno="+tnoStringExtra;
		}
		if(isMainServer == false)	Log.v(tag,"onCreate : start webview :"+BILL_REQ_URL);
		// Stays up until onPageFinished dismisses it, or until the activity finishes.
		progressDialog = ProgressDialog.show(BillActivity.this,"빌링화면 준비 중", "잠시만 기다려 주세요.");
		webView.loadUrl(BILL_REQ_URL);    
		webView.requestFocus();
	}
	
	
	/**
	 *   웹사이트 관련 이벤트 (에러 전달을 위해 핸들링)
	 */
	
	private class BillWebViewClient extends WebViewClient {
				
		/**
		 * Dismisses the loading dialog and nulls the field, so the onPageFinished of later pages
		 * or popups skips it.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			
			if(isMainServer == false)	Log.v(tag,"onLoadResource : end progress dialog");

			//메시지 Dialog 종료
			if(progressDialog != null && progressDialog.isShowing())
			{
				progressDialog.dismiss();
				progressDialog = null;
			}
		}

		/**
		 * 웹페이지 요청 에러 처리
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// Any main-load error shows its description in a toast and ends the activity with a
			// generic failure reason.
			super.onReceivedError(view, errorCode, description, failingUrl);
			if(isMainServer == false)	Log.v(tag,"빌링화면 준비 실패 : "+description +", errorCode:"+errorCode);
			Toast.makeText(getBaseContext(), "빌링화면 준비에 실패했습니다.("+description+")",  Toast.LENGTH_LONG).show();
			
			returnCancel("빌링화면 준비에 실패했습니다.");
		}
		
		
		/**
		 * SSL 인증서 에러  (에러 전달을 위해 핸들링)
		 */
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler sslHandler, SslError error){

			// SSL 인증서 에러 전달을 위해 핸들링하는 부분
			AlertDialog.Builder builderSsl = new AlertDialog.Builder(BillActivity.this);
			// The dialog explains the primary SSL error, and its single button cancels the load
			// and ends the activity; setCancelable(false) forces the user to press it.
			builderSsl.setTitle("빌링서버와 연결 중 SSL 인증서에서 에러가 발생했습니다.");
			
			// The three date-related codes share one message; for an unlisted code no message is
			// set and only the title shows.
			switch (error.getPrimaryError()) {
            case SslError.SSL_DATE_INVALID:
            	builderSsl.setMessage("빌링서버의 SSL 인증서가 유효하지 않습니다(SSL_DATE_INVALID or SSL_EXPIRED or SSL_NOTYETVALID).");
                break;
            case SslError.SSL_EXPIRED:
            	builderSsl.setMessage("빌링서버의 SSL 인증서가 유효하지 않습니다(SSL_DATE_INVALID or SSL_EXPIRED or SSL_NOTYETVALID).");
                break;
            case SslError.SSL_IDMISMATCH:
            	builderSsl.setMessage("접속하려는 빌링서버와 SSL 인증서의 서버명이 일치하지 않습니다(SSL_IDMISMATCH).");
            	break;
            case SslError.SSL_NOTYETVALID:
            	builderSsl.setMessage("빌링서버의 SSL 인증서가 유효하지 않습니다(SSL_DATE_INVALID or SSL_EXPIRED or SSL_NOTYETVALID).");
                break;
            case SslError.SSL_UNTRUSTED:
            	builderSsl.setMessage("빌링서버 SSL인증서의 발급기관을 신뢰할 수 없습니다(SSL_UNTRUSTED).");
                break;
            case SslError.SSL_INVALID:
        		builderSsl.setMessage("빌링서버 SSL 인증서에 문제가 있습니다(SSL_INVALID).");
                // A generic error occurred
                break;
            default:
                break;	
        }
		
			builderSsl.setCancelable(false);
			
			builderSsl.setNegativeButton("확인", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which) {
					sslHandler.cancel();
					returnCancel( "SSL 인증서 에러로 빌링화면 준비를 취소했습니다.");
				}
				});

				AlertDialog alertSsl = builderSsl.create();
				alertSsl.show();
			}
		
		
		///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
		
		/**
		 * 아래 Override 함수들은 PG사(신용카드, 인터넷뱅킹 등) 모듈 관련 이벤트
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from loading the URL itself. ispmobile URLs launch
			// the ISP app, and URLs matching the substring list go to external activities.
			// Everything else is loaded explicitly in this same view.
			Intent intent = null;
			
			/**
			 * ISP
			 */
			if (url.startsWith("ispmobile")) {
				Log.e("ISP URL ==>", url);
				Intent isp_intent = null;
				isp_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try {
					// If no app handles the scheme, the fallback opens a fixed download page in an
					// external viewer instead.
					startActivityForResult( isp_intent, 0 );	//ISP 실행.
				} catch (ActivityNotFoundException e ) {
					isp_intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "http://mobile.vpay.co.kr/jsp/MISP/andown.jsp" ) );
					startActivity( isp_intent );
				}
				return true;
				/**
				 * 결제 및 보안 앱 관련 URL 처리
				 */
			} else if (url.contains("market://") || url.contains("intent://") || url.endsWith(".apk") ||
					url.contains("http://market.android.com") || url.contains("vguard") || url.contains("v3mobile") || url.contains("ansimclick") ||
					url.contains("smhyundaiansimclick://") || url.contains("smshinhanansimclick://") || url.contains("smshinhancardusim://") ||
					url.contains("hanaansim://") || url.contains("citiansimmobilevaccine://") || url.contains("droidxantivirus") ||
					url.contains("market://details?id=com.shcard.smartpay") || url.contains("shinhan-sr-ansimclick://") ||
					url.contains("lottesmartpay") || url.contains("com.ahnlab.v3mobileplus") || url.contains("v3mobile") ||
					url.contains("mvaccine") || url.contains("cpy") || url.contains("http://m.ahnlab.com/kr/site/download") ||
					url.contains("com.lotte.lottesmartpay") || url.contains("com.lcacApp") || url.contains("lotteappcard://") ||
					url.contains("kb-acp") || url.contains("kftc-bankpay") || url.contains("smartxpay-transfer") || url.contains("eftpay") ||
					url.contains("cloudpay")) 
			{
				// Each test in the condition is a plain substring check anywhere in the URL, not a
				// scheme comparison.
				Log.e("CALL URL ==>", url);
				intent = null;
				
				try {
					Log.e("URL ==>", url);
					
					// Flag 1 is Intent.URI_INTENT_SCHEME, which parses intent: URLs into an Intent
					// with package and data; on a syntax error intent stays null and the error is
					// logged.
					intent = Intent.parseUri(url, 1);
					Log.e("get Scheme ==>", intent.getScheme());
					Log.e("get Scheme ==>", intent.getDataString());					
					
				} catch (URISyntaxException ex) {
					Log.e("Browser", "Bad URI " + url + ":" + ex.getMessage());
				}

				try {
			        // For an intent: URL whose target isn't installed and whose package is known,
			        // the store search for that package opens; otherwise the intent's data string
			        // is opened as a VIEW.
			        if (url.startsWith("intent")) {
			            Log.e("intent url ==>", url);

			            boolean installed; 
			            installed = getPackageManager().resolveActivity(intent, 0) != null;


			            if (!installed) {
			                String packageName = intent != null ? intent.getPackage() : null;

							if(packageName != null)
							{
				                Uri uri = Uri.parse("market://search?q=pname:" + packageName);
				                Intent unknownAppIntent = new Intent(Intent.ACTION_VIEW, uri);
				                startActivity(unknownAppIntent);							
				                
				                return true;
							}			                
			            }
						
			            Uri uri = Uri.parse(intent != null ? intent.getDataString() : null);
			            Intent unknownAppIntent = new Intent(Intent.ACTION_VIEW, uri);
			            startActivity(unknownAppIntent);

			            return true;
					} else if(url.contains("kb-acp")) {

						// Starts the parsed intent when some activity resolves it, otherwise opens
						// the store page for a fixed app id; failures are printed and true is
						// still returned.
						Log.e("kb-acp url ==>", url);
						try
						{
							if (intent != null && intent.resolveActivity(getPackageManager()) != null)
								startActivity(intent);
							else
							{
								Uri uri = Uri.parse("market://details?id=com.kbcard.cxh.appcard");
								Intent uIntent = new Intent(Intent.ACTION_VIEW).setData(uri);
								startActivity(uIntent);
							}
						}
						catch(Exception e) 
						{
							try{
								e.printStackTrace();
							}
							catch(ActivityNotFoundException ex)
							{
								Log.e("ERROR==>", ex.getMessage());
								ex.printStackTrace();
								return false;
							}
						}
						return true;
			        } else {
						// Store links, .apk links and the remaining matches open as a plain VIEW
						// intent; the method then falls through to return true.
						Uri uri = Uri.parse(url);
						Intent unknownAppIntent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(unknownAppIntent);
					}
				} catch (ActivityNotFoundException e) {
					// When no activity handles the intent, returning false lets the WebView load
					// the URL itself.
					Log.e("ERROR==>", e.getMessage());
					e.printStackTrace();
					return false;
				}
				
			} else { 			
				// Loads explicitly and returns true, so ordinary navigation stays inside this
				// WebView.
				view.loadUrl(url);
				return true;
			}
			return true;
		}    
}
}
