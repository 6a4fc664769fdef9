/*
 * Stand-in for the trading server that SocketPlugin connects to (the real one can't be had).
 * It binds 127.0.0.1 only and speaks the app's framing from the other side: 6 ASCII digits of
 * length, type byte, '1' at byte 7 = LZO1X-compressed, '1' at byte 8 = encrypted; header 20 and
 * payload at 69 for types 'B'/'E', 40 and 40 otherwise. A type 'R' frame is the key exchange: its
 * payload (from byte 40) is the client's KSClient.keyInit message, and the reply 'R' frame carries
 * this side's, which the page hands to keyFinal. Every other frame is decoded and its plain
 * content echoed back in a reply frame encoded with the same flags.
 * Run: java tradingserver.TradingServer [port]
 */
package tradingserver;

import com.selvetra.ks.KSClient;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.anarres.lzo.LzoCompressor1x_1;
import org.anarres.lzo.LzoDecompressor1x;
import org.anarres.lzo.lzo_uintp;

public class TradingServer implements Closeable {
    private static final int MAX_FRAME = 133120;

    private final ServerSocket server;

    public TradingServer(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "trading-server");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private void acceptLoop() {
        try {
            while (true) {
                Socket socket = server.accept();
                Thread worker = new Thread(() -> serve(socket), "trading-server-conn");
                worker.setDaemon(true);
                worker.start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket socket) {
        KSClient cipher = new KSClient();
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[6];
            while (true) {
                in.readFully(head);
                int len = Integer.parseInt(new String(head, StandardCharsets.US_ASCII)) + 6;
                if (len <= 12 || len > MAX_FRAME)
                    return; // bad frame: drop the connection
                byte[] frame = Arrays.copyOf(head, len);
                in.readFully(frame, 6, len - 6);
                byte[] reply;
                if (frame[6] == 'R') {
                    byte[] own = cipher.keyInit();
                    cipher.keyFinal(Arrays.copyOfRange(frame, 40, len));
                    reply = concat(Arrays.copyOf(frame, 40), own);
                } else {
                    reply = encode(decode(frame, cipher), cipher);
                }
                out.write(reply);
                out.flush();
            }
        } catch (Exception e) {
            // client gone, or a frame that does not decode: the connection ends
        }
    }

    private static int headerLength(byte type) {
        return type == 'B' || type == 'E' ? 20 : 40;
    }

    private static int payloadOffset(byte type) {
        return type == 'B' || type == 'E' ? 69 : 40;
    }

    /** The plain frame the client built before compressing and encrypting it. */
    static byte[] decode(byte[] frame, KSClient cipher) throws IOException {
        int headerLen = headerLength(frame[6]);
        int payloadOff = payloadOffset(frame[6]);
        boolean compressed = frame[7] == '1';
        boolean encrypted = frame[8] == '1';
        byte[] header = Arrays.copyOf(frame, encrypted ? headerLen : payloadOff);
        byte[] rest = Arrays.copyOfRange(frame, header.length, frame.length);
        if (encrypted)
            rest = cipher.decrypt(rest);
        if (compressed) {
            int keep = encrypted ? payloadOff - headerLen : 0;
            rest = concat(Arrays.copyOf(rest, keep),
                    lzo(false, Arrays.copyOfRange(rest, keep, rest.length)));
        }
        return concat(header, rest);
    }

    /** Compresses and encrypts a plain frame as its flags say, and sets its length field. */
    static byte[] encode(byte[] plain, KSClient cipher) throws IOException {
        int headerLen = headerLength(plain[6]);
        int payloadOff = payloadOffset(plain[6]);
        boolean compressed = plain[7] == '1';
        boolean encrypted = plain[8] == '1';
        byte[] frame = plain;
        if (compressed)
            frame = concat(Arrays.copyOf(plain, payloadOff),
                    lzo(true, Arrays.copyOfRange(plain, payloadOff, plain.length)));
        if (encrypted)
            frame = concat(Arrays.copyOf(frame, headerLen),
                    cipher.encrypt(Arrays.copyOfRange(frame, headerLen, frame.length)));
        byte[] length = String.format("%06d", frame.length - 6).getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(length, 0, frame, 0, 6);
        return frame;
    }

    private static byte[] lzo(boolean compress, byte[] in) throws IOException {
        byte[] out = new byte[MAX_FRAME];
        lzo_uintp outLen = new lzo_uintp(out.length);
        int rc = compress
                ? new LzoCompressor1x_1().compress(in, 0, in.length, out, 0, outLen)
                : new LzoDecompressor1x().decompress(in, 0, in.length, out, 0, outLen);
        if (rc != 0)
            throw new IOException("lzo " + rc);
        return Arrays.copyOf(out, outLen.value);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    public static void main(String[] args) throws Exception {
        TradingServer server = new TradingServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("trading server stand-in on 127.0.0.1:" + server.getPort());
        Thread.currentThread().join();
    }
}
