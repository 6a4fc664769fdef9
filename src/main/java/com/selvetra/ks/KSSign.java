/*
 * Makes SHA256withRSA signatures with a stored certificate's private key. Every public method ends
 * in the private sign or in rawSign, which opens the key file through
 * KSCertificateManager.decryptKey with the password, turns it into an RSA key and signs the data.
 * sign then returns that signature alone for mode 1 or wraps it, with the data and the
 * certificate, in DER CMS SignedData for any other mode. Password failures surface as the
 * KSException from decryptKey, signing and encoding failures as -3401.
 */
package com.selvetra.ks;

import app.crypto3.SecretData;

import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignedData;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.Signature;

/**
 * Signing with a stored certificate's private key (SHA256withRSA). Mode 1 (brief) gives the bare
 * PKCS#1 signature of the data; mode 0 gives a CMS SignedData holding the data, the certificate and the
 * signature of the data.
 */
public class KSSign {
    public static byte[] sign(int mode, KSCertificate cert, byte[] data, SecretData password) {
        // The SecretData is opened here, and only the plain password bytes go further down.
        return sign(mode, cert, data, password.decrypt());
    }

    public static byte[] zenvotroSign(KSCertificate cert, byte[] data, SecretData password) {
        return sign(0, cert, data, password);
    }

    /** The brief signature of in, made with the key in the certificate's folder, written to out: its length. */
    public static int zenvotroBriefSign(byte[] out, byte[] in, String certPath, SecretData password) {
        try {
            // Reads signPri.key straight from the given folder without building a KSCertificate; a
            // missing or unreadable file gives -3200.
            byte[] key = Files.readAllBytes(new File(certPath, KSCertificate.KEY_FILE).toPath());
            byte[] signature = rawSign(key, in, password.decrypt());
            // out must hold the whole signature, the modulus size in bytes (256 for a 2048-bit
            // key); a shorter array throws ArrayIndexOutOfBoundsException.
            System.arraycopy(signature, 0, out, 0, signature.length);
            return signature.length;
        } catch (IOException e) {
            throw new KSException(-3200);
        }
    }

    public static byte[] cmsByteSign(KSCertificate cert, byte[] data, byte[] password) {
        return sign(0, cert, data, password);
    }

    public static byte[] briefByteSign(KSCertificate cert, byte[] data, byte[] password) {
        return sign(1, cert, data, password);
    }

    private static byte[] sign(int mode, KSCertificate cert, byte[] data, byte[] password) {
        // The signature is made before the mode check, so both modes share one signing pass and a
        // wrong password fails before any CMS work.
        byte[] signature = rawSign(cert.getKeyByteArray(), data, password);
        if (mode == 1) return signature;
        try {
            Certificate x509 = Certificate.getInstance(cert.getCertByteArray());
            AlgorithmIdentifier sha256 = new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256);
            // The signer is named by issuer and serial taken from the certificate; with no signed
            // attributes the signature covers the data itself.
            SignerInfo signer = new SignerInfo(new SignerIdentifier(new IssuerAndSerialNumber(x509)), sha256,
                    (ASN1Set) null, new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), new DEROctetString(signature), (ASN1Set) null);
            // The data is embedded as encapsulated content and the certificate is included, so a
            // verifier needs nothing more; no CRLs are added.
            SignedData signed = new SignedData(new DERSet(sha256), new ContentInfo(CMSObjectIdentifiers.data,
                    new DEROctetString(data)), new DERSet(x509), null, new DERSet(signer));
            return new ContentInfo(CMSObjectIdentifiers.signedData, signed).getEncoded("DER");
        } catch (IOException e) {
            throw new KSException(-3401);
        }
    }

    private static byte[] rawSign(byte[] keyFile, byte[] data, byte[] password) {
        try {
            Signature signature = Signature.getInstance("SHA256withRSA");
            // A KSException from decryption passes through unchanged, since only
            // GeneralSecurityException is caught here.
            signature.initSign(KSCertificateManager.privateKey(KSCertificateManager.decryptKey(keyFile, password)));
            signature.update(data);
            return signature.sign();
        } catch (GeneralSecurityException e) {
            throw new KSException(-3401);
        }
    }
}
