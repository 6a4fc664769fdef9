package com.selvetra.ks;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Session cipher of one socket connection. keyInit makes this side's EC (P-256) key pair and
 * returns its public key (X.509 encoded), the first handshake message; keyFinal takes the peer's
 * public key from its answer and keeps SHA-256 of the ECDH secret as the AES session key. Each
 * packet is then AES/CBC/PKCS5Padding under a random IV that leads the ciphertext. Both ends run
 * the same steps, so either side may be the client.
 */
public class KSClient {
    private static final int IV_LEN = 16;

    private final SecureRandom random = new SecureRandom();
    private KeyPair keyPair = null;
    private volatile SecretKeySpec sessionKey = null;

    public byte[] keyInit() throws KSException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"), random);
            keyPair = generator.generateKeyPair();
            return keyPair.getPublic().getEncoded();
        } catch (GeneralSecurityException e) {
            throw new KSException(-1);
        }
    }

    /** Returns 0 once the session key is set. */
    public int keyFinal(byte[] peerPublicKey) throws KSException {
        if (keyPair == null)
            throw new KSException(-2);
        try {
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC")
                    .generatePublic(new X509EncodedKeySpec(peerPublicKey)), true);
            byte[] secret = agreement.generateSecret();
            sessionKey = new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(secret), "AES");
            return 0;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new KSException(-3);
        }
    }

    public byte[] encrypt(byte[] plain) {
        byte[] iv = new byte[IV_LEN];
        random.nextBytes(iv);
        byte[] body = run(Cipher.ENCRYPT_MODE, iv, plain, 0, plain.length);
        byte[] out = new byte[IV_LEN + body.length];
        System.arraycopy(iv, 0, out, 0, IV_LEN);
        System.arraycopy(body, 0, out, IV_LEN, body.length);
        return out;
    }

    public byte[] decrypt(byte[] data) {
        if (data.length < IV_LEN)
            throw new KSException(-5);
        byte[] iv = new byte[IV_LEN];
        System.arraycopy(data, 0, iv, 0, IV_LEN);
        return run(Cipher.DECRYPT_MODE, iv, data, IV_LEN, data.length - IV_LEN);
    }

    private byte[] run(int mode, byte[] iv, byte[] data, int off, int len) {
        SecretKeySpec key = sessionKey;
        if (key == null)
            throw new KSException(-4);
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(mode, key, new IvParameterSpec(iv));
            return cipher.doFinal(data, off, len);
        } catch (GeneralSecurityException e) {
            throw new KSException(-5);
        }
    }
}
