/*
 * Stand-in for the certificate authority's issuing server and its billing page (neither can be had).
 * Both bind 127.0.0.1 only. The CA port speaks KSCmp's line protocol (tab-separated, binary fields in
 * Base64): it issues an X.509 certificate for the client's new RSA key under a reference and
 * authorisation code registered beforehand (register), with the user's VID (SHA-256 twice over DER
 * SEQUENCE {identity number, random}) in the subject alternative name, and renews a certificate it
 * issued. With the bill flag set, an issue or renewal that is not paid answers -4100 SKM_CA_0001 /
 * SKM_CA_0002, which sends the app to the billing page. The billing page (/mo/bill/req.jsp) answers
 * unpaid (dalronia.billCanceled) unless a test's own call to setPaid paid that reference or serial.
 */
package caserver;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.OtherName;
import org.bouncycastle.asn1.x509.PolicyInformation;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CaServer implements Closeable {
    /** A user the CA's registration desk has enrolled, waiting for the app to fetch the certificate. */
    private static class Enrolment {
        String authCode, name, idn, policy;
        int validDays;
    }

    private static final X500Name CA_NAME = new X500Name("CN=StandInCA,OU=AccreditedCA,O=StandIn,C=KR");
    private final KeyPair caKey;
    private final ServerSocket ca;
    private final HttpServer bill;
    private final Map<String, Enrolment> enrolments = new ConcurrentHashMap<>();
    private final Map<BigInteger, Enrolment> issued = new ConcurrentHashMap<>();
    private final Set<String> paid = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    public CaServer() throws IOException, GeneralSecurityException {
        KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
        gen.initialize(2048);
        caKey = gen.generateKeyPair();
        ca = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        bill = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        bill.createContext("/mo/bill/req.jsp", exchange -> {
            Map<String, String> query = new HashMap<>();
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? kv[1] : "");
            }
            String key = decryptReference(query.getOrDefault("reference", query.getOrDefault("serial", "")));
            byte[] page = ("<html><body><script>" + (paid.contains(key) ? "dalronia.billFinished();"
                    : "dalronia.billCanceled('결제되지 않았습니다.');") + "</script></body></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        bill.start();
        Thread accept = new Thread(this::serve, "ca-stand-in");
        accept.setDaemon(true);
        accept.start();
    }

    public int caPort() {
        return ca.getLocalPort();
    }

    /** The billing server's address, for the setting mtsplus.billServer. */
    public String billServer() {
        return "http://127.0.0.1:" + bill.getAddress().getPort();
    }

    /** The registration desk: a certificate for this user may be fetched once with reference and code. */
    public void register(String reference, String authCode, String name, String idn, String policy, int validDays) {
        Enrolment e = new Enrolment();
        e.authCode = authCode;
        e.name = name;
        e.idn = idn;
        e.policy = policy;
        e.validDays = validDays;
        enrolments.put(reference, e);
    }

    /** Marks a reference (issue) or a decimal serial (renewal) paid. */
    public void setPaid(String referenceOrSerial) {
        paid.add(referenceOrSerial);
    }

    /** The VID: SHA-256 twice over DER SEQUENCE { PrintableString idn, BIT STRING random }. */
    public static byte[] vid(String idn, byte[] random) throws IOException, GeneralSecurityException {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        byte[] der = new DERSequence(new ASN1Encodable[] {new DERPrintableString(idn), new DERBitString(random)}).getEncoded();
        return sha.digest(sha.digest(der));
    }

    private void serve() {
        while (!ca.isClosed()) {
            try (Socket s = ca.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
                String line = in.readLine();
                out.write((line == null ? "-4001\tSKM_CA_9999 요청이 없습니다." : answer(line.split("\t"))) + "\n");
                out.flush();
            } catch (Exception e) {
                // a broken request ends its connection only
            }
        }
    }

    private String answer(String[] f) throws Exception {
        Base64.Decoder b64 = Base64.getDecoder();
        boolean billing = false;
        Enrolment e;
        if (f[0].equals("ISSUE")) {      // ISSUE ref code billFlag publicKey random
            e = enrolments.get(f[1]);
            if (e == null || !e.authCode.equals(f[2])) return "-4001\tSKM_CA_1001 참조번호 또는 인가코드가 올바르지 않습니다.";
            if (f[3].equals("1") && !paid.contains(f[1])) return "-4100\tSKM_CA_0001 발급 수수료가 결제되지 않았습니다.";
            enrolments.remove(f[1]);
        } else if (f[0].equals("UPDATE")) {  // UPDATE billFlag oldCert publicKey random signature(publicKey, old key)
            Certificate old = Certificate.getInstance(b64.decode(f[2]));
            e = issued.get(old.getSerialNumber().getValue());
            Signature check = Signature.getInstance("SHA256withRSA");
            check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(old.getSubjectPublicKeyInfo().getEncoded())));
            check.update(b64.decode(f[3]));
            if (e == null || !check.verify(b64.decode(f[5]))) return "-4002\tSKM_CA_1002 이 CA가 발급한 인증서가 아닙니다.";
            if (f[1].equals("1") && !paid.contains(old.getSerialNumber().getValue().toString()))
                return "-4100\tSKM_CA_0002 갱신 수수료가 결제되지 않았습니다.";
        } else {
            return "-4003\tSKM_CA_9999 알 수 없는 요청입니다.";
        }
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(b64.decode(f[f[0].equals("ISSUE") ? 4 : 3])));
        byte[] cert = issue(e, key, b64.decode(f[f[0].equals("ISSUE") ? 5 : 4]));
        return "CMP200\t" + Base64.getEncoder().encodeToString(cert);
    }

    private byte[] issue(Enrolment e, PublicKey key, byte[] userRandom) throws Exception {
        BigInteger serial = new BigInteger(63, random);
        long now = System.currentTimeMillis();
        long end = now + e.validDays * 86400000L;
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(serial));
        tbs.setIssuer(CA_NAME);
        tbs.setSubject(new X500Name("CN=" + e.name + ",OU=personal4IB,OU=StandInBank,O=StandIn,C=KR"));
        tbs.setStartDate(new Time(new Date(Math.min(now, end) - 86400000L)));
        tbs.setEndDate(new Time(new Date(end)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getEncoded()));
        AlgorithmIdentifier sha256Rsa = new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption);
        tbs.setSignature(sha256Rsa);
        DERSequence vid = new DERSequence(new ASN1Encodable[] {new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256),
                new DERTaggedObject(true, 0, new DEROctetString(vid(e.idn, userRandom)))});
        OtherName identifyData = new OtherName(new ASN1ObjectIdentifier("1.2.410.200004.10.1.1"), new DERSequence(
                new ASN1Encodable[] {new DERUTF8String(e.name), new DERSequence(new DERSequence(vid))}));
        tbs.setExtensions(new Extensions(new Extension[] {
                new Extension(Extension.certificatePolicies, false, new CertificatePolicies(
                        new PolicyInformation(new ASN1ObjectIdentifier(e.policy))).getEncoded()),
                new Extension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.otherName, identifyData)).getEncoded())}));
        byte[] cert = sign(tbs, sha256Rsa, caKey.getPrivate());
        issued.put(serial, e);
        return cert;
    }

    /** A certificate: the to-be-signed part signed with the signer's key (SHA256withRSA). */
    private static byte[] sign(V3TBSCertificateGenerator tbs, AlgorithmIdentifier alg, PrivateKey signer) throws Exception {
        org.bouncycastle.asn1.x509.TBSCertificate body = tbs.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(signer);
        signature.update(body.getEncoded("DER"));
        return new DERSequence(new ASN1Encodable[] {body, alg, new DERBitString(signature.sign())}).getEncoded("DER");
    }

    /** The billing page's reference: hex of AES-CBC with the key it shares with the app, PKCS#7 padding. */
    private static String decryptReference(String hex) {
        try {
            byte[] data = new byte[hex.length() / 2];
            for (int i = 0; i < data.length; i++) data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
            aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec("REPLACE_WITH_KEY".getBytes(), "AES"),
                    new IvParameterSpec("0123456789012345".getBytes()));
            byte[] plain = aes.doFinal(data);
            return new String(plain, 0, plain.length - plain[plain.length - 1], StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public void close() throws IOException {
        bill.stop(0);
        ca.close();
    }
}
