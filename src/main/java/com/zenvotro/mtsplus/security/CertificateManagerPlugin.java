/*
 * Bridges a Cordova web layer to a native certificate library, covering certificate issue and
 * renewal, password change, check and delete, signing by password or fingerprint, and relay-based
 * export and import. Issue and renewal run on worker threads; when the CA asks for payment, they
 * open a billing activity, and onActivityResult restarts the same task from the fields already
 * stored. Replies travel three ways: message 14 on resultHandler answers the saved
 * callbackContext, fingerprint flows answer pendingCallback, and export and import results are
 * pushed into the page through sendJavascript. Many fields are shared between calls, such as
 * password, certificate, certBytes, keyBytes and icrProtocol, so one operation can read what an
 * earlier one left behind. requestImport or exportCertificate must set icrProtocol before
 * saveImportedCertificate uses it.
 */
package com.zenvotro.mtsplus.security;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricManager;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.support.AppUtils;
import com.selvetra.icrp.KSICRProtocol;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSCmp;
import com.selvetra.ks.KSException;
import com.selvetra.ks.KSSign;
import com.dalronia.certmanager.BillActivity;
import com.dalronia.certmanager.FingerprintCertManager;

import app.crypto3.EncryptedBuffer;
import app.crypto3.SecretData;

import java.io.IOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CertificateManagerPlugin {

    private CordovaWebView webView;
    private CordovaPlugin plugin;
    private CordovaInterface cordovaInterface;
    private AppCompatActivity activity;
    /**
     * Callback saved by startIssue and startUpdate; resultHandler answers it when it handles
     * message 14, which can come long after the call that stored it.
     */
    private CallbackContext callbackContext;
    /**
     * Callback for the fingerprint flows that is still waiting for an answer. Every path that
     * answers it right away sets it back to null, so later fingerprint results find nothing to
     * reply to.
     */
    private CallbackContext pendingCallback;
    private FingerprintCertManager fingerprintManager;
    private BiometricManager biometricManager;
    /**
     * The listener is given this plugin and installed as the fingerprint manager's callback once
     * that manager initializes.
     */
    private CertInputListener authListener;

    /**
     * Fingerprint support is set up only on API 23 or later. On older versions fingerprintManager
     * and biometricManager stay null, which is why other methods check the SDK level before
     * touching them.
     */
    public CertificateManagerPlugin(final CordovaPlugin plugin, final CordovaWebView webView, final CordovaInterface cordova) {
        this.webView = webView;
        this.plugin = plugin;
        this.cordovaInterface = cordova;
        this.activity = this.cordovaInterface.getActivity();
        pendingCallback = null;

        authListener = new CertInputListener();
        authListener.setListener(this);

        if(Build.VERSION.SDK_INT >= 23){
            Context context = activity.getBaseContext();

            FingerprintCertManager.Builder builder = new FingerprintCertManager.Builder(activity);
            builder.setTitle(activity.getString(R.string.finger_signIn));
            builder.setDescription(activity.getString(R.string.fingerprint_description));
            builder.setNegativeText("취소");

            fingerprintManager = new FingerprintCertManager(context, builder);
            biometricManager = BiometricManager.from(activity.getBaseContext());

            int result = fingerprintManager.initialize();
            // A negative initialize() result leaves fingerprintReady false. The fingerprint
            // methods then retry initialize() before their first use.
            if(result >= 0){
                fingerprintManager.setUseToast( false );
                fingerprintManager.setCallback( authListener );
                fingerprintReady = true;
            }
        }
        // 인증서 관리 라이브러리 생성
        int result = KSCertificateManager.libInitialize( activity.getBaseContext() );


         // 여기서 네이티브 라이브러리를 로드해야함
        if (result != -3700 && KSCertificateManager.libInitialize() != -3701 ) {
            Toast.makeText(activity.getBaseContext(), "네이티브 경로지정 실패", Toast.LENGTH_LONG).show();
        }


    }

    /**
     * The certificate and password for the renewal or issue in progress. The worker tasks and the
     * retry from onActivityResult read them, so they must be set before those tasks start.
     */
    private KSCertificate certificate;
    private SecretData password;
    private String issueReference, issueInfo;
    private String resultCode;
    private String resultMessage;
    /**
     * The transaction number sent to the billing screen. Each issue or update call resets it, to
     * an empty string when that argument is absent.
     */
    private String transactionNo = "";

    
    /**
     * Opens the billing screen with request code 1001, the code that onActivityResult looks for.
     * The payment outcome then decides whether the issue or update task runs again.
     */
    private void startBillActivity(String operation, String referenceOrContentInfo) {
        Intent billIntent = new Intent(activity, BillActivity.class);

        billIntent.putExtra("IS_MAIN_SERVER", true);
        billIntent.putExtra("OPERATION", operation);
        // An issue passes issueReference under the REFERENCE key, while an update passes the
        // certificate serial under SERIAL.
        billIntent.putExtra((operation == "ISSUE")? "REFERENCE" : "SERIAL",
                referenceOrContentInfo);
        billIntent.putExtra("TNO", transactionNo); 

        
        // Sends the activity result to the Cordova plugin instead of the activity, so it can reach
        // onActivityResult here.
        cordovaInterface.setActivityResultCallback(plugin);
        plugin.cordova.getActivity().startActivityForResult( billIntent, 1001);
    }

    

    /**
     * Handles only the billing request (1001). On OK, the OPERATION extra picks which task to
     * rerun with the fields stored before billing. On cancel, the caller gets result code "3" with
     * the activity's REASON text.
     */
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent intent) {

        if (requestCode ==  1001) { // 빌링액티비티의 결과

        	          	
        	if (resultCode == Activity.RESULT_OK && intent != null ) {
        		
            	if (intent.getStringExtra("OPERATION").equals("ISSUE")) {            		
            		startIssueThread();
            	}
            	else if (intent.getStringExtra("OPERATION").equals("UPDATE")) {
            		startUpdateThread();
            	} 
            	               
	        } else if (resultCode == Activity.RESULT_CANCELED) {
            	// A cancel can arrive with no intent. An empty one makes getStringExtra return
            	// null, so the message becomes null instead of the call throwing.
            	if (intent == null) intent = new Intent();
            	this.resultCode = "3";
            	this.resultMessage = intent.getStringExtra("REASON");	            	        			
            	resultHandler.sendMessage(resultHandler.obtainMessage(14));
	        } 
	         
        }
        
    }

    /**
     * Wraps the code and message into a {resultCode, resultMessage} JSON object and delivers it as
     * a success, even when the code reports a failure.
     */
    private void sendJsonResult(String resultCode, String resultMessage, CallbackContext context) throws JSONException {
        JSONObject res = new JSONObject();
        res.put("resultCode", resultCode);
        res.put("resultMessage", resultMessage);
        context.success(res);
    }

    /**
     * Each call starts a new thread. Running two issues at once would share resultCode,
     * resultMessage and password.
     */
    private void startIssueThread() {
    	new Thread( new IssueTask()).start();
    }

    private void startUpdateThread() { 
    	new Thread( new UpdateTask()).start();
    
    }


    /**
     * Cancels any fingerprint prompt on API 23 or later, then answers the waiting fingerprint
     * callback once with the given code and message. If nothing is waiting, only the cancel
     * happens.
     */
    public void finishPendingCall(String resultCode, String resultMessage) {
        
        if (this.fingerprintManager != null && Build.VERSION.SDK_INT >= 23) {
            this.fingerprintManager.cancelAuthentication();
        }
        
        JSONObject jo = new JSONObject();
        try {
            jo.put("resultCode", resultCode);
            jo.put("resultMessage", resultMessage);
        } catch (JSONException e) { e.printStackTrace(); }

        if (pendingCallback != null) {
            pendingCallback.success(jo);
            pendingCallback = null;
        }
    }


    /**
     * Arguments are the reference number, an internal key, the keypad-encrypted new certificate
     * password, and an optional transaction number. No reply is sent here; IssueTask answers later
     * through message 14.
     */
    public void startIssue( JSONArray args, CallbackContext callbackContext) {

        this.issueReference = args.optString( 0 );  // 참조번호
        this.issueInfo = args.optString( 1 );       // 내부식별키
        String password = args.optString( 2 );      // 암호화 된 생성인증서 비밀번호
        this.callbackContext = callbackContext;
        this.transactionNo = (args.length() > 3) ? args.optString( 3 ) : "";  // tno

        // 생성인증서 비밀번호 처리

        char[] passwordChars = SecureKeypadPlugin.decryptToChars(password, null);
        // The decrypted password is turned into UTF-8 bytes and wrapped in an EncryptedBuffer.
        // After that, the plaintext char and byte arrays are overwritten with spaces.
        byte[] bytes = AppUtils.toUtf8Bytes(passwordChars);
        this.password = new EncryptedBuffer(bytes);
        if (passwordChars != null)
            Arrays.fill(passwordChars, ' ');
        if (bytes != null)
            Arrays.fill(bytes, (byte) ' ');


        // 인증서발급 스레드 시작
        startIssueThread();



    }


    	/**
    	 * Arguments are the certificate serial, the encrypted current password, and an optional
    	 * transaction number. The certificate is looked up on the calling thread; only renewal
    	 * itself runs on UpdateTask.
    	 */
    	public void startUpdate( JSONArray args, CallbackContext callbackContext) {
        
        final String path = args.optString( 0 );    // 인증서 아이디
        
        final String password = args.optString( 1 ); // 암호화비밀번호


        this.transactionNo = (args.length() > 2) ? args.optString( 2 ) : ""; // tno

        char[] passwordChars = SecureKeypadPlugin.decryptToChars(password, null);
        byte[] bytes = AppUtils.toUtf8Bytes(passwordChars);
        this.password = new EncryptedBuffer(bytes);

        
        if (passwordChars != null)
            Arrays.fill(passwordChars, ' ');
        if (bytes != null)
            Arrays.fill(bytes, (byte) ' ');

        this.callbackContext = callbackContext;
        
        // 인증서 파일을 찾는다.
        this.certificate = findCertificate(path);
        // A missing certificate is reported through the same message-14 path as a finished
        // renewal, so the caller always gets a reply on callbackContext.
        if (this.certificate == null) {
            resultCode = "2";
            resultMessage = "인증서가 존재하지 않습니다.";
            resultHandler.sendMessage(resultHandler.obtainMessage(14));
            return;
        }
        
       	startUpdateThread();

    }

    /**
     * Returns a two-element array [code, message]: "1" on success, "2" for every failure. The
     * checks run in order: the confirmation matches, the certificate exists, the old password is
     * correct, the new password passes PasswordChecker, and the library change returns 0.
     */
    public JSONArray changePassword( JSONArray args ) {

        // 인증서 찾은 다음에 메시지 던짐
        JSONArray jsonArr = new JSONArray();
        String serial = args.optString( 0 );
        String curPwd = args.optString( 1 );
        String newPwd = args.optString( 2 );
        String newPwdConfirm = args.optString( 3 );

        String resultCode, resultMessage;

        // 비밀번호 처리

        char[] newPasswordChars = SecureKeypadPlugin.decryptToChars(newPwd, null);
        char[] oldPasswordChars = SecureKeypadPlugin.decryptToChars(curPwd, null);
        char[] newConfirmPasswordChars = SecureKeypadPlugin.decryptToChars(newPwdConfirm, null);

        byte[] newPassword = AppUtils.toUtf8Bytes(newPasswordChars);
        byte[] oldPassword = AppUtils.toUtf8Bytes(oldPasswordChars);

        EncryptedBuffer oldPasswd = new EncryptedBuffer(oldPassword);
        EncryptedBuffer newPasswd = new EncryptedBuffer(newPassword);



        // The comparison has to run before the arrays are wiped. Afterwards both would be all
        // spaces and would compare equal whenever their lengths match. Two null decryptions also
        // count as equal.
        boolean isMatchConfirm = Arrays.equals(newPasswordChars, newConfirmPasswordChars);

        if (newPasswordChars != null)
            Arrays.fill(newPasswordChars, ' ');
        if (oldPasswordChars != null)
            Arrays.fill(oldPasswordChars, ' ');
        if (newConfirmPasswordChars != null)
            Arrays.fill(newConfirmPasswordChars, ' ');
        if (newPassword != null)
            Arrays.fill(newPassword, (byte) ' ');
        if (oldPassword != null)
            Arrays.fill(oldPassword, (byte) ' ');



        
        if( !isMatchConfirm ) { // 비밀번호 불일치
            resultCode = "2";
            resultMessage = "변경 비밀번호(확인)이 일치하지 않습니다.";
        }
        else {
            KSCertificate certificate = findCertificate(serial);
            if( certificate == null ){
                resultCode = "2";
                resultMessage = "인증서가 존재하지 않습니다.";
            } 
            else if( !KSCertificateManager.checkPwd(certificate, oldPasswd)) {
                resultCode = "2";
                resultMessage = "비밀번호가 일치하지 않습니다.";
            }           	
            else {
                PasswordChecker pwdChecker = new PasswordChecker();
                int pwdState = pwdChecker.validate(newPasswd);

                if( pwdState != PasswordChecker.OK ) {
                    resultCode = "2";
                    resultMessage = pwdChecker.getMessage(pwdState);
                } else {
                    // 비밀번호 변경
                    int rc = KSCertificateManager.changePwd(certificate, oldPasswd, newPasswd);
                    if (rc == 0) {
                        resultCode = "1";
                        resultMessage = "비밀번호를 변경하였습니다.";
                    } else {
                        resultCode = "2";
                        resultMessage = "비밀번호 변경에 실패하였습니다.";
                    }
                }
            }
        }



        jsonArr.put(resultCode);
        jsonArr.put(resultMessage);

        return jsonArr;

    }


    /**
     * Checks a new certificate password against its confirmation and the PasswordChecker rules. As
     * a side effect it stores the password in the password field that issuance later uses.
     */
    public JSONArray verifyPasswordConfirm( JSONArray args, CallbackContext callbackContext ) {

        JSONArray jsonArr = new JSONArray();

        String newPwd = args.optString( 0 );
        String newPwdConfirm = args.optString( 1 );

        String resultCode, resultMessage;

        char[] passwordChars = SecureKeypadPlugin.decryptToChars(newPwd, null);
        char[] confirmChars = SecureKeypadPlugin.decryptToChars(newPwdConfirm, null);

        byte[] passwordBytes = AppUtils.toUtf8Bytes(passwordChars);
        this.password = new EncryptedBuffer(passwordBytes);

        // Compared before the wipe for the same reason as in changePassword.
        boolean verifyConfirm = Arrays.equals(passwordChars, confirmChars);


        if (passwordChars != null)
            Arrays.fill(passwordChars, ' ');
        if (confirmChars != null)
            Arrays.fill(confirmChars, ' ');
        if (passwordBytes != null)
            Arrays.fill(passwordBytes, (byte) ' ');


        if( !verifyConfirm ) { // 비밀번호 불일치

            resultCode = "2";
            resultMessage = "인증서 비밀번호(확인)이 일치하지 않습니다.";

            jsonArr.put(resultCode);
            jsonArr.put(resultMessage);

        } else {

            PasswordChecker pwdChecker = new PasswordChecker();
            int pwdState = pwdChecker.validate(password);

            // A failed rule check returns ["2", checker message]; success returns just ["1"], with
            // no message element.
            if( pwdState != PasswordChecker.OK ) {
                resultCode = pwdChecker.getMessage(pwdState);
                jsonArr.put("2");
                jsonArr.put(resultCode);
                
                
            } else {
                resultCode = "1";
                jsonArr.put(resultCode);
            }



        }


        return jsonArr;
    }

    /**
     * Returns "1" when the password opens the certificate, "2" when it does not, and "3" when no
     * certificate matches the serial.
     */
    public String checkPassword(JSONArray args) {

    	String serialNo = args.optString( 0 );
        String curPwd = args.optString( 1 );
        String rc = "1";

        KSCertificate cert = findCertificate(serialNo);
        if (cert != null) {
        	char[] curPwdChars =   SecureKeypadPlugin.decryptToChars(curPwd, null);       	
            byte[] bytes = AppUtils.toUtf8Bytes(curPwdChars);
            EncryptedBuffer curPwdBytes = new EncryptedBuffer(bytes);
            
            if (curPwdChars != null)
            	Arrays.fill(curPwdChars, ' ');
            if (bytes != null)
            	Arrays.fill(bytes, (byte) ' ');
            
            if (!KSCertificateManager.checkPwd(cert, curPwdBytes) )
                rc = "2";  // 비밀번호 틀림
            else
                rc = "1";
        } else
            rc = "3"; // 인증서 실패 
        
        return rc;
    }
    
    
    /**
     * Deletes only after the password checks out. Returns [code, message] with "1" on success and
     * "2" for a wrong password, a failed delete, or a missing certificate.
     */
    public JSONArray deleteCertificate( JSONArray args ) {

        JSONArray jsonArr = new JSONArray();

        String serialNo = args.optString( 0 );
        String curPwd = args.optString( 1 );
        String resultCode , resultMessage;
        
        

        KSCertificate cert = findCertificate(serialNo);
        if (cert != null) {
        	char[] curPwdChars =   SecureKeypadPlugin.decryptToChars(curPwd, null);       	
            byte[] bytes = AppUtils.toUtf8Bytes(curPwdChars);
            EncryptedBuffer curPwdBytes = new EncryptedBuffer(bytes);
               
            
            
            if (curPwdChars != null)
            	Arrays.fill(curPwdChars, ' ');
            if (bytes != null)
            	Arrays.fill(bytes, (byte) ' ');
            
            
            if (KSCertificateManager.checkPwd(
                    cert, curPwdBytes ) == false) {
                resultCode = "2";
                resultMessage = "비밀번호가 일치하지 않습니다.";

            }

            else if (KSCertificateManager.deleteCert(findCertificate(serialNo)) == 0) {
                resultCode = "1";
                
                resultMessage = "인증서를 삭제하였습니다.";
            } else {
                resultCode = "2";
                resultMessage = "인증서 삭제에 실패하였습니다.";
            }
        } else {
            resultCode = "2";
            resultMessage = "인증서가 존재하지 않습니다.";
        }
        jsonArr.put( resultCode );
        jsonArr.put( resultMessage );

        return jsonArr;
    }

    /**
     * The field initializer runs before the constructor body, so the true set in the constructor
     * is not overwritten.
     */
    private boolean fingerprintReady=false;
    /**
     * Filled from the certificate saved by saveImportedCertificate and shown in the message-2
     * text. Both are reset to empty strings when the downloaded bytes cannot be parsed.
     */
    private String policy = "", subjectDn = "";
    

    /**
     * The argument is matched against the subject DNs of fingerprint-registered certificates. On a
     * match, the certificate is removed from the fingerprint store and the remover's return value
     * is returned. With no match, or below API 23, the result is 1.
     */
    public int getFingerprintState( JSONArray args ) {
        String serialNo = args.optString( 0 );
        int state = 1;
        if(Build.VERSION.SDK_INT >= 23) {
            KSCertificate cert = findCertificateBySubject(serialNo);
            if (cert == null) {
                return 1;
            } else {
                state = fingerprintManager.removeCertificate(cert, false);
            }
        }
        return state;
    }

    /**
     * Turns off the authentication requirement only; a prompt already open is not cancelled here.
     */
    public void cancelFingerprint() {
        if( Build.VERSION.SDK_INT >= 23) {
            fingerprintManager.setAuthRequired( false );
        }
    }

    /**
     * rawOutput, set by the method that began the flow, picks the reply format. Signing (true)
     * answers with the hex of the result bytes or a failure object. Registration (false) answers
     * with the given code and a fixed registration message.
     */
    public void onFingerprintResult(FingerprintCertManager.Operation operation, int resultCode, byte[] resultBytes) {
        byte[] bytes = new byte[8192];
        String code=String.valueOf(resultCode);
        if (resultBytes != null) {
            bytes = resultBytes;
        }
        // A null result in signing mode becomes a code-"2" failure object, so the page never
        // receives a hex string for a missing signature.
        if( rawOutput ) {  // 서명 결과를 hex 문자열로 전달
            if( pendingCallback == null ) {
                return;
            }
            else if (resultBytes == null) {
                try {
                    sendJsonResult("2", "지문 서명에 실패하였습니다.", pendingCallback);
                } catch (JSONException e) { e.printStackTrace(); }
            }
            else pendingCallback.success( AppUtils.toHex(bytes, bytes.length) );
        }
        else {
            JSONObject jo = new JSONObject();
            try {
                jo.put("resultCode", code);
                jo.put("resultMessage", "지문 인증서비스가 정상적으로 등록되었습니다.");
            } catch (JSONException e) { e.printStackTrace(); }

            if( pendingCallback == null ) {
                return;
            }
            else pendingCallback.success( jo );
        }
        // Clears the waiting callback so each fingerprint result is answered once. A second result
        // finds null and returns early.
        pendingCallback = null;
    }

    /**
     * getUserCertificate gives an index into the unfiltered certificate list, so both calls must
     * list certificates in the same order. Any exception, including an index out of range, is
     * caught and returns null.
     */
    public KSCertificate findCertificate(String serial) {
        KSCertificate cert = null;
        

        try {
        	int index = KSCertificateLoader.getUserCertificate(serial, activity );
        	Vector<KSCertificate>vector = loadCertificates(false);
        	
        	cert = vector.elementAt( index );
        	
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cert;
    }

    /**
     * Matching ignores case and surrounding spaces, so " CN=Test " matches "cn=test". The loop
     * does not stop at a match, so the last matching entry wins. Returns null below API 23 or when
     * fingerprint support is not ready.
     */
    public KSCertificate findCertificateBySubject(String subjectDn) {
        KSCertificate cert = null;
        try{
            if(Build.VERSION.SDK_INT >= 23) {
                if( !fingerprintReady ) return null;
                Vector<KSCertificate> list = fingerprintManager.getCertificateList();
                for(int i=0; i<list.size(); i++){
                    String curDn = list.elementAt(i).getSubjectDn().toLowerCase().trim();
                    String findDn = subjectDn.toLowerCase().trim();
                    if( curDn.equals(findDn) ){
                        cert = list.elementAt(i);
                    }
                }
            }
        }
        catch (Exception e) { e.printStackTrace(); }

        return cert;
    }

    /**
     * Returns the fingerprint-registered subject DNs, lowercased and trimmed so they can be
     * compared with the same normalization as findCertificateBySubject. Returns null under the
     * same conditions as that method.
     */
    public String[] listSubjectDns() {
        if(Build.VERSION.SDK_INT >= 23) {
            if( !fingerprintReady ) return null;
            Vector<KSCertificate> list = fingerprintManager.getCertificateList();
            String[] result = new String[list.size()];
            for(int i=0; i<list.size(); i++){
                result[i] = list.elementAt(i).getSubjectDn().toLowerCase().trim();
            }
            return result;
        }
        else return null;
    }




    /**
     * Returns the library's random value for the certificate, unlocked with the password, as hex.
     * Returns an empty string when no certificate matches or the value has no bytes.
     */
    public String getRandomBytes(JSONArray args) {
        String serial = args.optString( 0 );
        String curPwd = args.optString( 1 );

        String random = "";

        KSCertificate cert = findCertificate(serial);

        if (cert != null) {
        	char[] curPwdChars =   SecureKeypadPlugin.decryptToChars(curPwd, null);       	
            byte[] bytes = AppUtils.toUtf8Bytes(curPwdChars);
            EncryptedBuffer curPwdBytes = new EncryptedBuffer(bytes);
            if (curPwdChars != null)
            	Arrays.fill(curPwdChars, ' ');
            if (bytes != null)
            	Arrays.fill(bytes, (byte) ' ');
         
            byte[] rbytes = KSCertificateManager.getRandom( cert , curPwdBytes);
             
            int rsize = rbytes.length;

            if(rsize > 0) random = AppUtils.toHex(rbytes, rsize);
        }

        return random;
    }


    /**
     * Kept between calls: signData and signWithFingerprint reuse the last found certificate when
     * called with an empty serial.
     */
    KSCertificate signCertificate = null;
    KSCertificate fingerCertificate = null;
    /**
     * true for a signing flow, false for a registration flow; onFingerprintResult reads it to pick
     * its reply.
     */
    boolean rawOutput;

    /**
     * The data is encoded as EUC-KR before signing. Method 1 calls KSSign.sign with mode 1 and
     * method 2 with mode 0, each returning hex. Any other method returns the random value's hex
     * followed by the mode-0 signature in Base64. Returns null when there is no certificate, an
     * empty result, or an exception.
     */
    public String signData( JSONArray args ) {

        int method = args.optInt( 0 );
        String serial = args.optString( 1 );
        String curPwd = args.optString( 2 );
        String sourceData = args.optString( 3 );

        String resultData = null;

        // An empty serial skips the lookup and signs with whichever certificate the previous call
        // left in signCertificate.
        if (!serial.isEmpty()) {
            signCertificate = findCertificate(serial);
        }

        if (signCertificate != null) {
        	try {	            


        		char[] curPwdChars =   SecureKeypadPlugin.decryptToChars(curPwd, null);       	
                byte[] bytes = AppUtils.toUtf8Bytes(curPwdChars);
                EncryptedBuffer curPwdBytes = new EncryptedBuffer(bytes);
                if (curPwdChars != null)
                	Arrays.fill(curPwdChars, ' ');
                if (bytes != null)
                	Arrays.fill(bytes, (byte) ' ');
	            byte[] sigResult;
	            int sigLen;

	            
	            switch (method) {

	                case 1:
	                    sigResult = KSSign.sign(1, signCertificate, sourceData.getBytes("euc-kr"), curPwdBytes);
	                    sigLen = sigResult.length;
	                    if (sigLen > 0) {
	                        resultData = AppUtils.toHex(sigResult, sigLen);
	                   }
	
	                    break;
	
	                case 2:
	                    sigResult = KSSign.sign(0, signCertificate, sourceData.getBytes("euc-kr"), curPwdBytes);
	                    sigLen = sigResult.length;
	
	                    if (sigLen > 0)
	                        resultData = AppUtils.toHex(sigResult, sigLen);
	                    
	                    break;
	
	                default:
	
	                    // For a 20-byte random value and a 256-byte signature, the result is 40
	                    // hex characters followed directly by 344 Base64 characters, with no
	                    // separator. The receiver must split them by length.
	                    byte[] random = KSCertificateManager.getRandom(signCertificate, curPwdBytes);
	
	                    sigResult = KSSign.sign(0, signCertificate, sourceData.getBytes("euc-kr"), curPwdBytes);
	                    sigLen = sigResult.length;
	
	                    if ((sigLen > 0) && (random != null)) {
	                        resultData = AppUtils.toHex(random, random.length);
	                        resultData += Base64.encodeToString(sigResult, 0, sigLen, Base64.NO_WRAP);
	                    }
	                    
	                    break;
	
	            }
	        }
        	catch(Exception e) { e.printStackTrace(); }
        }

        return resultData;

    }


    /**
     * The serial is looked up both among stored certificates and among fingerprint-registered
     * subject DNs. Signing starts only when both are found, the API level is at least 23, a
     * fingerprint is enrolled, and the fingerprint module is ready. The signature comes back later
     * through onFingerprintResult in hex.
     */
    public void signWithFingerprint(JSONArray args, CallbackContext callbackContext) throws JSONException {

        int method = args.optInt( 0 );
        String serial = args.optString( 1 );                
    	int currentApiVersion = android.os.Build.VERSION.SDK_INT;
    	
        final String srcData = args.optString( 3 );
        pendingCallback = callbackContext;
        rawOutput = true;


        if (!serial.isEmpty()) {
            signCertificate = findCertificate(serial);
            this.fingerCertificate = findCertificateBySubject(serial);
        }

        if(signCertificate == null) {
            sendJsonResult("2", "기기에 저장된 인증서가 존재하지 않습니다. 인증서 확인 후 지문인증 서비스를 재등록해주시기 바랍니다.", callbackContext);
            pendingCallback = null;
            // A fingerprint registration whose stored certificate is gone gets removed, so the
            // next attempt does not hit the same dead entry.
            if(fingerCertificate != null) {
                if (currentApiVersion >= Build.VERSION_CODES.M) {
                    fingerprintManager.removeCertificate(fingerCertificate, false);
                }
            }
        }
        else if(fingerCertificate == null) {
            sendJsonResult("2", "인증서가 만료되었습니다. 인증서 재발급 후 지문인증 서비스를 재등록해주시기 바랍니다.", callbackContext);
            pendingCallback = null;
        }
        else try {

            if (currentApiVersion < Build.VERSION_CODES.M ) {
                sendJsonResult("2", "지문인증 서비스 이용은 안드로이드 6.0 이상에서만 지원하는 기능입니다.", callbackContext);
                pendingCallback = null;
            }
            else {
                // Only the "no fingerprint enrolled" state is rejected here. Other
                // BiometricManager states go on to signing.
                int state = biometricManager.canAuthenticate();
                if( state == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED){ // 기기에 등록된 지문 없음
                    sendJsonResult("2", "기기에 등록된 지문이 없습니다. 지문을 등록해주시기 바랍니다.", callbackContext);
                    pendingCallback = null;
                }
                else {
                    if(!fingerprintReady){
                        int result = fingerprintManager.initialize();
                        if(result < 0){
                            sendJsonResult("2", "지문인증모듈 초기화에 실패하였습니다. 앱을 재실행해주시기 바랍니다.(G)", callbackContext);
                            pendingCallback = null;
                            return;
                        } else {
                            fingerprintManager.setUseToast( false );
                            fingerprintManager.setCallback( authListener );
                            fingerprintReady = true;
                        }
                    }

                    // Only method 1 (brief sign) and method 2 (full sign) start a prompt, and both
                    // run on the UI thread.
                    final byte[] dataBytes = srcData.getBytes("euc-kr");
                    if (method == 1)
                        activity.runOnUiThread(new Runnable() {
                        @RequiresApi( api = Build.VERSION_CODES.M )
                        @Override
                        public void run() {
                            fingerprintManager.startBriefSign(fingerCertificate, dataBytes);
                        }
                    });
                    else if (method == 2)
                        activity.runOnUiThread(new Runnable() {
                            @RequiresApi(api = Build.VERSION_CODES.M)
                            @Override
                            public void run() {
                                fingerprintManager.startSign(fingerCertificate, dataBytes);
                            }
                        });
                }

            }
        }
        catch(Exception e) { e.printStackTrace(); }

    }
    
    /**
     * Loads the user's certificates, including the GPKI ones. With isPolicy set, only certificates
     * whose policy OID appears in the pipe-separated list are kept. On any exception, the list
     * holds whatever was assigned before the failure.
     */
    public Vector<KSCertificate> loadCertificates(boolean isPolicy) { 
        Vector<KSCertificate> list = new Vector<KSCertificate>();
        try {
        	list = KSCertificateLoader.getUserCertificateListWithGpki( activity );

            if(isPolicy)
                list = KSCertificateLoader.policyOidCertFilter( list,
                        "1.2.410.200012.1.1.3|1.2.410.200012.1.1.1"+
                        "|1.2.410.200004.5.4.1.2|1.2.410.200004.5.4.1.1"+
                        "|1.2.410.200004.5.2.1.2|1.2.410.200004.5.2.1.1"+
                        "|1.2.410.200005.1.1.5|1.2.410.200005.1.1.1"+
                        "|1.2.410.200004.5.1.1.7|1.2.410.200004.5.1.1.5|1.2.410.200004.5.1.1.3|1.2.410.200004.5.1.1.1"+
                        "|1.2.410.200004.5.1.1.9|1.2.410.200004.5.1.1.10"+
                        "|1.2.410.200004.5.2.1.7.2"+
                        "|1.2.410.200004.5.4.1.102"+
                        "|1.2.410.200012.1.1.103");
        } catch (Exception e) { e.printStackTrace(); }

        return list;
    }


    /**
     * Registers a certificate for fingerprint use once its password is checked. The steps are: API
     * 23 or later, a fingerprint enrolled, fingerprint hardware present, the module ready, the
     * certificate found, and the password correct. Each failure answers immediately; success is
     * answered later through onFingerprintResult in registration mode.
     */
    public void authenticateFingerprint( JSONArray args, CallbackContext callbackContext) throws JSONException {

        final String serial = args.optString( 0 );
        final String curPwd = args.optString( 1 );
        

        

        pendingCallback = callbackContext;
        rawOutput = false;

        if(Build.VERSION.SDK_INT < 23) {
            sendJsonResult("2", "지문인증 서비스 이용은 안드로이드 6.0 이상에서만 지원하는 기능입니다.", callbackContext);
            pendingCallback = null;
        }
        else {
            int state = biometricManager.canAuthenticate();
            if( state == BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED ){ // 사용자 기기에 등록된 지문이 없는 경우
		    	// With no fingerprint enrolled, the security settings screen opens and a toast
		    	// explains why. The failure reply is posted 300 ms later on the current thread's
		    	// looper, straight to the captured callbackContext.
		    	Intent intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
		    	activity.startActivity(intent);
        	    Toast.makeText(activity, "사용자 기기에 등록된 지문이 없습니다. 지문인증 서비스 이용을 위해 지문을 등록해주시기 바랍니다.", Toast.LENGTH_LONG).show();
        	    Handler taHandler = new Handler();
        	    taHandler.postDelayed(new Runnable() {
        	    	public void run() {
        			
        	    		JSONObject jo = new JSONObject();
        	            try {
        	                jo.put("resultCode", "2");
        	                jo.put("resultMessage","지문인증 서비스는 단말기 지문등록 완료 후에 이용가능한 서비스입니다. 다시 한번 진행해주시기 바랍니다.");	                
        	               
        	            } catch (JSONException e) { e.printStackTrace(); }
        	            callbackContext.success( jo );
        	    	}
        	    }, 300);
                pendingCallback = null;
                return;
                
            }
            // 지문 인식 하드웨어가 없는 기기
            if( state == BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE ){
            	sendJsonResult("2", "지문인증 모듈이 탑재되지 않은 기기는 지문인증 서비스 이용이 불가합니다.", callbackContext);
                pendingCallback = null;
            } else {
                // Retries module initialization when the constructor's attempt failed, installing
                // the same listener as the constructor.
                if(!fingerprintReady){
                    int result = fingerprintManager.initialize();
                    if(result < 0){
                        sendJsonResult("2", "인증서 모듈 초기화에 실패하였습니다. 다시한번 시도해주시기 바랍니다.", callbackContext);
                        pendingCallback = null;
                        return;
                    } else {
                        fingerprintManager.setUseToast(  false  );
                        fingerprintManager.setCallback( authListener );
                        fingerprintReady = true;
                    }
                }

                final KSCertificate certificate = findCertificate(serial);
                if(certificate == null){
                    sendJsonResult("2", "인증서 정보가 존재하지 않습니다.", callbackContext);
                    pendingCallback = null;
                    return;
                }

	        	char[] curPwdChars =   SecureKeypadPlugin.decryptToChars(curPwd, null);   
	            byte[] bytes = AppUtils.toUtf8Bytes(curPwdChars);
	            final EncryptedBuffer password = new EncryptedBuffer(bytes);
	            if (curPwdChars != null)
	            	Arrays.fill(curPwdChars, ' ');
	            if (bytes != null)
	            	Arrays.fill(bytes, (byte) ' ');
	            
                // The password is checked here so that a wrong one fails at once, before any
                // fingerprint prompt or registration starts.
                boolean compared = KSCertificateManager.checkPwd(certificate, password);
                if(!compared){
                    sendJsonResult("2", "인증서 비밀번호가 올바르지 않습니다.", callbackContext);
                    pendingCallback = null;
                    return;
                }
                activity.runOnUiThread(new Runnable() {
                    @RequiresApi( api = Build.VERSION_CODES.M )
                    @Override
                    public void run() {
                        fingerprintManager.registCertificate(certificate, password, true);
                    }
                });
            }
        }
    }

    /**
     * Takes effect only on API 23 or later once the module is ready. The timeout is argument 0,
     * which optInt turns into 0 when it is missing.
     */
    public void enableFingerprint( JSONArray args ) {
        int timeout = args.optInt( 0 );
        if( Build.VERSION.SDK_INT >= 23 && fingerprintReady ){
            fingerprintManager.setAuthRequired( true );
            fingerprintManager.setTimeoutSeconds( timeout );
        }
    }



    private KSCertificate savedCertificate;
    private String exportCode = "";
    private String exportMessage = ""; 
    private String importCode = "";
    private String importMessage;
    private String saveCode = "";
    private String saveMessage;
    
    /**
     * Certificate and key bytes shared between threads: exportCertificate fills them for sending,
     * and saveImportedCertificate overwrites them with downloaded data.
     */
    private byte[] certBytes;
    private byte[] keyBytes;
    private byte[] kmCertBytes;
    private byte[] kmKeyBytes;
    /**
     * The code and message pushed to the page through certWorkDone. resultHandler fills them from
     * the message number before it builds the script.
     */
    private String jsResultCode = null;
    private String jsResultMessage = null;
    private String randomNumber;

    


    /**
     * Relay session shared by the export and import steps. saveImportedCertificate calls import2
     * on whichever instance exportCertificate or requestImport created last.
     */
    private KSICRProtocol icrProtocol;

    
    // 인증서 발급 스레드
    private class IssueTask implements Runnable {
    	

		/**
		 * Sends a CMP issue request to the CA host and port read from system properties, falling
		 * back to the built-in defaults. On success, it turns code CMP200 into "1" only when a
		 * certificate came back. A -4100 code with an SKM_CA_0001 message starts billing instead
		 * of answering. Any other code and message reach the caller unchanged.
		 */
		@Override
		public void run() {
			
			Hashtable<String, Object> info = new Hashtable<String, Object>();
			JSONArray jsArr = new JSONArray();
			
			// Cleared first so that a failed request cannot leave an earlier run's outcome in
			// place.
			resultCode = null; // 발급결과코드
			resultMessage = null;
	
	    	// 인증서 발급을 요청한다
			KSCmp cmp = new KSCmp();
			
			cmp.setBillFlag(1);
			
	        info = cmp.issue(issueReference, issueInfo, password,
	        		  System.getProperty("mtsplus.caHost", "203.0.113.100"), Integer.getInteger("mtsplus.caPort", 4099), 300, 256, activity);
	        
	        
	        
	        resultCode = (String) info.get("CODE");
	        resultMessage = (String) info.get("MESSAGE");
	        
	        // 3. 인증서를 파일로 저장한다
	        if (resultCode.equals("CMP200")) {
     
	        	// Builds a KSCertificate from the returned bytes and path. A KSException is only
	        	// logged, and the result is still reported as "1".
	        	if (cmp.cert != null) {
	        		try {
	        			new KSCertificate(cmp.cert, cmp.certPath);
	        		} catch(KSException e) {
	        			e.printStackTrace();
	        		}
	        		 
	        		resultCode = "1";
	        	}
	        	
	        	
	        	// The toast has to be shown on the UI thread because this runs on a worker thread.
	        	// It shows the CA's message even on success.
	        	activity.runOnUiThread(() -> showErrorToast());
	           
	        } else if (resultCode.equals("-4100") && resultMessage.startsWith("SKM_CA_0001")) {
	        	// No reply is sent here. The caller is answered after billing, either by the rerun
	        	// task or by the cancel branch in onActivityResult.
	        	startBillActivity("ISSUE", issueReference);
	        	return;
	        } 
    		
        	// 결과값 전달
	        resultHandler.sendMessage(resultHandler.obtainMessage(14));
		}

		// 발급 결과 메시지 표시
		private void showErrorToast() {
			Toast.makeText(activity, resultMessage.trim(), Toast.LENGTH_LONG).show();			
		}
    	
    }    
    
    
    // 인증서 갱신 스레드
    
    private class UpdateTask implements Runnable {
    	

		/**
		 * Renewal runs only after the stored password opens the stored certificate. Otherwise it
		 * reports "2" with a password message. The CA's code and message are passed through
		 * unchanged, except for the payment case.
		 */
		@Override
		public void run() {
			Hashtable<String, Object> info = new Hashtable<String, Object>();
			JSONArray jsArr = new JSONArray();

		
		
		    // 2. 인증서 갱신 요청
	        KSCmp cmp = new KSCmp();
	        cmp.setBillFlag(1); 
	        boolean pwdChecked = KSCertificateManager.checkPwd(certificate, password);
	        
	        if (pwdChecked)
	        {
		        info = cmp.update(certificate.getPath(), password,
		      		  System.getProperty("mtsplus.caHost", "203.0.113.100"), Integer.getInteger("mtsplus.caPort", 4099), 300, 256, activity);
		        System.out.println(info.get("CODE") + ":::" + info.get("MESSAGE"));
		        System.out.println( "isExpiredTime:::" + certificate.isExpiredTime() );
		        
		        resultCode = (String) info.get("CODE");
		        resultMessage = (String) info.get("MESSAGE");
	        } else if (!pwdChecked) {
	        	resultCode = "2";
	        	resultMessage = "인증서 비밀번호가 올바르지 않습니다.";
	        } else if (certificate.isExpiredTime() != 0) {
	        	resultCode = "2";
	        	resultMessage = "인증서 갱신 가능 일자가 아닙니다.";
	        }
	
	        // A -4100 code with an SKM_CA_0002 message opens billing with the certificate's
	        // serial. After payment, onActivityResult reruns this task.
	        if (resultCode.equals("-4100") && resultMessage.startsWith("SKM_CA_0002")) {
	        	startBillActivity("UPDATE", certificate.getSerialNumberInt());
			}
			else resultHandler.sendMessage(resultHandler.obtainMessage(14)); 
		}
    	
    }    


    
    // 인증서 내보내기
    public void exportCertificate(JSONArray args) {
    	// Creates a new relay session from the system-property host and port, reads the
    	// certificate and private key, and sends them from a worker thread. The result goes to the
    	// page through certWorkDone: message 11 on success, 13 for PT117, and 12 otherwise.
    	icrProtocol = new KSICRProtocol(System.getProperty("mtsplus.relayHost", "203.0.113.42"), Integer.getInteger("mtsplus.relayPort", 10500));
    	
    	// 인증서를 파일로부터 읽어들인다
        final String serial, issueBank, customerCode, randomCode;

        serial = args.optString( 0 );
        issueBank = args.optString( 1 );
        customerCode = args.optString( 2 );
        randomCode = args.optString( 3 );
        
        KSCertificate certificate = findCertificate(serial);
        if (certificate == null) {
            exportMessage = "인증서가 존재하지 않습니다.";
            resultHandler.sendMessage(resultHandler.obtainMessage( 12 ));
            return;
        }
    	// The bytes are copied into fields before the thread starts, so the thread sends exactly
    	// what was read for this serial.
    	certBytes = certificate.getCertByteArray();
    	keyBytes = KSCertificateManager.getPri(certificate);
    	
    	
    	final String part1 = issueBank;
    	final String part2 = customerCode;
    	final String part3 = randomCode;

    	new Thread( new Runnable() {
    		public void run() {
    			Hashtable<String, Object> info = new Hashtable<String, Object>();
    			// The three parts are joined without separators and must be non-empty with 12
    			// characters in total. For example, "1234" + "5678" + "9012" passes, while "123" +
    			// "4567" + "8901" (11 characters) gets the length message.
    			String inputRN = part1 + part2 + part3;
    			// 1. 인증번호 유효성 체크
    			if ( (part1.equals("") || part2.toString().equals("") || part3.equals(""))) {
    			     exportMessage = "인증번호 입력창에 입력값이 없습니다.";
    			     resultHandler.sendMessage(resultHandler.obtainMessage( 12 ));
    			} else if( inputRN.length() != 12 ) {
			         exportMessage = "인증번호가 12자리가 아닙니다. ";
			         resultHandler.sendMessage(resultHandler.obtainMessage( 12 ));
    			} else {
			         // 2. 인증서 내보내기 요청
			
			         
			         info = icrProtocol.export1(certBytes, keyBytes, inputRN);
			         exportCode = (String) info.get("CODE");
			         exportMessage = (String) info.get("MESSAGE"); 
			
			         // SC202 and SC203 both count as a successful export. PT117 gets its own
			         // message asking the importing device to send its request first.
			         if (exportCode.equals("SC202") || exportCode.equals("SC203") ) 
			        	 resultHandler.sendMessage(resultHandler.obtainMessage( 11 ));
			         else if (exportCode.equals("PT117")) 
			        	 resultHandler.sendMessage(resultHandler.obtainMessage( 13 ));
			         else resultHandler.sendMessage( resultHandler.obtainMessage( 12 ) );
			
    			}
		
    		}
    	}).start();
    }
    
    // 인증서 불러오기 함수
    public void requestImport() {

    	// Starts an import on a worker thread with a new relay session. SC200 shows the code from
    	// RANDOMNUMBER to the user, and PT118 makes the handler call this method again. Other
    	// codes report the relay's message.
    	new Thread( new Runnable() {
    		public void run() {
    			// 1. 인증서 다운로드 요청
    		    Hashtable<String, Object> info = new Hashtable<String, Object>();

    			icrProtocol = new KSICRProtocol(System.getProperty("mtsplus.relayHost", "203.0.113.42"), Integer.getInteger("mtsplus.relayPort", 10500));
    		    info = icrProtocol.import1();
    		
    		
    		    importCode = (String) info.get("CODE");
    		    importMessage = (String) info.get("MESSAGE");
    		    // The handler formats this as 4-4-4 groups, so a success is expected to carry a
    		    // code of at least 12 characters.
    		    randomNumber = (String) info.get("RANDOMNUMBER");
    		    // 2. 인증번호 유효성 체크 후 값 리턴
    		
    		    if (importCode.equals("SC200")) // 성공
    		    	resultHandler.sendMessage( resultHandler.obtainMessage( 1 ) );
    		    else if ( importCode.equals("PT118") ) // 다시 요청
    		    	resultHandler.sendMessage( resultHandler.obtainMessage( 6 ) );
    		    else resultHandler.sendMessage( resultHandler.obtainMessage( 3 ) );
    		
    		}
    		
    	}).start();
	    
    }

    /**
     * Downloads and stores the certificate the user approved, using the relay session from
     * requestImport. SC201 carries a certificate and key, and SC203 also carries the KM
     * certificate and key. PT115 means the exporting side has not finished; other codes count as
     * internal errors.
     */
    public void saveImportedCertificate() {
        // 불러온 인증서 저장함수

    	new Thread( new Runnable() {
    		public void run() {
    			// 1. 저장된 인증서 & 개인키 다운로드
    			Hashtable<String, Object> info = new Hashtable<String, Object>();
    			
    			info = icrProtocol.import2();
    			
    			saveCode = (String) info.get("CODE");
    			saveMessage = (String) info.get("MESSAGE");
   			
    			// 2. 인증서 & 개인키 저장   
    			if (saveCode.equals("SC201")) {
    			
    				certBytes = (byte[]) info.get("CERT");
    				keyBytes = (byte[]) info.get("KEY");
    				try {

    					icrProtocol.saveCertAndKey( certBytes, keyBytes, activity);
    					try {
    						// Parsed only to build the success message. A parse failure leaves
    						// subject DN and policy empty but still reports success, because the
    						// files were already saved.
    						savedCertificate = new KSCertificate(certBytes, "");
    						subjectDn = savedCertificate.getSubjectDn();
    						policy = savedCertificate.getPolicy();
    					} catch(KSException e) { 	   					
    						policy = subjectDn = "";    					
    					}			
    					resultHandler.sendMessage( resultHandler.obtainMessage( 2 ) );
    				} catch (IOException ioe) {
    					
    					// A storage failure is reported as message 5, separate from a relay error
    					// (4).
    					resultHandler.sendMessage( resultHandler.obtainMessage( 5 ) );
    				}
    			}
    			else if ( saveCode.equals("SC203") ) {
    			
    				certBytes = (byte[]) info.get("CERT");
    				keyBytes = (byte[]) info.get("KEY");
    				kmCertBytes = (byte[]) info.get("KMCERT");
    				kmKeyBytes = (byte[]) info.get("KMKEY");
    				
    				try {
    					icrProtocol.saveCertAndKey( certBytes, keyBytes, kmCertBytes, kmKeyBytes, activity);
    					try {
    						savedCertificate = new KSCertificate(certBytes, "");
    						subjectDn = savedCertificate.getSubjectDn();
    						policy = savedCertificate.getPolicy();
    					} catch(KSException e) {    					
     						policy = subjectDn = "";    					
     					}
    					resultHandler.sendMessage( resultHandler.obtainMessage( 2 ) );
    				} catch (IOException ioe) {
    					
    					resultHandler.sendMessage( resultHandler.obtainMessage( 5 ) );
    				}
    			} 
    			else if ( saveCode.equals("PT115") ) {
    			
    				resultHandler.sendMessage( resultHandler.obtainMessage( 8 ) );
 
    			} 
    			else {
    				resultHandler.sendMessage( resultHandler.obtainMessage( 4 ) );	

    			} 
    			

      		}
    	}).start();
    	
    }

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that builds the
     * plugin. Results sent from worker threads are therefore handled there, not on the worker.
     */
    private Handler resultHandler = new Handler() {
    	
    	public void handleMessage(Message msg) {
    		// Message 6 repeats the import request and sends nothing to the page, so a run of
    		// PT118 replies keeps polling until another code arrives.
    		if (msg.what == 6)
    			CertificateManagerPlugin.this.requestImport();
     		else if (msg.what == 1) {
    			jsResultCode = "1";
    			// For example, "123456789012" is shown as "1234-5678-9012".
    			jsResultMessage = (randomNumber.substring(0, 4) + "-" + randomNumber.substring(4, 8) + "-" + randomNumber.substring(8, 12)) ;
    		} else if (msg.what == 2) {
    			jsResultCode = "1";
    			jsResultMessage = "인증서 복사가 성공하였습니다.(DN : " + subjectDn + " / 받아온 인증서 정책 : " + policy + ")";
    		} else if (msg.what == 4) {
    			jsResultCode = "2";
    			jsResultMessage = "내부 오류가 발생하였습니다.";
    		} else if (msg.what == 5 ) {
    			jsResultCode = "2";
    			jsResultMessage = "인증서 저장에 문제가 생겼습니다.";
    		} else if (msg.what == 13) {
    			jsResultCode = "2";
    			jsResultMessage = "올바른 인증번호를 입력하시거나, 인증서 가져오기를 수행하는 기기에서 인증서 가져오기 요청을 먼저수행하세요";
    		} else if (msg.what == 11) {
    			jsResultCode = "1";
    			jsResultMessage = "인증서 내보내기가 성공 하였습니다.";
    		} else if (msg.what == 12) {
    			jsResultCode = "2";
    			jsResultMessage = exportMessage;
    		} else if (msg.what == 3) {
    			jsResultCode = "2";
    			jsResultMessage = importMessage;
    		} else if (msg.what == 8) {
    			jsResultCode = "2";
    			jsResultMessage = "인증서 내보내기를 하는 기기의 인증서 내보내기 과정을 먼저 수행하세요.";
    		} else if (msg.what == 14) {
    			 	
    			// Message 14 answers the issue or update callback with [resultCode, resultMessage]
    			// and returns, skipping the JavaScript push below.
    			JSONArray jsArr = new JSONArray();
    			jsArr.put(resultCode);
    			jsArr.put(resultMessage);
    			callbackContext.success(jsArr);
    			return;
    		}
    		
    		// Messages 6, 14, 15 and 16 push nothing to the page. Every other message reports
    		// jsResultCode and jsResultMessage through certWorkDone.
    		int msgID = msg.what;
    		switch (msgID) {
    		case 6:
    		case 14:
    		case 15:
    		case 16:
    		break;
    		// Backslashes are doubled first so the escapes added afterwards are not doubled again.
    		// For example, it's becomes it\'s inside the quoted argument. A null message becomes
    		// the text "null".
    		default: {
    			// 자바스크립트 문자열 리터럴 안에 들어가도록 이스케이프
    			String jsMessage = String.valueOf(jsResultMessage).replace("\\", "\\\\").replace("'", "\\'")
    					.replace("\n", "\\n").replace("\r", "\\r");
    			// The code is inserted without escaping. Every code this handler assigns is "1" or
    			// "2", so it stays a plain literal.
    			webView.sendJavascript("CertificateManager.certWorkDone('" + jsResultCode + "', '" + jsMessage + "')");
    		}
    		}
    	}
    	
    };

  
}
