/*
 * Handles incoming push intents on an IntentService worker thread. onCreate prepares the
 * MPushHelper and the login id once for each service instance. onHandleIntent then turns each
 * intent's extras into a message object, sets the badge, stores the message through the helper and
 * reports its receipt with checkReceive. Recognized extras are copied under fixed names, and
 * fields from a JSON data extra are merged over them. Required fields are then checked and missing
 * optional ones filled in. Any JSONException stops processing of that intent after it is logged.
 */
package org.apache.cordova.plugin.fcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.Iterator;

import org.apache.cordova.LOG;
import org.apache.cordova.plugin.mpush.MPE;
import org.apache.cordova.plugin.mpush.MPushHelper;
import org.apache.cordova.plugin.mpush.MPushUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyBroadcastService extends IntentService {
    private static final String TAG = "chiron MyBRService";

    private  Context  context = null;
    private MPushHelper mPushHelper = null;

    /**
     * Replaced by "unknown" in onCreate, so it is never null or empty when messages are built.
     */
    private String loginId = null;

    public MyBroadcastService() {
        super("MyBroadcastService");
        LOG.d(TAG, "==> MyBroadcastService");
    }

    /**
     * Posts a receipt for one message and returns true only when the response's error_cd matches
     * the OK code, ignoring case. An empty id, a null response, a missing error_cd or any
     * exception all give false.
     */
    private boolean checkReceive(String messageId) {
        JSONObject result = null;
        boolean isOK = false;
        try {
            LOG.d(TAG, "==> checkReceive");
            String appId = mPushHelper.getAppId();
            LOG.d(TAG,"\t checkReceive appId: " + appId);
            LOG.d(TAG,"\t checkReceive messageId: " + messageId);
            if( messageId == null || messageId.isEmpty()) {
                LOG.e(TAG, MPE.ENCRYPTION_ERROR.getMessage("메시지ID"));
                return false;
            }

            // The access token is the current time text followed by the API key, and it is built
            // afresh for each request.
            String ACCESS_TOKEN = MPushUtils.getCurrentTime() + mPushHelper.getApiKey();

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("app_id", appId);
            jsonObject.put("message_uid", messageId);
            jsonObject.put("ACCESS_TOKEN", ACCESS_TOKEN);
            LOG.d(TAG,"\t appId: " + appId + " messageId: " + messageId);

            result = mPushHelper.checkReceive(jsonObject);
            if (result != null) {
                String error_cd = (String)result.get("error_cd");
                if( error_cd.equalsIgnoreCase(MPE.OK.getErrCode()) ) {
                    isOK = true;
                }
            }
        }catch ( Exception e ) {
            LOG.e(TAG,"\t checkReceive Exception", e);
            isOK = false;
        }

        return isOK;

    }

    @Override
    public void onCreate() {
        super.onCreate();

        LOG.d(TAG, "==> onCreate");

        context = getApplicationContext();

        // Initializing MpushHelper Instance
        String PUSH_APPID = "YOUR_PUSH_APP_ID";
        // Uses the same arguments as the plugin's initialize, so both code paths get a helper for
        // the same app.
        mPushHelper = MPushHelper.getInstance(context, PUSH_APPID, "https://push.example");

        // Get LoginID
        this.loginId = mPushHelper.getLoginId();

        if( this.loginId == null || this.loginId.isEmpty() ) {
            this.loginId = "unknown";
        }
    }



    @Override
    protected void onHandleIntent(Intent intent) {
        LOG.d(TAG, "==> onHandleIntent");

        LOG.d(TAG,"\t getExtras:" + intent.getExtras());
        if (intent.getExtras() != null) {
            try {
                /******************************************************
                 * Analyzing the MessageData and retrieving the MessageId.
                 ******************************************************/

                Bundle bundle = intent.getExtras();


                JSONObject mpushMessageObject = new JSONObject();
                JSONObject dataPayload = null;

                int badgeCount = 0;

                // Keys are matched ignoring case, so "Title" and "title" both fill the title
                // field, and the later of two such keys wins.
                Iterator<String> iterator = bundle.keySet().iterator();

                // The badge value must be numeric text; an absent value counts as 0, and
                // non-numeric text is logged and ignored.
                String config_badge_count = "gcm.notification.badge";
                while (iterator.hasNext()) {
                    String key = iterator.next();

                    /**
                     * 배지카운트
                     */

                    if(key.equalsIgnoreCase(config_badge_count)) {
                        // Bundle.getString returns null when the badge extra is not a string, and
                        // that case counts as 0.
                        String bCount = bundle.getString(key);

                        if( bCount == null) {
                            bCount = "0";
                        }
                        try {
                            int badgeCnt = Integer.parseInt(bCount);
                            badgeCount = badgeCnt;
                        } catch (NumberFormatException e) {
                            LOG.e(TAG, "\t badge count is not a number: " + bCount, e);
                        }
                    }

                    if(key.equalsIgnoreCase("message_id"))
                        mpushMessageObject.put("message_id", 	bundle.getString(key));
                    if(key.equalsIgnoreCase("service"))
                        mpushMessageObject.put("service", bundle.getString(key));
                    if(key.equalsIgnoreCase("type"))
                        mpushMessageObject.put("type", bundle.getString(key));
                    if(key.equalsIgnoreCase("title"))
                        mpushMessageObject.put("title", bundle.getString(key));
                    // The content extra must be JSON object text; anything else throws
                    // JSONException, and the whole intent is dropped in the catch below.
                    if(key.equalsIgnoreCase("content"))
                        mpushMessageObject.put("content", new JSONObject(bundle.getString(key)).toString());
                    if(key.equalsIgnoreCase("source"))
                        mpushMessageObject.put("source", bundle.getString(key));
                    if(key.equalsIgnoreCase("data")) {
                        String tmpStr	= bundle.getString(key);
                        // Parsed here but merged only after the loop, so its fields override
                        // extras of the same name.
                        dataPayload = new JSONObject(tmpStr);
                    }
                }

                // Runs for every intent with extras, so a message without a badge value passes 0.
                mPushHelper.autoSetBadgeCount(context, badgeCount, false);

                // Set before the data merge, so a login_id field inside data replaces this value.
                mpushMessageObject.put("login_id", this.loginId);

                if(dataPayload != null) {
                    Iterator<String> iterData = dataPayload.keys();
                    while (iterData.hasNext()) {
                        String key = iterData.next();
                        // Each data value is stored as a string; for example, {"count":2} adds
                        // count = "2".
                        mpushMessageObject.put(key, 	dataPayload.getString(key));
                    }
                }


                /*********************************************************************
                 * As a null check
                 *********************************************************************/

                /**
                 * 특정 MPushMessage 필드 유효성 검증
                 */
                if( mpushMessageObject.get("login_id") == null || mpushMessageObject.getString("login_id").isEmpty() ) {
                    LOG.d(TAG, "\t login_id:" + mpushMessageObject.get("login_id"));
                    return;
                }


                // get throws JSONException when message_id was never set, so a message without an
                // id ends in the catch rather than at this check.
                if( mpushMessageObject.get("message_id") == null || mpushMessageObject.getString("message_id").isEmpty() ) {
                    LOG.d(TAG, "\t message_id:" + mpushMessageObject.get("message_id"));
                    return;
                }

                // Absent or empty optional fields get placeholders before storing.
                if( mpushMessageObject.opt("service") == null || mpushMessageObject.optString("service").isEmpty() ) {
                    LOG.d(TAG, "\t service:" + mpushMessageObject.opt("service"));
                    mpushMessageObject.put("service", "Unknown");
                }

                if( mpushMessageObject.opt("type") == null || mpushMessageObject.optString("type").isEmpty() ) {
                    LOG.d(TAG, "\t type:" + mpushMessageObject.opt("type"));
                    mpushMessageObject.put("type", "Non");
                }

                if( mpushMessageObject.opt("title") == null || mpushMessageObject.optString("title").isEmpty() ) {
                    LOG.d(TAG, "\t title:" + mpushMessageObject.opt("title"));
                    mpushMessageObject.put("title", "Untitle");
                }

                if( mpushMessageObject.opt("content") == null || mpushMessageObject.optString("content").isEmpty() ) {
                    LOG.d(TAG, "\t content:" + mpushMessageObject.opt("content"));
                    mpushMessageObject.put("content", "Empty");
                }

                if( mpushMessageObject.opt("source") == null || mpushMessageObject.optString("source").isEmpty() ) {
                    LOG.d(TAG, "\t source:" + mpushMessageObject.opt("source"));
                    mpushMessageObject.put("source", "Unknown");
                }

                // The message is stored before the receipt is sent, so it is kept even when
                // checkReceive returns false.
                mPushHelper.insertMessage(mpushMessageObject);

                /**
                 * 메시지 수신결과 전송
                 */
                String messageId = (String)mpushMessageObject.get("message_id");
                checkReceive(messageId);
            } catch (JSONException e) {
                LOG.e(TAG, "\t JSONException", e);
            }
        }
    }
}
