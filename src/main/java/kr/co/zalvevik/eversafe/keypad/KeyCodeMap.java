package kr.co.zalvevik.eversafe.keypad;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Codes of the keypad's characters: the 94 printable ASCII characters take 0 to 93 and space
 * takes 94, so every code indexes the keypad's 128-slot drawable tables.
 */
public class KeyCodeMap {
	private static final String CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"
			+ "!@#$%^&*()`-=\\[];',./~_+|{}:\"<>? ";

	/** Characters that have a key image: all but space. */
	public static Set<Integer> getKeySet() {
		Set<Integer> keySet = new LinkedHashSet<Integer>();
		for (int i = 0; i < CHARACTERS.length() - 1; i++) {
			keySet.add((int) CHARACTERS.charAt(i));
		}
		return keySet;
	}

	/** Code of a character, -1 when the keypad has no such key. */
	public static int getKeyCode(int character) {
		return CHARACTERS.indexOf(character);
	}

	public static char getKeyValue(int keyCode) {
		return CHARACTERS.charAt(keyCode);
	}
}
