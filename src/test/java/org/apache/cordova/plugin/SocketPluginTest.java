/*
 * Calls the socket plugin through a real PluginManager built from config.xml, with proxies
 * standing in for the web view and Cordova interface. The proxies record the JavaScript the plugin
 * sends to the page and the first result for each callback id. The tests then talk to a local
 * TradingServer or a raw ServerSocket. connect and exchangeKeys set up a client, call reads
 * synchronous answers, and awaitJs with received waits for what arrives later on the plugin's own
 * threads. frame builds the plain frames sent as Base64.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.util.Base64;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;

import tradingserver.TradingServer;

/** The page's calls go through the PluginManager built from config.xml, as the app does. */
@RunWith(RobolectricTestRunner.class)
public class SocketPluginTest {
    /**
     * The JavaScript sent to the page, in order. It is locked on itself because plugin threads add
     * to it while awaitJs reads and removes.
     */
    private final List<String> js = new ArrayList<>();
    /**
     * The first result for each callback id; putIfAbsent ignores any later result for the same id.
     */
    private final Map<String, PluginResult> results = new ConcurrentHashMap<>();
    private PluginManager plugins;
    private TradingServer server;
    private int calls;

    @Before
    public void setUp() throws Exception {
        // One handler serves both proxies. Only sendJavascript and sendPluginResult are recorded,
        // and every other method answers null.
        InvocationHandler page = (proxy, method, args) -> {
            if (method.getName().equals("sendJavascript"))
                synchronized (js) { js.add((String) args[0]); }
            else if (method.getName().equals("sendPluginResult"))
                results.putIfAbsent((String) args[1], (PluginResult) args[0]);
            return null;
        };
        ClassLoader loader = getClass().getClassLoader();
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(loader, new Class<?>[] {CordovaWebView.class}, page);
        CordovaInterface cordova = (CordovaInterface) Proxy.newProxyInstance(loader, new Class<?>[] {CordovaInterface.class}, page);
        ConfigXmlParser config = new ConfigXmlParser();
        config.parse(RuntimeEnvironment.getApplication());
        // Built from the app's config.xml, so SocketPlugin is found under the name the page uses.
        plugins = new PluginManager(webView, cordova, config.getPluginEntries());
        // Port 0 picks a free port.
        server = new TradingServer(0);
    }

    @After
    public void tearDown() throws Exception {
        server.close();
    }

    @Test
    public void startManagerConnectsToTheGivenAddress() throws Exception {
        // The first client of a fresh manager gets id 1.
        assertEquals(1, connect(server.getPort()));
    }

    @Test
    public void keyExchangeRunsThroughThePage() throws Exception {
        int id = connect(server.getPort());
        // Before the key exchange, encrypt answers empty. keyFinal answers -101 for bytes that are
        // no reply and -102 for an id with no client.
        assertEquals("", call("encrypt", id, "AAEC"));
        assertEquals("-101", call("keyFinal", id, "AAEC"));
        assertEquals("-102", call("keyFinal", 99, "AAEC"));
        exchangeKeys(id);
        String secure = call("encrypt", id, "AAEC");
        assertNotEquals("", secure);
        assertNotEquals("AAEC", secure);
    }

    @Test
    public void compressedEncryptedRequestGetsItsPlainReply() throws Exception {
        int id = connect(server.getPort());
        exchangeKeys(id);
        // A compressed, encrypted B frame with a 69-byte header. The page must get back exactly
        // the plain bytes it sent.
        byte[] request = frame('B', '1', '1', 69, 60);
        assertEquals("1", call("requestSend", id, b64(request)));
        assertArrayEquals(request, received(id));
    }

    @Test
    public void eachEncodingComesBackPlain() throws Exception {
        int id = connect(server.getPort());
        exchangeKeys(id);
        // The flags cover encrypted only, compressed only, compressed with an E type, and neither.
        byte[][] requests = {frame('Q', '0', '1', 40, 30), frame('Q', '1', '0', 40, 60),
                frame('E', '1', '0', 69, 60), frame('Q', '0', '0', 40, 10)};
        for (byte[] request : requests) {
            assertEquals("1", call("requestSend", id, b64(request)));
            assertArrayEquals(request, received(id));
        }
    }

    @Test
    public void splitFramesReachThePageJoined() throws Exception {
        int id = connect(server.getPort());
        byte[] first = frame('I', '0', '0', 40, 30), middle = frame('I', '0', '0', 40, 25),
                last = frame('I', '0', '0', 40, 22);
        // Byte 37 is the only header byte that differs between the three parts.
        first[37] = 1;
        middle[37] = 2;
        last[37] = 3;
        for (byte[] part : new byte[][] {first, middle, last})
            assertEquals("1", call("requestSend", id, b64(part)));
        byte[] joined = received(id);
        // Worked example: parts of 70, 65 and 62 bytes join to 70 + 5 + 2 = 77, since the later
        // parts lose their first 60 bytes. The length field then reads 000071.
        assertEquals(first.length + middle.length - 60 + last.length - 60, joined.length);
        assertEquals(String.format("%06d", joined.length - 6), new String(joined, 0, 6, StandardCharsets.US_ASCII));
        // The joined frame keeps the first part's bytes after the length field and ends with the
        // last part's bytes past 60.
        assertArrayEquals(Arrays.copyOfRange(first, 6, first.length), Arrays.copyOfRange(joined, 6, first.length));
        assertArrayEquals(Arrays.copyOfRange(last, 60, last.length),
                Arrays.copyOfRange(joined, joined.length - (last.length - 60), joined.length));
    }

    @Test
    public void severalClientsKeepTheirOwnSessions() throws Exception {
        int one = connect(server.getPort()), two = connect(server.getPort());
        exchangeKeys(one);
        exchangeKeys(two);
        byte[] toOne = frame('B', '1', '1', 69, 80), toTwo = frame('B', '1', '1', 69, 40);
        // Sent in the opposite order to the checks; each reply is waited for by its client id.
        assertEquals("1", call("requestSend", two, b64(toTwo)));
        assertEquals("1", call("requestSend", one, b64(toOne)));
        assertArrayEquals(toOne, received(one));
        assertArrayEquals(toTwo, received(two));
    }

    @Test
    public void stopManagerClosesAndForgetsTheClient() throws Exception {
        int id = connect(server.getPort());
        // No result is sent during exec, so call returns null. The close reaches the page
        // afterwards.
        assertNull(call("stopManager", id));
        awaitJs("SocketManager.onClosed(" + id + ");");
        // A forgotten id answers 0 to requestSend.
        assertEquals("0", call("requestSend", id, b64(frame('Q', '0', '0', 40, 10))));
    }

    @Test
    public void pageReloadClosesTheConnections() throws Exception {
        int id = connect(server.getPort());
        // Resetting the manager closes open clients too.
        plugins.onReset();
        awaitJs("SocketManager.onClosed(" + id + ");");
        assertEquals("0", call("requestSend", id, b64(frame('Q', '0', '0', 40, 10))));
    }

    @Test
    public void refusedConnectionIsReported() throws Exception {
        int port;
        // Binds a free port and closes it at once, so connecting there is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            port = closed.getLocalPort();
        }
        // startManager answers the id before connecting. The failure comes later as onConnected
        // with false.
        int id = Integer.parseInt(call("startManager", "127.0.0.1", port));
        awaitJs("SocketManager.onConnected(" + id + ", false);");
        assertEquals("0", call("requestSend", id, b64(frame('Q', '0', '0', 40, 10))));
    }

    @Test
    public void badFrameLengthClosesTheConnection() throws Exception {
        try (ServerSocket badServer = new ServerSocket(0)) {
            int id = connect(badServer.getLocalPort());
            try (Socket peer = badServer.accept()) {
                // The 6-digit length field reads 3, followed by Q00abc. The client is expected to
                // report the connection closed.
                peer.getOutputStream().write("000003Q00abc".getBytes(StandardCharsets.US_ASCII));
                awaitJs("SocketManager.onClosed(" + id + ");");
            }
        }
    }

    private int connect(int port) throws Exception {
        // Parses the id that startManager answers, then waits for the page to hear of a successful
        // connect.
        int id = Integer.parseInt(call("startManager", "127.0.0.1", port));
        awaitJs("SocketManager.onConnected(" + id + ", true);");
        return id;
    }

    /** The page sends keyInit's message in an 'R' frame and hands the answer to keyFinal. */
    private void exchangeKeys(int id) throws Exception {
        // keyInit answers the client's key message in Base64.
        byte[] clientKey = Base64.decode(call("keyInit", id), Base64.NO_WRAP);
        byte[] request = frame('R', '0', '0', 40, 0);
        // Grown to the header plus the key, then the length field is rewritten for the new size.
        request = Arrays.copyOf(request, 40 + clientKey.length);
        System.arraycopy(clientKey, 0, request, 40, clientKey.length);
        System.arraycopy(String.format("%06d", request.length - 6).getBytes(StandardCharsets.US_ASCII), 0, request, 0, 6);
        assertEquals("1", call("requestSend", id, b64(request)));
        byte[] reply = received(id);
        // The server's reply past the 40-byte header goes to keyFinal, which must answer 0.
        assertEquals("0", call("keyFinal", id, b64(Arrays.copyOfRange(reply, 40, reply.length))));
    }

    private String call(String action, Object... args) {
        // Ids count from 1 in each test, and plugins.exec delivers results only through the proxy.
        String callbackId = "SocketPlugin" + (++calls);
        plugins.exec("SocketPlugin", action, callbackId, new JSONArray(Arrays.asList(args)).toString());
        // Only a result sent during exec is seen here; null means none had arrived.
        PluginResult result = results.get(callbackId);
        if (result == null)
            return null;
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        // Non-string results come from getMessage, so startManager's id arrives as text for
        // parseInt.
        return result.getStrMessage() != null ? result.getStrMessage() : result.getMessage();
    }

    private byte[] received(int id) throws Exception {
        String prefix = "SocketManager.onReceived(" + id + ", '";
        String message = awaitJs(prefix);
        // Drops the prefix and the trailing three characters, so SocketManager.onReceived(1,
        // 'abcd'); gives abcd.
        return Base64.decode(message.substring(prefix.length(), message.length() - 3), Base64.NO_WRAP);
    }

    private String awaitJs(String prefix) throws InterruptedException {
        // Up to 250 rounds of 20 ms, about five seconds. A match is removed so that a later wait
        // finds the next message.
        for (int i = 0; i < 250; i++) {
            synchronized (js) {
                for (String message : js)
                    if (message.startsWith(prefix)) {
                        js.remove(message);
                        return message;
                    }
            }
            Thread.sleep(20);
        }
        fail("the page got no " + prefix + " in " + js);
        return null;
    }

    /** A plain frame: length, type, flags, a lettered header up to payloadOffset, then a repetitive body. */
    private static byte[] frame(char type, char compressed, char encrypted, int payloadOffset, int bodyLength) {
        byte[] frame = new byte[payloadOffset + bodyLength];
        // Bytes 0 to 8 are set below. Header bytes cycle through letters, and body bytes cycle
        // through a 13-character text, so the body repeats.
        for (int i = 9; i < frame.length; i++)
            frame[i] = (byte) (i < payloadOffset ? 'a' + i % 26 : "005930 quote ".charAt(i % 13));
        // The length field is six ASCII digits counting the bytes after it; for example,
        // frame('Q', '0', '0', 40, 10) is 50 bytes with 000044.
        System.arraycopy(String.format("%06d", frame.length - 6).getBytes(StandardCharsets.US_ASCII), 0, frame, 0, 6);
        frame[6] = (byte) type;
        frame[7] = (byte) compressed;
        frame[8] = (byte) encrypted;
        return frame;
    }

    private static String b64(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
