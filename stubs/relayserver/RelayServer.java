/*
 * Stand-in for the certificate relay server (it can't be had) that copies a certificate between a PC and
 * the phone, on 127.0.0.1 only. KSICRProtocol's line protocol (tab-separated, binary fields in Base64):
 * IMPORT1 gives the importer a fresh 12-digit number (SC200); EXPORT1 keeps a certificate and key under a
 * number an importer is waiting on (SC202, or SC203 with a key-management pair; PT117 for any other
 * number); IMPORT2 hands what was kept under the number to the importer once (SC201 / SC203; PT115 while
 * nothing was exported to it).
 */
package relayserver;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RelayServer implements Closeable {
    private static final String WAITING = "";
    private final ServerSocket socket;
    private final Map<String, String> kept = new ConcurrentHashMap<>();  // number -> exported fields, or WAITING
    private final SecureRandom random = new SecureRandom();

    public RelayServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread accept = new Thread(this::serve, "relay-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket s = socket.accept()) {
                String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8)).readLine();
                OutputStream out = s.getOutputStream();
                out.write((answer(line == null ? new String[] {""} : line.split("\t", 3)) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                // a broken request ends its connection only
            }
        }
    }

    private String answer(String[] f) {
        switch (f[0]) {
            case "IMPORT1": {
                String number;
                do {
                    number = String.format("%012d", (random.nextLong() & Long.MAX_VALUE) % 1000000000000L);
                } while (kept.putIfAbsent(number, WAITING) != null);
                return "SC200\t" + number;
            }
            case "EXPORT1": {  // EXPORT1 number cert key [kmCert kmKey]
                if (f.length < 3 || !kept.replace(f[1], WAITING, f[2]))
                    return "PT117\t인증번호가 올바르지 않습니다.";
                return (f[2].split("\t").length > 2 ? "SC203" : "SC202") + "\t인증서를 보냈습니다.";
            }
            case "IMPORT2": {  // IMPORT2 number
                String fields = f.length > 1 ? kept.get(f[1]) : null;
                if (fields == null || fields.equals(WAITING)) return "PT115\t내보낸 인증서가 없습니다.";
                kept.remove(f[1]);
                return (fields.split("\t").length > 2 ? "SC203\t" : "SC201\t") + fields;
            }
            default:
                return "PT999\t알 수 없는 요청입니다.";
        }
    }

    @Override
    public void close() throws IOException {
        socket.close();
    }
}
