package kr.co.zalvevik.eversafe.keypad;

/**
 * One key of the secure keypad. A character key holds its KeyCodeMap code; a control key holds
 * one of SecureKeypad's control codes (0 blank, 1 BackSpace, 2 Shuffle, 3 Shift, 4 Toggle).
 */
public class Key {
	public final int keycode;
	public final boolean isControlKey;

	public Key(int keycode, boolean isControlKey) {
		this.keycode = keycode;
		this.isControlKey = isControlKey;
	}
}
