package kr.co.zalvevik.eversafe.secureStorage;

import java.security.GeneralSecurityException;

/**
 * Secure storage information or data that cannot be used or en/decrypted.
 */
public class GeneralSecureStorageException extends GeneralSecurityException {
	public GeneralSecureStorageException(String message) {
		super(message);
	}
}
