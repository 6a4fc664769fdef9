package com.selvetra.ks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

/**
 * A user certificate. It lives in its own folder (certPath) with its password-encrypted private key:
 * signCert.der and signPri.key, and kmCert.der and kmPri.key for a key-management pair.
 */
public class KSCertificate {
    static final String CERT_FILE = "signCert.der", KEY_FILE = "signPri.key";
    static final String KM_CERT_FILE = "kmCert.der", KM_KEY_FILE = "kmPri.key";

    private final byte[] cert;
    private final String certPath;
    final X509Certificate x509;
    private final KSX509Util info;

    public KSCertificate(byte[] cert, String certPath) throws KSException {
        try {
            this.x509 = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(cert));
        } catch (CertificateException | RuntimeException e) {
            throw new KSException(-3100);
        }
        this.cert = cert.clone();
        this.certPath = certPath;
        this.info = new KSX509Util(cert);
    }

    public String getSubjectDn() {
        return info.getSubjectName();
    }

    public String getCertPath() {
        return certPath;
    }

    public String getPath() {
        return certPath;
    }

    public byte[] getCertByteArray() {
        return cert.clone();
    }

    public byte[] getKeyByteArray() {
        return readFile(KEY_FILE);
    }

    public byte[] getKmCertByteArray() {
        return readFile(KM_CERT_FILE);
    }

    public byte[] getKmKeyByteArray() {
        return readFile(KM_KEY_FILE);
    }

    /** The serial number in decimal. */
    public String getSerialNumberInt() {
        return x509.getSerialNumber().toString();
    }

    /** The first certificate policy OID ("" without one). */
    public String getPolicy() {
        return info.getPolicyOid();
    }

    /** 0 while valid now, 1 once expired, -1 before its start. */
    public int isExpiredTime() {
        try {
            x509.checkValidity();
            return 0;
        } catch (CertificateExpiredException e) {
            return 1;
        } catch (CertificateNotYetValidException e) {
            return -1;
        }
    }

    public String getExpiredTime() {
        return info.getValidToText();
    }

    /** The issuer's organisation. */
    public String getIssuerName() {
        return info.getOrganization(info.issuer);
    }

    /** The file of this certificate's folder, or null (no folder, no file). */
    private byte[] readFile(String name) {
        File file = new File(certPath, name);
        try {
            return certPath.isEmpty() || !file.isFile() ? null : Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            return null;
        }
    }
}
