package kr.co.zalvevik.eversafe.keypad.widget.params;

import kr.co.zalvevik.eversafe.keypad.SecureKeypad;

/**
 * What the keypad held when the result was made: the encrypted input (null without an encryption
 * key) and the number of characters entered.
 */
public class ESSecureKeypadResult {
	private final String encryptedString;
	private final int enteredCharacters;

	public ESSecureKeypadResult(SecureKeypad keypad) {
		this.encryptedString = keypad.getEncodedString();
		this.enteredCharacters = keypad.getEnteredCharacters();
	}

	public String getEncryptedString() {
		return encryptedString;
	}

	public int getEnteredCharacters() {
		return enteredCharacters;
	}
}
