/*
 * Runs the certificate plugin's actions with a package installed before launch and reads the
 * payload of each answer. setUp plants the package, then launches the host. call() strips the
 * success prefix, and the tests compare payloads and the session manager's init code.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.crypto3.EncryptedBuffer;
import caserver.CaServer;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCmp;
import com.zenvotro.mtsplus.AppHost;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MyPassCertPlugin's actions with the MyPass app installed: the shipped licence is refused, and every action answers so. */
@RunWith(RobolectricTestRunner.class)
public class MyPassCertPluginTest {
    /**
     * Empty signedData with resultCode 1201, the payload that each signing or setting action gives
     * here.
     */
    private static final String REFUSED = "{\"signedData\":\"\",\"resultCode\":1201,\"resultMessage\":\"\"}";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.ahnlab.v3mobileplus";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        info.applicationInfo.enabled = true;
        // Installed before launch, so the package is present when the app starts.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        host = AppHost.launch(folder.newFolder());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /** the payload of the action's answer, or null when it sent none */
    private String call(String action, String args) {
        String answer = host.exec("MyPassCertPlugin", action, args);
        // Drops everything up to the call's success marker, leaving the payload. A failure answer
        // has no such marker and is returned whole.
        return answer == null ? null : answer.replaceAll("(?s).* S01 MyPassCertPlugin\\d+ ", "");
    }

    @Test
    public void sessionSetUpAtTheStartEndsAtTheLicence() {
        // The init code is already 1201 straight after launch, before any action.
        assertEquals(1201, host.app.sessionManager.getInitCode());
    }

    @Test
    public void signAndAuthSettingsAnswerTheLicenceRefusal() {
        assertEquals(REFUSED, call("getSignedData", "[2, \"cn=홍길동\", \"이체\", \"12\"]"));
        assertEquals(REFUSED, call("registerAuthTypeSetting", "[12, \"cn=홍길동\"]"));
        assertEquals(REFUSED, call("removeAuthTypeSetting", "[13, \"cn=홍길동\"]"));
        assertEquals(REFUSED, call("changeAuthTypeSetting", "[14, \"cn=홍길동\"]"));
        // Four refused actions leave the init code as it was.
        assertEquals(1201, host.app.sessionManager.getInitCode());
    }

    @Test
    public void certificateListIsNotGiven() throws Exception {
        JSONObject answer = new JSONObject(call("getCertsInfo", "[]"));
        assertEquals(-1, answer.getInt("resultCode"));
        assertEquals("인증서 정보를 가져오지 못했습니다.", answer.getString("resultMessage"));
    }

    @Test
    public void exportRetriesTheSessionAndFails() throws Exception {
        KSCertificate cert;
        // A local CA issues a certificate into the app's store and then closes. Only the
        // certificate object is kept.
        try (CaServer ca = new CaServer()) {
            ca.register("1001", "code", "홍길동", "8001011234567", "1.2.410.200004.5.4.1.1", 365);
            KSCmp cmp = new KSCmp();
            cmp.issue("1001", "code", new EncryptedBuffer("secret-pw1!".getBytes()), "127.0.0.1", ca.caPort(), 300, 256, host.app);
            cert = new KSCertificate(cmp.cert, cmp.certPath);
        }
        // A known certificate gives resultCode -1 rather than 1201.
        assertEquals("{\"signedData\":\"\",\"resultCode\":-1,\"resultMessage\":\"\"}",
                call("exportCertToMyPass", "[" + JSONObject.quote(cert.getSubjectDn()) + "]"));
        // no such certificate: the call fails
        String failed = host.exec("MyPassCertPlugin", "exportCertToMyPass", "[\"cn=nobody\"]");
        // This is the second call of the test, hence MyPassCertPlugin2, and it is answered with
        // F09.
        assertTrue(failed, failed.contains(" F09 MyPassCertPlugin2 s"));
    }

    @Test
    public void clearAnswersNothing() {
        // clear sends no answer, and signing afterwards is still refused the same way.
        assertNull(call("clear", "[]"));
        assertEquals(REFUSED, call("getSignedData", "[1, \"cn=홍길동\", \"로그인\", \"12\"]"));
    }
}
