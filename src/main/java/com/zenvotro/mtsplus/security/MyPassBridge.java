/*
 * Connects web-side requests arriving with a Cordova CallbackContext to the CertManager
 * certificate library: signing, changing the authentication method, reading one certificate and
 * listing certificates. Entry points such as requestSignWithRetry and setAuthSetting* first check
 * initCode; when it is not 0 they queue an InitCallback and call initializeMyPass, whose status
 * report starts the real request or fails it. Every outcome goes back through sendCertInfo or
 * sendCertInfoWithCerts as a JSON object with signedData, resultCode and resultMessage. A 1108
 * result from signing or certificate reads reopens the library and repeats the request. Requests
 * using authentication policy 13 first check the device's biometric status and can stop early with
 * one of the 500x codes.
 */
package com.zenvotro.mtsplus.security;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import androidx.biometric.BiometricManager;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.CordovaApp;
import com.zenvotro.mtsplus.support.AppUtils;
import com.zenvotro.mtsplus.support.ErrorDialog;
import com.selvetra.ks.KSCertificate;

import app.cert.CallbackHolder.GeneralCallback;
import app.cert.CallbackHolder.ResultCallback;
import app.cert.CertManager;
import app.cert.CertResult;
import app.cert.ParamBuilder;
import app.crypto2.Base64Codec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.LOG;
import org.apache.cordova.plugin.CertificatePlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyPassBridge {

	//라이센스별
	public static String licenseText;
	public static int licenseResId;
	public static int licenseMode;

	/**
	 * The constructor casts the given activity, so passing anything other than a CordovaApp fails
	 * with ClassCastException.
	 */
	private final CordovaApp app;
	

	/**
	 * For each status report, initializeMyPass calls exactly one of these methods, choosing by
	 * whether resultCode is 0. When openCert returns a failure immediately, onFailure gets code -1
	 * and an empty message.
	 */
	public interface InitCallback {
		public void onSuccess(int code, int resultCode, String resultMessage);

		public void onFailure(int code, int resultCode, String resultMessage);
	}

	/**
	 * Set from inside the asynchronous result callback of requestSign and read again there to
	 * build the XML; rValue is filled only for signType 4.
	 */
	private String signResult;
	private String rValue;
	private byte[] certBytes;
	private byte[] keyBytes;
	private byte[] kmCertBytes;
	private byte[] kmKeyBytes;

	/**
	 * Hold the last CertManager answer from modifyAuthSetting or requestSign, and the callbacks
	 * read these fields back instead of the result object.
	 */
	private int resultCode;
	private String resultMessage;

	/**
	 * Pending init callbacks are chained, so setting another before init reports keeps the
	 * earlier one. It is cleared before running, so it fires at most once.
	 */
	private InitCallback callback = null;
	/**
	 * -9999 means no status has arrived yet, 0 means the library is open, and any other value is
	 * the last failure code; every request path treats anything other than 0 as needing a new
	 * initialization.
	 */
	private int initCode;
	private String initMessage;

	/**
	 * Static, so every instance shares the manager taken from CertificatePlugin by the most
	 * recently constructed bridge; requestSign and getCertInfo depend on the constructor having
	 * run.
	 */
	private static CertificateManagerPlugin certManager;
	private static KSCertificate certificate;

	private static BiometricManager bioManager;
	/**
	 * Read by requestSign only under the same condition that refreshes it, and also refreshed at
	 * the end of initializeMyPass.
	 */
	private int bioManagerStatus;
	/**
	 * Created on first need and reused, so the click handler is attached only once.
	 */
	private ErrorDialog fpErrorDialog;

	/**
	 * 생체인증 가능 여부 확인
	 */
	public int getBiometricStatus() {
		// Queries canAuthenticate before checking the OS version, but an OS below M always wins.
		// Any status other than the two handled errors, including other BiometricManager errors,
		// maps to 0.
		bioManager = BiometricManager.from(app.getBaseContext());
		int status = bioManager.canAuthenticate();
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			// OS 버전이 하위 버전
			return bio_os_mismatch;
		} else if (status == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE) {
			return bio_module_not_exist;
		} else if (status == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED) {
			// 생체인증 정보가 없음. 등록 필요!!!
			return bio_not_exist;
		}

		return 0;
	}

	/**
	 * Maps the three bridge codes to message resources; 0 or any unknown value gives the OK
	 * message.
	 */
	private int bioStatusMsgRes(int status) {
		if (status == bio_os_mismatch) {
			return R.string.fingerprt_os_mismatch;
		} else if (status == bio_module_not_exist) {
			return R.string.fingerprt_module_not_exist;
		} else if (status == bio_not_exist) {
			return R.string.fingerprt_not_exist;
		}
		return R.string.fingerprt_ok;
	}


	/**
	 * These values go back to the web side as resultCode when a biometric request is refused.
	 */
	private static final int bio_os_mismatch = 5001;
	private static final int bio_module_not_exist = 5002;
	private static final int bio_not_exist = 5003;

	/**
	 * Runs when CertManager answers 1108. On success it shows a toast and reissues the request
	 * that hit 1108 (retry). When reopening fails, callbackContext gets -1.
	 */
	private void reinitializeAndRetry(Runnable retry, CallbackContext callbackContext) {

		Toast.makeText(app, AppUtils.getStringRes(app, R.string.mypass_reconnect_start), Toast.LENGTH_SHORT).show();

		// Chained onto any callback already pending, so earlier waiters are still notified when
		// the new initialization reports.
		setCallback(new InitCallback() {

			@Override
			public void onSuccess(int code, int resultCode, String resultMessage) {
				Toast.makeText(app, AppUtils.getStringRes(app, R.string.mypass_reconnect_end), Toast.LENGTH_SHORT)
						.show();
				retry.run();
			}

			@Override
			public void onFailure(int code, int resultCode, String resultMessage) {
				// Reports -1 here rather than the init result code that the other init-failure
				// paths forward.
				sendCertInfo("", -1, resultMessage, callbackContext);
			}
		});

		initializeMyPass();

	}

	/**
	 * cordova activity
	 *
	 * @param cactivity
	 */
	public MyPassBridge(Activity cactivity) {
		// -9999 marks both the init state and the last result as unknown until a status arrives.
		app = (CordovaApp) cactivity;
		signResult = null;
		rValue = null;
		initCode = -9999;
		initMessage = null;
		resultCode = -9999;
		resultMessage = null;

		// The certificate manager is taken from the Cordova plugin registered as
		// "CertificatePlugin"; without that plugin the cast or field read fails here.
		CertificatePlugin certPlugin = (CertificatePlugin) app.getPlugin("CertificatePlugin");
		certManager = certPlugin.certificateManager;

		// The constructor always selects the real license: resource id, mode 1 and its text.
		licenseResId = R.string.mypass_real_license;
		licenseMode = 1;
		licenseText = AppUtils.getStringRes(cactivity, R.string.mypass_real_license);

	}


	/**
	 * 인증 설정 변경 (subSignType 0), 초기화되지 않았으면 초기화 후 실행
	 *
	 * @param msg
	 */
	public void setAuthSettingPrimary(JSONArray msg, CallbackContext callbackContext) {
		// A failed earlier init also lands here, so every call after a failure tries to open the
		// library again before doing the work.
		if (initCode != 0) {

			setCallback(new InitCallback() {

				@Override
				public void onSuccess(int code, int resultCode, String resultMessage) {
					modifyAuthSetting(0, msg, callbackContext);
				}

				@Override
				public void onFailure(int code, int resultCode, String resultMessage) {
					sendCertInfo("", resultCode, resultMessage, callbackContext);
				}
			});

			initializeMyPass();
		} else {
			modifyAuthSetting(0, msg, callbackContext);
		}
	}

	/**
	 * 인증 설정 변경 (subSignType 1), 초기화되지 않았으면 초기화 후 실행
	 *
	 * @param msg
	 */
	public void setAuthSettingSecondary(JSONArray msg, CallbackContext callbackContext) {

		if (initCode != 0) {

			setCallback(new InitCallback() {

				@Override
				public void onSuccess(int code, int resultCode, String resultMessage) {
					modifyAuthSetting(1, msg, callbackContext);
				}

				@Override
				public void onFailure(int code, int resultCode, String resultMessage) {
					sendCertInfo("", resultCode, resultMessage, callbackContext);
				}
			});

			initializeMyPass();

		} else {
			modifyAuthSetting(1, msg, callbackContext);
		}

	}

	/**
	 * Errors are also delivered through success(), so the web side must check resultCode to tell
	 * outcomes apart. If the JSON cannot be built, a fixed JSON string with code -1 is sent
	 * instead.
	 */
	public void sendCertInfo(String signedData, int resultCode, String resultMessage, CallbackContext callbackContext) {
		try {
			JSONObject jsonMsg = new JSONObject();
			jsonMsg.put("signedData", signedData);
			jsonMsg.put("resultCode", resultCode);
			jsonMsg.put("resultMessage", resultMessage);

			LOG.d("MYPASS", "sendCertInfo => " + jsonMsg.toString());
			callbackContext.success(jsonMsg);


		} catch (JSONException e) {
			callbackContext.success("{\"signedData\":\"\", \"resultCode\":\"-1\", \"resultMessage\":\"인증 정보 구성에 실패했습니다.\"}");
		}
	}

	public void sendCertInfoWithCerts(String signedData, int resultCode, String resultMessage, JSONArray resultCertsInfo,
			CallbackContext callbackContext) {
		try {
			JSONObject jsonMsg = new JSONObject();
			jsonMsg.put("signedData", signedData);
			jsonMsg.put("resultCode", resultCode);
			jsonMsg.put("resultMessage", resultMessage);
			jsonMsg.put("resultCertsInfo", resultCertsInfo);

			LOG.d("MYPASS", "sendCertInfo => " + jsonMsg.toString());
			callbackContext.success(jsonMsg);


		} catch (JSONException e) {
			callbackContext.success("{\"signedData\":\"\", \"resultCode\":\"-1\", \"resultMessage\":\"인증 정보 구성에 실패했습니다.\"}");
		}
	}

	/**
	 * Passing null drops every pending callback. Otherwise the new callback is wrapped after the
	 * existing one; for example, with A pending, setting B makes a report call A then B, and
	 * setting C after that calls A, B, C in order.
	 */
	public void setCallback(InitCallback callback) {
		final InitCallback previous = this.callback;
		final InitCallback next = callback;
		if (previous == null || next == null) {
			this.callback = next;
			return;
		}
		this.callback = new InitCallback() {
			@Override
			public void onSuccess(int code, int resultCode, String resultMessage) {
				previous.onSuccess(code, resultCode, resultMessage);
				next.onSuccess(code, resultCode, resultMessage);
			}

			@Override
			public void onFailure(int code, int resultCode, String resultMessage) {
				previous.onFailure(code, resultCode, resultMessage);
				next.onFailure(code, resultCode, resultMessage);
			}
		};
	}

	public void clearCallback() {
		this.callback = null;
	}

	/**
	 * Lets outside code mark the library state directly; a value of 0 makes later requests skip
	 * initialization.
	 */
	public void setInitCode(int initCode) {
		this.initCode = initCode;
		this.initMessage = "";
	}

	public int getInitCode() {
		return initCode;
	}




	/**
	 * 인증 방식 설정 변경
	 * 
	 * @param subSignType
	 * @param msg
	 * @param callbackContext
	 */
	@JavascriptInterface
	public void modifyAuthSetting(int subSignType, JSONArray msg, CallbackContext callbackContext) {
		// 생체인증
		if (msg.optInt(0) == 13 && subSignType != 1) {
			bioManagerStatus = getBiometricStatus();

			if (bioManagerStatus == bio_not_exist) {
				// 지문 등록이 필요합니다.
				if (fpErrorDialog == null) {
					fpErrorDialog = new ErrorDialog(app, app, R.string.title_err, R.string.fingerprt_not_exist);
					fpErrorDialog.setClickHandler(new ErrorDialog.ClickHandler() {

						@Override
						public void onClick(View v) {
							fpErrorDialog.hide();
							// 보안 설정 화면으로 이동
							Intent enrollIntentW = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
							app.startActivity(enrollIntentW);
						}

					});
				}
				fpErrorDialog.show();
			}

			if (bioManagerStatus != 0) {
				// 생체인증불가
				sendCertInfo("", bioManagerStatus, AppUtils.getStringRes(app, bioStatusMsgRes(bioManagerStatus)), callbackContext);
				return;
			}
		}

		// msg[0] is the policy and msg[1] is passed on as the subject DN; missing entries become 0
		// and "", and a policy of 0 ends in the "wrong setting" reply.
		int wrapAuthPolicy = msg.optInt(0);
		String serialNum = msg.optString(1);
		try {
			ParamBuilder paramBuilder = new ParamBuilder();
			paramBuilder.setSubjectDn(serialNum);
			paramBuilder.setUi(2);

			// Selects the request code from subSignType and policy; for example, subSignType 1
			// with policy 14 gives 143. Policy 13 has no entry for subSignType 2, so it is
			// rejected like any unknown pair.
			switch (subSignType) {
			case 0: {
				if (wrapAuthPolicy == 12) {
					paramBuilder.setRequestCode(117);
				} else if (wrapAuthPolicy == 13) {
					paramBuilder.setRequestCode(120);
				} else if (wrapAuthPolicy == 14) {
					paramBuilder.setRequestCode(141);
				} else {
					sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_wrong_set_authinfo), callbackContext);
					return;
				}
				break;
			}
			case 1: {
				if (wrapAuthPolicy == 12) {
					paramBuilder.setRequestCode(119);
				} else if (wrapAuthPolicy == 13) {
					paramBuilder.setRequestCode(121);
				} else if (wrapAuthPolicy == 14) {
					paramBuilder.setRequestCode(143);
				} else {
					sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_wrong_set_authinfo), callbackContext);
					return;
				}
				break;
			}
			case 2: {
				if (wrapAuthPolicy == 12) {
					paramBuilder.setRequestCode(118);
				} else if (wrapAuthPolicy == 14) {
					paramBuilder.setRequestCode(142);
				} else {
					sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_wrong_set_authinfo), callbackContext);
					return;
				}
				break;
			}
			default:
				sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_wrong_set_authinfo), callbackContext);
				return;
			}

			// Unlike requestSign and getCertInfo, this callback does not handle 1108 specially;
			// every result code is forwarded as it comes.
			CertManager.sendResult(paramBuilder.build(), new ResultCallback() {

				@Override
				public void onResult(CertResult certResult) {
					MyPassBridge.this.resultCode = certResult.getResultCode();
					MyPassBridge.this.resultMessage = certResult.getResultMessage();

					try {
						sendCertInfo("", resultCode, resultMessage, callbackContext);
					} catch (Exception ex) {
						sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_fail_set_authinfo), callbackContext);
					}
				}
			});

		} catch (Exception ex) {
			sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_fail_set_authinfo), callbackContext);
		}
	}

	/**
	 * 인증 설정 변경 (subSignType 2), 초기화되지 않았으면 초기화 후 실행
	 * 
	 * @param msg
	 */
	public void setAuthSettingTertiary(JSONArray msg, CallbackContext callbackContext) {

		if (initCode != 0) {

			setCallback(new InitCallback() {

				@Override
				public void onSuccess(int code, int resultCode, String resultMessage) {
					modifyAuthSetting(2, msg, callbackContext);
				}

				@Override
				public void onFailure(int code, int resultCode, String resultMessage) {
					sendCertInfo("", resultCode, resultMessage, callbackContext);
				}
			});

			initializeMyPass();

		} else {
			modifyAuthSetting(2, msg, callbackContext);
		}

	}

	public void release() {
		CertManager.selectCertMode();
	}

	/**
	 * CS인증서 서명
	 */
	@JavascriptInterface
	public String requestCompactSign(String src) {
		try {
			return Base64Codec.toHex(CertManager.processBytes(src.getBytes("euc-kr")));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * 전자서명 및 회원등록
	 * 
	 * @param signType
	 * @param subjectDn
	 * @param signingMessage
	 * @param authPolicy
	 * @param callbackContext
	 */
	@JavascriptInterface
	public void requestSign(final int signType, String subjectDn, String signingMessage, String authPolicy,
			final CallbackContext callbackContext) {

		// 생체인증
		if (authPolicy.equals("13") && signType != 3) {
			bioManagerStatus = getBiometricStatus();
		}
		// signType 3 never needs biometrics, so its compact signature is not blocked by the
		// biometric status.
		if (authPolicy.equals("13") && bioManagerStatus != 0 && signType != 3) {
			if (bioManagerStatus == bio_not_exist) {
				// 지문 등록이 필요합니다.
				if (fpErrorDialog == null) {
					fpErrorDialog = new ErrorDialog(app, app, R.string.title_err, R.string.fingerprt_not_exist);

					fpErrorDialog.setClickHandler(new ErrorDialog.ClickHandler() {

						@Override
						public void onClick(View v) {
							fpErrorDialog.hide();
							// 보안 설정 화면으로 이동
							Intent enrollIntentW = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
							app.startActivity(enrollIntentW);
						}
					});
				}
				fpErrorDialog.show();
			}

			sendCertInfo("", bioManagerStatus, AppUtils.getStringRes(app, bioStatusMsgRes(bioManagerStatus)), callbackContext);
			return;
		}

		// Derives the link value from signType: signType 1 gives 64 + 40 = 104, and every other
		// type gives 1 + 40 = 41.
		int linkType = (signType == 1) ? 64 : 1;
		linkType += 40;
		ParamBuilder paramBuilder;
		try {
			paramBuilder = new ParamBuilder();
			// A non-numeric authPolicy throws NumberFormatException here, which the catch below
			// turns into the "wrong auth info" reply.
			paramBuilder.setAuth(Integer.parseInt(authPolicy), 0);
			paramBuilder.setData(signingMessage.getBytes("euc-kr"));
			paramBuilder.setPolicy(273, null);
			paramBuilder.setUi(2);
			paramBuilder.setLink(linkType);

			// Any exception from the certificate lookup or from reading its serial is caught below
			// like a builder error.
			KSCertificate certInfo = certManager.findCertificate(subjectDn);
			String serialInt = certInfo.getSerialNumberInt();
			if (serialInt != null)
				paramBuilder.setSerial(serialInt);

			// signTypes 1 and 2 both use request code 104 with the subject DN, and only 1 signs
			// locally; 4 uses 109. signType 3 replies here without ever calling sendResult. Any
			// other type is sent without a request code.
			if (signType == 1) {
				paramBuilder.setRequestCode(104);
				paramBuilder.setSubjectDn(subjectDn);

				paramBuilder.setLocalSign(true);
			} else if (signType == 2) {
				paramBuilder.setRequestCode(104);
				paramBuilder.setSubjectDn(subjectDn);
			} else if (signType == 4) {
				paramBuilder.setRequestCode(109);
			} else if (signType == 3) {
				signResult = requestCompactSign(signingMessage);
				if (signResult == null) {
					sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_fail_compactSign), callbackContext);
					return;
				}

				String signXml = buildSignXml(signType, subjectDn, signResult);

				try {
					sendCertInfo(signXml, 0, AppUtils.getStringRes(app, R.string.mypass_success), callbackContext);
				} catch (Exception ex) {
					sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_wrong_authinfo), callbackContext);
				}

				return;
			}
		} catch (Exception ex) {
			sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_wrong_authinfo), callbackContext);
			return;
		}
		// Runs only for the asynchronous types, because signType 3 and every error path have
		// already returned.
		LOG.d("MYPASS", "서명원문: " + signingMessage);

		CertManager.sendResult(paramBuilder.build(), new ResultCallback() {

			@Override
			public void onResult(CertResult certResult) {
				JSONArray resultCertsInfo = certResult.getCertsInfo();

				MyPassBridge.this.resultCode = certResult.getResultCode();
				MyPassBridge.this.resultMessage = certResult.getResultMessage();

				// resultCode here is the field just assigned above. 1108 leaves through
				// reinitializeAndRetry, which signs again, without building any XML.
				switch (resultCode) {
				case 0: // Success
					byte[] resultArray = certResult.getResultData();
					if (resultArray != null) {
						LOG.d("MYPASS", "서명결과: " + new String(certResult.getResultData()));

						// For type 4 the result text carries two fields, "data" for the signature
						// and "r" for the value placed in the VID element.
						if (signType == 4) {
							signResult = CertManager.queryField(new String(certResult.getResultData()), "data");
							rValue = CertManager.queryField(new String(certResult.getResultData()), "r");
						} else {
							signResult = new String(certResult.getResultData());
						}
					} else {
						// 서명 결과가 없습니다.
						MyPassBridge.this.resultCode = -1;
						MyPassBridge.this.resultMessage = AppUtils.getStringRes(app, R.string.mypass_err_sign_result_noexist);
					}

					break;
				case 1108: // 재초기화 후 재시도
					reinitializeAndRetry(() -> requestSign(signType, subjectDn, signingMessage, authPolicy, callbackContext), callbackContext);
					return;
				}

				// A nonzero code always sends empty signedData; on success, type 4 adds the VID
				// element and the others use the plain form. The subject DN comes from the result,
				// not from the request.
				String signXml = (resultCode != 0) ? ""
						: (signType == 4) ? buildSignXmlWithVid(signType, certResult.getSubjectDn(), signResult, rValue)
						: buildSignXml(signType, certResult.getSubjectDn(), signResult);

				try {
					sendCertInfoWithCerts(signXml, resultCode, resultMessage, resultCertsInfo, callbackContext);
				} catch (Exception ex) {
					sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_wrong_authinfo), callbackContext);
				}
			}

		});
	}

	/**
	 * 초기화되지 않았으면 초기화 후 전자서명 요청
	 * 
	 * @param signType
	 * @param subjectDn
	 * @param signingMessage
	 * @param authPolicy
	 * @param callbackContext
	 */
	public void requestSignWithRetry(final int signType, final String subjectDn, final String signingMessage, final String authPolicy,
			final CallbackContext callbackContext) {

		if (initCode != 0) {

			setCallback(new InitCallback() {

				@Override
				public void onSuccess(int code, int resultCode, String resultMessage) {
					requestSign(signType, subjectDn, signingMessage, authPolicy, callbackContext);
				}

				@Override
				public void onFailure(int code, int resultCode, String resultMessage) {
					sendCertInfo("", resultCode, resultMessage, callbackContext);
				}
			});

			initializeMyPass();

		} else {
			requestSign(signType, subjectDn, signingMessage, authPolicy, callbackContext);
		}

	}

	/**
	 * 서명 결과 조립
	 * 
	 * @param signType
	 * @param subjectDn
	 * @param signingMessage
	 * @param rValue
	 * @return
	 */
	public String buildSignXmlWithVid(int signType, String subjectDn, String signingMessage, String rValue) {
		// Values are appended as given with no escaping, and a null argument becomes the text
		// "null"; for example, (4, "cn=a", "s", "r1") ends with "<VID>r1</VID>".
		StringBuilder buf = new StringBuilder();
		buf.append("<DIGISIG_TP>").append(signType).append("</DIGISIG_TP>")//
				.append("<CERT_DN>").append(subjectDn).append("</CERT_DN>")//
				.append("<DIGISIG_DATA>").append(signingMessage).append("</DIGISIG_DATA>")//
				.append("<VID>").append(rValue).append("</VID>");

		return buf.toString();
	}

	/**
	 * 서명 결과 조립
	 * 
	 * @param signType
	 * @param subjectDn
	 * @param signingMessage
	 * @return
	 */
	public String buildSignXml(int signType, String subjectDn, String signingMessage) {
		// For example, (2, "cn=a", "xyz") yields
		// "<DIGISIG_TP>2</DIGISIG_TP><CERT_DN>cn=a</CERT_DN><DIGISIG_DATA>xyz</DIGISIG_DATA>".
		StringBuilder buf = new StringBuilder();
		buf.append("<DIGISIG_TP>").append(signType).append("</DIGISIG_TP>")//
				.append("<CERT_DN>").append(subjectDn).append("</CERT_DN>")//
				.append("<DIGISIG_DATA>").append(signingMessage).append("</DIGISIG_DATA>");

		return buf.toString();
	}

	/**
	 * 인증서 정보 요청
	 * 
	 * @param subjectDn
	 * @param callbackContext
	 */
	public void getCertInfo(String subjectDn, final CallbackContext callbackContext) {

		ParamBuilder builderCert = new ParamBuilder();

		// The lookup and byte copies run outside the try, so only exceptions from the builder and
		// the send turn into the "certificate info failed" reply.
		certificate = certManager.findCertificate(subjectDn);

		certBytes = certificate.getCertByteArray();
		keyBytes = certificate.getKeyByteArray();
		kmCertBytes = certificate.getKmCertByteArray();
		kmKeyBytes = certificate.getKmKeyByteArray();

		try {
			builderCert.setUserCert(certBytes, keyBytes, kmCertBytes, kmKeyBytes);
			CertManager.sendResult(builderCert.build(), new ResultCallback() {

				@Override
				public void onResult(CertResult certResult) {
					int resultCode = certResult.getResultCode();
					String resultMessage = certResult.getResultMessage();

					// On success the library's message is replaced by the app's own success
					// string; any other code except 1108 is forwarded unchanged.
					switch (resultCode) {
					case 0:
						sendCertInfo("", 0, AppUtils.getStringRes(app, R.string.mypass_success), callbackContext);
						return;
					case 1108: // 재초기화 후 재시도
						reinitializeAndRetry(() -> getCertInfo(subjectDn, callbackContext), callbackContext);
						return;
					default:
						sendCertInfo("", resultCode, resultMessage, callbackContext);
						return;
					}
				}
			});
		} catch (Exception ex) {
			sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_fail_get_certinfo), callbackContext);
		}
	}

	/**
	 * 인증서 목록 요청
	 */
	public void getCertList(final CallbackContext callbackContext) {
		CertManager.requestCertificate(app, new ResultCallback() {

			@Override
			public void onResult(CertResult certResult) {
				int resultCode = certResult.getResultCode();
				// Inside this branch certErrorCode is always 0, so a present certificate list is
				// sent with code 0. A nonzero library code is always reported as -1 with the app's
				// own message.
				if (resultCode == 0) {
					JSONArray resultCertsInfo = certResult.getCertsInfo();
					int certErrorCode = certResult.getResultCode();
					String certErrorMsg = certResult.getResultMessage();
					if (resultCertsInfo != null) {
						String signData = "";
						sendCertInfoWithCerts(signData, certErrorCode, certErrorMsg, resultCertsInfo, callbackContext);
					} else {
						sendCertInfo("", certErrorCode, certErrorMsg, callbackContext);
					}
				} else {
					sendCertInfo("", -1, AppUtils.getStringRes(app, R.string.mypass_err_fail_get_certinfo), callbackContext);
				}
			}
		});
	}

	public void initializeMyPass() {
		// Resetting to -9999 before openCert lets the check below tell whether the status callback
		// has already run during the call.
		initCode = -9999;
		int result = CertManager.openCert(app, licenseText, licenseMode, new GeneralCallback() {

			@Override
			public void onStatus(int code, int resultCode, String resultMessage) {
				MyPassBridge.this.initCode = resultCode;
				MyPassBridge.this.initMessage = resultMessage;

				LOG.d("MYPASS", "initializeMyPass initCode => " + initCode + " initMessage => " + initMessage);

				// The pending callback is cleared before it runs, so a callback that queues new
				// work and calls initializeMyPass again, as reinitializeAndRetry does, starts a
				// fresh chain instead of calling itself.
				if (callback != null) {
					InitCallback cb = callback;
					clearCallback();
					if (resultCode == 0) {
						cb.onSuccess(code, resultCode, resultMessage);
					} else {
						cb.onFailure(code, resultCode, resultMessage);
					}
				}

			}
		});

		// 콜백 없이 결과가 바로 반환된 경우
		if (initCode == -9999 && result != -9999) {
			initCode = result;
			if (initCode != 0) {
				if (callback != null) {
					InitCallback cb = callback;
					clearCallback();
					cb.onFailure(-1, result, "");
				}
			}
		}

		// The biometric status is refreshed on every initialization, whatever the
		// init outcome.
		int bioMgrStat = getBiometricStatus();
		bioManagerStatus = bioMgrStat;
	}
}
