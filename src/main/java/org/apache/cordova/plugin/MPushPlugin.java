/*
 * Bridges Cordova JavaScript calls to an MPushHelper. execute() matches the action string, reads
 * its arguments from the JSON array, calls one helper method and reports the result through the
 * callback. Local actions cover the stored messages, login-state flags, badge counts and the token
 * UID, and turn a negative count or a null result into an error built from an MPE code. Server
 * actions (login, chgInfo, markReceipt, regUser, setPushOnOff) first check the required values,
 * encrypt each sensitive field with the helper, stop at the first empty ciphertext, and only then
 * send the request. initialize() must run before execute(), because it sets the helper and context
 * that every branch uses.
 */
package org.apache.cordova.plugin;

import android.content.Context;

import com.zenvotro.mtsplus.CordovaApp;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.apache.cordova.plugin.mpush.MPE;
import org.apache.cordova.plugin.mpush.MPushHelper;
import org.apache.cordova.plugin.mpush.MPushUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPushPlugin extends CordovaPlugin {

	private static final String TAG = "chiron " + MPushPlugin.class.getSimpleName();

	/**
	 * Holds the hosting activity cast to CordovaApp; it is only read inside initialize() to obtain
	 * the application context and the helper.
	 */
	private CordovaApp cordovaAct = null;
	private CordovaWebView cordovaWebView = null;
	/**
	 * Assigned in initialize(); every action in execute() dereferences it, so a call that arrives
	 * before initialize() throws NullPointerException.
	 */
	private MPushHelper mpushHelper = null;

	/**
	 * Application context rather than the activity, passed only to autoSetBadgeCount.
	 */
	private Context context = null;

	@Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		String logTag = TAG;
		// Shared by login, chgInfo, markReceipt and regUser, which each either take the page's
		// object or build a new one.
		JSONObject params = null;
		LOG.d(logTag, "MPushPlugin  execute action: " + action + " args:" + args);

		if (action.equals("insertMessage")) { // 메시지 본문 저장
			// JSONArray.get throws JSONException when args is empty, and the cast throws
			// ClassCastException when the first argument is not an object; both propagate out of
			// execute.
			JSONObject msgDto = (JSONObject) args.get(0);
			// The helper returns a long row number, which is cast to int for the callback; any
			// value of zero or more counts as success.
			long recNo = mpushHelper.insertMessage(msgDto);

			if (recNo >= 0) {
				callbackContext.success((int) recNo);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("getAllMessages")) { // 메시지 전체 조회
			JSONArray recordsArr = mpushHelper.getAllMessages();

			// Only null is treated as a failed query; an empty array is still delivered through
			// success.
			if (recordsArr != null) { // 메시지 조회 성공한 경우
				callbackContext.success(recordsArr);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.DB_ERROR));
				return false;
			}
		} else if (action.equals("getMessage")) { // 메시지 한개 조회(messageUid + no)
			// optString and optInt do not throw on a missing argument: they yield "" and 0, which
			// go to the helper as they are.
			String messageUid = args.optString(0);
			int no = args.optInt(1);
			JSONObject msgObj = mpushHelper.getMessage(messageUid, no);

			if (msgObj != null) { // 메시지 조회 성공한 경우
				callbackContext.success(msgObj);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.DB_ERROR));
				return false;
			}
		} else if (action.equals("updateChecked")) { // 메시지 체크 상태 업데이트
			String messageUid = args.optString(0);

			int cnt = mpushHelper.updateChecked(messageUid);

			// A count of 0, meaning no row changed, is still reported as success; only a negative
			// count is an error.
			if (cnt >= 0) { // 메시지 업데이트 성공한 경우
				callbackContext.success(cnt);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}

		} else if (action.equals("updateReplaied")) { // 메시지 회신 상태 업데이트
			String messageUid = args.optString(0);

			int cnt = mpushHelper.updateReplaied(messageUid);

			if (cnt >= 0) { // 메시지 업데이트 성공한 경우
				callbackContext.success(cnt);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("deleteMessage")) { // 한개 메시지 삭제
			String messageUid = args.optString(0);

			int cnt = mpushHelper.deleteMessage(messageUid);

			if (cnt >= 0) { // 메시지 삭제 성공한 경우
				callbackContext.success(cnt);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("deleteMessages")) { // 메시지 일괄삭제
			// getJSONArray throws JSONException when the first argument is missing or not an
			// array, unlike the opt getters used by the other branches.
			JSONArray msgUidArry = args.getJSONArray(0);
			int recNo = mpushHelper.deleteMessages(msgUidArry);

			if (recNo >= 0) { // 메시지 삭제 성공한 경우
				callbackContext.success(recNo);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("deleteAllMessages")) { // 전체 메시지 삭제
			int recNo = mpushHelper.deleteAllMessages();

			if (recNo >= 0) { // 메시지 삭제 성공한 경우
				callbackContext.success(recNo);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		}else if (action.equals("getMessageCount")) { // 저장된 메시지 count
			int cnt = mpushHelper.getMessageCount();

			if (cnt >= 0) { // 메시지 수 조회 성공한 경우
				callbackContext.success(cnt);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		}  else if (action.equals("saveLoginId")) { // 로그인ID 저장
			String loginId = args.optString(0);

			// The helper hands back the saved id string; null is the only failure signal.
			String id = mpushHelper.saveLoginId(loginId);

			if (id != null) { // 로그인ID 저장 성공한 경우
				callbackContext.success(id);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("getLoginId")) { // 로그인ID 조회
			String loginId = mpushHelper.getLoginId();

			if (loginId != null) { // 로그인ID 조회 성공한 경우
				callbackContext.success(loginId);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("getRegUid")) { // 토큰 UID 조회
			String regUid = mpushHelper.getTokenUId();

			if (regUid != null) { // UID 조회 성공한 경우
				callbackContext.success(regUid);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("setAutoLogin")) { // 자동 로그인 설정
			// optBoolean yields false for a missing argument, so a call without one turns
			// automatic login off.
			boolean isAutoLogin = args.optBoolean(0);

			String ret = mpushHelper.setAutoLogin(isAutoLogin);

			if (ret != null) {
				callbackContext.success(ret);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("isAutoLogin")) { // 자동 로그인 여부 조회
			String ret = mpushHelper.isAutoLogin();

			if (ret != null) {
				callbackContext.success(ret);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("setLoginOk")) { // 로그인 성공 여부 설정
			boolean isLoginOk = args.optBoolean(0);

			String ret = mpushHelper.setLoginOk(isLoginOk);

			if (ret != null) {
				callbackContext.success(ret);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("isLoginOk")) { // 로그인 성공 했는가 ?
			String ret = mpushHelper.isLoginOk();

			if (ret != null) {
				callbackContext.success(ret);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("getHotMessage")) { // 핫 메시지 조회
			String ret = mpushHelper.getHotMessage();

		if (ret != null) {
				callbackContext.success(ret);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("autoSetBadgeCount")) { // 뱃지 카운트 자동 설정
			// Both arguments default when absent, type to 0 and isStart to false, before they
			// reach autoSetBadgeCount together with the application context.
			int type = args.optInt(0);
			boolean isStart = args.optBoolean(1);

			String ret = mpushHelper.autoSetBadgeCount(context, type, isStart);

			if (ret != null) {
				callbackContext.success(ret);
				return false;
			} else {
				callbackContext.error(MPE.jsonErrMsg2(MPE.ERROR));
				return false;
			}
		} else if (action.equals("login")) { // 로그인
			// Login needs a stored token. An empty token UID ends the action with NOT_EXIST_TOKEN
			// before the page's input is even read.
			String appId = mpushHelper.getAppId();
			String regUid = mpushHelper.getTokenUId();

			if (regUid == null || regUid.isEmpty()) {
				MPE err = MPE.NOT_EXIST_TOKEN;
				LOG.e(logTag, err.getMessage());
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}
			// tokenUid 암호화
			String cipherTokenUid = mpushHelper.encrypt(regUid);
			if (cipherTokenUid == null || cipherTokenUid.isEmpty()) {
				MPE err = MPE.ENCRYPTION_ERROR;
				LOG.e(logTag, err.getMessage());
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}

			params = args.optJSONObject(0);
			// JSONObject.get throws JSONException for an absent key, and the cast fails for a
			// non-string value; an empty string reaches the check below.
			String userId = (String) params.get("user_id");
			String phoneNo = (String) params.get("mobile_no");
			// The session value is the current time from MPushUtils. It is encrypted like the
			// other fields, so each request carries a fresh value.
			String sessionInfo = MPushUtils.getCurrentTime(); // 세션정보
			if (userId == null || userId.isEmpty() || phoneNo == null || phoneNo.isEmpty()) {
				MPE err = MPE.INPUT_VALUE_NULL;
				LOG.e(logTag, err.getMessage("사번 또는 휴대폰번호"));
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}

			// 사번 & 전화번호 & 세션정보 암호화
			String cipherUserId = mpushHelper.encrypt(userId);
			if (cipherUserId == null || cipherUserId.isEmpty()) {
				MPE err = MPE.ENCRYPTION_ERROR;
				LOG.e(logTag, err.getMessage("사번"));
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}
			String cipherPhoneNo = mpushHelper.encrypt(phoneNo);
			if (cipherPhoneNo == null || cipherPhoneNo.isEmpty()) {
				MPE err = MPE.ENCRYPTION_ERROR;
				LOG.e(logTag, err.getMessage("휴대폰번호"));
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}
			String cipherSessionInfo = mpushHelper.encrypt(sessionInfo);
			if (cipherSessionInfo == null || cipherSessionInfo.isEmpty()) {
				MPE err = MPE.ENCRYPTION_ERROR;
				LOG.e(logTag, err.getMessage("세션정보"));
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}
			// The page's own object is changed in place: the plaintext user_id and mobile_no are
			// overwritten with ciphertext, app_id, token_uid and session_info are added, and any
			// other keys the page sent go to the server as they are.
			params.put("app_id", appId);
			params.put("user_id", cipherUserId);
			params.put("mobile_no", cipherPhoneNo);
			params.put("token_uid", cipherTokenUid); // 토큰 UID
			params.put("session_info", cipherSessionInfo);

			JSONObject ret = mpushHelper.login(params);

			// Success requires a non-null response whose error_cd matches the SUCCESS code,
			// ignoring case. Otherwise the whole response, possibly null, is passed to error. A
			// response without error_cd throws JSONException.
			if (ret != null && ((String) ret.get("error_cd")).equalsIgnoreCase(MPE.SUCCESS.getErrCode())) {
				callbackContext.success(ret);
				return true;
			} else {
				callbackContext.error(ret);
				return false;
			}
		} else if (action.equals("chgInfo")) { // 사용자 정보 변경
			// Unlike login, this action checks no token and sends none.
			String appId = mpushHelper.getAppId();

			params = args.optJSONObject(0);
			String userId = (String) params.get("user_id");
			String oldPhoneNo = (String) params.get("mobile_no");
			String newPhoneNo = (String) params.get("new_mobile_no"); // 새로 변경된 전화번호
			String sessionInfo = MPushUtils.getCurrentTime(); // 세션정보
			// All three values are required. The old and new phone numbers are encrypted
			// separately, and both are sent.
			if (userId == null || userId.isEmpty() || oldPhoneNo == null || oldPhoneNo.isEmpty() || newPhoneNo == null
					|| newPhoneNo.isEmpty()) {
				MPE err = MPE.INPUT_VALUE_NULL;
				LOG.e(logTag, err.getMessage("사번,기본 휴대폰번호,새로운 휴대폰번호"));
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}

			// 사번 & 전화번호 & 세션정보 암호화
			String cipherUserId = mpushHelper.encrypt(userId);
			if (cipherUserId == null || cipherUserId.isEmpty()) {
				MPE err = MPE.ENCRYPTION_ERROR;
				LOG.e(logTag, err.getMessage("사번"));
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}

			String cipherOldMobileNo = mpushHelper.encrypt(oldPhoneNo);
			if (cipherOldMobileNo == null || cipherOldMobileNo.isEmpty()) {
				MPE err = MPE.ENCRYPTION_ERROR;
				LOG.e(logTag, err.getMessage("기존 휴대폰번호"));
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}

			String cipherNewMobileNo = mpushHelper.encrypt(newPhoneNo);
			if (cipherNewMobileNo == null || cipherNewMobileNo.isEmpty()) {
				MPE err = MPE.ENCRYPTION_ERROR;
				LOG.e(logTag, err.getMessage("새로운 휴대폰번호"));
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}

			String cipherSessionInfo = mpushHelper.encrypt(sessionInfo);
			if (cipherSessionInfo == null || cipherSessionInfo.isEmpty()) {
				MPE err = MPE.ENCRYPTION_ERROR;
				LOG.e(logTag, err.getMessage("세션정보"));
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}
			// This request uses the key app_cd, while login and regUser send the same value under
			// app_id.
			params.put("app_cd", appId);
			params.put("user_id", cipherUserId);
			params.put("mobile_no", cipherOldMobileNo);
			params.put("new_mobile_no", cipherNewMobileNo);
			params.put("session_info", cipherSessionInfo);

			JSONObject ret = mpushHelper.chgInfo(params);

			if (ret != null && ((String) ret.get("error_cd")).equalsIgnoreCase(MPE.SUCCESS.getErrCode())) {
				callbackContext.success(ret);
				return true;
			} else {
				callbackContext.error(ret);
				return false;
			}
		} else if (action.equals("markReceipt")) { // 메시지 수신 확인 처리
			String appId = mpushHelper.getAppId();
			// getString throws JSONException when the message UID argument is missing.
			String msgUid = args.getString(0);
			String sessionInfo = MPushUtils.getCurrentTime(); // 세션정보

			String cipherMsgUid = mpushHelper.encrypt(msgUid);
			if (cipherMsgUid == null || cipherMsgUid.isEmpty()) {
				MPE err = MPE.ENCRYPTION_ERROR;
				LOG.e(logTag, err.getMessage("메시지ID"));
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}

			String cipherSessionInfo = mpushHelper.encrypt(sessionInfo);
			if (cipherSessionInfo == null || cipherSessionInfo.isEmpty()) {
				MPE err = MPE.ENCRYPTION_ERROR;
				LOG.e(logTag, err.getMessage("세션정보"));
				callbackContext.error(MPE.jsonErrMsg2(err));
				return false;
			}

			// A new object is built, so nothing from the page except the message UID reaches the
			// server.
			params = new JSONObject();
			params.put("app_cd", appId);
			params.put("message_uid", cipherMsgUid);
			params.put("session_info", cipherSessionInfo);

			JSONObject ret = mpushHelper.markReceipt(params);

			// Success is judged against MPE.OK here, not the MPE.SUCCESS code that login and
			// chgInfo compare with.
			if (ret != null && ((String) ret.get("error_cd")).equalsIgnoreCase(MPE.OK.getErrCode())) {
				callbackContext.success(ret);
				return true;
			} else {
				callbackContext.error(ret);
				return false;
			}
		} else if (action.equals("regUser")) { // 사용자 토큰 등록
			LOG.d(logTag, "regUser");

			// Registration runs only after the helper reports a refreshed token. Otherwise the
			// action returns true at once, without calling the callback.
			if (!mpushHelper.isTokenRefreshed()) {
				return true;
			}

			String userId = args.getString(0);
			if (userId == null) {
				LOG.e(logTag, MPE.INPUT_VALUE_NULL.getMessage("로그인ID"));
				return false;
			}

			// Each value read here is checked below. Every failure path in this action only logs
			// and returns false; the callback is not invoked.
			String appId = mpushHelper.getAppId();
			String tokenUid = mpushHelper.getTokenUId();
			String osType = mpushHelper.getOsType();

			if (userId == null || userId.isEmpty()) {
				LOG.e(logTag, MPE.INPUT_VALUE_NULL.getMessage("사용자ID"));
				return false;
			}
			if (appId == null || appId.isEmpty()) {
				LOG.e(logTag, MPE.INPUT_VALUE_NULL.getMessage("앱ID"));
				return false;
			}
			if (tokenUid == null || tokenUid.isEmpty()) {
				LOG.e(logTag, MPE.NOT_EXIST_TOKEN.getMessage());
				return false;
			}
			if (osType == null || osType.isEmpty()) {
				LOG.e(logTag, MPE.INPUT_VALUE_NULL.getMessage("OS유형"));
				return false;
			}

			LOG.d(logTag, "userId: " + userId);
			String cipherUserId = mpushHelper.encrypt(userId);
			LOG.d(logTag, "cipherUserId: " + cipherUserId);
			if (cipherUserId == null || cipherUserId.isEmpty()) {
				LOG.e(logTag, MPE.ENCRYPTION_ERROR.getMessage("사용자ID"));
				return false;
			}

			LOG.d(logTag, "tokenUid: " + tokenUid);
			String cipherTokenUid = mpushHelper.encrypt(tokenUid);
			LOG.d(logTag, "cipherTokenUid: " + cipherTokenUid);
			if (cipherTokenUid == null || cipherTokenUid.isEmpty()) {
				LOG.e(logTag, MPE.ENCRYPTION_ERROR.getMessage());
				return false;
			}

			// The access token is the current time followed by the helper's API key. Unlike
			// user_id and token_uid it is not encrypted, and neither is os_type.
			String accessToken = MPushUtils.getCurrentTime() + mpushHelper.getApiKey();

			params = new JSONObject();
			params.put("app_id", appId);
			params.put("user_id", cipherUserId); // 사용자ID
			params.put("token_uid", cipherTokenUid); // 토큰 UID
			params.put("os_type", osType); // os타입
			params.put("ACCESS_TOKEN", accessToken);

			JSONObject ret = mpushHelper.regUser(params);

			if (ret == null || !((String) ret.get("error_cd")).equalsIgnoreCase(MPE.SUCCESS.getErrCode())) {
				return false;
			} else {
				// Clearing the flag makes later regUser calls return early at the refresh check
				// until the helper marks the token as refreshed again.
				mpushHelper.setTokenRefreshed(false);
				return true;
			}
		} else if (action.equals("setPushOnOff")) { // PUSH수신여부
			// The enable value is passed to the server exactly as given; getString throws
			// JSONException when it is missing.
			String enableYn = args.getString(0); // 수신 여부
			String errMsg = "";

			String appId = mpushHelper.getAppId();
			String tokenUid = mpushHelper.getTokenUId();

			// Checks run in this order: app ID, token, then token encryption. The first failure
			// stores its message in errMsg and falls through to the single log below.
			if (appId == null || appId.isEmpty()) {
				errMsg = MPE.INPUT_VALUE_NULL.getMessage("앱ID");
			} else if (tokenUid == null || tokenUid.isEmpty()) {
				errMsg = MPE.NOT_EXIST_TOKEN.getMessage();
			} else {
				String cipherTokenUid = mpushHelper.encrypt(tokenUid);
				if (cipherTokenUid == null || cipherTokenUid.isEmpty()) {
					errMsg = MPE.ENCRYPTION_ERROR.getMessage();
				} else {
					String accessToken = MPushUtils.getCurrentTime() + mpushHelper.getApiKey();

					JSONObject jsonObj = new JSONObject();
					jsonObj.put("app_id", appId);
					jsonObj.put("token_uid", cipherTokenUid); // 토큰 UID
					jsonObj.put("enable_yn", enableYn); // 수신 여부
					jsonObj.put("ACCESS_TOKEN", accessToken);

					JSONObject ret = mpushHelper.setPushOnOff(jsonObj);

					// Any non-null response counts as success, whatever its error_cd, unlike login
					// and chgInfo.
					if (ret != null) {
						callbackContext.success(ret);
						return true;
					} else {
						return false;
					}
				}
			}
			LOG.e(logTag, errMsg);
			return false;
		}
		// An action name that matches no branch returns false, which Cordova reports to the page
		// as an invalid action.
		return false;
	}
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		// The base class keeps cordova and webView in its own fields before this plugin reads the
		// activity.
		super.initialize(cordova, webView);
		cordovaWebView = webView;
		cordovaAct = (CordovaApp) cordova.getActivity();
		context = cordovaAct.getApplicationContext();
		// The helper is obtained through getInstance with the activity, an application key string
		// and the push server's base address.
		mpushHelper = MPushHelper.getInstance(cordovaAct, "And_FcmHy_Real", "https://push-server.example");
	}
}
