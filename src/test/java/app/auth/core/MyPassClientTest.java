/*
 * Robolectric tests of the certificate client: each test starts a CertActivity, uses install to
 * register the MYPASS package as enabled or disabled, and asserts the codes CertManager and
 * AuthClient return. The second test first gets the 1201 refusal, then checks how later calls
 * answer.
 */
package app.auth.core;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import app.cert.CallbackHolder;
import app.cert.CertManager;
import app.cert.CertResult;
import app.cert.ParamBuilder;
import app.crypto2.Base64Codec;

import com.hygood.mtsplus.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyPassClientTest {
    private static final String MYPASS = "com.ahnlab.v3mobileplus";
    /**
     * Fails the test if it is ever called, so each openCert below must return its code without
     * sending a request.
     */
    private final CallbackHolder.GeneralCallback noStatus = (request, status, message) -> fail("no request may be sent");

    /**
     * Called with false and later with true; the assertions expect the enabled state once the
     * second call has run.
     */
    private void install(Activity activity, boolean enabled) {
        PackageInfo info = new PackageInfo();
        info.packageName = MYPASS;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = MYPASS;
        info.applicationInfo.enabled = enabled;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void openCertChecksInstallEnableThenRefusesTheShippedLicence() {
        Activity activity = Robolectric.setupActivity(CertActivity.class);
        String licence = activity.getString(R.string.mypass_real_license);

        // The same licence gives different codes by context and package state: 1100 for the
        // application context, 1103 before any package is installed, 1111 once it is installed
        // disabled.
        assertEquals(1100, CertManager.openCert(activity.getApplication(), licence, 1, noStatus));
        assertEquals(1103, CertManager.openCert(activity, licence, 1, noStatus));
        install(activity, false);
        assertEquals(1111, CertManager.openCert(activity, licence, 1, noStatus));
        install(activity, true);
        // With the package enabled, request 3 still returns 1100, while request 1 reaches the
        // licence check and returns 1201.
        assertEquals(1100, CertManager.openCert(activity, licence, 3, noStatus));
        assertEquals(1201, CertManager.openCert(activity, licence, 1, noStatus));
        assertEquals("마이패스 라이선스 검증에 실패하였습니다", AuthClient.getInstance().errorMessage(1201));

        // the restore path checks the licence again
        assertEquals(1201, CertManager.closeCert(activity, licence, 1));
    }

    @Test
    public void requestsAfterTheRefusalAnswerNotInitialized() throws Exception {
        Activity activity = Robolectric.setupActivity(CertActivity.class);
        install(activity, true);
        assertEquals(1201, CertManager.openCert(activity, activity.getString(R.string.mypass_real_license), 1, noStatus));
        CertManager.selectCertMode();

        List<CertResult> results = new ArrayList<>();
        // After the refusal, sendResult with params and requestCertificate both answer 1108 with
        // "Not initialized", while sendResult with null params answers 1100.
        CertManager.sendResult(new ParamBuilder().setRequestCode(104).setData(new byte[]{1}).build(), results::add);
        CertManager.requestCertificate(activity, results::add);
        CertManager.sendResult(null, results::add);
        assertEquals(3, results.size());
        assertEquals(1108, results.get(0).getResultCode());
        assertEquals("Not initialized", results.get(0).getResultMessage());
        assertEquals(1108, results.get(1).getResultCode());
        assertEquals(1100, results.get(2).getResultCode());
        assertNull(CertManager.processBytes(new byte[]{1}));
        assertNull(CertManager.queryField("$data=QUJD", "data"));
    }

    @Test
    public void versionGateFollowsTheRequest() {
        AuthClient client = AuthClient.getInstance();
        // Each request code has its own minimum: 104 needs 2.3.0, 140 needs 2.3.48, and 161
        // rejects 2.3.48 but accepts 10.0.0, so versions compare by numeric parts.
        assertFalse(client.isVersionCompatible("2.2.99", 104));
        assertTrue(client.isVersionCompatible("2.3.0", 104));
        assertFalse(client.isVersionCompatible("2.3.47", 140));
        assertTrue(client.isVersionCompatible("2.3.48", 140));
        assertFalse(client.isVersionCompatible("2.3.48", 161));
        assertTrue(client.isVersionCompatible("10.0.0", 161));
    }

    @Test
    public void certificateExportSendsTheKmPairAsBase64() throws Exception {
        byte[] kmCert = {1, 2, 3};
        // setUserCert builds request 140 and stores the third and fourth arrays as Base64 kmCert
        // and kmKey; with a null third array no kmCert key is written.
        JSONObject params = new ParamBuilder().setUserCert(new byte[]{9}, new byte[]{8}, kmCert, new byte[]{4}).build();
        assertEquals(140, params.getInt("requestCode"));
        assertArrayEquals(kmCert, Base64Codec.decodeBase64(params.getString("kmCert")));
        assertArrayEquals(new byte[]{4}, Base64Codec.decodeBase64(params.getString("kmKey")));
        assertFalse(new ParamBuilder().setUserCert(new byte[]{9}, new byte[]{8}, null, kmCert).build().has("kmCert"));
    }
}
