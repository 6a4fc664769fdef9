/*
 * Routes JavaScript calls to a keypad helper that initialize creates. openPad shows the keypad
 * with the options object at index 0, and setSecureKey passes the helper a key string. The two
 * cipherToText actions decrypt a string and return it either as text or as UTF-8 bytes. Keypad
 * results that arrive through onActivityResult go to the same helper, so initialize must run
 * before any other call reaches it.
 */
package org.apache.cordova.plugin;

import android.content.Intent;

import com.zenvotro.mtsplus.support.AppUtils;
import com.zenvotro.mtsplus.security.SecureKeypadPlugin;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

public class SecurePadPlugin extends CordovaPlugin {
    /**
     * Created in initialize only while still null, so a repeated initialize keeps the existing
     * helper.
     */
    public SecureKeypadPlugin  securePadManager = null;

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) {

        if(action.equals("openPad")) {
            securePadManager.showKeypad(args.optJSONObject(0));
        }
        else if(action.equals("setSecureKey")) {
            securePadManager.setPublicKey(args.optString(0));
        }
        else if(action.equals("cipherToText")) {
            String decResult = SecureKeypadPlugin.decryptToText(args.optString(0), null);
            callbackContext.success(decResult);
        }
        else if(action.equals("cipherToText2")) {
            char[]  chs = SecureKeypadPlugin.decryptToChars(args.optString(0), null);
            byte[]  bss = AppUtils.toUtf8Bytes(chs);
            if(bss != null) {
                callbackContext.success(bss);
            }
            else {
                callbackContext.success();
            }

            // garbage 처리
            if(chs != null) {
                // Both buffers are overwritten with spaces once the result has been handed to the
                // callback, so the decrypted text does not stay in these arrays. A null array
                // skips its wipe, and a null byte array gives an empty success instead.
                Arrays.fill(chs, ' ');
            }
            if(bss != null) {
                Arrays.fill(bss, (byte)' ');
            }
        }

		// Returns true for every action name, including names that match none of the branches
		// above.
		return true;
	}

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        if(securePadManager == null) {
            securePadManager = new SecureKeypadPlugin(this, webView, cordova);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        securePadManager.handleKeypadResult(resultCode, intent, requestCode);
    }
}
