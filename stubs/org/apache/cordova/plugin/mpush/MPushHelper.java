/*
 * Stand-in for the push-client SDK's helper (org.apache.cordova.plugin.mpush, not served), with the members
 * that MPushPlugin, FCMPlugin and MyBroadcastService call. It keeps the received messages in SQLite (table
 * message) and the login state, badge, hot message and token flag in preferences (file "mpush"); the push
 * token is the Firebase instance id. Server calls POST their JSON to <server>/<call> and read a JSON reply;
 * the server is the address the app passes, unless the system property mtsplus.pushServer names another
 * (pushserver.PushServer stands in for it). The API key for ACCESS_TOKEN is the property mtsplus.pushApiKey
 * (none in the code: empty by default). encrypt is AES-128/CBC under a key from the app id and API key, in
 * Base64; the real SDK's cipher is not known.
 */
package org.apache.cordova.plugin.mpush;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Base64;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MPushHelper {
    private static final String TABLE = "message";
    private static final String[] FIELDS = {"message_id", "login_id", "service", "type", "title", "content", "source"};

    private static MPushHelper instance;

    private final Context context;
    private final String appId;
    private final String serverUrl;
    private final SharedPreferences prefs;
    private final SQLiteOpenHelper db;

    private MPushHelper(Context context, String appId, String serverUrl) {
        this.context = context;
        this.appId = appId;
        this.serverUrl = serverUrl;
        prefs = context.getSharedPreferences("mpush", Context.MODE_PRIVATE);
        db = new SQLiteOpenHelper(context, "mpush.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (no INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " message_id TEXT NOT NULL UNIQUE, login_id TEXT, service TEXT, type TEXT, title TEXT,"
                        + " content TEXT, source TEXT, data TEXT, checked TEXT NOT NULL DEFAULT 'N',"
                        + " replied TEXT NOT NULL DEFAULT 'N', received TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /** the one helper of the application; the first call's app id and server stay */
    public static synchronized MPushHelper getInstance(Context context, String appId, String serverUrl) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new MPushHelper(context.getApplicationContext(), appId, serverUrl);
        }
        return instance;
    }

    public static synchronized MPushHelper getInstance() {
        return instance;
    }

    // ---- message store

    /** stores a message (message_id required, unique) and makes it the hot message; the row no, or -1 */
    public long insertMessage(JSONObject msg) throws JSONException {
        ContentValues values = new ContentValues();
        JSONObject data = new JSONObject();
        for (Iterator<String> keys = msg.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (Arrays.asList(FIELDS).contains(key)) {
                values.put(key, msg.getString(key));
            } else {
                data.put(key, msg.get(key));
            }
        }
        values.put("message_id", msg.getString("message_id"));
        values.put("data", data.toString());
        values.put("received", MPushUtils.getCurrentTime());
        long no = db.getWritableDatabase().insert(TABLE, null, values);
        if (no >= 0) {
            prefs.edit().putString("hot_message", msg.toString()).apply();
        }
        return no;
    }

    /** every message, newest first; null on a database error */
    public JSONArray getAllMessages() {
        try (Cursor cursor = db.getReadableDatabase().query(TABLE, null, null, null, null, null, "no DESC")) {
            JSONArray messages = new JSONArray();
            while (cursor.moveToNext()) {
                messages.put(toJson(cursor));
            }
            return messages;
        } catch (RuntimeException | JSONException e) {
            return null;
        }
    }

    /** the message with this id and row no, or null */
    public JSONObject getMessage(String messageUid, int no) {
        try (Cursor cursor = db.getReadableDatabase().query(TABLE, null, "message_id = ? AND no = ?",
                new String[] {messageUid, String.valueOf(no)}, null, null, null)) {
            return cursor.moveToFirst() ? toJson(cursor) : null;
        } catch (RuntimeException | JSONException e) {
            return null;
        }
    }

    private static JSONObject toJson(Cursor cursor) throws JSONException {
        JSONObject msg = new JSONObject(cursor.getString(cursor.getColumnIndexOrThrow("data")));
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            String column = cursor.getColumnName(i);
            if (column.equals("no")) {
                msg.put(column, cursor.getLong(i));
            } else if (!column.equals("data") && !cursor.isNull(i)) {
                msg.put(column, cursor.getString(i));
            }
        }
        return msg;
    }

    public int updateChecked(String messageUid) {
        return setFlag("checked", messageUid);
    }

    public int updateReplaied(String messageUid) {
        return setFlag("replied", messageUid);
    }

    private int setFlag(String column, String messageUid) {
        ContentValues values = new ContentValues();
        values.put(column, "Y");
        try {
            return db.getWritableDatabase().update(TABLE, values, "message_id = ?", new String[] {messageUid});
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public int deleteMessage(String messageUid) {
        try {
            return db.getWritableDatabase().delete(TABLE, "message_id = ?", new String[] {messageUid});
        } catch (RuntimeException e) {
            return -1;
        }
    }

    /** deletes the messages with these ids, all or none; the count, or -1 */
    public int deleteMessages(JSONArray messageUids) {
        SQLiteDatabase database = db.getWritableDatabase();
        database.beginTransaction();
        try {
            int count = 0;
            for (int i = 0; i < messageUids.length(); i++) {
                count += database.delete(TABLE, "message_id = ?", new String[] {messageUids.getString(i)});
            }
            database.setTransactionSuccessful();
            return count;
        } catch (RuntimeException | JSONException e) {
            return -1;
        } finally {
            database.endTransaction();
        }
    }

    public int deleteAllMessages() {
        try {
            return db.getWritableDatabase().delete(TABLE, "1", null);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    public int getMessageCount() {
        try {
            return (int) DatabaseUtils.queryNumEntries(db.getReadableDatabase(), TABLE);
        } catch (RuntimeException e) {
            return -1;
        }
    }

    // ---- stored state

    public String saveLoginId(String loginId) {
        prefs.edit().putString("login_id", loginId).apply();
        return loginId;
    }

    /** the saved login id, "" when none */
    public String getLoginId() {
        return prefs.getString("login_id", "");
    }

    /** the push token (registration id) of this install */
    public String getTokenUId() {
        return FirebaseInstanceId.getInstance().getToken();
    }

    public String setAutoLogin(boolean on) {
        return setYn("auto_login", on);
    }

    public String isAutoLogin() {
        return prefs.getString("auto_login", "N");
    }

    public String setLoginOk(boolean ok) {
        return setYn("login_ok", ok);
    }

    public String isLoginOk() {
        return prefs.getString("login_ok", "N");
    }

    private String setYn(String key, boolean on) {
        String yn = on ? "Y" : "N";
        prefs.edit().putString(key, yn).apply();
        return yn;
    }

    /** the last message stored and not yet opened from its notification, "" when none */
    public String getHotMessage() {
        return prefs.getString("hot_message", "");
    }

    public void removeHotMessage() {
        prefs.edit().remove("hot_message").apply();
    }

    /** keeps the badge count the server sent (count); the app's start (isStart) clears it; the count kept */
    public String autoSetBadgeCount(Context context, int count, boolean isStart) {
        int badge = isStart ? 0 : count;
        prefs.edit().putInt("badge", badge).apply();
        return String.valueOf(badge);
    }

    public boolean isTokenRefreshed() {
        return prefs.getBoolean("token_refreshed", false);
    }

    public void setTokenRefreshed(boolean refreshed) {
        prefs.edit().putBoolean("token_refreshed", refreshed).apply();
    }

    public String getAppId() {
        return appId;
    }

    public String getOsType() {
        return "A";
    }

    public String getApiKey() {
        return System.getProperty("mtsplus.pushApiKey", "");
    }

    /** the text encrypted for the push server, Base64; null when it cannot be */
    public String encrypt(String text) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest((appId + getApiKey()).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
            return Base64.encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    // ---- push server

    public JSONObject login(JSONObject params) {
        return post("login", params);
    }

    public JSONObject chgInfo(JSONObject params) {
        return post("chgInfo", params);
    }

    public JSONObject markReceipt(JSONObject params) {
        return post("markReceipt", params);
    }

    public JSONObject regUser(JSONObject params) {
        return post("regUser", params);
    }

    public JSONObject setPushOnOff(JSONObject params) {
        return post("setPushOnOff", params);
    }

    public JSONObject checkReceive(JSONObject params) {
        return post("checkReceive", params);
    }

    /** the server's JSON reply, or null when it cannot be reached or does not answer 200 with JSON */
    private JSONObject post(String call, JSONObject params) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(System.getProperty("mtsplus.pushServer", serverUrl) + "/" + call);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(params.toString().getBytes(StandardCharsets.UTF_8));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            }
            return new JSONObject(body.toString("UTF-8"));
        } catch (Exception e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
