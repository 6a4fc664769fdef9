/*
 * Static entry points that forward certificate operations to the AuthClient singleton.
 * requestCertificate builds request parameters with ParamBuilder and routes them through
 * sendResult to AuthClient.run, which reports through the supplied ResultCallback. The remaining
 * methods pass their arguments straight through and return AuthClient's result.
 */
package app.cert;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import app.auth.core.AuthClient;

public class CertManager {
    public static void selectCertMode() {
        AuthClient.getInstance().release(AuthClient.ImplType.CERT);
    }

    public static byte[] processBytes(byte[] in) {
        return AuthClient.getInstance().processBytes(in);
    }

    public static void requestCertificate(Context context, CallbackHolder.ResultCallback callback) {
        // Sets the context on the singleton before run is reached through sendResult.
        AuthClient.getInstance().setContext(context);
        ParamBuilder builder = new ParamBuilder();

        try {
            // Request code 161 on top of the builder's defaults, ui 2 and version 2.
            sendResult(
                builder.setRequestCode(161).build(), callback
            );
        } catch (Exception e) {
            e.printStackTrace();
            // On any exception the callback still receives a result carrying request code 161,
            // result code -1 and the fixed Korean failure message.
            callback.onResult(
                new CertResult(161, -1,
                "요청하신 서비스 처리에 실패하였습니다."
            ));                
        }
    }

    public static String queryField(String rdn, String field) {
        return AuthClient.getInstance().getCertInfo(rdn, field);
    }

    public static int openCert(Context context, String cpCode, int siteViewLevel, CallbackHolder.GeneralCallback callback) {
        return AuthClient.getInstance().initialize(context, cpCode, siteViewLevel, callback);
    }

    public static int closeCert(Context context, String subjectDN, int siteViewLevel) {
        return AuthClient.getInstance().restoreInstanceState(context, subjectDN, siteViewLevel);
    }

    public static void sendResult(JSONObject json, CallbackHolder.ResultCallback callback) {
        // Without a callback no request reaches AuthClient; the call is only logged.
        if (callback == null) {
            Log.e("[MyPass]SKCertManager", "Callback is null");
            return;
        }

        AuthClient.getInstance().run(json, callback);
    }

}
