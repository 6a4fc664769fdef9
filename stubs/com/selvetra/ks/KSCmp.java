/*
 * Stand-in for the certificate library's CA client (the vendor's CMP client can't be had): it makes the
 * new RSA key and its random value here, asks the CA at host:port (in this project the CA stand-in,
 * stubs/caserver/CaServer.java, speaking its tab-separated line protocol) and stores what it issues
 * with the key encrypted under the user's password. Answers: CODE "CMP200" and the CA's codes.
 */
package com.selvetra.ks;

import android.content.Context;

import app.crypto3.SecretData;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Base64;
import java.util.Hashtable;

public class KSCmp {
    public byte[] cert;
    public String certPath;
    private int billFlag;

    public void setBillFlag(int billFlag) {
        this.billFlag = billFlag;
    }

    /** Issues a certificate for a new key under the CA's reference number and authorisation code. */
    public Hashtable<String, Object> issue(String reference, String authCode, SecretData password, String host,
                                           int port, int timeoutSeconds, int option, Context context) {
        try {
            KeyPair key = newKey();
            byte[] random = new byte[20];
            new SecureRandom().nextBytes(random);
            return answer(request(host, port, timeoutSeconds, "ISSUE", reference, authCode, String.valueOf(billFlag),
                    b64(key.getPublic().getEncoded()), b64(random)), key, random, password, context);
        } catch (IOException | GeneralSecurityException e) {
            return result("-4000", "CA 서버와 통신할 수 없습니다.");
        }
    }

    /** Renews the certificate in certPath: a new key, signed for by the old one; the new pair replaces the old. */
    public Hashtable<String, Object> update(String certPath, SecretData password, String host, int port,
                                            int timeoutSeconds, int option, Context context) {
        try {
            KSCertificate old = new KSCertificate(Files.readAllBytes(new File(certPath, KSCertificate.CERT_FILE).toPath()), certPath);
            KeyPair key = newKey();
            byte[] random = new byte[20];
            new SecureRandom().nextBytes(random);
            Signature proof = Signature.getInstance("SHA256withRSA");
            proof.initSign(KSCertificateManager.privateKey(KSCertificateManager.decryptKey(old.getKeyByteArray(), password.decrypt())));
            proof.update(key.getPublic().getEncoded());
            Hashtable<String, Object> result = answer(request(host, port, timeoutSeconds, "UPDATE", String.valueOf(billFlag),
                    b64(old.getCertByteArray()), b64(key.getPublic().getEncoded()), b64(random), b64(proof.sign())),
                    key, random, password, context);
            if ("CMP200".equals(result.get("CODE"))) KSCertificateManager.deleteCert(old);
            return result;
        } catch (KSException e) {
            return result(String.valueOf(e.errorCode), "인증서 비밀번호가 올바르지 않습니다.");
        } catch (IOException | GeneralSecurityException e) {
            return result("-4000", "CA 서버와 통신할 수 없습니다.");
        }
    }

    private Hashtable<String, Object> answer(String[] reply, KeyPair key, byte[] random, SecretData password,
                                             Context context) throws IOException {
        if (!reply[0].equals("CMP200")) return result(reply[0], reply.length > 1 ? reply[1] : "");
        byte[] issued = Base64.getDecoder().decode(reply[1]);
        byte[] keyFile = KSCertificateManager.encryptKey(key.getPrivate(), random, password.decrypt());
        if (!KSCertificateManager.saveCertAndKeytoApp(KSCertificateLoader.USER_DIR, issued, keyFile, context))
            return result("-4004", "인증서를 저장하지 못했습니다.");
        cert = issued;
        certPath = new File(KSCertificateLoader.folder(context, KSCertificateLoader.USER_DIR),
                new KSCertificate(issued, "").getSerialNumberInt()).getPath();
        return result("CMP200", "인증서가 발급되었습니다.");
    }

    private static String[] request(String host, int port, int timeoutSeconds, String... fields) throws IOException {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), timeoutSeconds * 1000);
            socket.setSoTimeout(timeoutSeconds * 1000);
            OutputStream out = socket.getOutputStream();
            out.write((String.join("\t", fields) + "\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
            String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            if (line == null) throw new IOException("no answer");
            return line.split("\t");
        }
    }

    private static KeyPair newKey() throws GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        return gen.generateKeyPair();
    }

    private static String b64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    private static Hashtable<String, Object> result(String code, String message) {
        Hashtable<String, Object> result = new Hashtable<>();
        result.put("CODE", code);
        result.put("MESSAGE", message);
        return result;
    }
}
