/*
 * Stand-in for the push server that MPushHelper talks to (the real one can't be had). It binds 127.0.0.1
 * only and answers POST /<call> with a JSON body by a JSON reply {"error_cd", "error_msg"}: "0000" for
 * login, chgInfo, regUser and setPushOnOff, "OK" for markReceipt and checkReceive, a 9xxx code when a
 * request is refused. It decrypts the client's fields (AES-128/CBC, key from the app id and API key, as
 * MPushHelper encrypts them) and keeps per user id the token, OS type, mobile number and push on/off
 * ("enable_yn"), and the message ids reported received and read. regUser, setPushOnOff and checkReceive
 * need an ACCESS_TOKEN of 14 time digits and the API key.
 * Run: java pushserver.PushServer [port] [api key]; install() points the app here (system properties
 * mtsplus.pushServer and mtsplus.pushApiKey).
 */
package pushserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PushServer implements Closeable {
    private final HttpServer server;
    private final String apiKey;
    /** per user id: token_uid, os_type, mobile_no, enable_yn */
    public final Map<String, JsonObject> users = new ConcurrentHashMap<>();
    public final Set<String> received = ConcurrentHashMap.newKeySet();
    public final Set<String> read = ConcurrentHashMap.newKeySet();

    public PushServer(int port, String apiKey) throws IOException {
        this.apiKey = apiKey;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, args.length > 1 ? args[1] : "");
        System.out.println("push server stand-in on " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** points the app at this server */
    public void install() {
        System.setProperty("mtsplus.pushServer", baseUrl());
        System.setProperty("mtsplus.pushApiKey", apiKey);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String reply;
        try {
            JsonObject request = JsonParser.parseReader(
                    new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
            reply = answer(exchange.getRequestURI().getPath().substring(1), request);
        } catch (RuntimeException e) {
            reply = "9100";
        }
        JsonObject json = new JsonObject();
        json.addProperty("error_cd", reply);
        json.addProperty("error_msg", reply.equals("0000") || reply.equals("OK") ? "success" : "refused");
        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** the error_cd for one call */
    private String answer(String call, JsonObject request) {
        String appId = request.has("app_id") ? text(request, "app_id") : text(request, "app_cd");
        if (call.equals("regUser") || call.equals("setPushOnOff") || call.equals("checkReceive")) {
            String token = text(request, "ACCESS_TOKEN");
            if (!token.matches("\\d{14}.*") || !token.substring(14).equals(apiKey)) {
                return "9101";
            }
        }
        switch (call) {
            case "login":
            case "regUser": {
                String user = decrypt(appId, text(request, "user_id"));
                JsonObject record = users.computeIfAbsent(user, u -> new JsonObject());
                record.addProperty("token_uid", decrypt(appId, text(request, "token_uid")));
                if (call.equals("login")) {
                    decrypt(appId, text(request, "session_info"));
                    record.addProperty("mobile_no", decrypt(appId, text(request, "mobile_no")));
                } else {
                    record.addProperty("os_type", text(request, "os_type"));
                }
                if (!record.has("enable_yn")) {
                    record.addProperty("enable_yn", "Y");
                }
                return "0000";
            }
            case "chgInfo": {
                JsonObject record = users.get(decrypt(appId, text(request, "user_id")));
                if (record == null || !record.has("mobile_no")
                        || !record.get("mobile_no").getAsString().equals(decrypt(appId, text(request, "mobile_no")))) {
                    return "9102";
                }
                record.addProperty("mobile_no", decrypt(appId, text(request, "new_mobile_no")));
                return "0000";
            }
            case "setPushOnOff": {
                String token = decrypt(appId, text(request, "token_uid"));
                String enable = text(request, "enable_yn");
                if (!enable.equals("Y") && !enable.equals("N")) {
                    return "9103";
                }
                boolean found = false;
                for (JsonObject record : users.values()) {
                    if (record.has("token_uid") && record.get("token_uid").getAsString().equals(token)) {
                        record.addProperty("enable_yn", enable);
                        found = true;
                    }
                }
                return found ? "0000" : "9102";
            }
            case "markReceipt":
                read.add(decrypt(appId, text(request, "message_uid")));
                return "OK";
            case "checkReceive":
                received.add(text(request, "message_uid"));
                return "OK";
            default:
                return "9104";
        }
    }

    /** a field's text; IllegalArgumentException when absent or empty */
    private static String text(JsonObject request, String name) {
        if (!request.has(name) || request.get(name).getAsString().isEmpty()) {
            throw new IllegalArgumentException(name);
        }
        return request.get(name).getAsString();
    }

    private String decrypt(String appId, String base64) {
        try {
            byte[] key = MessageDigest.getInstance("SHA-256").digest((appId + apiKey).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(new byte[16]));
            return new String(cipher.doFinal(Base64.getDecoder().decode(base64)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalArgumentException("not decrypted", e);
        }
    }
}
