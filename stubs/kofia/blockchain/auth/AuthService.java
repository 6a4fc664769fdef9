/*
 * Stand-in for the blockchain auth app's bound service (kofia.blockchain.auth/.AuthService), another
 * app that is not part of this project. It answers auth.cert.client.AuthServiceClient's Messenger
 * requests: data "param" = Base64 JSON {method, params}; the reply goes to replyTo with the same
 * what and "param" = Base64 JSON {type, code, resp, version}. Certificates are kept in memory;
 * login and sign tokens are three URL-safe Base64 segments (header, body, SHA256withRSA signature
 * over "header.body" with a key this service generates). Code 1 means nothing stored matches.
 * Under Robolectric it is supplied to bindService through ShadowApplication.
 */
package kofia.blockchain.auth;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public class AuthService extends Service {
    public static final String VERSION = "1.0.0";

    private final Map<String, JSONObject> certs = new LinkedHashMap<>();
    private KeyPair key;
    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper(), this::answer));

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    public java.security.PublicKey getPublicKey() throws Exception {
        if (key == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            key = generator.generateKeyPair();
        }
        return key.getPublic();
    }

    private boolean answer(Message msg) {
        JSONObject reply = new JSONObject();
        try {
            String param = msg.getData().getString("param");
            JSONObject request = new JSONObject(new String(Base64.decode(param, Base64.DEFAULT), StandardCharsets.UTF_8));
            JSONObject params = request.optJSONObject("params");
            if (params == null) params = new JSONObject();
            String alias = params.optString("alias", null);
            String subject = params.optString("subject", null);
            reply.put("type", request.getString("method").replace("_request", "_response")).put("version", VERSION);
            JSONObject found = find(alias, subject);
            Object resp = null;
            switch (msg.what) {
                case 1001: // issue: a new alias for the subject, not yet saved
                    if (subject == null || subject.isEmpty()) break;
                    byte[] hash = MessageDigest.getInstance("SHA-256").digest(subject.getBytes(StandardCharsets.UTF_8));
                    JSONObject issued = new JSONObject().put("alias", toHex(hash, 8)).put("subject", subject)
                            .put("not_after", System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
                    certs.put(issued.getString("alias"), issued);
                    resp = token(issued, new JSONObject().put("subject", subject).put("alias_list", params.optJSONArray("alias_list")));
                    break;
                case 1002: // save
                    String cert = params.optString("cert", null);
                    if (alias == null || cert == null) break;
                    JSONObject saved = certs.containsKey(alias) ? certs.get(alias) : new JSONObject().put("alias", alias);
                    certs.put(alias, saved.put("cert", cert));
                    resp = "";
                    break;
                case 1003: // info
                    if (found != null) resp = found.toString();
                    break;
                case 1004: // delete
                    if (found != null) {
                        certs.remove(found.getString("alias"));
                        resp = "";
                    }
                    break;
                case 2001: // login: echoes who asked
                    if (found != null) resp = token(found, new JSONObject().put("contents", params.opt("contents")).put("brief_pub", params.opt("brief_pub")));
                    break;
                case 2101: // sign
                    if (found != null) resp = token(found, new JSONObject().put("contents", params.opt("contents")));
                    break;
                case 3001: // change password
                    if (found != null) {
                        found.put("password_changes", found.optInt("password_changes") + 1);
                        resp = "";
                    }
                    break;
                default:
                    return false;
            }
            reply.put("code", resp == null ? 1 : 0);
            if (resp != null && !"".equals(resp)) reply.put("resp", resp);
        } catch (Exception e) {
            try {
                reply.put("code", -1);
            } catch (Exception ignored) {
            }
        }
        Message out = Message.obtain(null, msg.what);
        Bundle data = new Bundle();
        data.putString("param", Base64.encodeToString(reply.toString().getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        out.setData(data);
        try {
            msg.replyTo.send(out);
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /** The saved certificate named by alias or subject; with neither, the last one saved. */
    private JSONObject find(String alias, String subject) {
        JSONObject last = null;
        for (JSONObject entry : certs.values()) {
            if (!entry.has("cert")) continue;
            if ((alias != null && alias.equals(entry.optString("alias")))
                    || (subject != null && subject.equals(entry.optString("subject")))) return entry;
            last = entry;
        }
        return (alias == null && subject == null) ? last : null;
    }

    private String token(JSONObject cert, JSONObject body) throws Exception {
        JSONObject header = new JSONObject().put("alias", cert.getString("alias"))
                .put("subject", cert.optString("subject")).put("auth_type", 1);
        String signed = segment(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + segment(body.toString().getBytes(StandardCharsets.UTF_8));
        getPublicKey();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(signed.getBytes(StandardCharsets.UTF_8));
        return signed + "." + segment(signature.sign());
    }

    private static String segment(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP);
    }

    private static String toHex(byte[] bytes, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) sb.append(String.format("%02x", bytes[i] & 0xff));
        return sb.toString();
    }
}
