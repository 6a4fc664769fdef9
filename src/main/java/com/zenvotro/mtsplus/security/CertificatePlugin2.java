/*
 * Bridges a Cordova web page to an external certificate authentication app through
 * AuthServiceClient. setup must run first: it stores the web view and activity and creates the
 * client that every other method uses. Each send method passes JavaScript arguments to the client,
 * usually with a fresh ResponseHandler, and returns the client's immediate status code as a
 * string. The real outcome arrives later as a Message whose what field selects a case, and the
 * handler calls the matching CertificateManager JavaScript callback with the error code, a fixed
 * message and, on success, quoted result values. checkAuthStatus binds the service, and release
 * unbinds it and calls deleteKey.
 */
package com.zenvotro.mtsplus.security;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import auth.cert.client.AuthResponse;
import auth.cert.client.AuthServiceClient;
import auth.cert.client.CertInfo;

import java.util.ArrayList;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.zenvotro.mtsplus.support.AppUtils;

/**
 * Singleton class
 */
public class CertificatePlugin2 implements AuthServiceClient.Listener
{
	// An inner static class containing the static singleton
	private static class SingletonHolder {
		/**
		 * The JVM initialises this holder class only when getInstance first reads INSTANCE, so the
		 * instance is created lazily and exactly once, even across threads.
		 */
		public static final CertificatePlugin2 INSTANCE = new CertificatePlugin2();
	}

	/**
	 * These fields stay null until setup runs, so calling any other method before setup throws a
	 * NullPointerException.
	 */
	private CordovaWebView webView;
	private CordovaInterface cordova;
	private Activity activity;
	private AuthServiceClient certManager;

	private CertificatePlugin2()
	{
	}
	/**
	 * The Singleton pattern at its best.
	 * The class will not be instantiated until the first call to getInstance()
	 * @return the singleton instance
	 */
	public static CertificatePlugin2 getInstance()
	{
		return SingletonHolder.INSTANCE;
	}

	/**
	 * Connection callbacks do nothing, so no field records whether the service is bound.
	 */
	@Override
	public void onConnected() {
	}

	@Override
	public void onDisconnected() {
	}

	/**
	 * The market: URI opens the store app. If no activity handles it, the web URL is tried
	 * instead, and a failure there is not caught.
	 */
	public void openPlayStore() {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=kofia.blockchain.auth")));
		} catch (ActivityNotFoundException anfe) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=kofia.blockchain.auth")));
		}
	}

	/**
	 * This is a non-static inner class, so it reads the outer instance's certManager, webView and
	 * activity. The no-argument Handler constructor binds it to the Looper of the thread that
	 * creates it, which is the thread calling a send method.
	 */
	class ResponseHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			Bundle data = message.getData();
			int requestCode = message.what;
			// This default text reaches JavaScript only in the issue and info failure branches.
			// The other cases overwrite it before use.
			String error = "인증서 정보를 확인할 수 없습니다.";

			// Per the case comments, 2001 is login, 2101 sign, 1002 save, 1004 delete, 1001 issue,
			// 1003 info and 3001 change password.
			switch (requestCode) {
				// login
				case 2001: {
					LOG.d("chiron-loopchain", "Get response from service : " + "LOGIN");
					AuthResponse response = certManager.parseResponse(data);
					int errCode = response.getCode();
					if (errCode == 0)
					{
						String signedData = response.getToken();
						LOG.d("chiron-loopchain", "signature:" + signedData);
						LOG.d("chiron-loopchain", "Auth Type=" + response.getAuthType());

						// JSONObject.quote wraps the token in double quotes and escapes it, so the
						// call is a valid JavaScript string literal. The code and message go
						// inside single quotes as they are.
						webView.sendJavascript("CertificateManager.CIGetLoginResponse('" + errCode + "', '" + "로그인용 서명 생성에 성공하였습니다." + "', " + JSONObject.quote(signedData) + ");");
					} else {
						// Code 6001 gets its own message. Any other nonzero code gets the generic
						// failure text.
						if(errCode == 6001)
							error = "로그인용 서명 생성에 실패하였습니다.";
						else
							error = "로그인용에 실패하였습니다.";
						webView.sendJavascript("CertificateManager.CIGetLoginResponse('" + errCode + "', '" + error + "');");
					}
					break;
				}

				// sign data
				case 2101: {
					LOG.d("chiron-loopchain", "Get response from service : " + "SIGN");
					AuthResponse response = certManager.parseResponse(data);
					int errCode = response.getCode();

					if (errCode == 0)
					{
						String signedData = response.getToken();
						LOG.d("chiron-loopchain", "signedData:" + signedData);

						// On success the message argument is an empty string and the token follows
						// as the third argument.
						webView.sendJavascript("CertificateManager.CIGetSignDataResponse('" + errCode + "', '" + "" + "', " + JSONObject.quote(signedData) + ");");
					} else {
						if(errCode == 6001)
							error = "인증서가 사용중지 되었습니다.";
						else
							error = "전자서명에 실패하였습니다.";
						webView.sendJavascript("CertificateManager.CIGetSignDataResponse('" + errCode + "', '" + error + "');");
					}
					break;
				}

				// save
				case 1002: {
					LOG.d("chiron-loopchain", "Get response from service : " + "SAVE_REQUEST");
					AuthResponse response = certManager.parseResponse(data);
					int errCode = response.getCode();

					if (errCode == 0)
					{
						webView.sendJavascript("CertificateManager.CIGetSaveResponse('" + errCode + "', '" + "인증서 저장에 성공하였습니다." + "');");
					} else {
						webView.sendJavascript("CertificateManager.CIGetSaveResponse('" + errCode + "', '" + "인증서 저장에 실패하였습니다." + "');");
					}
					break;
				}

				// delete
				case 1004: {
					AuthResponse response = certManager.parseResponse(data);
					int errCode = response.getCode();
					LOG.d("chiron-loopchain", "error=" + errCode);

					if (errCode == 0)
						error = "인증서 삭제가 완료되었습니다.";
					else
						error = "인증서 삭제에 실패하였습니다.";
					webView.sendJavascript("CertificateManager.CIGetDeleteResponse('" + errCode + "', '" + error + "');");
					break;
				}

				// issue
				case 1001: {
					LOG.d("chiron-loopchain", "Get response from service : " + "ISSUE_REQUEST");
					AuthResponse response = certManager.parseResponse(data);
					int errCode = 0;
					// A null response shows a toast and breaks out without calling JavaScript, so
					// the page receives no callback.
					if (response == null) {
						Toast.makeText(activity.getBaseContext(), "응답 메시지 오류", Toast.LENGTH_LONG).show();
						break;
					}
					errCode = response.getCode();
					// A positive code, for example 5, shows the toast "ErrorCode=5" and sends
					// nothing to JavaScript. Zero sends the results, and a negative code sends the
					// default error text.
					if (errCode > 0) {
						Toast.makeText(activity.getBaseContext(), "ErrorCode=" + response.getCode(), Toast.LENGTH_SHORT).show();
					} else if (errCode == 0) {
						String alias = response.getAlias();
						String subject = response.getSubject();	// Distinguished Name

						String signedData = response.getToken();
						LOG.d("chiron-loopchain", "alias:" + alias);
						LOG.d("chiron-loopchain", "userDn:" + subject);
						LOG.d("chiron-loopchain", "signature:" + signedData);
						webView.sendJavascript("CertificateManager.CIGetIssueResponse('" + errCode + "', '" + "" + "', " + JSONObject.quote(subject) + ", " + JSONObject.quote(alias) + ", " + JSONObject.quote(signedData) + ");");
					} else {
						webView.sendJavascript("CertificateManager.CIGetIssueResponse('" + errCode + "', '" + error + "');");
					}
					break;
				}

				// info
				case 1003: {
					LOG.d("chiron-loopchain", "Get response from service : " + "INFO");
					AuthResponse response = certManager.parseResponse(data);
					LOG.d("chiron-loopchain", "version=" + response.getVersion());
					int errCode  = response.getCode();
					if (errCode == 0)
					{
						String signedData = response.getToken();
						// On success the info token is parsed by CertInfo into the certificate,
						// subject, alias and expiry.
						CertInfo info = new CertInfo(signedData);
						String 	cert = info.getCert(),
								uesrDN = info.getSubject(),
								alias = info.getAlias();
						Long notAfter = info.getNotAfter();

						LOG.d("chiron-loopchain", "[[ Auth Info ]]");
						LOG.d("chiron-loopchain", "certificate : " + cert);
						LOG.d("chiron-loopchain", "alias : " + alias);
						LOG.d("chiron-loopchain", "userDn : " + uesrDN);
						LOG.d("chiron-loopchain", "notAfter : " + notAfter);
						LOG.d("chiron-loopchain", "version : " + response.getVersion());

						// notAfter is concatenated inside single quotes, so a null Long arrives in
						// JavaScript as the string 'null'.
						webView.sendJavascript("CertificateManager.CIGetInfoResponse('" + errCode + "', '" + "" + "', " + JSONObject.quote(cert) + ", " + JSONObject.quote(uesrDN) + ", " + JSONObject.quote(alias) + ", '" +  notAfter  + "');");

					} else {
						webView.sendJavascript("CertificateManager.CIGetInfoResponse('" + errCode + "', '" + error + "');");
					}
					break;
				}

				// change password
				case 3001: {
					AuthResponse response = certManager.parseResponse(data);
					int errCode = response.getCode();
					LOG.d("chiron-loopchain", "error=" + errCode);

					if (errCode == 0)
						error = "인증 비밀번호 변경에 성공하였습니다.";
					else
						error = "인증 비밀번호 변경에 실패하였습니다.";
					webView.sendJavascript("CertificateManager.CIGetChangePasswordResponse('" + errCode + "', '" + error + "');");
					break;
				}
				default: {
					// Unknown request codes go to Handler's default handleMessage, which does
					// nothing.
					super.handleMessage(message);
					break;
				}
			}
		}
	}

	/**
	 * Returns "-1" when AppUtils reports the auth app as not enabled, "-2" when bind fails and "0"
	 * when bind succeeds.
	 */
	public String checkAuthStatus() {
		if (AppUtils.isAppEnabled("kofia.blockchain.auth", activity.getBaseContext().getPackageManager())) {
			if (certManager.bind())
				return "0";
			else
				return "-2";
		}
		else
			return "-1";
	}

	public void setup(CordovaPlugin plugin, CordovaWebView webView, CordovaInterface cordova)
	{
		this.webView = webView;
		this.cordova = cordova;
		activity = cordova.getActivity();
		// The client receives this singleton as its listener, so the connection callbacks above
		// are the ones it calls.
		certManager = new AuthServiceClient(activity.getBaseContext(), this);
	}

	public String sendLogin(JSONArray args)
	{
		// optString returns an empty string when index 0 is missing, so the client always receives
		// a non-null message.
		String reqMsg = args.optString(0);

		// The returned int only reports whether the request was sent. The signature arrives later
		// in the handler's 2001 case.
		int result = certManager.sendLoginRequest(new ResponseHandler(), reqMsg);
		LOG.d("chiron-loopchain", "CISendLoginRequest > result: " + result);

		return Integer.toString(result);
	}

	public String sendSignData(JSONArray args)
	{
		String reqMsg = args.optString(0);

		int result = certManager.sendSignDataRequest(new ResponseHandler(), reqMsg);
		LOG.d("chiron-loopchain", "CISendSignDataRequest > result: " + result);

		return Integer.toString(result);	}

	public String sendBriefSign(JSONArray args) {
		String reqMsg = args.optString(0);

		// Unlike the other requests, this one is synchronous: no handler is passed and the
		// client's string result is returned directly. The bytes use the platform default charset.
		String result = certManager.signBriefData(reqMsg.getBytes());
		LOG.d("chiron-loopchain", "CISendBriefSignRequest > result: " + result);

		return result;
	}

	public String sendSave(JSONArray args)
	{
		String alias = args.optString(0);
		String token = args.optString(1);

		// JavaScript passes alias first and token second, but the client takes token before alias.
		int result = certManager.sendSaveRequest(new ResponseHandler(), token, alias);
		LOG.d("chiron-loopchain", "CISendSaveRequest > result: " + result);

		return Integer.toString(result);
	}

	public String sendDelete(JSONArray args)
	{
		String alias = args.optString(0);
		String subject = args.optString(1);

		// The client takes subject before alias, the reverse of the JavaScript argument order.
		int result = certManager.sendDeleteRequest(new ResponseHandler(), subject, alias);
		LOG.d("chiron-loopchain", "CISendDeleteRequest > result: " + result);

		return Integer.toString(result);
	}

	public String sendIssue(JSONArray args) throws JSONException
	{
		String userDn = args.optString(0);
		// optJSONArray returns null when index 1 is missing or is not an array, and in that case
		// an empty policy list is sent. getString can throw JSONException, which this method
		// passes on to its caller.
		JSONArray certPolicyArray = args.optJSONArray(1);

		ArrayList<String> certPolicy = new ArrayList<>();
		if (certPolicyArray != null)
		{
			for (int i = 0; i < certPolicyArray.length(); ++i)
			{
				certPolicy.add(certPolicyArray.getString(i));
			}
		}
		int result = certManager.sendIssueRequest(new ResponseHandler(), userDn, certPolicy);
		LOG.d("chiron-loopchain", "CISendIssueRequest > result: " + result);

		return Integer.toString(result);
	}

	public String sendInfo()
	{
		int result = certManager.sendInfoRequest(new ResponseHandler());
		LOG.d("chiron-loopchain", "CISendInfoRequest > result: " + result);

		return Integer.toString(result);
	}

	public String sendChangePassword()
	{
		// Both extra arguments are null, so nothing from the page is passed and the password
		// exchange is left to the client.
		int result = certManager.sendChangePasswordRequest(new ResponseHandler(), null, null);
		LOG.d("chiron-loopchain", "CISendChangePasswordRequest > result: " + result);

		return Integer.toString(result);
	}

	/**
	 * The client is unbound first and deleteKey is called second. The certManager reference is
	 * kept, so a later call still reaches the same client.
	 */
	public void release() {
		certManager.unbind();
		certManager.deleteKey();
	}
}
