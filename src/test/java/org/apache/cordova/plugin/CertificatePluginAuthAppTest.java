/*
 * Drives the plugin's auth-app actions through AppHost's bridge and checks what comes back. call()
 * runs an action and strips the bridge framing from its immediate answer. response() polls the
 * app's later output until a CertificateManager.CIGet<name>Response(...) script appears, then
 * parses its arguments. installAuthApp must run before any request that expects a callback: until
 * the package is installed and its service binds, the start check answers s-1. The tests chain
 * issue, save, info, sign, delete and exit, reusing the alias taken from the Issue answer.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.util.Base64;

import com.zenvotro.mtsplus.AppHost;

import java.security.KeyStore;
import java.security.Signature;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kofia.blockchain.auth.AuthService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CertificatePlugin's CISend* actions against the auth-app stand-in; its answers come back as CertificateManager.CIGet*Response. */
@RunWith(RobolectricTestRunner.class)
public class CertificatePluginAuthAppTest {
    /**
     * Sent with issue and delete requests, and expected back at index 2 of Issue and index 3 of
     * Info.
     */
    private static final String DN = "cn=Tester,o=Example";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;
    /**
     * Gathers polled output across waitFor rounds, so a callback split over several polls still
     * matches. response() empties it after each match, which also drops any later output that
     * arrived in the same poll.
     */
    private final StringBuilder fromApp = new StringBuilder();

    @Before
    public void setUp() throws Exception {
        // A new host per test, rooted in its own temporary folder, so certificates saved by one
        // test are not seen by the next.
        host = AppHost.launch(folder.newFolder());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** the auth app is on the device and answers its binding */
    private void installAuthApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "kofia.blockchain.auth";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        // Both steps are needed: the package must be visible to the package manager, and binding
        // to the AuthService component must return that service's binder. The assertion below
        // shows the start check then answers s0.
        shadowOf(host.app.getPackageManager()).installPackage(info);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(info.packageName, AuthService.class.getName()),
                Robolectric.setupService(AuthService.class).onBind(null));
        assertEquals("s0", call("CISendStartCheck"));
    }

    /** the payload of the action's immediate answer */
    private String call(String action, Object... args) {
        // The varargs become the JSON argument array; for example, call("CISendSaveRequest",
        // alias, "CERT") sends ["<alias>","CERT"].
        String answer = host.exec("CertificatePlugin", action, new JSONArray(java.util.Arrays.asList(args)).toString());
        // (?s) lets .* cross line breaks, and the greedy match strips through the last " S01
        // CertificatePlugin<n> " frame. For example, "... S01 CertificatePlugin3 s0" becomes "s0".
        // A null answer stays null.
        return answer == null ? null : answer.replaceAll("(?s).* S01 CertificatePlugin\\d+ ", "");
    }

    /** the arguments of the named CertificateManager callback, once the app has sent it */
    private JSONArray response(String name) throws Exception {
        // The lazy group stops at the first ");", so only one callback's arguments are captured.
        Pattern p = Pattern.compile("CertificateManager\\.CIGet" + name + "Response\\((.*?)\\);");
        // A one-element array lets the lambda store the matcher, because a captured local must be
        // effectively final.
        Matcher[] m = new Matcher[1];
        AppHost.waitFor(() -> (m[0] = p.matcher(fromApp.append(host.poll()).toString())).find());
        fromApp.setLength(0);
        // The argument list is single-quoted script, so the quotes become double quotes to parse
        // as JSON; for example, '0','msg' becomes ["0","msg"].
        return new JSONArray("[" + m[0].group(1).replace('\'', '"') + "]");
    }

    @Test
    public void startCheckAndAppMarket() {
        // With no auth app installed, the start check answers s-1, and the market action opens the
        // store page for the app's package.
        assertEquals("s-1", call("CISendStartCheck"));
        call("CISendAppMarket");
        assertEquals("market://details?id=kofia.blockchain.auth",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());
        installAuthApp();
    }

    @Test
    public void issueSaveAndInfo() throws Exception {
        installAuthApp();
        assertEquals("s0", call("CISendIssueRequest", DN, new JSONArray().put("p1")));
        // The Issue callback carries the code at index 0, the DN at 2 and the alias used by later
        // save and delete requests at 3.
        JSONArray issued = response("Issue");
        assertEquals(0, issued.getInt(0));
        assertEquals(DN, issued.getString(2));
        String alias = issued.getString(3);
        call("CISendInfoRequest");
        assertEquals(2, response("Info").length()); // nothing saved yet: the code and a message only
        call("CISendSaveRequest", alias, "CERT-DATA");
        assertEquals("[\"0\",\"인증서 저장에 성공하였습니다.\"]", response("Save").toString());
        call("CISendInfoRequest");
        JSONArray info = response("Info");
        assertEquals("CERT-DATA", info.getString(2));
        assertEquals(DN, info.getString(3));
        assertEquals(alias, info.getString(4));
        // Index 5 is read as epoch milliseconds and must lie in the future.
        assertTrue(Long.parseLong(info.getString(5)) > System.currentTimeMillis());
    }

    /** a certificate issued and saved in the auth app; its alias */
    private String saved() throws Exception {
        call("CISendIssueRequest", DN, new JSONArray());
        String alias = response("Issue").getString(3);
        call("CISendSaveRequest", alias, "CERT");
        // Waits for the Save callback so the certificate is stored before the caller signs or
        // deletes with it.
        response("Save");
        return alias;
    }

    private static JSONObject claims(String token) throws Exception {
        // Decodes the token's second dot-separated segment as URL-safe Base64 and then as UTF-8
        // JSON, so its "contents" claim can be compared with the signed text.
        return new JSONObject(new String(Base64.decode(token.split("\\.")[1], Base64.URL_SAFE), "UTF-8"));
    }

    @Test
    public void loginSignAndBriefSign() throws Exception {
        installAuthApp();
        // Signing before any certificate is saved fails with code 1.
        call("CISendSignDataRequest", "order 0");
        assertEquals("[\"1\",\"전자서명에 실패하였습니다.\"]", response("SignData").toString());
        saved();
        call("CISendLoginRequest", "TX-42");
        JSONArray login = response("Login");
        assertEquals(0, login.getInt(0));
        assertEquals("TX-42", claims(login.getString(2)).getString("contents"));
        call("CISendSignDataRequest", "order 1");
        assertEquals("order 1", claims(response("SignData").getString(2)).getString("contents"));

        // Drops the answer's first character, leaving the Base64 signature.
        String brief = call("CISendBriefSignRequest", "order 2").substring(1);
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        // The brief signature must verify with SHA256withRSA under the public key of the
        // "key-AndroidKeyStore" entry, so that key did the signing.
        verifier.initVerify(store.getCertificate("key-AndroidKeyStore").getPublicKey());
        verifier.update("order 2".getBytes());
        assertTrue(verifier.verify(Base64.decode(brief, Base64.NO_WRAP)));
    }

    @Test
    public void changePasswordDeleteAndExit() throws Exception {
        installAuthApp();
        String alias = saved();
        call("CISendChangePasswordRequest");
        assertEquals("[\"0\",\"인증 비밀번호 변경에 성공하였습니다.\"]", response("ChangePassword").toString());
        call("CISendDeleteRequest", "no-alias", "cn=Other");
        assertEquals("[\"1\",\"인증서 삭제에 실패하였습니다.\"]", response("Delete").toString());
        call("CISendDeleteRequest", alias, DN);
        assertEquals("[\"0\",\"인증서 삭제가 완료되었습니다.\"]", response("Delete").toString());

        // Logging in before exit lets the test check that exit also removes the key used for brief
        // signing.
        call("CISendLoginRequest", "TX-1");
        response("Login");
        call("CISendExitRequest");
        // After exit, info answers s1 at once and no callback follows.
        assertEquals("s1", call("CISendInfoRequest")); // unbound: nothing is sent
        assertEquals("N", call("CISendBriefSignRequest", "order")); // the key is gone
    }
}
