/*
 * Runs as a JUnit test from main so that Robolectric can host CordovaApp. The test starts the
 * push, CA and relay servers and publishes their addresses as system properties. It then starts
 * the app, answers its dialogs, opens the bridge, and reads commands until standard input ends.
 */
package com.zenvotro.mtsplus;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import com.samsung.android.sdk.accessory.f_2;
import com.zenvotro.mtsplus.provider.ProviderService;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import caserver.CaServer;
import pushserver.PushServer;
import relayserver.RelayServer;

/**
 * The start command (README): runs CordovaApp under Robolectric against the update server stand-in serving
 * stubs/update-root, then plays the page: each line "Service action [json-args]" on standard input goes
 * through the Cordova bridge, and what the app sends back is printed. A line "watch <request>" plays the
 * paired watch instead: the request goes to ProviderService over the accessory stand-in, its answer is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        // Set before runClasses so the Robolectric run it starts sees it.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        // The exit status is 0 only if the single test passed, and 1 otherwise.
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // The update root can be overridden with the mtsplus.updateRoot property.
        AppHost host = new AppHost(new File(System.getProperty("mtsplus.updateRoot", "stubs/update-root")));
        System.out.println("update server stand-in on " + host.server.baseUrl());
        PushServer push = new PushServer(0, "");
        push.install();
        CaServer ca = new CaServer();
        RelayServer relay = new RelayServer();
        // These properties must be set before host.start() so the app finds the CA, billing and
        // relay servers when it starts.
        System.setProperty("mtsplus.caHost", "127.0.0.1");
        System.setProperty("mtsplus.caPort", String.valueOf(ca.caPort()));
        System.setProperty("mtsplus.billServer", ca.billServer());
        System.setProperty("mtsplus.relayHost", "127.0.0.1");
        System.setProperty("mtsplus.relayPort", String.valueOf(relay.port()));
        host.start();
        System.out.println("CordovaApp started; privilege dialog shown, pressing OK");
        host.answerPrivilegeDialog(true);
        System.out.println("permissions requested, granting");
        host.answerPermissions(true);
        AppHost.waitFor(() -> host.loadedUrl() != null);
        // Prints VERSION_NUMBER from the MS_009 preferences, or 0 if none was stored.
        System.out.println("web app unzipped, updated to patch "
                + host.app.getSharedPreferences("MS_009", 0).getInt("VERSION_NUMBER", 0) + ", loaded " + host.loadedUrl());
        host.openBridge();
        System.out.println("bridge open; enter: Service action [json-args]");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        // The watch link is made on the first "watch" line and reused for later ones.
        f_2 watch = null;
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith("watch ")) {
                if (watch == null) {
                    watch = new f_2();
                    watch.connect(Robolectric.setupService(ProviderService.class));
                }
                watch.send(104, line.substring(6).getBytes("UTF-8"));
                byte[] reply = watch.receive(111, 5000);
                // A null reply, when nothing arrives in time, is printed as "(no answer)".
                System.out.println("<- " + (reply == null ? "(no answer)" : new String(reply, "UTF-8")));
                continue;
            }
            // A limit of 3 keeps the JSON arguments whole even with spaces: "Svc act [1, 2]" gives
            // Svc, act and "[1, 2]". A line with fewer than two words is skipped.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts.length < 2) {
                continue;
            }
            System.out.println("<- " + host.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]"));
            // Gives asynchronous plugin results 200 ms to queue before poll collects them.
            Thread.sleep(200);
            System.out.println("<- " + host.poll());
        }
        host.close();
    }
}
