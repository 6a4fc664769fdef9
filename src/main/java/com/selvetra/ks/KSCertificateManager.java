/*
 * Static operations on a stored certificate's private key file: password check, password change,
 * deletion, randomNum lookup and saving, plus helpers KSSign uses. decryptKey and encryptKey
 * convert between the key file and a PrivateKeyInfo through seed, which derives the cipher key and
 * IV from password and salt. checkPwd, changePwd and getRandom all begin by decrypting, so a bad
 * password surfaces as a KSException that each turns into false, an error code or an empty array.
 * privateKey turns a decrypted key into an RSA PrivateKey for signing.
 */
package com.selvetra.ks;

import android.content.Context;

import app.crypto3.SecretData;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The certificate store's operations. A private key file is a PKCS#8 EncryptedPrivateKeyInfo under
 * seedCBCWithSHA1 (SEED-CBC, key and IV from the password by PBKDF1/SHA-1); the key inside carries the
 * randomNum attribute, the random value that the certificate's VID (identity hash) was made with.
 */
public class KSCertificateManager {
    static final ASN1ObjectIdentifier SEED_CBC_WITH_SHA1 = new ASN1ObjectIdentifier("1.2.410.200004.1.15");
    static final ASN1ObjectIdentifier RANDOM_NUM = new ASN1ObjectIdentifier("1.2.410.200004.10.1.1.3");
    static final Provider BC = new BouncyCastleProvider();

    /**
     * Set by the first libInitialize(Context); later calls leave it as it is.
     */
    private static Context appContext;

    /** 0 the first time, -3700 once initialised. */
    public static synchronized int libInitialize(Context context) {
        // A second call keeps the first context and reports -3700 instead of replacing it.
        if (appContext != null) return -3700;
        // The application context is stored rather than the passed one, so this static field does
        // not hold a short-lived Activity.
        appContext = context.getApplicationContext();
        return 0;
    }

    /** -3701 once a context has initialised the library, -3702 before (no storage known). */
    public static synchronized int libInitialize() {
        return appContext != null ? -3701 : -3702;
    }

    public static boolean checkPwd(KSCertificate cert, SecretData password) {
        try {
            // Decryption succeeding is the whole test and the key is discarded; a missing key file
            // also gives false, through -3200.
            decryptKey(cert.getKeyByteArray(), password.decrypt());
            return true;
        } catch (KSException e) {
            return false;
        }
    }

    /** Re-encrypts the private key under the new password: 0, or the error code (negative). */
    public static int changePwd(KSCertificate cert, SecretData oldPassword, SecretData newPassword) {
        try {
            // The key is opened with the old password first, so a wrong old password returns -3201
            // and the file is left untouched.
            PrivateKeyInfo key = decryptKey(cert.getKeyByteArray(), oldPassword.decrypt());
            // encryptKey draws a fresh salt, so the new file differs even when the new password
            // equals the old one.
            byte[] encrypted = encryptKey(key, newPassword.decrypt());
            Files.write(new File(cert.getCertPath(), KSCertificate.KEY_FILE).toPath(), encrypted);
            return 0;
        } catch (KSException e) {
            return e.errorCode;
        } catch (IOException e) {
            return -3303;
        }
    }

    /** Deletes the certificate's folder: 0, or -3304. */
    public static int deleteCert(KSCertificate cert) {
        File dir = new File(cert.getCertPath());
        File[] files = dir.listFiles();
        // An empty path or a folder that cannot be listed returns -3304 before anything is
        // deleted.
        if (cert.getCertPath().isEmpty() || files == null) return -3304;
        // Only entries directly inside are removed; anything that stays behind makes the final
        // folder delete fail, giving -3304.
        for (File f : files) f.delete();
        return dir.delete() ? 0 : -3304;
    }

    public static byte[] getRandom(KSCertificate cert, SecretData password) {
        try {
            return getRandom(cert, password.decrypt());
        } catch (KSException e) {
            // A KSException while opening the password gives the same empty array as a wrong
            // password.
            return new byte[0];
        }
    }

    /** The randomNum kept with the private key, or an empty array (wrong password, no value). */
    public static byte[] getRandom(KSCertificate cert, byte[] password) {
        try {
            PrivateKeyInfo key = decryptKey(cert.getKeyByteArray(), password);
            // Attributes are optional in PrivateKeyInfo; without them, or without a randomNum
            // entry, control falls through to the empty array.
            if (key.getAttributes() != null) {
                for (int i = 0; i < key.getAttributes().size(); i++) {
                    Attribute a = Attribute.getInstance(key.getAttributes().getObjectAt(i));
                    // The first randomNum attribute wins; its first value is a BIT STRING whose
                    // octets are the random bytes.
                    if (a.getAttrType().equals(RANDOM_NUM))
                        return DERBitString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
                }
            }
        } catch (KSException e) {
            // wrong password or no key
        }
        return new byte[0];
    }

    /** The private key file as stored (still encrypted). */
    public static byte[] getPri(KSCertificate cert) {
        return cert.getKeyByteArray();
    }

    /** Stores a certificate and its key file in their own folder under dataDir/dir. */
    public static boolean saveCertAndKeytoApp(String dir, byte[] cert, byte[] key, Context context) throws IOException {
        File folder;
        try {
            // The certificate is parsed only to name the folder after its decimal serial; an
            // unparsable certificate returns false with nothing written, and a repeated serial
            // reuses the folder and overwrites both files.
            folder = new File(KSCertificateLoader.folder(context, dir), new KSCertificate(cert, "").getSerialNumberInt());
        } catch (KSException e) {
            return false;
        }
        if (!folder.isDirectory() && !folder.mkdirs()) return false;
        Files.write(new File(folder, KSCertificate.CERT_FILE).toPath(), cert);
        Files.write(new File(folder, KSCertificate.KEY_FILE).toPath(), key);
        return true;
    }

    /** A new private key file for an RSA key and its randomNum. */
    static byte[] encryptKey(PrivateKey key, byte[] random, byte[] password) {
        // Rebuilds the key with a one-attribute set carrying randomNum as a BIT STRING, the form
        // getRandom reads back.
        PrivateKeyInfo plain = PrivateKeyInfo.getInstance(key.getEncoded());
        try {
            return encryptKey(new PrivateKeyInfo(plain.getPrivateKeyAlgorithm(), plain.parsePrivateKey(),
                    new DERSet(new Attribute(RANDOM_NUM, new DERSet(new DERBitString(random))))), password);
        } catch (IOException e) {
            throw new KSException(-3202);
        }
    }

    static byte[] encryptKey(PrivateKeyInfo key, byte[] password) {
        // Eight random salt bytes and 2048 iterations are stored beside the ciphertext in the
        // PBEParameter, which is where decryptKey finds them again.
        byte[] salt = new byte[8];
        new SecureRandom().nextBytes(salt);
        PBEParameter params = new PBEParameter(salt, 2048);
        try {
            byte[] encrypted = seed(Cipher.ENCRYPT_MODE, password, params).doFinal(key.getEncoded());
            return new EncryptedPrivateKeyInfo(new AlgorithmIdentifier(SEED_CBC_WITH_SHA1, params), encrypted).getEncoded();
        } catch (GeneralSecurityException | IOException e) {
            throw new KSException(-3202);
        }
    }

    /** The plain key of a key file; KSException -3201 when the password doesn't open it. */
    static PrivateKeyInfo decryptKey(byte[] keyFile, byte[] password) {
        if (keyFile == null) throw new KSException(-3200);
        try {
            EncryptedPrivateKeyInfo info = EncryptedPrivateKeyInfo.getInstance(keyFile);
            // Salt and iteration count come from the file itself, so files written with other
            // counts still open.
            PBEParameter params = PBEParameter.getInstance(info.getEncryptionAlgorithm().getParameters());
            // A wrong password normally fails the padding check in doFinal or yields bytes that
            // don't parse as PrivateKeyInfo; both end as -3201.
            return PrivateKeyInfo.getInstance(seed(Cipher.DECRYPT_MODE, password, params).doFinal(info.getEncryptedData()));
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new KSException(-3201);
        }
    }

    static PrivateKey privateKey(PrivateKeyInfo key) {
        try {
            // Rebuilds the PrivateKeyInfo without its attributes, so only algorithm and key body
            // reach the RSA KeyFactory.
            byte[] der = new PrivateKeyInfo(key.getPrivateKeyAlgorithm(), key.parsePrivateKey()).getEncoded();
            return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
        } catch (GeneralSecurityException | IOException e) {
            throw new KSException(-3202);
        }
    }

    private static Cipher seed(int mode, byte[] password, PBEParameter params) throws GeneralSecurityException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        sha1.update(password);
        // First round: SHA-1 over password then salt; digest resets the object, so each later
        // round hashes only the previous result.
        byte[] dk = sha1.digest(params.getSalt());
        // Starts at 1 because the hash above is round one; with 2048 iterations this loop adds
        // 2047 more hashes.
        for (int i = 1; i < params.getIterationCount().intValue(); i++) dk = sha1.digest(dk);
        // The key is bytes 0 to 15 of the 20-byte result, and the IV is SHA-1 of bytes 16 to 19
        // cut to 16 bytes.
        byte[] iv = Arrays.copyOf(sha1.digest(Arrays.copyOfRange(dk, 16, 20)), 16);
        // The Bouncy Castle provider object is passed directly, so SEED is found without
        // registering a provider.
        Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", BC);
        cipher.init(mode, new SecretKeySpec(dk, 0, 16, "SEED"), new IvParameterSpec(iv));
        return cipher;
    }
}
