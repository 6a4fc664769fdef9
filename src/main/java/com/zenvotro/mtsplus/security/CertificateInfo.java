/*
 * Reads a certificate's display fields once, in the constructor, into a string map that get looks
 * up by key, returning null for any other key. The certificate itself is kept for getCertificate.
 */
package com.zenvotro.mtsplus.security;

import com.selvetra.ks.KSCertificate;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/** What the certificate list shows of one certificate: subjectName, expiredImg, expiredTime, issuerName, policy. */
public class CertificateInfo {
    private final KSCertificate certificate;
    private final Map<String, String> values = new HashMap<>();

    public CertificateInfo(KSCertificate certificate) throws UnsupportedEncodingException {
        this.certificate = certificate;
        String dn = certificate.getSubjectDn();
        // The subject name is the text after the first "cn=", found in any case, up to the next
        // comma or the end: "O=x,CN=abc,OU=y" gives "abc". A DN without it is used whole.
        int start = dn.toLowerCase().indexOf("cn=");
        int end = start < 0 ? -1 : dn.indexOf(',', start);
        values.put("subjectName", start < 0 ? dn : dn.substring(start + 3, end < 0 ? dn.length() : end));
        values.put("expiredImg", String.valueOf(certificate.isExpiredTime()));
        values.put("expiredTime", certificate.getExpiredTime());
        values.put("issuerName", certificate.getIssuerName());
        values.put("policy", certificate.getPolicy());
    }

    public String get(String key) {
        return values.get(key);
    }

    public KSCertificate getCertificate() {
        return certificate;
    }
}
