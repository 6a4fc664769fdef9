/*
 * Drives FingerprintCertManager through Robolectric's biometric prompt, using a certificate issued
 * by a local CaServer. setUp installs the Android key store provider and makes the shadow
 * BiometricManager report that it can authenticate. It then issues a certificate through KSCmp and
 * builds the manager from a prompt Builder, and every prompt result comes back through the
 * AuthCallback into one list. touch() acts as the user's touch: it succeeds the prompt session,
 * runs the main looper and pops the newest result. A prompted call therefore has to be followed by
 * touch() before its outcome can be checked.
 */
package com.dalronia.certmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.biometrics.BiometricManager;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import app.crypto3.EncryptedBuffer;
import caserver.CaServer;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateLoader;
import com.selvetra.ks.KSCmp;

import keystore.AndroidKeyStoreProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;

import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FingerprintCertManagerTest {
    /**
     * Each entry is {operation or "error" or "failed", result code, result data}, in arrival
     * order.
     */
    private final List<Object[]> results = new ArrayList<>();
    private CaServer ca;
    private FragmentActivity activity;
    private FingerprintCertManager manager;
    private KSCertificate cert;

    @Before
    public void setUp() throws Exception {
        AndroidKeyStoreProvider.install();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ((ShadowBiometricManager) Shadow.extract(activity.getSystemService(BiometricManager.class))).setCanAuthenticate(true);
        ca = new CaServer();
        ca.register("9001", "code", "지문인", "8001011234567", "1.2.410.200004.5.4.1.1", 365);
        KSCmp cmp = new KSCmp();
        // Issues a certificate for the user registered above, under the password pw() gives.
        cmp.issue("9001", "code", pw(), "127.0.0.1", ca.caPort(), 300, 256, activity);
        cert = new KSCertificate(cmp.cert, cmp.certPath);

        FingerprintCertManager.Builder builder = new FingerprintCertManager.Builder(activity)
                .setTitle("지문 인증").setDescription("인증서 사용").setNegativeText("취소");
        manager = new FingerprintCertManager(activity.getBaseContext(), builder);
        // initialize answers 0 for this set-up before anything else is called.
        assertEquals(0, manager.initialize());
        manager.setUseToast(false);
        manager.setCallback(new FingerprintCertManager.AuthCallback() {
            public void onComplete(FingerprintCertManager.Operation operation, int resultCode, byte[] resultData) {
                results.add(new Object[] {operation, resultCode, resultData});
            }
            public void onError(int errorCode, CharSequence errString) {
                results.add(new Object[] {"error", errorCode, null});
            }
            public void onAuthFailed() {
                results.add(new Object[] {"failed", 0, null});
            }
        });
    }

    @After
    public void tearDown() throws Exception {
        // Each test starts its own CaServer, so it is closed after each one.
        ca.close();
    }

    private static EncryptedBuffer pw() {
        return new EncryptedBuffer("secret-pw1!".getBytes());
    }

    /** The user touches the sensor: the prompt that is up succeeds. */
    private Object[] touch() {
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        shadowOf(Looper.getMainLooper()).idle();
        // The newest entry is taken; if the list is empty this throws.
        return results.remove(results.size() - 1);
    }

    @Test
    public void registerListSignAndRemoveThroughThePrompt() throws Exception {
        // With the last argument true, registration goes through the prompt and reports
        // REGIST_CERT only after touch().
        manager.registCertificate(cert, pw(), true);
        assertEquals(FingerprintCertManager.Operation.REGIST_CERT, touch()[0]);
        List<KSCertificate> list = manager.getCertificateList();
        assertEquals(1, list.size());
        // Signing and removal use the copy read back from the list, not the issued object.
        KSCertificate copy = list.get(0);
        assertEquals(cert.getSubjectDn(), copy.getSubjectDn());

        // The brief sign input is EUC-KR bytes, and its result data are a raw SHA256withRSA
        // signature, checked here with the issued certificate's public key.
        byte[] data = "로그인".getBytes("euc-kr");
        manager.startBriefSign(copy, data);
        Object[] brief = touch();
        assertEquals(FingerprintCertManager.Operation.ZENVOTRO_BRIEF_SIGN, brief[0]);
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(java.security.cert.CertificateFactory.getInstance("X.509")
                .generateCertificate(new java.io.ByteArrayInputStream(cert.getCertByteArray())).getPublicKey());
        verifier.update(data);
        assertTrue(verifier.verify((byte[]) brief[2]));

        manager.startSign(copy, data);
        Object[] full = touch();
        assertEquals(FingerprintCertManager.Operation.ZENVOTRO_SIGN, full[0]);
        // For a full sign the result code equals the length of the result data.
        assertEquals(((byte[]) full[2]).length, (int) (Integer) full[1]);

        // Removal with false returns 0 at once and empties the list.
        assertEquals(0, manager.removeCertificate(copy, false));
        assertTrue(manager.getCertificateList().isEmpty());
    }

    @Test
    public void promptWithoutAnActivityReportsAnError() {
        // A Builder with no activity reports through onError instead of showing a prompt.
        new FingerprintCertManager.Builder(null).setTitle("지문 인증").setNegativeText("취소").build().authenticate(manager);
        assertEquals("error", results.get(0)[0]);
    }

    @Test
    public void wrongPasswordIsNotRegistered() {
        manager.registCertificate(cert, new EncryptedBuffer("wrong-pw1!".getBytes()), true);
        Object[] result = touch();
        // A wrong password ends with a negative result code and nothing registered.
        assertTrue((Integer) result[1] < 0);
        assertTrue(manager.getCertificateList().isEmpty());
    }

    @Test
    public void expiredCertificateIsLeftOutOfTheList() throws Exception {
        // This user is registered with -1 where setUp uses 365, and the resulting certificate is
        // one the manager's list leaves out.
        ca.register("9002", "code", "만료자", "8001011234567", "1.2.410.200004.5.4.1.1", -1);
        KSCmp cmp = new KSCmp();
        cmp.issue("9002", "code", pw(), "127.0.0.1", ca.caPort(), 300, 256, activity);
        // With false the call answers 0 directly, without a touch.
        assertEquals(0, manager.registCertificate(new KSCertificate(cmp.cert, cmp.certPath), pw(), false));
        assertTrue(manager.getCertificateList().isEmpty());
        // The loader still finds one certificate in the app's store, so the list filters this
        // certificate rather than it never being stored.
        assertEquals(1, KSCertificateLoader.getCertificateListfromAppWithGpki(activity, "DalroNiaFingerprint").size());
    }
}
