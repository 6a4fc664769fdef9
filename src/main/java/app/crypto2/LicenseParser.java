/*
 * Parses a license JSON whose licenseInfo field is Base64 text of a second JSON object, keeps the
 * company and app fields from it, and checks the licenseSign signature over that decoded text with
 * a Base64 key supplied by the caller. verifySignature runs parseLicense itself, so calling it
 * alone also fills the getters; the getters return null until a parse sets them.
 */
package app.crypto2;

import android.text.TextUtils;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 라이선스 정보 파서 클래스입니다.
 * 라이선스 정보를 파싱하고 결과를 리턴합니다.
 */
public class LicenseParser extends StatusHolder {

    private String licenseSign;
    private String licenseInfo;
    private String companyId;
    private String companyName;
    private String appId;
    private String appName;

    /**
     * CompanyID를 리턴하는 메소드
     * @return CompanyID
     */
    public String getCompanyId() {
        return companyId;
    }

    /**
     * CompanyName을 리턴하는 메소드
     * @return CompanyName
     */
    public String getCompanyName() {
        return companyName;
    }

    /**
     * AppID를 리턴하는 메소드
     * @return AppID
     */
    public String getAppId() {
        return appId;
    }

    /**
     * AppName을 리턴하는 메소드
     * @return AppName
     */
    public String getAppName() {
        return appName;
    }

    /**
     * 라이선스 정보와 서명 정보를 확인하고 결과를 리턴합니다.
     * @param licenseString 라이선스 정보
     * @param base64pem 서명 검증용 키(Base64)
     * @return 결과 true / false
     */
    public boolean verifySignature(String licenseString, String base64pem) {

        // TextUtils.isEmpty rejects both null and empty license text; an empty key string still
        // goes on to verification.
        if (TextUtils.isEmpty(licenseString) || base64pem == null) {
            return false;
        }

        int res = -1;

        try {
            // parseLicense must run first because it fills licenseInfo and licenseSign, which the
            // check below reads.
            if (parseLicense(licenseString) != 0) {
                return false;
            }

            // The signed bytes are the decoded licenseInfo re-encoded as UTF-8, and only a result
            // of 0 counts as valid.
            res =  (new RsaKeyManager()).verifySignature(this.licenseInfo.getBytes("UTF-8"), Base64Codec.decodeBase64(this.licenseSign), Base64Codec.decodeBase64(base64pem));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        }

        if(res != 0) {
            return false;
        } else{
            return true;
        }
    }

    /**
     * 라이선스 JSON을 파싱한다.
     * @param licenseString 라이선스 정보
     * @return 성공시 0, 실패시 -1
     */
    public int parseLicense(String licenseString) {
        // Both top-level fields are required, and a missing one throws JSONException, giving -1.
        // Optional fields absent from licenseInfo keep whatever an earlier parse on this object
        // set. Example: licenseInfo decoding to {"CompanyID":"C1","AppName":"X"} sets companyId
        // and appName only.
        try {
            JSONObject json = new JSONObject(licenseString);
            this.licenseSign = json.getString("licenseSign");
            this.licenseInfo = new String(Base64Codec.decodeBase64(json.getString("licenseInfo")));

            JSONObject info = new JSONObject(this.licenseInfo);

            Iterator<String> iter = info.keys();
            while(iter.hasNext()){
                String key = iter.next();
                Log.v("KSD", "keys : " + key);
            }

            JSONArray nar = info.names();

            Log.v("KSD", "names : " + nar.length());
            if(info.has("LicenseVersion")) {
                info.getString("LicenseVersion");
            }
            if(info.has("CompanyID")) {
                this.companyId = info.getString("CompanyID");
            }

            if(info.has("CompanyName")) {
                this.companyName = info.getString("CompanyName");
            }
            if(info.has("AppID")) {
                this.appId = info.getString("AppID");
            }
            if(info.has("AppName")) {
                this.appName = info.getString("AppName");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return -1;
        }

        return 0;
    }

}
