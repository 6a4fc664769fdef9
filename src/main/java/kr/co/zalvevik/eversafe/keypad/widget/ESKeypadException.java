package kr.co.zalvevik.eversafe.keypad.widget;

/**
 * Raised for keypad settings that cannot be used, such as a missing or malformed encryption key.
 */
public class ESKeypadException extends RuntimeException {
	public ESKeypadException(String message) {
		super(message);
	}
}
