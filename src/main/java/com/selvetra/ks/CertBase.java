/*
 * Parses a DER X.509 certificate with Bouncy Castle and keeps its pieces as fields: version,
 * serial, issuer and subject names, validity times as UTC text bytes, the encoded public key, a
 * signature algorithm label and two extensions. All parsing happens in the byte constructor, and
 * any parse failure becomes KSException -3100, so a half-filled object never reaches the caller.
 * The no-argument constructor leaves every field unset except an empty extensions holder.
 */
package com.selvetra.ks;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.CertificatePolicies;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

import java.io.IOException;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/** The fields of a DER X.509 certificate, as KSX509Util reads them. */
public class CertBase {
    /** The certificate policy and the subject alternative name (where a VID hash ends). */
    public static class CertExtensions {
        public CertExtension policy;
        public byte[] rawBytes;
    }

    protected byte[] notBefore, notAfter;  // UTCTime text, yyMMddHHmmss
    protected CertName issuer, subject;
    protected byte[] publicKey, encodedValue;
    protected BigInteger serialNumber;
    protected String signatureAlgorithm;
    protected CertExtensions extensions = new CertExtensions();
    protected int version;

    public CertBase() {
    }

    public CertBase(byte[] data) {
        try {
            Certificate cert = Certificate.getInstance(data);
            encodedValue = cert.getEncoded();
            version = cert.getVersionNumber();
            serialNumber = cert.getSerialNumber().getValue();
            issuer = new CertName(cert.getIssuer());
            subject = new CertName(cert.getSubject());
            // Times are rendered in UTC as twelve digits yyMMddHHmmss followed by Z, thirteen
            // bytes in all.
            notBefore = utcText(cert.getStartDate().getDate());
            notAfter = utcText(cert.getEndDate().getDate());
            publicKey = cert.getSubjectPublicKeyInfo().getEncoded();
            String alg = cert.getSignatureAlgorithm().getAlgorithm().getId();
            // Only the two OIDs mapped here get a short label; any other algorithm keeps its
            // dotted OID text.
            signatureAlgorithm = alg.equals("1.2.840.113549.1.1.5") ? "sha1RSA"
                    : alg.equals("1.2.840.113549.1.1.11") ? "sha256RSA" : alg;
            Extensions exts = cert.getTBSCertificate().getExtensions();
            if (exts != null) {
                Extension policies = exts.getExtension(Extension.certificatePolicies);
                if (policies != null) {
                    // Only the first policy information entry is read, and its identifier is the
                    // one kept.
                    ASN1ObjectIdentifier oid = CertificatePolicies.getInstance(policies.getParsedValue())
                            .getPolicyInformation()[0].getPolicyIdentifier();
                    byte[] der = oid.getEncoded();
                    // Drops the first two DER bytes, the tag and a short-form length, leaving the
                    // OID content octets; the value is the whole policies extension.
                    extensions.policy = new CertExtension(Arrays.copyOfRange(der, 2, der.length),
                            policies.getExtnValue().getOctets());
                }
                Extension altName = exts.getExtension(Extension.subjectAlternativeName);
                // The alternative name is kept as raw extension octets, not decoded.
                if (altName != null) extensions.rawBytes = altName.getExtnValue().getOctets();
            }
        } catch (IOException | RuntimeException e) {
            throw new KSException(-3100);
        }
    }

    private static byte[] utcText(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date).getBytes();
    }
}
