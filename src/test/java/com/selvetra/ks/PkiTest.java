/*
 * Exercises the certificate library end to end under Robolectric. Each test issues certificates
 * from a local CaServer through KSCmp, reads them back with KSCertificateLoader, and then works on
 * them through KSCertificateManager, KSSign, BillActivity or the relay protocol. setUp creates a
 * fresh server and a set-up Activity and initialises the manager library with that Activity before
 * each test runs; tearDown closes the server. Every issue uses one fixed password, which later
 * steps reuse to open the stored key.
 */
package com.selvetra.ks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import app.crypto3.EncryptedBuffer;
import caserver.CaServer;

import com.dalronia.certmanager.BillActivity;
import com.selvetra.icrp.KSICRProtocol;
import com.zenvotro.mtsplus.security.CertificateInfo;
import com.zenvotro.mtsplus.security.PasswordChecker;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import relayserver.RelayServer;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.util.Hashtable;
import java.util.Vector;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PkiTest {
    /**
     * POLICY is the policy OID that a certificate needs in order to pass the filter. ALLOWED joins
     * two OIDs with '|', which is the list form that policyOidCertFilter is given.
     */
    private static final String POLICY = "1.2.410.200004.5.4.1.1";
    private static final String ALLOWED = "1.2.410.200004.5.4.1.2|" + POLICY;
    private CaServer ca;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A new server for each test, so registrations and paid flags from one test never reach
        // another.
        ca = new CaServer();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        KSCertificateManager.libInitialize(activity);
    }

    @After
    public void tearDown() throws Exception {
        ca.close();
    }

    /**
     * Wraps the UTF-8 bytes of the text in an EncryptedBuffer, the form every password-taking call
     * here expects.
     */
    private static EncryptedBuffer pw(String text) {
        return new EncryptedBuffer(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Registers the person with the server under the reference, with the access code "code-" plus
     * the reference, then issues with the fixed password and returns KSCmp's result table, which
     * holds CODE and MESSAGE. A billFlag of 1 makes issuing depend on billing, as the billing
     * tests show.
     */
    private Hashtable<String, Object> issue(String ref, String name, String policy, int days, int billFlag) {
        ca.register(ref, "code-" + ref, name, "8001011234567", policy, days);
        KSCmp cmp = new KSCmp();
        cmp.setBillFlag(billFlag);
        return cmp.issue(ref, "code-" + ref, pw("secret-pw1!"), "127.0.0.1", ca.caPort(), 300, 256, activity);
    }

    /**
     * Issues without billing and requires code CMP200, using the server's MESSAGE as the failure
     * text. It then finds the stored certificate by its subject DN.
     */
    private KSCertificate issued(String ref, String name, String policy, int days) throws Exception {
        Hashtable<String, Object> r = issue(ref, name, policy, days, 0);
        assertEquals((String) r.get("MESSAGE"), "CMP200", r.get("CODE"));
        Vector<KSCertificate> list = KSCertificateLoader.getUserCertificateListWithGpki(activity);
        // The trailing comma in the prefix keeps one name from matching a longer name that starts
        // with it.
        for (KSCertificate c : list) if (c.getSubjectDn().startsWith("cn=" + name + ",")) return c;
        throw new AssertionError("issued certificate not stored");
    }

    @Test
    public void listFilterLoadAndShowStoredCertificates() throws Exception {
        // The second certificate carries an OID outside ALLOWED, so the filter below must drop it
        // and keep only the first.
        KSCertificate hong = issued("1001", "홍길동", POLICY, 365);
        issued("1002", "김철수", "1.2.410.9999.1", 365);
        Vector<KSCertificate> all = KSCertificateLoader.getUserCertificateListWithGpki(activity);
        assertEquals(2, all.size());
        Vector<KSCertificate> allowed = KSCertificateLoader.policyOidCertFilter(all, ALLOWED);
        assertEquals(1, allowed.size());
        assertEquals(hong.getSerialNumberInt(), allowed.get(0).getSerialNumberInt());

        // Lookup by serial returns an index into the list from getUserCertificateListWithGpki, not
        // a certificate.
        int bySerial = KSCertificateLoader.getUserCertificate(hong.getSerialNumberInt(), activity);
        assertEquals(hong.getSubjectDn(), all.get(bySerial).getSubjectDn());
        // The same index comes back for the upper-cased DN, so DN lookup ignores case. An unknown
        // serial gives -1.
        assertEquals(bySerial, KSCertificateLoader.getUserCertificate(hong.getSubjectDn().toUpperCase(), activity));
        assertEquals(-1, KSCertificateLoader.getUserCertificate("12345", activity));

        assertEquals("cn=홍길동,ou=StandInBank,ou=personal4IB,o=StandIn,c=KR", hong.getSubjectDn());
        CertificateInfo info = new CertificateInfo(hong);
        assertEquals("홍길동", info.get("subjectName"));
        assertEquals("0", info.get("expiredImg"));
        assertEquals("StandIn", info.get("issuerName"));
        assertEquals(POLICY, info.get("policy"));
        // Only the format of expiredTime is checked, because its value depends on when the test
        // runs.
        assertTrue(info.get("expiredTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
    }

    @Test
    public void expiredCertificateIsMarkedAndFilteredOut() throws Exception {
        // A validity of -1 days yields a certificate that is already expired when stored.
        KSCertificate old = issued("2001", "만료자", POLICY, -1);
        assertEquals(1, old.isExpiredTime());
        assertEquals("1", new CertificateInfo(old).get("expiredImg"));
        Vector<KSCertificate> all = KSCertificateLoader.getUserCertificateListWithGpki(activity);
        // The filter removes expired certificates, so a list holding only this one comes back
        // empty.
        assertTrue(KSCertificateLoader.FilterByExpiredTime(all).isEmpty());
    }

    @Test
    public void passwordCheckChangeAndDelete() throws Exception {
        KSCertificate cert = issued("3001", "이영희", POLICY, 365);
        assertTrue(KSCertificateManager.checkPwd(cert, pw("secret-pw1!")));
        assertFalse(KSCertificateManager.checkPwd(cert, pw("wrong-pw1!")));
        // A wrong old password makes changePwd return a negative result. The later checks show the
        // password then changes only on the correct call, which returns 0.
        assertTrue(KSCertificateManager.changePwd(cert, pw("wrong-pw1!"), pw("new-pw-22@")) < 0);
        assertEquals(0, KSCertificateManager.changePwd(cert, pw("secret-pw1!"), pw("new-pw-22@")));
        assertFalse(KSCertificateManager.checkPwd(cert, pw("secret-pw1!")));
        assertTrue(KSCertificateManager.checkPwd(cert, pw("new-pw-22@")));

        assertEquals(0, KSCertificateManager.deleteCert(cert));
        assertTrue(KSCertificateLoader.getUserCertificateListWithGpki(activity).isEmpty());
    }

    @Test
    public void signModesVerifyWithTheCertificateKey() throws Exception {
        KSCertificate cert = issued("4001", "박서명", POLICY, 365);
        // The data is encoded as EUC-KR bytes, and both sign modes are checked over exactly these
        // bytes.
        byte[] data = "이체 100원".getBytes("euc-kr");
        Signature verifier = Signature.getInstance("SHA256withRSA");

        verifier.initVerify(cert.x509.getPublicKey());
        verifier.update(data);
        // Mode 1 returns a bare signature that verifies as SHA256withRSA over the data with the
        // certificate's public key.
        assertTrue(verifier.verify(KSSign.sign(1, cert, data, pw("secret-pw1!"))));

        // Mode 0 returns a CMS ContentInfo. The SignedData inside embeds the data and, as its
        // first certificate, the signer's own certificate.
        SignedData signed = SignedData.getInstance(ContentInfo.getInstance(
                KSSign.sign(0, cert, data, pw("secret-pw1!"))).getContent());
        assertArrayEquals(data, ASN1OctetString.getInstance(signed.getEncapContentInfo().getContent()).getOctets());
        assertArrayEquals(cert.getCertByteArray(), signed.getCertificates().getObjectAt(0).toASN1Primitive().getEncoded());
        verifier.initVerify(cert.x509.getPublicKey());
        verifier.update(data);
        // The signer's signature value verifies against the bare data, so it is computed over the
        // data itself and not over signed attributes.
        assertTrue(verifier.verify(SignerInfo.getInstance(signed.getSignerInfos().getObjectAt(0)).getEncryptedDigest().getOctets()));

        try {
            KSSign.sign(1, cert, data, pw("wrong-pw1!"));
            fail("signed with a wrong password");
        } catch (KSException e) {
            // A wrong password makes signing throw KSException with error code -3201 rather than
            // return bytes.
            assertEquals(-3201, e.errorCode);
        }
    }

    @Test
    public void randomMatchesTheVidOfTheCertificate() throws Exception {
        KSCertificate cert = issued("5001", "최랜덤", POLICY, 365);
        byte[] random = KSCertificateManager.getRandom(cert, pw("secret-pw1!"));
        assertEquals(20, random.length);
        // The server recomputes the VID from the resident number given at registration and the 20
        // random bytes; this must equal the VID stored in the certificate.
        assertArrayEquals(CaServer.vid("8001011234567", random), new KSX509Util(cert.getCertByteArray()).getVidMsg());
        // A wrong password yields an empty array, not an exception.
        assertEquals(0, KSCertificateManager.getRandom(cert, pw("wrong-pw1!")).length);
    }

    @Test
    public void issueGoesToBillingUnpaidAndIssuesOncePaid() throws Exception {
        // With billing required and nothing paid, issuing stops with code -4100 and a message
        // starting SKM_CA_0001.
        Hashtable<String, Object> r = issue("6001", "정결제", POLICY, 365, 1);
        assertEquals("-4100", r.get("CODE"));
        assertTrue(((String) r.get("MESSAGE")).startsWith("SKM_CA_0001"));

        // Points BillActivity at the server's billing page. The finally block clears the property
        // so later tests do not inherit it.
        System.setProperty("mtsplus.billServer", ca.billServer());
        try {
            // Before payment the page cancels, so the activity finishes with RESULT_CANCELED;
            // after setPaid it finishes with RESULT_OK.
            assertEquals(Activity.RESULT_CANCELED, bill("6001", false));
            ca.setPaid("6001");
            assertEquals(Activity.RESULT_OK, bill("6001", true));
        } finally {
            System.clearProperty("mtsplus.billServer");
        }
        KSCmp cmp = new KSCmp();
        cmp.setBillFlag(1);
        // A new KSCmp repeats the issue, now paid. Its cert and certPath fields hold the issued
        // pair.
        r = cmp.issue("6001", "code-6001", pw("secret-pw1!"), "127.0.0.1", ca.caPort(), 300, 256, activity);
        assertEquals("CMP200", r.get("CODE"));
        assertEquals("cn=정결제,ou=StandInBank,ou=personal4IB,o=StandIn,c=KR", new KSCertificate(cmp.cert, cmp.certPath).getSubjectDn());
    }

    @Test
    public void referenceWithLeadingZeroBytesReachesTheBillingServer() throws Exception {
        String reference = null;
        // Tries the integers 0, 1, 2 and so on as references until the AES-encrypted one starts
        // with a zero byte followed by a byte below 0x10.
        for (int i = 0; reference == null; i++) {
            byte[] enc = BillActivity.encryptAes(String.valueOf(i).getBytes(), "0123456789012345".getBytes(),
                    "REPLACE_WITH_KEY".getBytes());
            // Masking with 0xff keeps high bytes from turning negative: byte -1 becomes 255 and
            // fails the test instead of passing it.
            if (enc[0] == 0 && (enc[1] & 0xff) < 0x10) reference = String.valueOf(i);
        }
        ca.setPaid(reference);
        System.setProperty("mtsplus.billServer", ca.billServer());
        try {
            assertEquals(Activity.RESULT_OK, bill(reference, true));
        } finally {
            System.clearProperty("mtsplus.billServer");
        }
    }

    /** Opens the billing page as CertificateManagerPlugin does and answers as the page's script says. */
    private int bill(String reference, boolean paid) throws Exception {
        // Starts the billing page for an issue of the given reference, as CertificateManagerPlugin
        // does, then answers as the page's script would.
        Intent intent = new Intent(activity, BillActivity.class).putExtra("IS_MAIN_SERVER", true)
                .putExtra("OPERATION", "ISSUE").putExtra("REFERENCE", reference).putExtra("TNO", "");
        ActivityController<BillActivity> controller = Robolectric.buildActivity(BillActivity.class, intent).setup();
        BillActivity bill = controller.get();
        ViewGroup content = bill.findViewById(android.R.id.content);
        // The WebView is taken as the first child of the first child of the content view. This
        // ties the helper to that layout.
        String url = shadowOf((WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ca.billServer() + "/mo/bill/req.jsp?platform=android&operation=issue&reference="));
        String page;
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // A paid reference is recognised by the page calling billFinished. Otherwise the page
        // cancels.
        assertEquals(paid, page.contains("dalronia.billFinished()"));
        if (paid) bill.billFinished();
        else bill.billCanceled(page.replaceAll("(?s).*billCanceled\\('([^']*)'.*", "$1"));
        // Runs the posted work that finishes the activity before the result is read.
        ShadowLooper.idleMainLooper();
        assertTrue(bill.isFinishing());
        if (!paid) assertEquals("결제되지 않았습니다.", shadowOf(bill).getResultIntent().getStringExtra("REASON"));
        return shadowOf(bill).getResultCode();
    }

    @Test
    public void billingPagePopupGoesAwayWhenThePageClosesIt() {
        Intent intent = new Intent(activity, BillActivity.class).putExtra("OPERATION", "ISSUE").putExtra("REFERENCE", "1");
        BillActivity bill = Robolectric.buildActivity(BillActivity.class, intent).setup().get();
        WebView page = (WebView) ((ViewGroup) ((ViewGroup) bill.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        WebChromeClient chrome = shadowOf(page).getWebChromeClient();
        WebView.WebViewTransport transport = page.new WebViewTransport();
        // The Message carries the transport, and the client is expected to put the popup WebView
        // into it and attach it to a parent.
        chrome.onCreateWindow(page, false, true, Message.obtain(new Handler(Looper.getMainLooper()), 0, transport));
        WebView popup = transport.getWebView();
        assertTrue(popup.getParent() != null);
        chrome.onCloseWindow(popup);
        // Closing the popup must detach it from its parent.
        assertEquals(null, popup.getParent());
    }

    @Test
    public void renewalGoesToBillingUnpaidAndReplacesThePairOncePaid() throws Exception {
        KSCertificate cert = issued("7001", "갱신자", POLICY, 365);
        KSCmp cmp = new KSCmp();
        cmp.setBillFlag(1);
        // Renewal with billing required and nothing paid stops with -4100 and a message starting
        // SKM_CA_0002.
        Hashtable<String, Object> r = cmp.update(cert.getPath(), pw("secret-pw1!"), "127.0.0.1", ca.caPort(), 300, 256, activity);
        assertEquals("-4100", r.get("CODE"));
        assertTrue(((String) r.get("MESSAGE")).startsWith("SKM_CA_0002"));

        // Payment for a renewal is recorded under the old certificate's serial number, whereas an
        // issue uses its reference.
        ca.setPaid(cert.getSerialNumberInt());
        r = cmp.update(cert.getPath(), pw("secret-pw1!"), "127.0.0.1", ca.caPort(), 300, 256, activity);
        assertEquals("CMP200", r.get("CODE"));
        Vector<KSCertificate> list = KSCertificateLoader.getUserCertificateListWithGpki(activity);
        // After the paid renewal only one certificate remains. It has a new serial, the same DN,
        // and the same password, so the old pair was replaced.
        assertEquals(1, list.size());
        assertNotEquals(cert.getSerialNumberInt(), list.get(0).getSerialNumberInt());
        assertEquals(cert.getSubjectDn(), list.get(0).getSubjectDn());
        assertTrue(KSCertificateManager.checkPwd(list.get(0), pw("secret-pw1!")));
    }

    @Test
    public void exportToAndImportFromTheRelayWithTheNumber() throws Exception {
        KSCertificate cert = issued("8001", "복사자", POLICY, 365);
        // try-with-resources closes the relay after the exchange, before the stored list is
        // checked.
        try (RelayServer relay = new RelayServer()) {
            KSICRProtocol importer = new KSICRProtocol("127.0.0.1", relay.port());
            // import1 gets a 12-digit number from the relay. Calling import2 before anything is
            // exported returns PT115.
            Hashtable<String, Object> r = importer.import1();
            assertEquals("SC200", r.get("CODE"));
            String number = (String) r.get("RANDOMNUMBER");
            assertTrue(number, number.matches("\\d{12}"));
            assertEquals("PT115", importer.import2().get("CODE"));

            KSICRProtocol exporter = new KSICRProtocol("127.0.0.1", relay.port());
            byte[] key = KSCertificateManager.getPri(cert);
            // An export with a number that does not match is refused with PT117; the matching
            // number gives SC202.
            assertEquals("PT117", exporter.export1(cert.getCertByteArray(), key, "000000000000").get("CODE"));
            assertEquals("SC202", exporter.export1(cert.getCertByteArray(), key, number).get("CODE"));

            r = importer.import2();
            assertEquals("SC201", r.get("CODE"));
            // The original is deleted before the imported copy is saved, so the list afterwards
            // holds exactly the copy, which still opens with the original password.
            KSCertificateManager.deleteCert(cert);
            importer.saveCertAndKey((byte[]) r.get("CERT"), (byte[]) r.get("KEY"), activity);
        }
        Vector<KSCertificate> list = KSCertificateLoader.getUserCertificateListWithGpki(activity);
        assertEquals(1, list.size());
        assertEquals(cert.getSubjectDn(), list.get(0).getSubjectDn());
        assertTrue(KSCertificateManager.checkPwd(list.get(0), pw("secret-pw1!")));
    }

    @Test
    public void passwordPolicyVerdicts() {
        PasswordChecker checker = new PasswordChecker();
        // An 11-character password of letters, digits and a symbol passes. Five characters, or an
        // empty buffer, count as TOO_SHORT.
        assertEquals(PasswordChecker.OK, checker.validate(pw("abcde12345!")));
        assertEquals(PasswordChecker.TOO_SHORT, checker.validate(pw("ab12!")));
        assertEquals(PasswordChecker.TOO_SHORT, checker.validate(new EncryptedBuffer(new byte[0])));
        // Twelve letters and digits with no symbol get some other verdict, with a message
        // different from the TOO_SHORT one.
        int missing = checker.validate(pw("abcdefghij12"));
        assertNotEquals(PasswordChecker.OK, missing);
        assertNotEquals(checker.getMessage(PasswordChecker.TOO_SHORT), checker.getMessage(missing));
    }
}
