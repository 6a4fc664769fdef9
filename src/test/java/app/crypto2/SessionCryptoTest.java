/*
 * Checks the app's session crypto classes against the JDK providers, with values built on one side
 * and read back on the other. MessageDigester and AesCipher supply SHA-256 and AES-CBC.
 * EcKeyExchange supplies ECDH over P-256 and the RSA-wrapped key restore. RsaKeyManager and
 * TlvEncoder supply PKCS#1 key encoding, signing and encryption, and LicenseParser supplies the
 * licence check. Integer results here are 0 on success and a negative code otherwise; where a
 * method returns null instead, the object keeps the code for getErrorCode.
 */
package app.crypto2;

import static org.junit.Assert.*;

import asn1.der.DERInteger;
import asn1.der.DERSequence;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The crypto the MyPass session rests on, checked against the JDK. */
@RunWith(RobolectricTestRunner.class)
public class SessionCryptoTest {

    @Test
    public void digestAndAesMatchTheJdk() throws Exception {
        byte[] data = "DalroNia".getBytes(StandardCharsets.UTF_8);
        // The 32-byte digest is split in two below: bytes 0 to 15 become the AES-128 key and bytes
        // 16 to 31 the IV. The JDK cipher uses the same offsets, so both sides hold identical
        // parameters.
        byte[] keyIv = new MessageDigester("SHA256").digest(data);
        assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(data), keyIv);

        AesCipher aes = new AesCipher("AES/CBC/PKCS5Padding");
        aes.setKey(java.util.Arrays.copyOfRange(keyIv, 0, 16));
        aes.setIv(java.util.Arrays.copyOfRange(keyIv, 16, 32));
        byte[] encrypted = aes.encrypt(data);
        Cipher jdk = Cipher.getInstance("AES/CBC/PKCS5Padding");
        jdk.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyIv, 0, 16, "AES"), new IvParameterSpec(keyIv, 16, 16));
        assertArrayEquals(data, jdk.doFinal(encrypted));
        assertArrayEquals(data, aes.decrypt(encrypted));
        // A 5-byte input is not a whole number of 16-byte AES blocks, so CBC decryption cannot
        // run; the cipher answers null and leaves -10007 for getErrorCode.
        assertNull(aes.decrypt(new byte[5]));
        assertEquals(-10007, aes.getErrorCode());
    }

    @Test
    public void ecdhAgreesWithTheJdkPeer() throws Exception {
        EcKeyExchange mine = new EcKeyExchange();
        mine.generateKeyPair("secp256r1");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(new java.security.spec.ECGenParameterSpec("secp256r1"));
        KeyPair peer = generator.generateKeyPair();

        // The peer key goes in as Base64 of its X.509 SubjectPublicKeyInfo encoding, and 0 means
        // it was taken and the agreement computed into sharedSecret.
        assertEquals(0, mine.setPeerPublicKeyBase64(Base64Codec.encodeBase64(peer.getPublic().getEncoded())));
        KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
        agreement.init(peer.getPrivate());
        // The JDK side parses getPublicKeyBytes with X509EncodedKeySpec, so that method has to
        // give the SubjectPublicKeyInfo form.
        agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(mine.getPublicKeyBytes())), true);
        assertArrayEquals(agreement.generateSecret(), mine.sharedSecret);
        // ECDH on P-256 yields the 32-byte x coordinate of the shared point, which the app must
        // match byte for byte.
        assertEquals(32, mine.sharedSecret.length);

        // the session keys are kept RSA-encrypted and read back on restore
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(2048);
        KeyPair wrap = rsa.generateKeyPair();
        EcKeyExchange restored = new EcKeyExchange();
        // encryptPrivateKey wraps the pair under the RSA public key and importEncryptedKeys
        // unwraps it with the private key. The restored pair must give equal public key bytes and
        // an equal secret against the same peer, this time passed as raw bytes rather than Base64,
        // which shows the private half came back as well.
        assertEquals(0, restored.importEncryptedKeys(wrap.getPrivate(), mine.encryptPrivateKey(wrap.getPublic()), null));
        assertArrayEquals(mine.getPublicKeyBytes(), restored.getPublicKeyBytes());
        assertEquals(0, restored.setPeerPublicKey(peer.getPublic().getEncoded()));
        assertArrayEquals(mine.sharedSecret, restored.sharedSecret);
        // a structure that is no key pair is refused, not taken as restored
        String empty = Base64Codec.encodeBase64(new RsaKeyManager().encrypt(new byte[]{0x30, 0x00}, wrap.getPublic().getEncoded()));
        assertEquals(-1, new EcKeyExchange().importEncryptedKeys(wrap.getPrivate(), empty, null));

        // A null peer key and an empty DER SEQUENCE are told apart by their codes, -11301 and
        // -10002.
        assertEquals(-11301, mine.setPeerPublicKey(null));
        assertEquals(-10002, mine.setPeerPublicKey(new byte[]{0x30, 0x00}));
    }

    @Test
    public void rsaKeysEncodeAsDerTheJdkParses() throws Exception {
        // 1024 bits: the modulus INTEGER is 129 bytes long, a length the TLV encoder must write as 81 81
        for (String size : new String[]{"RSA1024", "RSA2048"}) {
            RsaKeyManager rsa = new RsaKeyManager(size, false, null);
            // getPublicKeyEncoded gives the bare PKCS#1 form, a SEQUENCE of modulus and exponent,
            // as the comparison below proves. wrapPublicKeyInfo adds the SubjectPublicKeyInfo
            // wrapper that X509EncodedKeySpec needs.
            byte[] pkcs1 = rsa.getPublicKeyEncoded();
            RSAPublicKey parsed = (RSAPublicKey) KeyFactory.getInstance("RSA")
                    .generatePublic(new X509EncodedKeySpec(rsa.wrapPublicKeyInfo(pkcs1)));

            // Rebuilding the SEQUENCE from the parsed numbers also checks the length bytes. A
            // 2048-bit modulus has its top bit set, so DER adds a leading zero, giving 257 content
            // bytes written as 82 01 01.
            DERSequence der = new DERSequence();
            der.addObject(new DERInteger(parsed.getModulus()));
            der.addObject(new DERInteger(parsed.getPublicExponent()));
            assertArrayEquals(der.getEncoded(), pkcs1);

            byte[] message = "data".getBytes(StandardCharsets.UTF_8);
            // verifySignature returns 0 when the signature matches the message under the PKCS#1
            // key and -1 when the message differs.
            assertEquals(0, rsa.verifySignature(message, rsa.signData("SHA256withRSA", message), pkcs1));
            assertEquals(-1, rsa.verifySignature("other".getBytes(), rsa.signData("SHA256withRSA", message), pkcs1));
        }
        // Lengths up to 127 fit in one byte. From 128 on, the first byte is 0x80 plus the count of
        // length bytes that follow, so 128 is 81 80 and 256 needs two bytes, 82 01 00.
        assertArrayEquals(new byte[]{(byte) 0x81, (byte) 0x80}, TlvEncoder.encodeLength(128));
        assertArrayEquals(new byte[]{0x7f}, TlvEncoder.encodeLength(127));
        assertArrayEquals(new byte[]{(byte) 0x82, 0x01, 0x00}, TlvEncoder.encodeLength(256));
        // RSA512 is refused with -10010 rather than producing a key.
        assertEquals(-10010, new RsaKeyManager().generateKeyPair("RSA512"));
    }

    @Test
    public void rsaEncryptsForTheJdkKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair jdk = generator.generateKeyPair();
        byte[] secret = new byte[32];
        RsaKeyManager rsa = new RsaKeyManager();
        // The JDK public key's getEncoded is X.509 SubjectPublicKeyInfo, which encrypt takes
        // directly. The ciphertext has to be PKCS#1 v1.5, since the JDK decrypts it with
        // RSA/ECB/PKCS1Padding.
        byte[] encrypted = rsa.encrypt(secret, jdk.getPublic().getEncoded());
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, jdk.getPrivate());
        assertArrayEquals(secret, cipher.doFinal(encrypted));
        // Three bytes are no key encoding: encrypt returns null and sets -10002, the same code the
        // EC exchange gives an empty SEQUENCE.
        assertNull(rsa.encrypt(secret, new byte[3]));
        assertEquals(-10002, rsa.getErrorCode());
    }

    @Test
    public void licenceSignatureIsCheckedOverItsInfo() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair issuer = generator.generateKeyPair();
        RSAPublicKey pub = (RSAPublicKey) issuer.getPublic();
        // The parser gets the issuer key as Base64 PKCS#1, the form RsaKeyManager produces, not
        // the JDK's X.509 encoding.
        DERSequence pkcs1 = new DERSequence();
        pkcs1.addObject(new DERInteger(pub.getModulus()));
        pkcs1.addObject(new DERInteger(pub.getPublicExponent()));
        String key = Base64Codec.encodeBase64(pkcs1.getEncoded());

        String info = new JSONObject().put("AppID", "com.example.app").put("CompanyID", "C1").toString();
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(issuer.getPrivate());
        signer.update(info.getBytes(StandardCharsets.UTF_8));
        // The licence carries the UTF-8 info JSON in Base64 under licenseInfo, and under
        // licenseSign the SHA256withRSA signature over those same bytes.
        JSONObject licence = new JSONObject().put("licenseInfo", Base64Codec.encodeBase64(info.getBytes(StandardCharsets.UTF_8)))
                .put("licenseSign", Base64Codec.encodeBase64(signer.sign()));

        LicenseParser parser = new LicenseParser();
        assertTrue(parser.verifySignature(licence.toString(), key));
        assertEquals("com.example.app", parser.getAppId());
        String other = new JSONObject().put("AppID", "com.other").toString();
        // Replacing licenseInfo while keeping the old signature must fail, so the signature is
        // checked over the decoded info and not merely found present.
        licence.put("licenseInfo", Base64Codec.encodeBase64(other.getBytes(StandardCharsets.UTF_8)));
        assertFalse(new LicenseParser().verifySignature(licence.toString(), key));
        // An empty licence string gives false, and an object lacking both fields makes
        // parseLicense return -1.
        assertFalse(new LicenseParser().verifySignature("", key));
        assertEquals(-1, new LicenseParser().parseLicense("{}"));
    }
}
