/*
 * Bridges JavaScript calls to certificate handling. execute matches the action name and passes
 * args to certificateManager for certificate, password, signing and fingerprint actions, or to
 * loopchainManager for the CISend actions. initialize must run first, because it creates both
 * managers that execute and onActivityResult call. All actions share one savedCallback field: each
 * call first fails the callback kept from the previous call and then keeps its own. execute
 * returns true on every path, including unknown actions.
 */
package org.apache.cordova.plugin;

import android.content.Intent;

import com.zenvotro.mtsplus.BankCodes;
import com.zenvotro.mtsplus.security.CertificateInfo;
import com.zenvotro.mtsplus.security.CertificateManagerPlugin;
import com.zenvotro.mtsplus.security.CertificatePlugin2;
import com.selvetra.ks.KSCertificate;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificatePlugin extends CordovaPlugin {

	/**
	 * Created once in initialize; it does the certificate work for most actions and also receives
	 * every activity result.
	 */
	public CertificateManagerPlugin certificateManager = null;
	/**
	 * Taken from CertificatePlugin2.getInstance() and bound to this plugin in initialize; only the
	 * CISend actions use it.
	 */
	public CertificatePlugin2 loopchainManager = null;
	
	/**
	 * Holds the callback of the latest execute call. It is never reset to null, so from the second
	 * call on, each call sends error(0) to the previous callback before replacing it.
	 */
	private CallbackContext savedCallback = null;

    @Override
	public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
	{
		// 이전 요청의 콜백은 오류로 종료하고 새 콜백을 보관
		if(savedCallback != null)
		{
			savedCallback.error(0);
			savedCallback = callbackContext;
		} else {
			savedCallback = callbackContext;
		}
				
		// Lists stored certificates as JSON objects. AuthType is "2" when the certificate's
		// subject DN, lower-cased and trimmed, is an exact entry of listSubjectDns(), and "1"
		// otherwise. For example " CN=Test,O=Bank " is looked up as "cn=test,o=bank", so an entry
		// stored in another case does not match.
		if (action.equals("getUserCertList"))
		{
			Vector<KSCertificate> certs;
			certs = certificateManager.loadCertificates(true);
			String[] dnList = certificateManager.listSubjectDns();
			
			List<String> dnArray;
			// A null DN list becomes an empty list, so every certificate then gets AuthType "1".
			dnArray = (dnList == null ? Collections.<String>emptyList() : Arrays.asList(dnList));
			
			int index;
			JSONArray cs_array = new JSONArray();
			// An exception from any certificate ends the loop, but the success call below still
			// sends the array built so far.
			try {
				for(index = 0; index < certs.size(); ++index)
				{
					CertificateInfo ci = new CertificateInfo(certs.elementAt(index));
					JSONObject json = new JSONObject();
					json.put("subjectName", ci.get("subjectName"));
					json.put("expiredImg", ci.get("expiredImg"));
					json.put("expiredTime", ci.get("expiredTime"));
					json.put("issuerName", ci.get("issuerName"));
					json.put("policy", ci.get("policy"));
			    	if (dnArray.contains(ci.getCertificate().getSubjectDn().toLowerCase().trim()))
			    		json.put("AuthType", "2");  
			    	else
			    		json.put("AuthType", "1");
			    	cs_array.put(json);
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			savedCallback.success(cs_array);
		}
		else if (action.equals("getUserCertWithSDN"))
		{
			// A missing first argument, or a DN with no certificate, ends in success with an empty
			// string rather than an error.
			String SDN = args.optString(0, null);
			if (SDN != null)
			{
				KSCertificate cert = certificateManager.findCertificate(SDN);
				if (cert != null)
				{
					JSONObject json = new JSONObject();
			        json.put("subjectName",cert.getSubjectDn());
			        json.put("expiredImg",cert.isExpiredTime());
			        // The expiry time and issuer name are sent with fixed Korean prefixes.
			        json.put("expiredTime","만료일 : "+cert.getExpiredTime());
			        json.put("issuerName","발급자 : "+cert.getIssuerName());
			        json.put("policy",cert.getPolicy());
					savedCallback.success(json);
					return true;
				}
			}
			savedCallback.success("");
		}
		else if (action.equals("simpleCertImport1"))
		{
			// The import and export actions send no result from execute. Their callback stays in
			// savedCallback until the next call fails it.
			certificateManager.requestImport();
		}
		else if (action.equals("simpleCertImport2"))
		{
			certificateManager.saveImportedCertificate();
		}
		else if (action.equals("simpleCertExport1"))
		{
			certificateManager.exportCertificate(args);
		}
		else if (action.equals("checkPwd"))
		{
			savedCallback.success(certificateManager.checkPassword(args));
		}
		else if (action.equals("changePwd"))
		{
			savedCallback.success(certificateManager.changePassword(args).toString());
		}
		else if (action.equals("deleteCert"))
		{
			savedCallback.success(certificateManager.deleteCertificate(args).toString());
		}
		else if (action.equals("getSignedData"))
		{
			String signed_data = "";
			// When BankCodes.Bank.CHK.code is "009", the fourth argument is returned as the signed
			// data and no signing is done.
			if ("009".equals(BankCodes.Bank.CHK.code)) {
				signed_data = args.optString(3);
			} else {
				// The fifth argument picks the signing path and defaults to "1". With "1" the data
				// is signed at once and the result is sent below. With "2" savedCallback goes to
				// the fingerprint flow, which answers later. Any other value returns with no
				// answer.
				String auth_type = args.optString(4, "1");
				if(auth_type.equals("1")) {
					signed_data = certificateManager.signData(args);
				}
				else if(auth_type.equals("2"))
				{
					certificateManager.signWithFingerprint(args, savedCallback);
					return true;
				}
				else
				{
					return true;
				}
			}

			savedCallback.success(signed_data);
		}
		else if (action.equals("certIssue"))
		{
			// The issue, update and fingerprint registration actions receive savedCallback and
			// answer through it themselves.
			certificateManager.startIssue(args, savedCallback);
			return true;
		}
		else if (action.equals("checkPwConformity"))
		{
			// savedCallback is handed to the check and also gets the returned value right away.
			savedCallback.success(certificateManager.verifyPasswordConfirm(args, savedCallback));
			return true;
		}
		else if (action.equals("certUpdate"))
		{
			certificateManager.startUpdate(args, savedCallback);
			return true;
		}
		else if (action.equals("registerFingerprint"))
		{
			certificateManager.authenticateFingerprint(args, savedCallback);
			return true;
		}
		else if (action.equals("deleteFingerprint"))
		{
			savedCallback.success(certificateManager.getFingerprintState(args));
			return true;
		}
		else if (action.equals("setFingerAutoSign"))
		{
			// Turning fingerprint auto-sign on or off sends no result to any callback.
			certificateManager.enableFingerprint(args);
			return true;
		}
		else if (action.equals("disableFingerAutoSign"))
		{
			certificateManager.cancelFingerprint();
			return true;
		}
		else if (action.equals("getRData"))
		{
			savedCallback.success(certificateManager.getRandomBytes(args));
		}
		else if (action.equals("CISendStartCheck"))
		{
			// Each CISend call that returns a value answers at once with it; the market and exit
			// requests send nothing.
			savedCallback.success(loopchainManager.checkAuthStatus());
		}
		else if (action.equals("CISendAppMarket"))
		{
			loopchainManager.openPlayStore();
			return true;
		}
		else if (action.equals("CISendExitRequest"))
		{
			loopchainManager.release();
			return true;
		}
		else if (action.equals("CISendInfoRequest"))
		{
			savedCallback.success(loopchainManager.sendInfo());
		}
		else if (action.equals("CISendIssueRequest"))
		{
			savedCallback.success(loopchainManager.sendIssue(args));
		}
		else if (action.equals("CISendSaveRequest"))
		{
			savedCallback.success(loopchainManager.sendSave(args));
		}
		else if (action.equals("CISendLoginRequest"))
		{
			savedCallback.success(loopchainManager.sendLogin(args));
		}
		else if (action.equals("CISendDeleteRequest"))
		{
			savedCallback.success(loopchainManager.sendDelete(args));
		}
		else if (action.equals("CISendSignDataRequest"))
		{
			savedCallback.success(loopchainManager.sendSignData(args));
		}
		else if (action.equals("CISendBriefSignRequest"))
		{
			savedCallback.success(loopchainManager.sendBriefSign(args));
		}
		else if (action.equals("CISendChangePasswordRequest"))
		{
			savedCallback.success(loopchainManager.sendChangePassword());
		}
		return true;
	}

	@Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
	{
		super.initialize(cordova, webView);

    	if (certificateManager == null)
    		certificateManager = new CertificateManagerPlugin(this, webView, cordova);

    	if (loopchainManager == null) {
			// The manager comes from a shared instance, and setup binds it to this plugin, the web
			// view and the Cordova interface.
			loopchainManager = CertificatePlugin2.getInstance();
			loopchainManager.setup(this, webView, cordova);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		super.onActivityResult(requestCode, resultCode, intent);
		// Every activity result is forwarded, so certificateManager must already exist from
		// initialize.
		certificateManager.onActivityResult(requestCode, resultCode, intent);
	}
}
