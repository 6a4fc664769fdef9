/*
 * Stand-in for the certificate library's relay client (the vendor's can't be had): copies a certificate
 * and its encrypted key between a PC and the phone through the relay server at host:port (in this project
 * stubs/relayserver/RelayServer.java), under the 12-digit number the importing side is given. Answers the
 * relay's codes under CODE and MESSAGE, with RANDOMNUMBER, CERT, KEY, KMCERT and KMKEY where they apply.
 */
package com.selvetra.icrp;

import android.content.Context;

import com.selvetra.ks.KSCertificate;
import com.selvetra.ks.KSCertificateManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Hashtable;

public class KSICRProtocol {
    /** The app's certificate folder (KSCertificateLoader's user folder). */
    private static final String USER_DIR = "NPKI";
    private final String host;
    private final int port;
    private String number;

    public KSICRProtocol(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** Sends a certificate and key to the importer waiting on authNum (12 digits). */
    public Hashtable<String, Object> export1(byte[] cert, byte[] key, String authNum) {
        return request("EXPORT1", authNum, b64(cert), b64(key));
    }

    /** Asks for a number to import under (RANDOMNUMBER). */
    public Hashtable<String, Object> import1() {
        Hashtable<String, Object> result = request("IMPORT1");
        if ("SC200".equals(result.get("CODE"))) {
            number = (String) result.remove("MESSAGE");
            result.put("RANDOMNUMBER", number);
            result.put("MESSAGE", "인증번호를 받았습니다.");
        }
        return result;
    }

    /** Fetches what was exported under import1's number. */
    public Hashtable<String, Object> import2() {
        return request("IMPORT2", String.valueOf(number));
    }

    public void saveCertAndKey(byte[] cert, byte[] key, Context context) throws IOException {
        if (!KSCertificateManager.saveCertAndKeytoApp(USER_DIR, cert, key, context))
            throw new IOException("certificate not saved");
    }

    public void saveCertAndKey(byte[] cert, byte[] key, byte[] kmCert, byte[] kmKey, Context context) throws IOException {
        saveCertAndKey(cert, key, context);
        File folder = new File(new File(context.getApplicationInfo().dataDir, USER_DIR),
                new KSCertificate(cert, "").getSerialNumberInt());
        Files.write(new File(folder, "kmCert.der").toPath(), kmCert);
        Files.write(new File(folder, "kmPri.key").toPath(), kmKey);
    }

    private Hashtable<String, Object> request(String... fields) {
        Hashtable<String, Object> result = new Hashtable<>();
        try (Socket socket = new Socket(host, port)) {
            socket.setSoTimeout(30000);
            OutputStream out = socket.getOutputStream();
            out.write((String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            String[] f = (line == null ? "PT999\t응답이 없습니다." : line).split("\t");
            result.put("CODE", f[0]);
            if (f[0].equals("SC201") || f[0].equals("SC203") && f.length > 3) {
                String[] names = {"CERT", "KEY", "KMCERT", "KMKEY"};
                for (int i = 1; i < f.length && i <= names.length; i++) result.put(names[i - 1], Base64.getDecoder().decode(f[i]));
                result.put("MESSAGE", "인증서를 받았습니다.");
            } else {
                result.put("MESSAGE", f.length > 1 ? f[1] : "");
            }
        } catch (IOException e) {
            result.put("CODE", "PT999");
            result.put("MESSAGE", "중계 서버와 통신할 수 없습니다.");
        }
        return result;
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }
}
