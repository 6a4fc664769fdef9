/*
 * Runs the push plugin and its two messaging services inside a Robolectric app that talks to a
 * local PushServer, which setUp installs before the app launches. Page calls go through
 * AppHost.exec and poll. The test takes the services the app starts from the application's
 * started-service queue and runs them by hand with Robolectric.buildService, so their work happens
 * on the test thread. It checks Firebase effects by reading public fields of the Firebase objects,
 * and the static FCMPlugin fields hold a push between sendPushPayload and registerNotification.
 */
package org.apache.cordova.plugin.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;
import com.zenvotro.mtsplus.AppHost;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.cordova.plugin.mpush.MPushHelper;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

@RunWith(RobolectricTestRunner.class)
public class FCMPluginTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        server = new PushServer(0, "apikey");
        server.install();
        host = AppHost.launch(folder.newFolder());
    }

    @After
    public void tearDown() {
        host.close();
        server.close();
    }

    /** the next intent the app started for this service */
    private static Intent nextStartedService(Class<?> service) {
        // getNextStartedService removes each intent it returns, so the services of other classes
        // skipped here are gone for later calls; an empty queue fails the test.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        throw new AssertionError(service + " not started");
    }

    /** what the app sends back to one call from the page, at once and after */
    private String send(String service, String action, String args) {
        // A null immediate answer turns into the text null, which the contains checks pass over.
        return host.exec(service, action, args) + host.poll();
    }

    @Test
    public void everyAction() {
        assertTrue(host.exec("FCMPlugin", "ready", "[]").contains("S01 FCMPlugin1"));

        String answer = send("FCMPlugin", "getToken", "[]");
        // The token comes back with an s in front of it.
        assertTrue(answer, answer.contains("s" + FirebaseInstanceId.getInstance().getToken()));

        // a push that came while the page was not ready is held until registerNotification
        Map<String, Object> pending = new HashMap<>();
        pending.put("message_id", "m1");
        // With the static flag false, sendPushPayload keeps the push instead of sending it;
        // registerNotification then delivers it and clears lastPush.
        FCMPlugin.notificationCallBackReady = false;
        FCMPlugin.sendPushPayload(pending);
        assertFalse(host.poll().contains("m1"));
        assertTrue(send("FCMPlugin", "registerNotification", "[]")
                .contains("PushManager.onNotificationReceived({\"message_id\":\"m1\"})"));
        assertNull(FCMPlugin.lastPush);

        // The set is read live and topic changes land asynchronously, so waitFor polls it until
        // the change shows.
        Set<String> topics = FirebaseMessaging.getInstance().topics;
        host.exec("FCMPlugin", "subscribeToTopic", "[\"news\"]");
        AppHost.waitFor(() -> topics.contains("news"));
        host.exec("FCMPlugin", "unsubscribeFromTopic", "[\"news\"]");
        AppHost.waitFor(() -> !topics.contains("news"));
        // the error may come back at once or later (exec answers null when nothing is queued yet)
        StringBuilder error = new StringBuilder().append(host.exec("FCMPlugin", "subscribeToTopic", "[]"));
        AppHost.waitFor(() -> error.append(host.poll()).indexOf("F09") >= 0);

        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(host.app);
        host.exec("FCMPlugin", "setUserProperty", "[\"grade\",\"gold\"]");
        // setUserProperty, logEvent and setUserId take effect before exec returns, so these checks
        // need no waiting.
        assertEquals("gold", analytics.userProperties.get("grade"));
        host.exec("FCMPlugin", "logEvent", "[\"buy\",{\"count\":3}]");
        assertEquals("buy", analytics.events.get(analytics.events.size() - 1).first);
        assertEquals("3", analytics.events.get(analytics.events.size() - 1).second.getString("count"));
        host.exec("FCMPlugin", "setUserId", "[\"u1\"]");
        assertEquals("u1", analytics.userId);

        assertTrue(host.exec("FCMPlugin", "nothing", "[]").contains("Method not found"));
    }

    @Test
    public void newTokenIsRegisteredAndSentToThePage() {
        host.exec("FCMPlugin", "getToken", "[]");
        String token = FirebaseInstanceId.getInstance().getToken();
        Intent newToken = nextStartedService(MyFirebaseMessagingService.class);
        // Runs the token service with the intent that getToken started. Its run tells the page
        // about the token, and regUser then sends that same token to the server for u1.
        Robolectric.buildService(MyFirebaseMessagingService.class, newToken).create().startCommand(0, 1);
        assertTrue(host.poll().contains("PushManager.onTokenRefreshReceived('" + token + "')"));
        host.exec("MPushPlugin", "regUser", "[\"u1\"]");
        assertEquals(token, server.users.get("u1").get("token_uid").getAsString());
    }

    @Test
    public void receivedNotificationIsStoredAcknowledgedAndSentToThePage() {
        // The same extras are used again below for the tap on the notification.
        Bundle push = new Bundle();
        push.putString("gcm.notification.badge", "2");
        push.putString("message_id", "m7");
        push.putString("title", "Hi");
        push.putString("content", "{\"a\":1}");
        push.putString("data", "{\"url\":\"/x\"}");
        Robolectric.buildService(MyFirebaseMessagingService.class, new Intent().putExtras(push)).create().startCommand(0, 1);
        String page = host.poll();
        assertTrue(page, page.contains("PushManager.onNotificationReceived(") && page.contains("\"message_id\":\"m7\""));

        // MyBroadcastService, started with the push's extras; the push has no source, service or type
        Intent started = nextStartedService(MyBroadcastService.class);
        // Calls onHandleIntent directly on the test thread, with the intent the app started.
        Robolectric.buildService(MyBroadcastService.class, started).create().get().onHandleIntent(started);
        String stored = host.exec("MPushPlugin", "getMessage", "[\"m7\",1]");
        // The stored message fills the missing source, service, type and login with defaults,
        // keeps content as its JSON text and takes url from data.
        assertTrue(stored, stored.contains("\"source\":\"Unknown\"") && stored.contains("\"service\":\"Unknown\"")
                && stored.contains("\"type\":\"Non\"") && stored.contains("\"url\":\"\\/x\"")
                && stored.contains("\"login_id\":\"unknown\"") && stored.contains("\"content\":\"{\\\"a\\\":1}\""));
        // The app has also reported m7 to the push server and kept it as the hot message until the
        // tap.
        assertTrue(server.received.contains("m7"));
        assertTrue(MPushHelper.getInstance().getHotMessage().contains("m7"));

        // the tap on its notification
        host.controller.newIntent(new Intent().putExtras(push));
        assertTrue(host.poll().contains("\"message_id\":\"m7\""));
        assertEquals("", MPushHelper.getInstance().getHotMessage());
    }
}
