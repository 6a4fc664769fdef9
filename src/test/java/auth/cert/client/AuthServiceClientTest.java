/*
 * Runs AuthServiceClient against a real AuthService instance inside Robolectric; the shadow
 * application maps the service's component name to its binder, so bind() connects in process. Each
 * request is sent with a Handler on the main looper, and idling that looper delivers the service's
 * reply Message, whose Bundle parseResponse turns into an AuthResponse. Send methods return 0 when
 * sent and 1 when unbound; right after bind(), before onConnected has run, a send returns 2. So
 * the first test binds, lets the connection finish and discards that first reply before the tested
 * run of issue, save, info, login, sign and delete.
 */
package auth.cert.client;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kofia.blockchain.auth.AuthService;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthServiceClientTest {
    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // The Looper recycles a Message once handleMessage returns, so a copy is kept to read
            // its what and data later.
            replies.add(Message.obtain(msg));
        }
    };
    private final boolean[] connected = {false};
    private Application app;
    private AuthService service;
    private AuthServiceClient client;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(AuthService.class);
        // This mapping gives bindService a binder to reach: the one from the service set up on the
        // line above.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("kofia.blockchain.auth", "kofia.blockchain.auth.AuthService"), service.onBind(null));
        client = new AuthServiceClient(app, new AuthServiceClient.Listener() {
            public void onDisconnected() { connected[0] = false; }
            public void onConnected() { connected[0] = true; }
        });
    }

    /**
     * Checks that the send returned 0, runs the main looper so the service's reply arrives, then
     * takes the oldest reply; if no reply came, remove(0) throws.
     */
    private AuthResponse reply(int sent, int what) {
        assertEquals(0, sent);
        shadowOf(Looper.getMainLooper()).idle();
        Message message = replies.remove(0);
        assertEquals(what, message.what);
        return client.parseResponse(message.getData());
    }

    /**
     * Tokens are dot-separated URL-safe Base64 segments; segment 1 holds the JSON with the
     * contents field.
     */
    private JSONObject segment(String token, int index) throws Exception {
        return new JSONObject(new String(Base64.decode(token.split("\\.")[index], Base64.URL_SAFE), StandardCharsets.UTF_8));
    }

    /**
     * The signature is the last segment and covers all the text before the final dot, checked with
     * the service's own public key.
     */
    private void assertSignedByTheService(String token) throws Exception {
        int dot = token.lastIndexOf('.');
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(service.getPublicKey());
        verifier.update(token.substring(0, dot).getBytes(StandardCharsets.UTF_8));
        assertTrue(verifier.verify(Base64.decode(token.substring(dot + 1), Base64.URL_SAFE)));
    }

    @Test
    public void everyRequestReachesTheAuthAppAndItsReplyIsParsed() throws Exception {
        assertTrue(client.bind());
        assertEquals(2, client.sendInfoRequest(handler));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connected[0]);
        // The reply to that first request is dropped so reply() starts from an empty queue.
        replies.clear();

        // The subject comes back trimmed of its leading spaces and trailing newline. The alias
        // assigned here is the one the later save, info, login and delete results refer to.
        AuthResponse issued = reply(client.sendIssueRequest(handler, "  cn=Tester,o=Example \n", new ArrayList<>(Arrays.asList("p1"))), 1001);
        assertEquals(0, issued.getCode());
        assertEquals("cn=Tester,o=Example", issued.getSubject());
        assertEquals(1, issued.getAuthType());
        assertEquals(AuthService.VERSION, issued.getVersion());
        String alias = issued.getAlias();
        assertNotNull(alias);

        // Before a save the info request answers 1. After CERT-DATA is saved under the alias, the
        // info token parses as CertInfo with that certificate, alias, subject and a notAfter later
        // than now in milliseconds.
        assertEquals(1, reply(client.sendInfoRequest(handler), 1003).getCode());
        assertEquals(0, reply(client.sendSaveRequest(handler, "CERT-DATA", alias), 1002).getCode());
        CertInfo info = new CertInfo(reply(client.sendInfoRequest(handler), 1003).getToken());
        assertEquals("CERT-DATA", info.getCert());
        assertEquals(alias, info.getAlias());
        assertEquals("cn=Tester,o=Example", info.getSubject());
        assertTrue(info.getNotAfter() > System.currentTimeMillis());

        // Login and sign tokens both carry the given text as contents and verify under the service
        // key.
        AuthResponse login = reply(client.sendLoginRequest(handler, "TX-42"), 2001);
        assertEquals(0, login.getCode());
        assertEquals(alias, login.getAlias());
        assertEquals("TX-42", segment(login.getToken(), 1).getString("contents"));
        assertSignedByTheService(login.getToken());

        AuthResponse signed = reply(client.sendSignDataRequest(handler, "order 1"), 2101);
        assertEquals("order 1", segment(signed.getToken(), 1).getString("contents"));
        assertSignedByTheService(signed.getToken());

        // brief sign is local, with the device key store's key; without one it gives null
        assertNull(client.signBriefData("order 1".getBytes()));

        assertEquals(0, reply(client.sendChangePasswordRequest(handler, null, null), 3001).getCode());
        assertEquals(0, reply(client.sendDeleteRequest(handler, " cn=Tester,o=Example", alias), 1004).getCode());
        // Once the certificate is deleted, a second delete and a later sign request both answer 1.
        assertEquals(1, reply(client.sendDeleteRequest(handler, null, alias), 1004).getCode());
        assertEquals(1, reply(client.sendSignDataRequest(handler, "order 2"), 2101).getCode());
    }

    @Test
    public void malformedRepliesParseToNull() {
        // parseResponse reads Base64 JSON under "param"; text that is not JSON, or JSON without a
        // code, yields null.
        Bundle notJson = new Bundle();
        notJson.putString("param", Base64.encodeToString("<html>".getBytes(), Base64.NO_WRAP));
        assertNull(client.parseResponse(notJson));
        Bundle noCode = new Bundle();
        noCode.putString("param", Base64.encodeToString("{\"type\":\"info_response\"}".getBytes(), Base64.NO_WRAP));
        assertNull(client.parseResponse(noCode));
        // A token that is plain JSON has alias and subject read straight from it.
        AuthResponse plain = new AuthResponse("t", 0, "{\"alias\":\"a1\",\"subject\":\"s1\"}", null);
        assertEquals("a1", plain.getAlias());
        assertEquals("s1", plain.getSubject());
        // CertInfo gives a null certificate for unparseable text and 0 for a missing notAfter.
        assertNull(new CertInfo("not json").getCert());
        assertEquals(0, new CertInfo("{}").getNotAfter());
        // a token that is neither JSON nor dotted segments has no subject; "a" is not even Base64
        assertNull(new AuthResponse("t", 0, "a", null).getAlias());
        assertNull(new AuthResponse("t", 0, "abc", null).getSubject());
    }

    @Test
    public void unboundClientSendsNothing() {
        // Before bind, sends return 1 and post nothing, which the empty reply list confirms at the
        // end.
        assertEquals(1, client.sendInfoRequest(handler));
        assertEquals(1, client.sendLoginRequest(handler, "TX"));
        assertTrue(client.bind());
        // A second bind returns true but adds no second connection.
        assertTrue(client.bind());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
        client.unbind();
        shadowOf(Looper.getMainLooper()).idle();
        // After unbind and a looper pass, sends return 1 again.
        assertEquals(1, client.sendSaveRequest(handler, "c", "a"));
        assertTrue(replies.isEmpty());
    }
}
