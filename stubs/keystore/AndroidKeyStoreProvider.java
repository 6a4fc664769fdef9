/*
 * Stand-in for the device's "AndroidKeyStore" JCA provider (Robolectric and a plain JVM have none).
 * Keys are generated in software and kept in memory for the process: AES secret keys (KeyGenerator with a
 * KeyGenParameterSpec) and RSA or EC key pairs (KeyPairGenerator with a KeyGenParameterSpec or
 * KeyPairGeneratorSpec), each under its alias, a pair with a self-signed certificate. The keys are plain
 * JDK keys, so the JDK's own Cipher and Signature use them. Installed by install().
 */
package keystore;

import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Entries sit only in a static map, so unlike the Android key store nothing outlives the process,
 * and the keys are plain software keys whose private key material getEncoded returns, where an
 * Android key store private key returns null.
 */
public class AndroidKeyStoreProvider extends Provider {
    /** alias -> SecretKey or KeyStore.PrivateKeyEntry */
    static final Map<String, Object> entries = new ConcurrentHashMap<>();

    public AndroidKeyStoreProvider() {
        super("AndroidKeyStore", "1.0", "in-memory stand-in for the Android key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
        put("KeyGenerator.AES", AesGenerator.class.getName());
        put("KeyPairGenerator.RSA", RsaPairGenerator.class.getName());
        put("KeyPairGenerator.EC", EcPairGenerator.class.getName());
    }

    /** Adds the provider once (later calls keep the first). */
    public static synchronized void install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
    }

    public static class Store extends KeyStoreSpi {
        public Key engineGetKey(String alias, char[] password) {
            Object e = entries.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getPrivateKey() : (Key) e;
        }

        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
            Object e = entries.get(alias);
            return e instanceof SecretKey ? new KeyStore.SecretKeyEntry((SecretKey) e) : (KeyStore.Entry) e;
        }

        public Certificate[] engineGetCertificateChain(String alias) {
            Object e = entries.get(alias);
            return e instanceof KeyStore.PrivateKeyEntry ? ((KeyStore.PrivateKeyEntry) e).getCertificateChain() : null;
        }

        public Certificate engineGetCertificate(String alias) {
            Certificate[] chain = engineGetCertificateChain(alias);
            return chain == null ? null : chain[0];
        }

        /**
         * The date is the time of this call, not when the entry was made, which is what the
         * Android key store reports.
         */
        public Date engineGetCreationDate(String alias) { return entries.containsKey(alias) ? new Date() : null; }
        /**
         * The Android key store accepts a private key with its chain here, and certificate entries
         * two lines below, while this stub throws.
         */
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        public void engineDeleteEntry(String alias) { entries.remove(alias); }
        public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
        public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
        public int engineSize() { return entries.size(); }
        public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
        public boolean engineIsCertificateEntry(String alias) { return false; }
        public String engineGetCertificateAlias(Certificate cert) { return null; }
        public void engineStore(OutputStream stream, char[] password) { }
        public void engineLoad(InputStream stream, char[] password) { }
    }

    public static class AesGenerator extends KeyGeneratorSpi {
        private KeyGenParameterSpec spec;
        protected void engineInit(SecureRandom random) { }
        protected void engineInit(int keySize, SecureRandom random) { }
        /**
         * Here and in the pair generators, only the alias and key size are read from the spec, so
         * a key allows any use, whereas Android enforces the spec's purposes and authentication
         * settings.
         */
        protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) { spec = (KeyGenParameterSpec) params; }

        protected SecretKey engineGenerateKey() {
            byte[] key = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
            new SecureRandom().nextBytes(key);
            SecretKey secret = new SecretKeySpec(key, "AES");
            entries.put(spec.getKeystoreAlias(), secret);
            return secret;
        }
    }

    /** A key pair kept under the alias of a KeyGenParameterSpec or KeyPairGeneratorSpec. */
    abstract static class PairGenerator extends KeyPairGeneratorSpi {
        private final String algorithm;
        private String alias;
        private int keySize;

        PairGenerator(String algorithm) { this.algorithm = algorithm; }

        public void initialize(int keySize, SecureRandom random) { this.keySize = keySize; }

        public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
            if (params instanceof KeyGenParameterSpec) {
                alias = ((KeyGenParameterSpec) params).getKeystoreAlias();
                keySize = ((KeyGenParameterSpec) params).getKeySize();
            } else if (params instanceof KeyPairGeneratorSpec) {
                alias = ((KeyPairGeneratorSpec) params).getKeystoreAlias();
                keySize = ((KeyPairGeneratorSpec) params).getKeySize();
            } else {
                throw new InvalidAlgorithmParameterException("KeyGenParameterSpec or KeyPairGeneratorSpec expected");
            }
        }

        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator gen = KeyPairGenerator.getInstance(algorithm);
                // The curve is always secp256r1, whatever key size the spec gives, where the
                // Android key store picks the curve from it (384 gives secp384r1).
                if (algorithm.equals("EC")) gen.initialize(new ECGenParameterSpec("secp256r1"));
                else gen.initialize(keySize > 0 ? keySize : 2048);
                KeyPair pair = gen.generateKeyPair();
                entries.put(alias, new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {selfSigned(pair)}));
                return pair;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private Certificate selfSigned(KeyPair pair) throws Exception {
            boolean rsa = algorithm.equals("RSA");
            AlgorithmIdentifier alg = new AlgorithmIdentifier(rsa ? PKCSObjectIdentifiers.sha256WithRSAEncryption
                    : X9ObjectIdentifiers.ecdsa_with_SHA256);
            V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
            // The subject CN=alias, serial 1 and ten years' validity are fixed here, where Android
            // takes the certificate subject, serial and validity from the spec.
            X500Name name = new X500Name("CN=" + alias);
            tbs.setSerialNumber(new ASN1Integer(BigInteger.ONE));
            tbs.setIssuer(name);
            tbs.setSubject(name);
            tbs.setStartDate(new Time(new Date()));
            tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 3650L * 86400000L)));
            tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            tbs.setSignature(alg);
            TBSCertificate body = tbs.generateTBSCertificate();
            Signature signature = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
            signature.initSign(pair.getPrivate());
            signature.update(body.getEncoded("DER"));
            byte[] der = new DERSequence(new ASN1Encodable[] {body, alg, new DERBitString(signature.sign())}).getEncoded("DER");
            return CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
        }
    }

    public static class RsaPairGenerator extends PairGenerator {
        public RsaPairGenerator() { super("RSA"); }
    }

    public static class EcPairGenerator extends PairGenerator {
        public EcPairGenerator() { super("EC"); }
    }
}
