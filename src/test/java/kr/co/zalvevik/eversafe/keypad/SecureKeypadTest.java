/*
 * Exercises SecureKeypad directly through its key grid with no views, then ESEditText inside a
 * plain activity. The helpers find a key by control flag and key code and press it by row and
 * column index, so each test can type chosen characters whatever the layout order. Control keys
 * are addressed by code: 1 BackSpace, 2 Shuffle, 3 Shift, 4 Toggle, as the test comments name
 * them. Encryption is checked both against Decoder and against the keypad's own decode.
 */
package kr.co.zalvevik.eversafe.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.zalvevik.eversafe.keypad.params.ESEditTextParams;
import kr.co.zalvevik.eversafe.keypad.params.ESKeypadParams;
import kr.co.zalvevik.eversafe.keypad.widget.ESEditText;
import kr.co.zalvevik.eversafe.keypad.widget.ESKeyView;
import kr.co.zalvevik.eversafe.keypad.widget.ESKeypadException;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyTypes;

/** Rules of the keypad model and of the input field the keys write into. */
@RunWith(RobolectricTestRunner.class)
public class SecureKeypadTest {

	/**
	 * Concatenates the characters of all non-control keys, row by row, mapping each key code back
	 * through KeyCodeMap.
	 */
	private static String characters(SecureKeypad keypad) {
		StringBuilder chars = new StringBuilder();
		for (Key[] row : keypad.getKeyArray()) {
			for (Key key : row) {
				if (!key.isControlKey) chars.append(KeyCodeMap.getKeyValue(key.keycode));
			}
		}
		return chars.toString();
	}

	/**
	 * Returns the row and column of the first key that matches both the control flag and the code,
	 * scanning rows in order. Throws AssertionError when the current layout has no such key, which
	 * fails the test.
	 */
	private static int[] find(SecureKeypad keypad, boolean control, int code) {
		Key[][] keys = keypad.getKeyArray();
		for (int row = 0; row < keys.length; row++) {
			for (int col = 0; col < keys[row].length; col++) {
				if (keys[row][col].isControlKey == control && keys[row][col].keycode == code) return new int[] { row, col };
			}
		}
		throw new AssertionError("no key " + code);
	}

	private static void press(SecureKeypad keypad, boolean control, int code) {
		int[] at = find(keypad, control, code);
		keypad.pressKeyAtIndexes(at[0], at[1]);
	}

	@Test
	public void shiftToggleAndShuffleChangeTheQwertyKeys() {
		SecureKeypad keypad = new SecureKeypad(SecureKeypad.KeypadType.Qwerty, 16);
		assertEquals(37, characters(keypad).length()); // 10 digits, 26 letters, space
		// Shift is pressed again before 'q', so both cases must be reachable in turn; find throws
		// if the wanted key is not showing.
		press(keypad, true, 3); // Shift
		press(keypad, false, KeyCodeMap.getKeyCode('Q'));
		press(keypad, true, 3);
		press(keypad, false, KeyCodeMap.getKeyCode('q'));
		press(keypad, true, 4); // Toggle: the 32 symbols and space
		assertEquals(33, characters(keypad).length());
		press(keypad, false, KeyCodeMap.getKeyCode('~'));
		press(keypad, false, KeyCodeMap.getKeyCode(' '));
		String symbols = characters(keypad);
		press(keypad, true, 2); // Shuffle moves the blanks, never a row's characters
		assertEquals(symbols, characters(keypad));
		// Four characters were typed across both layouts, and they end up in press order.
		assertEquals("Qq~ ", keypad.getPlainText());
	}

	@Test
	public void numericPadHoldsEachDigitOnceAndStopsAtMaxLength() {
		// Max length is 2, so the third digit '9' is dropped, leaving "78".
		SecureKeypad keypad = new SecureKeypad(SecureKeypad.KeypadType.Numeric, 2);
		char[] digits = characters(keypad).toCharArray();
		// Sorting makes the check independent of where each digit is placed.
		java.util.Arrays.sort(digits);
		assertEquals("0123456789", new String(digits));
		press(keypad, false, KeyCodeMap.getKeyCode('7'));
		press(keypad, false, KeyCodeMap.getKeyCode('8'));
		press(keypad, false, KeyCodeMap.getKeyCode('9'));
		assertEquals("78", keypad.getPlainText());
		press(keypad, true, 1); // BackSpace
		// BackSpace removes the last of the two characters.
		assertEquals(1, keypad.getEnteredCharacters());
		assertNull(keypad.getEncodedString()); // no key, no cipher text
	}

	@Test
	public void sameTextEncryptsDifferentlyEachTimeAndDecodes() {
		SecureKeypad keypad = new SecureKeypad(SecureKeypad.KeypadType.Numeric, 4);
		// The keypad takes the raw key bytes, decoded here with flags 0 (Base64.DEFAULT), while
		// Decoder takes the Base64 string itself.
		keypad.setSeedEncryptionKey(android.util.Base64.decode(SecureKeypadActivityTest.SEED_KEY, 0));
		press(keypad, false, KeyCodeMap.getKeyCode('7'));
		String first = keypad.getEncodedString();
		// Two calls on unchanged input must differ, yet the first result still decodes to "7" both
		// ways below.
		assertNotEquals(first, keypad.getEncodedString());
		Decoder decoder = new Decoder(ESKeypadParams.EncryptMethod.e_seed, SecureKeypadActivityTest.SEED_KEY);
		assertEquals("7", decoder.getPlainTextForEncryptedString(first));
		assertEquals("7", keypad.getPlainTextForEncodedString(first));
	}

	@Test
	public void badKeysAreRefused() {
		try {
			// This seed key string must make the Decoder constructor throw ESKeypadException, and
			// setRsaPublicKey must do the same for text that is not a key.
			new Decoder(ESKeypadParams.EncryptMethod.e_seed, "c2hvcnQ=");
			fail();
		} catch (ESKeypadException expected) { }
		try {
			new SecureKeypad(SecureKeypad.KeypadType.Qwerty, 4).setRsaPublicKey("not a key");
			fail();
		} catch (ESKeypadException expected) { }
		Decoder decoder = new Decoder(ESKeypadParams.EncryptMethod.e_seed, SecureKeypadActivityTest.SEED_KEY);
		// Cipher text that does not decrypt under the key yields null from both decode methods
		// rather than an exception.
		assertNull(decoder.getPlainTextForEncryptedString("AAAA"));
		assertNull(decoder.getPlainCharArrayForEncryptedString("AAAA"));
	}

	@Test
	public void passwordFieldShowsTheLastCharacterOnlyForTheDisplayTime() {
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		// A bare activity hosts the field: ESEditText first, then the FrameLayout passed as the
		// keypad's target layout.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		FrameLayout target = new FrameLayout(activity);
		ESEditText editText = new ESEditText(activity);
		content.addView(editText);
		content.addView(target);
		activity.setContentView(content);
		editText.init(new ESEditTextParams.Builder().setKeypadType(ESKeypadParams.KeypadType.e_numericpad)
				.setTargetLayout(target).setLastCharDisplayTime(2000L).build());
		editText.showSecureKeypad();
		List<ESKeyView> digits = SecureKeypadActivityTest.keys(editText.getKeypadView(), ESKeyTypes.Letter);
		SecureKeypadActivityTest.press(digits.get(0));
		SecureKeypadActivityTest.press(digits.get(1));
		TextView field = SecureKeypadActivityTest.find(editText, TextView.class);
		String typed = editText.getKeypadView().getPlainString();
		// Right after the second digit, the first is masked and the last stays visible; for
		// example "*5" when the digits typed were 3 and 5.
		assertEquals("*" + typed.charAt(1), field.getText().toString());
		// Advancing the main looper by the 2000 ms display time masks the last character too.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2000));
		assertEquals("**", field.getText().toString());
	}
}
