/*
 * Checks the device, integrity-token and share plugins against identifiers planted in Robolectric
 * shadows. setUp fills the telephony, secure settings and Wi-Fi shadows and only then launches
 * AppHost. Each test calls a plugin through host.exec, then reads either that answer, what poll
 * sends to the page, or the next activity started.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.zenvotro.mtsplus.AppHost;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class DeviceTokenSnsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");
        shadowOf(telephony).setSubscriberId("450051234567890");
        shadowOf(telephony).setLine1Number("01012345678");
        shadowOf(telephony).setSimSerialNumber("8982050000000000001");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A blank WifiInfo is installed first, because the MAC is set on the info object the
        // manager hands back.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance());
        shadowOf(wifi.getConnectionInfo()).setMacAddress("02:00:00:11:22:33");
        // Launched last, so every planted value is in place when the app starts.
        host = AppHost.launch(folder.newFolder());
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void deviceIdentifiersRawAndHashed() {
        // With [false], each answer ends in s followed by the raw value.
        assertTrue(host.exec("DevicePlugin", "getDeviceId", "[false]").endsWith("sa1b2c3d4e5f60718"));
        assertTrue(host.exec("DevicePlugin", "getIMEI", "[false]").endsWith("s356938035643809"));
        assertTrue(host.exec("DevicePlugin", "getIMSI", "[false]").endsWith("s450051234567890"));
        assertTrue(host.exec("DevicePlugin", "getPhoneNo", "[false]").endsWith("s01012345678"));
        assertTrue(host.exec("DevicePlugin", "getSimSerialNo", "[false]").endsWith("s8982050000000000001"));
        assertTrue(host.exec("DevicePlugin", "getWifiMac", "[false]").endsWith("s02:00:00:11:22:33"));
        // With [true], the value is SHA-1 hashed. The answer is lowercased so the hex comparison
        // ignores case.
        assertTrue(host.exec("DevicePlugin", "getDeviceId", "[true]").toLowerCase()
                .endsWith("s" + DigestUtils.sha1Hex("a1b2c3d4e5f60718")));
        String combined = host.exec("DevicePlugin", "getDeviceUniqueId", "[false]");
        // The answer has at least 16 hex digits after the s and is the same on a second call.
        assertTrue(combined.matches(".* s[0-9A-Fa-f]{16,}"));
        String again = host.exec("DevicePlugin", "getDeviceUniqueId", "[false]");
        assertEquals(combined.substring(combined.indexOf(" s")), again.substring(again.indexOf(" s")));
    }

    @Test
    public void missingImeiFallsBackToTheAppsDeviceIdDigest() {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // Without an IMEI, the hashed answer is the upper-case SHA-1 of the app's deviceUuid. This
        // comparison, unlike the one above, is exact in case.
        shadowOf(telephony).setDeviceId(null);
        assertTrue(host.exec("DevicePlugin", "getIMEI", "[true]")
                .endsWith("s" + DigestUtils.sha1Hex(host.app.deviceUuid).toUpperCase()));
    }

    @Test
    public void integrityTokenRequestsEndWithNoToken() {
        host.exec("EverSafePlugin", "getSessionIdAndTokenTask", "[]");
        // The done call reaches the page through poll, with all three arguments empty.
        assertTrue(host.poll().contains("EverSafeManager.getSessionIdAndTokenDone('', '', '');"));
        host.exec("NFTFPlugin", "getSessionIdAndTokenTask", "[]");
        assertTrue(host.poll().contains("NFTFManager.getSessionIdAndTokenDone('', '', '');"));
    }

    @Test
    public void emergencyStateAnswersTheEmergencyToken() {
        // In the emergency state the answer comes back in exec's own return, with EMERGENCY as the
        // second argument. NFTFPlugin's relaunch action answers the same way.
        host.app.eversafeEmergency = true;
        assertTrue(host.exec("EverSafePlugin", "getSessionIdAndTokenTask", "[]")
                .contains("EverSafeManager.getSessionIdAndTokenDone('', 'EMERGENCY', '');"));
        assertTrue(host.exec("NFTFPlugin", "relaunch", "[]")
                .contains("NFTFManager.getSessionIdAndTokenDone('', 'EMERGENCY', '');"));
    }

    @Test
    public void kakaoLinkSharesThroughKakaoTalk() {
        PackageInfo talk = new PackageInfo();
        talk.packageName = "com.kakao.talk";
        // With com.kakao.talk installed, the started intent is addressed to that package. Title,
        // description and url travel as query parameters of its data URI.
        shadowOf(host.app.getPackageManager()).installPackage(talk);
        host.exec("SNSPlugin", "kakaoLink", "[\"Title\",\"Desc\",\"https://m.example/a\"]");
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.kakao.talk", share.getPackage());
        assertEquals("Title", share.getData().getQueryParameter("title"));
        assertEquals("Desc", share.getData().getQueryParameter("description"));
        assertEquals("https://m.example/a", share.getData().getQueryParameter("url"));
    }

    @Test
    public void kakaoLinkWithoutKakaoTalkStartsNothing() {
        host.exec("SNSPlugin", "kakaoLink", "[\"Title\",\"Desc\",\"https://m.example/a\"]");
        // Without that package, no activity is started at all.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
