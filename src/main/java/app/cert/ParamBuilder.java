/*
 * Accumulates request parameters in one JSONObject through chained setters, each of which
 * overwrites any earlier value under the same key. The constructor presets ui to 2, and build adds
 * version 2 and returns the accumulated object. setAuth maps old selector codes and stores only
 * the allowed selector values, while setUserCert also fixes requestCode to 140.
 */
package app.cert;

import android.util.Log;

import androidx.annotation.NonNull;

import app.crypto2.Base64Codec;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamBuilder {
    private JSONObject mParams;

    public ParamBuilder() {
        mParams = new JSONObject();
        try {
            setUi(2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps 11 to 1, 12 to 2, 13 to 4 and 14 to 8; any other input, including 10, yields 0.
     */
    private int convertAuthType(int original) {
        int converted = 0;

        switch (original) {
            case 11:
                converted = 1;
                break;
            case 12:
                converted = 2;
                break;
            case 13:
                converted = 4;
                break;
            case 14:
                converted = 8;
                break;
        }

        return converted;
    }

    /**
     * Returns the same object on each call, so setters called after build still change what was
     * returned.
     */
    public JSONObject build() {
        try {
            mParams.put("version", 2);
            return mParams;
        } catch (Exception e) {
            Log.e("SKParamBuilder", e.toString());
        }
        return null;
    }

    public ParamBuilder setLocalSign(boolean enabled) throws JSONException {
        mParams.put("useLocalSign", enabled);
        return this;
    }

    public ParamBuilder setLink(int ssoId) throws JSONException {
        mParams.put("link", ssoId);
        return this;
    }

    public ParamBuilder setAuth(int select, int allow) throws JSONException {

        // Legacy auth codes (10-14) are mapped to the current values
        if (
                select == 10 ||
                        select == 11 ||
                        select == 13 ||
                        select == 14 ||
                        select == 12
        ) {
            int original = select;
            // Example: 13 becomes 4 and is then stored; 10 becomes 0, fails the check below and is
            // dropped.
            select = convertAuthType(select);
            Log.i("SKParamBuilder", "Deprecated authentication define is converted. (" + original + " ->" + select + ")");
        }

        if (select == 1 || select == 4 || select == 8 || select == 2) {
            mParams.put("authSelect", select);
        } else {
            Log.e("SKParamBuilder", "Invalid parameter(select: " + select +"): ignored");
        }

        // Stored even when the selector was rejected.
        mParams.put("authAllow", allow);

        return this;
    }

    public ParamBuilder setUserCert(@NonNull byte[] userCert, @NonNull byte[] userKey, byte[] kmCert, byte[] kmKey) throws JSONException {
        // Overwrites any request code set earlier, and a later setRequestCode overwrites this one.
        mParams.put("requestCode", 140)
                .put("userCert", Base64Codec.encodeBase64(userCert))
                .put("userKey", Base64Codec.encodeBase64(userKey));

        // The pair is stored only when both are present; a lone kmCert or kmKey is silently
        // skipped.
        if (kmCert != null && kmKey != null) {
            mParams.put("kmCert", Base64Codec.encodeBase64(kmCert))
                    .put("kmKey", Base64Codec.encodeBase64(kmKey));
        }
        return this;
    }

    public ParamBuilder setSerial(String serial) throws JSONException {
        mParams.put("serial", serial);

        return this;
    }

    public ParamBuilder setData(byte[] data) throws JSONException {
        mParams.put("data", Base64Codec.encodeBase64(data));

        return this;
    }

    public ParamBuilder setPolicy(int policyMode, String policyList) throws JSONException {
        mParams.put("policyMode", policyMode)
                .put("policyList", policyList);

        return this;
    }

    public ParamBuilder setRequestCode(int requestCode) throws JSONException {
        mParams.put("requestCode", requestCode);

        return this;
    }

    public ParamBuilder setSubjectDn(String dn) throws JSONException {
        mParams.put("subjectDn", dn);

        return this;
    }

    public ParamBuilder setUi(int ui) throws JSONException {
        mParams.put("ui", ui);

        return this;
    }
}
