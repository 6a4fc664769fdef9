package kr.co.zalvevik.eversafe.cert;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Keys for the token's end-to-end encryption. The key is sent encrypted with the Eversafe
 * server's public key, which comes from that server; this app has no such key, so encrypt fails
 * and the token's key field stays empty (EversafeCertInfoEncoder.E2eEncryptKeyEntity allows it).
 */
class EversafeCrypto {

	/** Key schemas: T2 gives a 32-byte key, T16 a 16-byte key. */
	enum Schema {
		T2(32), T16(16);

		final int keyLength;

		Schema(int keyLength) {
			this.keyLength = keyLength;
		}
	}

	/** Integrity check added to the key before it is encrypted. */
	enum DigestAlg {
		CheckSUM
	}

	/** A new random key of the schema's length. */
	static byte[] genenrateLiteVerE2eKey(Schema schema, DigestAlg digestAlg) {
		byte[] key = new byte[schema.keyLength];
		new SecureRandom().nextBytes(key);
		return key;
	}

	static byte[] encrypt(byte[] data) throws GeneralSecurityException {
		throw new GeneralSecurityException("Eversafe server public key is not available");
	}
}
