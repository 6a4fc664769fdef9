package kr.co.zalvevik.eversafe.keypad;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;

import kr.co.zalvevik.eversafe.keypad.params.ESKeypadParams;
import kr.co.zalvevik.eversafe.keypad.widget.ESKeypadException;

/**
 * Decrypts what a SEED-keyed secure keypad produced (its encrypted string, Base64) back to the
 * typed text. Only SEED can be decrypted: RSA input needs the private key, which the app does not
 * hold.
 */
public class Decoder {
	private final byte[] seedKey;

	/** @param base64Key the SEED key in Base64, as given to the keypad */
	public Decoder(ESKeypadParams.EncryptMethod encryptMethod, String base64Key) throws ESKeypadException {
		if (encryptMethod != ESKeypadParams.EncryptMethod.e_seed) throw new ESKeypadException("!! only SEED can be decrypted !!");
		try {
			seedKey = Base64.decode(base64Key, Base64.DEFAULT);
		} catch (RuntimeException e) {
			throw new ESKeypadException("!! SEED key is not Base64 !!");
		}
		if (seedKey.length != 16) throw new ESKeypadException("!! SEED key must be 16 bytes !!");
	}

	private byte[] decrypt(String encryptedString) {
		try {
			return SecureKeypad.seed(Cipher.DECRYPT_MODE, seedKey, Base64.decode(encryptedString, Base64.DEFAULT));
		} catch (Exception e) {
			return null;
		}
	}

	/** The typed text, or null when the string cannot be decrypted. */
	public String getPlainTextForEncryptedString(String encryptedString) {
		byte[] plain = decrypt(encryptedString);
		if (plain == null) return null;
		String text = new String(plain, StandardCharsets.UTF_8);
		Arrays.fill(plain, (byte) 0);
		return text;
	}

	/** The typed text as characters, or null when the string cannot be decrypted. */
	public char[] getPlainCharArrayForEncryptedString(String encryptedString) {
		byte[] plain = decrypt(encryptedString);
		if (plain == null) return null;
		CharBuffer buffer = StandardCharsets.UTF_8.decode(ByteBuffer.wrap(plain));
		char[] chars = Arrays.copyOf(buffer.array(), buffer.limit());
		Arrays.fill(buffer.array(), (char) 0);
		Arrays.fill(plain, (byte) 0);
		return chars;
	}
}
