/*
 * Exercises the push plugin's local message store, its saved login settings and its registration
 * with a local PushServer. setUp starts the server on a free port and installs it before launching
 * the host. Each call is reduced by call() to a status letter and the encoded result: Sn answers
 * carry numbers here, and Ss answers carry strings. server.users and server.read let tests see
 * what reached the server. The helper's token-refreshed flag decides whether regUser posts at all.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.JsonObject;
import com.zenvotro.mtsplus.AppHost;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.cordova.plugin.mpush.MPushHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class MPushPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port. apikey is accepted as is; refusalsAndErrors swaps the app's
        // key to get a refusal.
        server = new PushServer(0, "apikey");
        server.install();
        host = AppHost.launch(folder.newFolder());
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    /** the answer to one call: S or F, then the encoded result ("" when the plugin answers nothing) */
    private String call(String action, String args) {
        String answer = host.exec("MPushPlugin", action, args);
        // An answer such as 12 S01 MPushPlugin3 n2 becomes Sn2, dropping the leading number, the
        // status digits and the id. DOTALL lets the result span lines. A null answer becomes
        // "null", matches nothing and is returned as null.
        Matcher m = Pattern.compile("\\d+ ([SF])\\d+ \\S+ (.*)", Pattern.DOTALL).matcher(String.valueOf(answer));
        return m.matches() ? m.group(1) + m.group(2) : answer;
    }

    private static String message(String id) {
        // content is an escaped JSON object text, and url starts with a slash, which getMessage
        // later returns escaped as \/.
        return "[{\"message_id\":\"" + id + "\",\"title\":\"T " + id + "\",\"content\":\"{}\",\"url\":\"/" + id + "\"}]";
    }

    @Test
    public void messageStore() {
        // insert answers n1, n2 and later n3 even after a delete has left one message, so the
        // number is not the message count.
        assertEquals("Sn1", call("insertMessage", message("m1")));
        assertEquals("Sn2", call("insertMessage", message("m2")));
        String all = call("getAllMessages", "[]");
        // Newest first: m2 is listed before m1.
        assertTrue(all, all.matches("S\\[\\{.*\"message_id\":\"m2\".*\\},\\{.*\"message_id\":\"m1\".*\\}\\]"));
        assertEquals("Sn1", call("updateChecked", "[\"m1\"]"));
        assertEquals("Sn1", call("updateReplaied", "[\"m2\"]"));
        String m1 = call("getMessage", "[\"m1\",1]");
        assertTrue(m1, m1.contains("\"title\":\"T m1\"") && m1.contains("\"url\":\"\\/m1\"") && m1.contains("\"checked\":\"Y\"")
                && m1.contains("\"replied\":\"N\""));
        // Asked with 2 instead of 1, the same message is refused with 9001.
        assertTrue(call("getMessage", "[\"m1\",2]").startsWith("F{\"error_cd\":\"9001\""));
        assertEquals("Sn2", call("getMessageCount", "[]"));
        // Deletes answer how many rows went: 1, then 0 for the same id.
        assertEquals("Sn1", call("deleteMessage", "[\"m1\"]"));
        assertEquals("Sn0", call("deleteMessage", "[\"m1\"]"));
        assertEquals("Sn3", call("insertMessage", message("m3")));
        // m9 was never stored, so only two of the three ids count.
        assertEquals("Sn2", call("deleteMessages", "[[\"m2\",\"m3\",\"m9\"]]"));
        call("insertMessage", message("m4"));
        call("insertMessage", message("m5"));
        assertEquals("Sn2", call("deleteAllMessages", "[]"));
        assertEquals("Sn0", call("getMessageCount", "[]"));
    }

    @Test
    public void loginStateHotMessageAndBadge() {
        assertEquals("Ssu1", call("saveLoginId", "[\"u1\"]"));
        assertEquals("Ssu1", call("getLoginId", "[]"));
        // The registration id equals the Firebase instance token.
        assertEquals("Ss" + FirebaseInstanceId.getInstance().getToken(), call("getRegUid", "[]"));
        assertEquals("SsY", call("setAutoLogin", "[true]"));
        assertEquals("SsY", call("isAutoLogin", "[]"));
        assertEquals("SsN", call("setLoginOk", "[false]"));
        assertEquals("SsN", call("isLoginOk", "[]"));
        // Empty while the store holds no message; after one insert it carries that message.
        assertEquals("Ss", call("getHotMessage", "[]"));
        call("insertMessage", message("m1"));
        assertTrue(call("getHotMessage", "[]").contains("\"message_id\":\"m1\""));
        // With false the count 3 is kept; with true it is answered as 0.
        assertEquals("Ss3", call("autoSetBadgeCount", "[3,false]"));
        assertEquals("Ss0", call("autoSetBadgeCount", "[3,true]"));
    }

    @Test
    public void serverRegistrationAndPushOnOff() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // login registers the user on the server together with the current token.
        assertTrue(call("login", "[{\"user_id\":\"u1\",\"mobile_no\":\"01011112222\"}]").startsWith("S{\"error_cd\":\"0000\""));
        assertEquals(token, server.users.get("u1").get("token_uid").getAsString());
        assertTrue(call("chgInfo", "[{\"user_id\":\"u1\",\"mobile_no\":\"01011112222\",\"new_mobile_no\":\"01033334444\"}]")
                .startsWith("S{\"error_cd\":\"0000\""));
        assertEquals("01033334444", server.users.get("u1").get("mobile_no").getAsString());
        assertTrue(call("markReceipt", "[\"m1\"]").startsWith("S{\"error_cd\":\"OK\""));
        assertTrue(server.read.contains("m1"));

        // registration only after the token has been refreshed, once
        MPushHelper helper = MPushHelper.getInstance();
        // regUser posts only once the flag is set, and a successful registration clears the flag
        // again.
        helper.setTokenRefreshed(false);
        call("regUser", "[\"u2\"]");
        assertFalse(server.users.containsKey("u2"));
        helper.setTokenRefreshed(true);
        call("regUser", "[\"u2\"]");
        JsonObject u2 = server.users.get("u2");
        assertEquals(token, u2.get("token_uid").getAsString());
        assertEquals("A", u2.get("os_type").getAsString());
        assertFalse(helper.isTokenRefreshed());

        assertTrue(call("setPushOnOff", "[\"N\"]").startsWith("S{\"error_cd\":\"0000\""));
        // u2 is the object read earlier, so these checks pass only if the server updates the
        // stored user in place. setPushOnOff acts on u2, the user last registered.
        assertEquals("N", u2.get("enable_yn").getAsString());
        assertTrue(call("setPushOnOff", "[\"Y\"]").startsWith("S{\"error_cd\":\"0000\""));
        assertEquals("Y", u2.get("enable_yn").getAsString());
    }

    @Test
    public void refusalsAndErrors() {
        call("insertMessage", message("m1"));
        // A second insert of m1 fails with 9000.
        assertTrue(call("insertMessage", message("m1")).startsWith("F{\"error_cd\":\"9000\""));
        assertTrue(call("login", "[{\"user_id\":\"u1\",\"mobile_no\":\"\"}]").startsWith("F{\"error_cd\":\"9004\""));
        // u1 never logged in here, so chgInfo fails with 9102. setPushOnOff reports the same code
        // under an S status.
        assertTrue(call("chgInfo", "[{\"user_id\":\"u1\",\"mobile_no\":\"010\",\"new_mobile_no\":\"011\"}]")
                .startsWith("F{\"error_cd\":\"9102\""));
        assertTrue(call("setPushOnOff", "[\"N\"]").startsWith("S{\"error_cd\":\"9102\""));

        // a wrong API key: the server refuses, the token stays flagged for the next try
        MPushHelper.getInstance().setTokenRefreshed(true);
        // Set after launch and still obeyed on the next regUser, so the key is read for each
        // request.
        System.setProperty("mtsplus.pushApiKey", "other");
        call("regUser", "[\"u1\"]");
        assertFalse(server.users.containsKey("u1"));
        assertTrue(MPushHelper.getInstance().isTokenRefreshed());

        // Port 1 on the loopback address has no server, so login answers F.
        System.setProperty("mtsplus.pushServer", "http://127.0.0.1:1");
        assertTrue(call("login", "[{\"user_id\":\"u1\",\"mobile_no\":\"010\"}]").startsWith("F"));
    }
}
