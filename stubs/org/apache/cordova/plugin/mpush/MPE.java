/*
 * Part of the stand-in for the push-client SDK (org.apache.cordova.plugin.mpush, not served): its result
 * codes. SUCCESS is the push server's answer to login, chgInfo, regUser and setPushOnOff, OK its answer to
 * the receipt reports (markReceipt, checkReceive); the others are the client's own errors.
 */
package org.apache.cordova.plugin.mpush;

import org.json.JSONException;
import org.json.JSONObject;

public enum MPE {
    SUCCESS("0000", "정상 처리되었습니다"),
    OK("OK", "정상 수신되었습니다"),
    ERROR("9000", "오류가 발생했습니다"),
    DB_ERROR("9001", "메시지 DB 오류가 발생했습니다"),
    NOT_EXIST_TOKEN("9002", "푸시 토큰이 없습니다"),
    ENCRYPTION_ERROR("9003", "암호화에 실패했습니다"),
    INPUT_VALUE_NULL("9004", "입력값이 없습니다");

    private final String errCode;
    private final String message;

    MPE(String errCode, String message) {
        this.errCode = errCode;
        this.message = message;
    }

    public String getErrCode() {
        return errCode;
    }

    public String getMessage() {
        return message;
    }

    /** the message for one input, e.g. "사번: 입력값이 없습니다" */
    public String getMessage(String field) {
        return field + ": " + message;
    }

    /** {"error_cd": code, "error_msg": message}, as the push server answers */
    public static JSONObject jsonErrMsg2(MPE err) {
        JSONObject json = new JSONObject();
        try {
            json.put("error_cd", err.errCode);
            json.put("error_msg", err.message);
        } catch (JSONException e) {
            // not thrown for string values
        }
        return json;
    }
}
