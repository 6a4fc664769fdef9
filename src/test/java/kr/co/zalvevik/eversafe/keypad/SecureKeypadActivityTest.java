/*
 * Drives ESSecureKeypadBtnActivity under Robolectric. Each test builds ESEditTextParams, starts
 * the activity from its intent, finds the ESEditText in the window and presses key views on its
 * keypad with synthetic touch events. The listener installed by builder records every Done result
 * and counts Cancel presses in the test's fields, and its return value decides whether Done closes
 * the activity. Expected text is read back from the keypad's own plain string rather than from key
 * positions. Results come back through the activity's result intent and are decrypted here with
 * Decoder or a JDK RSA cipher.
 */
package kr.co.zalvevik.eversafe.keypad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import java.security.KeyPair;
import java.security.KeyPairGenerator;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.zalvevik.eversafe.keypad.activity.ESSecureKeypadBtnActivity;
import kr.co.zalvevik.eversafe.keypad.params.ESEditTextParams;
import kr.co.zalvevik.eversafe.keypad.params.ESKeypadParams;
import kr.co.zalvevik.eversafe.keypad.widget.AbstractKeypadCore;
import kr.co.zalvevik.eversafe.keypad.widget.ESEditText;
import kr.co.zalvevik.eversafe.keypad.widget.ESKeyView;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyTypes;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESSecureKeypadResult;

/** The keypad activity as SecureKeypadPlugin.showKeypad starts it: typing, Done, Cancel. */
@RunWith(RobolectricTestRunner.class)
public class SecureKeypadActivityTest {
	/**
	 * Base64 seed key shared with SecureKeypadTest. The keypad encrypts with it, and Decoder
	 * decrypts with the same string.
	 */
	static final String SEED_KEY = "MjEyOTZrb3Njb20yMTI5Nw==";

	/**
	 * JUnit builds a new instance for each test method, so these start empty and are filled only
	 * by the listener from builder.
	 */
	private final List<ESSecureKeypadResult> doneResults = new ArrayList<>();
	private int cancels = 0;

	/**
	 * Done is accepted only when the result holds at least minLength characters: with minLength 4
	 * and one digit typed, onDoneBtnClick returns false. Max input is 16 and the last-character
	 * display time is 0.
	 */
	private ESEditTextParams.Builder builder(ESKeypadParams.KeypadType type, final int minLength) {
		ESEditTextParams.Builder builder = new ESEditTextParams.Builder()
				.setKeypadType(type).setTitle("보안키패드").setDescription("보안입력").setMaxInputLength(16)
				.setLastCharDisplayTime(0L).setKeyMagnifier(true);
		builder.setOnKeypadBtnActivityListener(new ESSecureKeypadBtnActivity.ESSecureKeypadBtnActivityBtnClickListener() {
			@Override public void onCancelBtnClick() { cancels++; }
			@Override public boolean onDoneBtnClick(ESSecureKeypadResult result) {
				doneResults.add(result);
				return result.getEnteredCharacters() >= minLength;
			}
		});
		return builder;
	}

	/**
	 * setup runs create, start and resume, so the keypad views exist by the time this returns.
	 */
	private Activity start(ESEditTextParams params) {
		Intent intent = ESSecureKeypadBtnActivity.makeIntent(RuntimeEnvironment.getApplication(), params);
		// A phone's window starts in touch mode, where no view takes focus before it is touched.
		InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
		return Robolectric.buildActivity(ESSecureKeypadBtnActivity.class, intent).setup().get();
	}

	/**
	 * Depth-first search that returns the first view of the given type, checking a group itself
	 * before its children. Returns null when nothing matches.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * Collects the keys of one type in row order, then column order. Every keypad child is cast to
	 * a row group and every row child to ESKeyView, so any other child type would throw
	 * ClassCastException.
	 */
	static List<ESKeyView> keys(AbstractKeypadCore keypad, ESKeyTypes type) {
		List<ESKeyView> keys = new ArrayList<>();
		for (int row = 0; row < keypad.getChildCount(); row++) {
			ViewGroup tableRow = (ViewGroup) keypad.getChildAt(row);
			for (int col = 0; col < tableRow.getChildCount(); col++) {
				ESKeyView key = (ESKeyView) tableRow.getChildAt(col);
				if (key.getKeyType() == type) keys.add(key);
			}
		}
		return keys;
	}

	/** Presses a key the way a finger does: down, then up. */
	static void press(ESKeyView key) {
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
		// Runs the main-looper work the touch handlers posted, so the key's effect is visible
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void typedKeysComeBackEncryptedAndDecodeToTheText() throws Exception {
		Activity activity = start(builder(ESKeypadParams.KeypadType.e_qwerty, 0)
				.setEncryptMethodWithKey(ESKeypadParams.EncryptMethod.e_seed, SEED_KEY).build());
		AbstractKeypadCore keypad = find(activity.getWindow().getDecorView(), ESEditText.class).getKeypadView();
		List<ESKeyView> letters = keys(keypad, ESKeyTypes.Letter);
		// Indexes 0, 12 and 30 need the qwerty layout to have at least 31 letter keys.
		press(letters.get(0));
		press(letters.get(12));
		press(letters.get(30));
		String typed = keypad.getPlainString();
		assertEquals(3, typed.length());

		press(keys(keypad, ESKeyTypes.Done).get(0));

		// With minLength 0 the listener accepts, so Done finishes with RESULT_OK and packs the
		// result into the result intent.
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		ESSecureKeypadResult result = ESSecureKeypadBtnActivity.getResult(shadowOf(activity).getResultIntent());
		assertEquals(3, result.getEnteredCharacters());
		Decoder decoder = new Decoder(ESKeypadParams.EncryptMethod.e_seed, SEED_KEY);
		// Both decode forms must give back exactly the typed text, using the same method and key
		// the keypad was given.
		assertEquals(typed, decoder.getPlainTextForEncryptedString(result.getEncryptedString()));
		assertEquals(typed, new String(decoder.getPlainCharArrayForEncryptedString(result.getEncryptedString())));
	}

	@Test
	public void doneBelowTheMinimumLengthIsRefused() throws Exception {
		Activity activity = start(builder(ESKeypadParams.KeypadType.e_numeric, 4)
				.setEncryptMethodWithKey(ESKeypadParams.EncryptMethod.e_seed, SEED_KEY).build());
		AbstractKeypadCore keypad = find(activity.getWindow().getDecorView(), ESEditText.class).getKeypadView();
		press(keys(keypad, ESKeyTypes.Letter).get(0));
		press(keys(keypad, ESKeyTypes.Done).get(0));

		assertEquals(1, doneResults.size());
		assertEquals(1, doneResults.get(0).getEnteredCharacters());
		// The refused Done still reached the listener once, but the activity keeps running and
		// sets no result.
		assertFalse(activity.isFinishing());
		assertNull(shadowOf(activity).getResultIntent());
	}

	@Test
	public void keysAreRefusedOnceTheFieldIsNotEditable() {
		Activity activity = start(builder(ESKeypadParams.KeypadType.e_qwerty, 0).build());
		ESEditText field = find(activity.getWindow().getDecorView(), ESEditText.class);
		AbstractKeypadCore keypad = field.getKeypadView();
		press(keys(keypad, ESKeyTypes.Letter).get(0));
		org.robolectric.util.ReflectionHelpers.setField(field, "editable", false); // as after the field loses focus
		// Once editable is cleared, this press must add nothing, leaving only the character typed
		// before.
		press(keys(keypad, ESKeyTypes.Letter).get(1));
		assertEquals(1, keypad.getPlainString().length());
	}

	@Test
	public void cancelTellsTheListenerAndReturnsCanceled() {
		Activity activity = start(builder(ESKeypadParams.KeypadType.e_qwerty, 0).build());
		AbstractKeypadCore keypad = find(activity.getWindow().getDecorView(), ESEditText.class).getKeypadView();
		press(keys(keypad, ESKeyTypes.Cancel).get(0));

		// Cancel reaches the listener exactly once and ends the activity with RESULT_CANCELED.
		assertEquals(1, cancels);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void rsaKeypadEncryptsWithTheGivenPublicKey() throws Exception {
		// A fresh key pair of the provider's default size is made on each run.
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		// The PEM body is the X.509-encoded public key in Base64 with DEFAULT flags. Those flags
		// break lines and end with a newline, so the END line starts on a line of its own.
		String pem = "-----BEGIN PUBLIC KEY-----\n"
				+ android.util.Base64.encodeToString(pair.getPublic().getEncoded(), android.util.Base64.DEFAULT)
				+ "-----END PUBLIC KEY-----\n";
		Activity activity = start(builder(ESKeypadParams.KeypadType.e_qwerty, 0)
				.setEncryptMethodWithKey(ESKeypadParams.EncryptMethod.e_rsa, pem).build());
		AbstractKeypadCore keypad = find(activity.getWindow().getDecorView(), ESEditText.class).getKeypadView();
		press(keys(keypad, ESKeyTypes.Letter).get(5));
		String typed = keypad.getPlainString();
		press(keys(keypad, ESKeyTypes.Done).get(0));

		ESSecureKeypadResult result = ESSecureKeypadBtnActivity.getResult(shadowOf(activity).getResultIntent());
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
		// The cipher text comes back in Base64. Decrypting it with the private key under PKCS#1
		// padding must give the typed text as UTF-8.
		byte[] plain = cipher.doFinal(android.util.Base64.decode(result.getEncryptedString(), android.util.Base64.DEFAULT));
		assertNotNull(typed);
		assertEquals(typed, new String(plain, "UTF-8"));
	}

	@Test
	public void cancelledBackspaceStopsDeleting() throws Exception {
		Activity activity = start(builder(ESKeypadParams.KeypadType.e_qwerty, 0).build());
		AbstractKeypadCore keypad = find(activity.getWindow().getDecorView(), ESEditText.class).getKeypadView();
		List<ESKeyView> letters = keys(keypad, ESKeyTypes.Letter);
		press(letters.get(0));
		press(letters.get(1));
		press(letters.get(2));
		ESKeyView backspace = keys(keypad, ESKeyTypes.BackSpace).get(0);
		// Of the three characters, exactly one may go through this down-and-cancel; the cancel
		// must stop the key from repeating.
		backspace.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		backspace.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		// The looper clock moves one second ahead. The sleep then gives the repeat timer's own
		// thread time to fire if it were still scheduled, and the final idle runs anything it
		// posted, after which two characters must remain.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		Thread.sleep(300); // the repeat timer is a real java.util.Timer thread
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, keypad.getPlainString().length());
	}
}
