/*
 * Wraps a JSONObject result whose getters read single keys and never throw. A missing or mistyped
 * key is logged and a default is returned: an empty string for subjectDn, null for certsInfo and
 * resultData, -1 for both codes, and the Korean failure text for resultMessage. The three-argument
 * constructor builds a minimal result tagged with version 2.
 */
package app.cert;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class CertResult {
    private JSONObject json;

    public CertResult(int requestCode, int resultCode, String resultMessage) {
        try {
            // The object is assigned before the puts, so a failure partway leaves a partly filled
            // object rather than null.
            json = new JSONObject();
            json.put("requestCode", requestCode)
                    .put("resultCode", resultCode)
                    .put("resultMessage", resultMessage)
                    .put("version", 2);
        } catch (Exception e) {
            Log.e("[MyPass]SKResult", "cannot create result");
        }
    }

    public CertResult(JSONObject json) {
        // Keeps the given reference; if it is null, every getter falls through to its default.
        this.json = json;
    }

    public String getSubjectDn() {
        String dn = "";
        try {
            dn = json.getString("subjectDn");
        } catch (Exception e) {
            Log.e("[MyPass]SKResult", "cannot find SubjectDn");
        }

        return dn;
    }

    public JSONArray getCertsInfo() {
        JSONArray certsInfo = null;
        try {
            certsInfo = json.getJSONArray("certsInfo");
        } catch (Exception e) {
            Log.e("[MyPass]SKResult", "cannot find certsInfo");
        }
        return certsInfo;
    }

    public int getRequestCode() {
        // -1 distinguishes a missing code from any stored value.
        int requestCode = -1;
        try {
            requestCode = json.getInt("requestCode");
        }catch(Exception e) {
            Log.e("[MyPass]SKResult", "request code not exists");
        }
        return requestCode;
    }

    public int getResultCode() {
        int code = -1;

        try {
            code = json.getInt("resultCode");
        } catch (Exception e) {
            Log.e("[MyPass]SKResult", "cannot find result code");
        }

        return code;
    }

    public byte[] getResultData() {
        byte[] data = null;
        try {
            // Converts the stored string with the platform default charset, not Base64 decoding.
            data = json.getString("resultData").getBytes();
        } catch (Exception e) {
            Log.e("[MyPass]SKResult", "result data not exists");
        }
        return data;
    }

    public JSONObject getJson() {
        // Returns the stored object itself, so changes made by the caller show up in later getter
        // calls.
        return json;
    }

    public String getResultMessage() {
        String msg = "요청하신 서비스 처리에 실패하였습니다.";
        try {
            msg = json.getString("resultMessage");
        } catch (Exception e) {
            Log.e("[MyPass]SKResult", "cannot find result message");
        }

        return msg;
    }
}
