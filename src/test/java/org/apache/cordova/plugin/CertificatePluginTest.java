/*
 * Tests the plugin's local certificate actions through AppHost, against local CA and relay servers
 * whose addresses are set as system properties before the host launches. Bridge output is
 * length-prefixed: receive() splits it into messages, and await() polls until one starts with a
 * given prefix. Each call() or send() adds one to calls, so a test can wait for the answer to its
 * nth action as "S01 CertificatePlugin<n> ". keypad() encrypts passwords the way the page receives
 * them. issued() stores a certificate directly over CMP, bill() completes or cancels the billing
 * activity, and touch() passes the biometric prompt.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.util.Base64;
import android.view.ViewGroup;
import android.webkit.WebView;

import app.crypto3.EncryptedBuffer;
import caserver.CaServer;

import com.dalronia.certmanager.BillActivity;
import com.selvetra.icrp.KSICRProtocol;
import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCertificateManager;
import com.selvetra.ks.KSCmp;
import com.zenvotro.mtsplus.AppHost;
import com.zenvotro.mtsplus.security.SecureKeypadPlugin;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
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
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import relayserver.RelayServer;

/** CertificatePlugin's local certificate actions, as the page calls them, against the CA and relay stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CertificatePluginTest {
    private static final String PW = "secret-pw1!";
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;
    private CaServer ca;
    private RelayServer relay;
    /**
     * Must count every exec, including send(), because answers are matched by number. In
     * issueGoesThroughBilling, the two sends are answered as CertificatePlugin1 and
     * CertificatePlugin2.
     */
    private int calls;
    /**
     * Messages received but not yet consumed; await() clears all of them once its prefix is found.
     */
    private final List<String> messages = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        ca = new CaServer();
        relay = new RelayServer();
        // The CA, relay and billing addresses point at this test's servers. tearDown clears them,
        // so one test's ports do not carry into the next.
        System.setProperty("mtsplus.caHost", "127.0.0.1");
        System.setProperty("mtsplus.caPort", String.valueOf(ca.caPort()));
        System.setProperty("mtsplus.relayHost", "127.0.0.1");
        System.setProperty("mtsplus.relayPort", String.valueOf(relay.port()));
        System.setProperty("mtsplus.billServer", ca.billServer());
        host = AppHost.launch(folder.newFolder());
    }

    @After
    public void tearDown() throws Exception {
        host.close();
        ca.close();
        relay.close();
        for (String key : new String[] {"caHost", "caPort", "relayHost", "relayPort", "billServer"}) System.clearProperty("mtsplus." + key);
    }

    /** splits the bridge's encoded messages ("<length> <message>"...) */
    private void receive(String encoded) {
        // For example, "5 hello3 abc" gives space=1, end=2+5=7, message "hello", then at=7,
        // space=8, end=12, message "abc". Null or empty input adds nothing.
        for (int at = 0; encoded != null && at < encoded.length(); ) {
            int space = encoded.indexOf(' ', at);
            int end = space + 1 + Integer.parseInt(encoded.substring(at, space));
            messages.add(encoded.substring(space + 1, end));
            at = end;
        }
    }

    /** the payload of the first message that starts with the prefix, once the app has sent it */
    private String await(String prefix) {
        String[] found = new String[1];
        AppHost.waitFor(() -> {
            receive(host.poll());
            // The loop does not break, so the last matching message wins; messages that match
            // nothing are discarded with the rest.
            for (String m : messages) if (m.startsWith(prefix)) found[0] = m.substring(prefix.length());
            return found[0] != null;
        });
        messages.clear();
        return found[0];
    }

    /** one call from the page; returns the payload of its answer ("s..." string, JSON as is) */
    private String call(String action, Object... args) {
        // Pre-increment, so the first action in a test is CertificatePlugin1.
        String id = "CertificatePlugin" + ++calls;
        receive(host.exec("CertificatePlugin", action, new JSONArray(java.util.Arrays.asList(args)).toString()));
        return await("S01 " + id + " ");
    }

    /**
     * Counts the action but does not wait, for answers that arrive only after a billing page, a
     * sensor touch or a relay step; the test awaits them itself.
     */
    private void send(String action, Object... args) {
        ++calls;
        receive(host.exec("CertificatePlugin", action, new JSONArray(java.util.Arrays.asList(args)).toString()));
    }

    /** the password as the secure keypad (SEED, the plugin's key, a random IV before the ciphertext) hands it to the page */
    private static String keypad(String text) throws Exception {
        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", new BouncyCastleProvider());
        // The key is read by reflection from the plugin's static field and Base64-decoded before
        // use.
        String key = ReflectionHelpers.getStaticField(SecureKeypadPlugin.class, "seedKeyBase64");
        byte[] iv = new byte[16];
        new java.security.SecureRandom().nextBytes(iv);
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.decode(key, 0), "SEED"), new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
        // Output layout: the 16-byte IV first, then the SEED-CBC ciphertext, all Base64 without
        // line breaks. A fresh IV per call means the same password encrypts differently each time.
        byte[] message = java.util.Arrays.copyOf(iv, 16 + body.length);
        System.arraycopy(body, 0, message, 16, body.length);
        return Base64.encodeToString(message, Base64.NO_WRAP);
    }

    private KSCertificate issued(String ref, String name) throws Exception {
        // Registers the reference with the local CA under the code "code-<ref>", which the CMP
        // issue below then presents.
        ca.register(ref, "code-" + ref, name, "8001011234567", "1.2.410.200004.5.4.1.1", 365);
        KSCmp cmp = new KSCmp();
        // The certificate is protected by PW, so keypad(PW) opens it in later actions. Any CMP
        // code other than CMP200 fails the test here.
        Hashtable<String, Object> r = cmp.issue(ref, "code-" + ref, new EncryptedBuffer(PW.getBytes()), "127.0.0.1", ca.caPort(), 300, 256, host.app);
        assertEquals("CMP200", r.get("CODE"));
        return new KSCertificate(cmp.cert, cmp.certPath);
    }

    private List<KSCertificate> stored() {
        return KSCertificateLoader.getUserCertificateListWithGpki(host.app);
    }

    private static boolean verifies(KSCertificate cert, byte[] data, byte[] signature) throws Exception {
        Signature verifier = Signature.getInstance("SHA256withRSA");
        // Parses the certificate bytes as X.509 and checks the SHA256withRSA signature over data
        // with its public key.
        verifier.initVerify(java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(cert.getCertByteArray())).getPublicKey());
        verifier.update(data);
        return verifier.verify(signature);
    }

    private static byte[] unhex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        // Two hex digits per byte; for example, "0aff" gives {10, -1}.
        for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return bytes;
    }

    @Test
    public void listAndFindBySubject() throws Exception {
        KSCertificate cert = issued("1001", "홍길동");
        JSONObject row = new JSONArray(call("getUserCertList")).getJSONObject(0);
        assertEquals("홍길동", row.getString("subjectName"));
        assertEquals("StandIn", row.getString("issuerName"));
        assertEquals("1", row.getString("AuthType"));
        JSONObject found = new JSONObject(call("getUserCertWithSDN", cert.getSubjectDn()));
        assertEquals(cert.getSubjectDn(), found.getString("subjectName"));
        assertEquals("발급자 : StandIn", found.getString("issuerName"));
        // An unknown subject DN is answered with a bare "s".
        assertEquals("s", call("getUserCertWithSDN", "cn=nobody"));
    }

    @Test
    public void checkPassword() throws Exception {
        KSCertificate cert = issued("1002", "김철수");
        // s1 means the password is right, s2 wrong, and s3 means no certificate has that serial.
        assertEquals("s1", call("checkPwd", cert.getSerialNumberInt(), keypad(PW)));
        assertEquals("s2", call("checkPwd", cert.getSerialNumberInt(), keypad("wrong-pw1!")));
        assertEquals("s3", call("checkPwd", "12345", keypad(PW)));
    }

    @Test
    public void changePasswordAndItsRefusals() throws Exception {
        KSCertificate cert = issued("1003", "이영희");
        String serial = cert.getSerialNumberInt();
        // Mismatched new passwords, a wrong old password and a short new password are each refused
        // with code 2. Only the last request succeeds, after which the stored certificate opens
        // with the new password.
        assertEquals("2", new JSONArray(call("changePwd", serial, keypad(PW), keypad("new-pw-22@"), keypad("new-pw-23@")).substring(1)).getString(0));
        assertEquals("2", new JSONArray(call("changePwd", serial, keypad("wrong-pw1!"), keypad("new-pw-22@"), keypad("new-pw-22@")).substring(1)).getString(0));
        assertEquals("2", new JSONArray(call("changePwd", serial, keypad(PW), keypad("ab1!"), keypad("ab1!")).substring(1)).getString(0));
        assertEquals("[\"1\",\"비밀번호를 변경하였습니다.\"]", call("changePwd", serial, keypad(PW), keypad("new-pw-22@"), keypad("new-pw-22@")).substring(1));
        assertTrue(KSCertificateManager.checkPwd(stored().get(0), new EncryptedBuffer("new-pw-22@".getBytes())));
    }

    @Test
    public void passwordConformity() throws Exception {
        // Unlike changePwd, this answer is parsed as JSON with no leading character to drop.
        assertEquals("[\"1\"]", call("checkPwConformity", keypad("abcde12345!"), keypad("abcde12345!")));
        assertEquals("2", new JSONArray(call("checkPwConformity", keypad("abcde12345!"), keypad("abcde12345?"))).getString(0));
        assertEquals("2", new JSONArray(call("checkPwConformity", keypad("ab12!"), keypad("ab12!"))).getString(0));
    }

    @Test
    public void deleteCertificate() throws Exception {
        KSCertificate cert = issued("1004", "박삭제");
        // A wrong password refuses deletion with code 2 and leaves the certificate stored; the
        // right one removes it.
        assertEquals("2", new JSONArray(call("deleteCert", cert.getSerialNumberInt(), keypad("wrong-pw1!")).substring(1)).getString(0));
        assertEquals("[\"1\",\"인증서를 삭제하였습니다.\"]", call("deleteCert", cert.getSerialNumberInt(), keypad(PW)).substring(1));
        assertTrue(stored().isEmpty());
    }

    @Test
    public void signWithPasswordAndRandom() throws Exception {
        KSCertificate cert = issued("1005", "최서명");
        // The answer is hex after its first character. It verifies over the EUC-KR bytes of the
        // text, so the plugin signs the text in that encoding. A wrong password gives "N".
        String signature = call("getSignedData", 1, cert.getSerialNumberInt(), keypad(PW), "이체 100원").substring(1);
        assertTrue(verifies(cert, "이체 100원".getBytes("euc-kr"), unhex(signature)));
        assertEquals("N", call("getSignedData", 1, cert.getSerialNumberInt(), keypad("wrong-pw1!"), "이체 100원"));

        // The random value returned by getRData, combined with the registered ID number through
        // CaServer.vid, must reproduce the certificate's VID message; both sides are compared as
        // Base64.
        byte[] random = unhex(call("getRData", cert.getSerialNumberInt(), keypad(PW)).substring(1));
        assertEquals(new String(Base64.encode(CaServer.vid("8001011234567", random), 0)),
                new String(Base64.encode(new com.selvetra.ks.KSX509Util(cert.getCertByteArray()).getVidMsg(), 0)));
        assertEquals("s", call("getRData", "12345", keypad(PW)));
    }

    /** the billing page the app opened, answered as its script says; the result goes back to the app */
    private void bill(String paidAs) throws Exception {
        Intent[] started = new Intent[1];
        // Waits until the app has started the billing activity, then reuses its Intent to build
        // BillActivity.
        AppHost.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        // Marks the bill paid on the CA before the page loads, so the page served at the WebView's
        // URL includes the finishing script.
        if (paidAs != null) ca.setPaid(paidAs); // the user pays on the page
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, started[0]).setup().get();
        ViewGroup content = bill.findViewById(android.R.id.content);
        // The WebView is read from the first child of the first child of the activity's content
        // view.
        String url = shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getLastLoadedUrl();
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(paidAs != null, page.contains("dalronia.billFinished()"));
        if (paidAs != null) bill.billFinished();
        else bill.billCanceled(page.replaceAll("(?s).*billCanceled\\('([^']*)'.*", "$1"));
        AppHost.idle();
        // idle() lets the activity set its result, which is then delivered back to the host app as
        // the answer to the original Intent.
        shadowOf(host.app).receiveResult(started[0], shadowOf(bill).getResultCode(), shadowOf(bill).getResultIntent());
    }

    @Test
    public void issueGoesThroughBilling() throws Exception {
        ca.register("2001", "code-2001", "정발급", "8001011234567", "1.2.410.200004.5.4.1.1", 365);
        send("certIssue", "2001", "code-2001", keypad(PW), "T1");
        bill(null);
        // An unpaid bill is reported on the first action's id with code 3.
        assertEquals("[\"3\",\"결제되지 않았습니다.\"]", await("S01 CertificatePlugin1 "));

        send("certIssue", "2001", "code-2001", keypad(PW), "T2");
        bill("2001");
        assertEquals("1", new JSONArray(await("S01 CertificatePlugin2 ")).getString(0));
        // After payment, the issued certificate is stored under the DN built from the registered
        // name.
        assertEquals("cn=정발급,ou=StandInBank,ou=personal4IB,o=StandIn,c=KR", stored().get(0).getSubjectDn());
    }

    @Test
    public void updateGoesThroughBilling() throws Exception {
        KSCertificate cert = issued("2002", "한갱신");
        // The wrong password is refused at once as action 1, so the later send is answered as
        // CertificatePlugin2.
        assertEquals("[\"2\",\"인증서 비밀번호가 올바르지 않습니다.\"]", call("certUpdate", cert.getSerialNumberInt(), keypad("wrong-pw1!")));
        send("certUpdate", cert.getSerialNumberInt(), keypad(PW), "T3");
        bill(cert.getSerialNumberInt());
        assertEquals("CMP200", new JSONArray(await("S01 CertificatePlugin2 ")).getString(0));
        assertEquals(1, stored().size());
        // Renewal leaves one stored certificate, with a serial different from the old one.
        assertTrue(!cert.getSerialNumberInt().equals(stored().get(0).getSerialNumberInt()));
    }

    @Test
    public void importFromAnotherDeviceThroughTheRelay() throws Exception {
        KSCertificate cert = issued("3001", "복사자");
        byte[] key = KSCertificateManager.getPri(cert);
        // The private key is kept first, then the certificate is deleted, so storage is empty
        // before the import.
        KSCertificateManager.deleteCert(cert);
        send("simpleCertImport1");
        // The first import step reports '1' with a number; the trailing "')" and dashes are
        // removed to get the digits the exporting side needs.
        String number = await("JCertificateManager.certWorkDone('1', '").replaceAll("'\\)$", "").replace("-", "");
        send("simpleCertImport2");
        // Polling the second step before anything is exported reports '2'.
        assertTrue(await("JCertificateManager.certWorkDone('").startsWith("2', "));
        // The other side exports the certificate and key under that number through the relay, so
        // the next poll succeeds.
        assertEquals("SC202", new KSICRProtocol("127.0.0.1", relay.port()).export1(cert.getCertByteArray(), key, number).get("CODE"));
        send("simpleCertImport2");
        assertTrue(await("JCertificateManager.certWorkDone('").startsWith("1', '인증서 복사가 성공하였습니다.(DN : " + cert.getSubjectDn()));
        assertEquals(cert.getSubjectDn(), stored().get(0).getSubjectDn());
    }

    @Test
    public void exportToAnotherDeviceThroughTheRelay() throws Exception {
        KSCertificate cert = issued("3002", "내보냄");
        KSICRProtocol other = new KSICRProtocol("127.0.0.1", relay.port());
        String number = (String) other.import1().get("RANDOMNUMBER");
        // The first try sends only 11 digits (4+4+3) and is refused; the second sends everything
        // from index 8 on.
        send("simpleCertExport1", cert.getSerialNumberInt(), number.substring(0, 4), number.substring(4, 8), number.substring(8, 11));
        assertEquals("2', '인증번호가 12자리가 아닙니다. ')", await("JCertificateManager.certWorkDone('"));
        send("simpleCertExport1", cert.getSerialNumberInt(), number.substring(0, 4), number.substring(4, 8), number.substring(8));
        assertEquals("1', '인증서 내보내기가 성공 하였습니다.')", await("JCertificateManager.certWorkDone('"));
        // The other device then receives the certificate with code SC201.
        assertEquals("SC201", other.import2().get("CODE"));
    }

    @Test
    public void unknownSerialIsAnsweredOnExportAndUpdate() throws Exception {
        // An unknown serial is answered through the script callback on export and as a JSON answer
        // on update.
        send("simpleCertExport1", "12345", "1234", "5678", "9012");
        assertEquals("2', '인증서가 존재하지 않습니다.')", await("JCertificateManager.certWorkDone('"));
        assertEquals("[\"2\",\"인증서가 존재하지 않습니다.\"]", call("certUpdate", "12345", keypad(PW)));
    }

    /** the user touches the sensor on the prompt that is up */
    private void touch() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        AppHost.idle();
    }

    @Test
    public void fingerprintRegisterSignAutoSignAndDelete() throws Exception {
        ((ShadowBiometricManager) Shadow.extract(host.app.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        KSCertificate cert = issued("4001", "지문인");
        String dn = cert.getSubjectDn();
        // Before registration, signing by DN with an empty password and mode "2" returns JSON with
        // resultCode 2.
        assertEquals("2", new JSONObject(call("getSignedData", 1, dn, "", "로그인", "2")).getString("resultCode"));
        assertEquals("인증서 비밀번호가 올바르지 않습니다.", new JSONObject(call("registerFingerprint", cert.getSerialNumberInt(), keypad("wrong-pw1!"))).getString("resultMessage"));
        // Actions 1 and 2 were calls, so this send is answered as CertificatePlugin3, once the
        // sensor is touched.
        send("registerFingerprint", cert.getSerialNumberInt(), keypad(PW));
        touch();
        assertEquals("0", new JSONObject(await("S01 CertificatePlugin3 ")).getString("resultCode"));
        // Registration changes the listed AuthType from 1 to 2.
        assertEquals("2", new JSONArray(call("getUserCertList")).getJSONObject(0).getString("AuthType"));

        // Actions 5 and 6; the signature for action 6 arrives only after the touch below.
        send("setFingerAutoSign", 60);
        send("getSignedData", 1, dn, "", "로그인", "2");
        touch();
        assertTrue(verifies(cert, "로그인".getBytes("euc-kr"), unhex(await("S01 CertificatePlugin6 ").substring(1))));
        // within the auto-sign time no touch is asked for
        assertTrue(verifies(cert, "주문".getBytes("euc-kr"), unhex(call("getSignedData", 1, dn, "", "주문", "2").substring(1))));
        // Actions 8 and 9; with auto-sign off, the poll shows action 9 still unanswered until the
        // touch.
        send("disableFingerAutoSign");
        send("getSignedData", 1, dn, "", "취소", "2");
        receive(host.poll());
        assertTrue(messages.toString(), messages.stream().noneMatch(m -> m.startsWith("S01 CertificatePlugin9 ")));
        touch();
        assertTrue(verifies(cert, "취소".getBytes("euc-kr"), unhex(await("S01 CertificatePlugin9 ").substring(1))));

        // The first delete answers n0; a second delete for the same DN answers n1, and the list
        // shows AuthType 1 again.
        assertEquals("n0", call("deleteFingerprint", dn));
        assertEquals("n1", call("deleteFingerprint", dn));
        assertEquals("1", new JSONArray(call("getUserCertList")).getJSONObject(0).getString("AuthType"));
    }
}
