/*
 * Shows an on-screen keypad in a dialog and keeps every typed key only as an encrypted 16-byte
 * block, while the input row shows key images, mask images or blank placeholders. A caller first
 * calls init with an Intent, which builds the DialogState and sets up the cipher key, then
 * showKeypad, which works out the keypad width and shows the dialog; onCreate binds the layout
 * views and onStart builds the keypad through createKeypad. Key presses come back through onKey,
 * which routes them to appendInput, deleteLastInput, keypad switching, cancel or completion.
 * Completion packs the encrypted data with putResultExtras into an Intent handed to listener.done.
 * The state object, the cipher, inputContainer and the handler's clearRunnable are shared by these
 * methods, and appendInput, deleteLastInput and ClearAllData keep cipherData at inputCount times
 * 16 bytes.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.SoundEffectConstants;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quarira.transkey.crypto.Pbkdf2;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Dialog that owns the keypad view, its input row and the cipher, and acts as the keypad's action
 * listener, so each key press comes back to onKey.
 */
public class TransKeyDialog extends Dialog implements View.OnClickListener, IKeypadActionListener {
	private static final String LOG_TAG = "TransKeyCtrl";

//컨트롤 변수
	private TransKeyCipher cipher;
	/**
	 * Current keypad view; createKeypad replaces it with a new instance on each keypad switch and
	 * hides the old one.
	 */
	private KeypadViewDialog keypad;

	/**
	 * Gets input(0) after a character is stored, input(1) after a delete and input(2) after the
	 * clear button.
	 */
	ITransKeyActionListenerEx listenerEx;
	/**
	 * Receives done or cancel with the result Intent. onClick ignores the clear button while this
	 * is null.
	 */
	ITransKeyActionListener listener;
	ITransKeyCallbackListener callbackListener;

	/**
	 * The handler and clearRunnable time the masking of the last shown key: each new key cancels
	 * the pending run and posts it again.
	 */
	private Handler handler = new Handler();
	private Runnable clearRunnable = new ClearRunnable(this);
	String symbolMessage = null;
	String pendingText = null;
	String labelText = null;
	/**
	 * Created by readIntentExtras. Nearly every method reads it, so init must run before the
	 * dialog is shown.
	 */
	private DialogState state = null;
	Resources resources;
	private SoundPool soundPool;
	/**
	 * Stays 0 when the sound resource is not found, and playKeySound then plays nothing.
	 */
	private int soundId;
	private Context context;
	/**
	 * Set by showKeypad before show(). onCreate uses it to pick the layout and onStart uses it to
	 * build the first keypad.
	 */
	int keypadType;
	int pendingKeypadType = 0;
	private float scaledDensity;
	/**
	 * Margin in pixels, already multiplied by scaledDensity in readIntentExtras.
	 */
	int keypadMargin = 0;
	Toast toast = null;
	ImageButton clearButton = null;
	/**
	 * Set to true just before the dialog is dismissed on completion or cancel; finishWithError
	 * only wipes the entered data when it is set.
	 */
	private boolean finished = false;
	/**
	 * Keypad width in pixels, worked out by one of the showKeypad overloads and passed to every
	 * rebuilt keypad.
	 */
	private int keypadWidth = 0;
	/**
	 * Used as the hint while input exists, as the text of placeholder views, and as the reset
	 * value of state.dummyData.
	 */
	private final String emptyToken = "";
	TransKeyDialogListener dialogListener;
	/**
	 * With the shift option on, a false value makes a shifted keypad fall back to its base keypad
	 * after a single key.
	 */
	boolean keypadFixed = true;
	boolean useClearButton = true;
	boolean preventCapture = false;
	/**
	 * Delay in seconds before the most recently shown key is masked.
	 */
	int hideTimerDelay = 2;
	boolean reArrangeKeypad = true;
	private View cancelButton = null;
	private boolean cancelEnabled = false;
	private View completeButton = null;
	private boolean completeEnabled = false;
	private final int maxWidth = 600;
	private final int minWidth = 300;
	/**
	 * Requested dialog width in dp from the Intent; showKeypad(int, int) clamps it by keypad type.
	 */
	private int keypadWidthDp = 0;
	private LinearLayout inputContainer;
	private FrameLayout keypadContainer;
	private HorizontalScrollView scrollView;
	private EditText editText;
	/**
	 * Name of the drawable that replaces a shown character once it has been masked.
	 */
	static String inputPasswordResName = "transkey_input_password";
	/**
	 * When true, appendInput fills bytes 2 to 15 of each block with random bytes, so typing the
	 * same key twice gives different ciphertext.
	 */
	boolean sameKeyEncrypt = true;
	/**
	 * Optional bytes from the Intent. With crypt type 1 they are run through generateKey to get
	 * the cipher key.
	 */
	byte[] extraKey = null;
	private View.OnClickListener cancelClickListener = new CancelClickListener(this);
	private View.OnClickListener completeClickListener = new CompleteClickListener(this);

	/**
	 * restoreCharImages builds drawable names from entries 0 to 3: lowercase letters, uppercase
	 * letters, digits and the first symbol range, and the other symbols.
	 */
	static String[] resourcePrefixes = {
		Pbkdf2.decodeString(""),
		KeyedHashUtils.decodeString(""),
		Pbkdf2.decodeString(""),
		KeyedHashUtils.decodeString(""),
		Pbkdf2.decodeString("")
	};

	/**
	 * Caches resources and scaledDensity, which readIntentExtras uses to turn the dp margins from
	 * the Intent into pixels.
	 */
	public TransKeyDialog(Context context) {
		super(context);
		this.context = context;
		resources = context.getResources();
		scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
	}

 	/**
 	 * Returns a random printable ASCII character from 33 to 125, because nextInt(93) gives 0 to 92
 	 * and 33 is added. It returns 0 when the algorithm is not available.
 	 */
 	private char randomChar(int index) {
 		try {
 			SecureRandom apg = SecureRandom.getInstance(KeyedHashUtils.decodeString(""));
 			int randomInt = apg.nextInt(93);
 			return (char)(randomInt + 33);
 		} catch (NoSuchAlgorithmException e) {
 			if (Global.debug) Log.d(Pbkdf2.decodeString(""), e.getStackTrace().toString());
 		}
 		return 0;
 	}

	/**
	 * Device-bound string that putResultExtras adds with its keyed hash when the alert type is 1.
	 */
	private String getCommonKey() {
		return ITranskeyCommon.deviceHash(context);
	}

	/**
	 * Rebuilds the input row from state.cipherData: each 16-byte block is decrypted and mapped
	 * back to the drawable of the key that produced it.
	 */
	private void restoreCharImages() {
		byte[] tmp = new byte[16];
		String resString = null;
		Drawable img = null;

		if (state.inputCount > 0) {
			for (int dummyCount=0; dummyCount < state.inputCount; dummyCount++) {
				int resId = 0;
				// Password types 2 and 3 show a mask for every entry except the last one, so only
				// the last block needs to be decrypted.
				if ((state.inputType == 2 || state.inputType == 3) && (dummyCount != state.inputCount - 1)) {
					//password case
					resId = context.getResources().getIdentifier(inputPasswordResName, KeyedHashUtils.decodeString(""), context.getPackageName());
				} else {
					// Block number dummyCount starts at byte dummyCount*16, so entry 2 is bytes 32
					// to 47.
					System.arraycopy(state.cipherData, dummyCount*16, tmp, 0, 16);
					byte[] res = null;
					res = cipher.decryptData(tmp, tmp.length);

					// appendInput stores keypad index plus 1 in byte 0 and key code plus 1 in byte
					// 1. A block starting 6, 3 therefore gives keypad 5 and index 2 in
					// qwertyKeyCodes.
					int keypadIndex = res[0] - 1;
					int charIndex = res[1] - 1;
					int decChar = 0;
					switch(keypadIndex) {
						case 4:
							decChar = KeypadViewDialog.numberKeyCodes[charIndex];
							break;
						case 5:
							decChar = KeypadViewDialog.qwertyKeyCodes[charIndex];
							break;
						case 6:
							decChar = KeypadViewDialog.qwertyShiftKeyCodes[charIndex];
							break;
						case 7:
							decChar = KeypadViewDialog.altKeyCodes[charIndex];
							break;
						case 8:
							decChar = KeypadViewDialog.altShiftKeyCodes[charIndex];
							break;
						case 9:
							decChar = KeypadViewDialog.symbolKeyCodes[charIndex];
							break;
					}

					// The key-code tables hold encoded values, and DEC_WORD turns one back into
					// the character it represents.
					decChar = (char) TransKeyCipher.DEC_WORD(decChar);
					if (Character.isLowerCase((char)decChar)) {
						// Letters are turned into offsets from 'a' or 'A', so a decoded 'c' gives
						// 2 and the name is prefix 0 followed by 2.
						decChar -= 97;
						resString = new StringBuilder().insert(0, resourcePrefixes[0]).append(decChar).toString();
					} else if (Character.isUpperCase((char)decChar)) {
						decChar -= 65;
						resString = new StringBuilder().insert(0, resourcePrefixes[1]).append(decChar).toString();
					} else if (Character.isDigit((char)decChar)) {
						// Digits use the table index rather than the character value.
						resString = new StringBuilder().insert(0, resourcePrefixes[2]).append(charIndex).toString();
					} else if (Character.isSpace((char)decChar)) {
						resString = Pbkdf2.decodeString("");
					} else {
						// Symbol indexes 10 to 20 share prefix 2 with the digits. Indexes 21 and
						// up move down by 11 under prefix 3, so index 23 becomes 12.
						if (charIndex >= 10 && charIndex < 21) {
							resString = new StringBuilder().insert(0, resourcePrefixes[2]).append(charIndex).toString();
						} else {
							if (charIndex >= 21) charIndex -= 11;
							resString = new StringBuilder().insert(0, resourcePrefixes[3]).append(charIndex).toString();
						}
					}
					resId = context.getResources().getIdentifier(resString, KeyedHashUtils.decodeString(""), context.getPackageName());
				}

				img = context.getResources().getDrawable(resId);
				RestoredImageView ied = new RestoredImageView(this, context);

				// On API level 3 and below each image gets wrap-content params with a 7-pixel top
				// margin.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.topMargin = 7;
					ied.setLayoutParams(params);
				}

				// Shrinks the image by hintScalePercent and then applies the keypad's scale rate.
				// With 40 percent and a 50-pixel-wide image the width is 30 times the rate.
				if (state.hintScalePercent > 0) {
					int width = (int) (img.getIntrinsicWidth()*(100-state.hintScalePercent)/100.0f*keypad.getEditCharScaleRate());
					int height = (int) (img.getIntrinsicHeight()*(100-state.hintScalePercent)/100.0f*keypad.getEditCharScaleRate());
					ied.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				}

				ied.setImageDrawable(img);
				inputContainer.addView(ied);
			}
		}
	}

	/**
	 * Rebuilds the keypad for the given index at the current pixel width.
	 */
	private void switchKeypad(int keypadIndex) {
		createKeypad(keypadIndex, keypadWidth);
	}

	/**
	 * Builds the keypad for an index from 4 to 9 and puts it into keypadContainer as the only
	 * child. Index 4 uses the numeric constructor and 5 to 9 the full-keypad constructor.
	 */
	private void createKeypad(int keypadIndex, int width) {
		// The rearrange flag is pushed to Utils before every build, so a change made with
		// setReArrangeKeapad applies to the next keypad.
		Utils.setReArrangeKeypad(context, reArrangeKeypad);

		if (keypad != null) keypad.setVisibility(View.INVISIBLE);

		if (keypadIndex == 4) {
			keypad = new KeypadViewDialog(context, 4, 2, state.inputCount, state.sequentialKey, width, state.playResButtonSound, state.buttonEventType, state.keypadTopMargin, state.keypadHighestTopMargin, state.useTalkBack, state.supportSpeakPassword, state.language);
			keypad.setKeypadActionListener(this);
			// Indexes 4 and 5 also record their view in state.keypadViews[0].
			state.keypadViews[0] = keypad.keypadView;
		} else {
			switch (keypadIndex) {
			case 5:
				keypad = new KeypadViewDialog(context, 5, 5, state.inputCount, state.sequentialKey, keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playResButtonSound, state.buttonEventType, state.useTalkBack, state.supportSpeakPassword, keypadFixed, state.language);
				keypad.setKeypadActionListener(this);
				state.keypadViews[0] = keypad.keypadView;
				break;
			case 6:
				keypad = new KeypadViewDialog(context, 6, 5, state.inputCount, state.sequentialKey, keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playResButtonSound, state.buttonEventType, state.useTalkBack, state.supportSpeakPassword, keypadFixed, state.language);
				keypad.setKeypadActionListener(this);
				break;
			case 7:
				keypad = new KeypadViewDialog(context, 7, 5, state.inputCount, state.sequentialKey, keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playResButtonSound, state.buttonEventType, state.useTalkBack, state.supportSpeakPassword, keypadFixed, state.language);
				keypad.setKeypadActionListener(this);
				break;
			case 8:
				keypad = new KeypadViewDialog(context, 8, 5, state.inputCount, state.sequentialKey, keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playResButtonSound, state.buttonEventType, state.useTalkBack, state.supportSpeakPassword, keypadFixed, state.language);
				keypad.setKeypadActionListener(this);
				break;
			case 9:
				keypad = new KeypadViewDialog(context, 9, 5, state.inputCount, state.sequentialKey, keypadMargin, state.keypadTopMargin, state.keypadHighestTopMargin, state.disableSymbol, width, state.playResButtonSound, state.buttonEventType, state.useTalkBack, state.supportSpeakPassword, keypadFixed, state.language);
				keypad.setKeypadActionListener(this);
				break;
			}

			keypad.setVisibility(View.VISIBLE);
			// Only the non-numeric branch copies the new keypad's index into state.currentKeypad.
			state.currentKeypad = keypad.currentKeypad;
		}

		// keypadContainer is null until bindViews runs in onCreate. Until then the keypad is built
		// but not attached.
		if (keypadContainer != null) {
			keypadContainer.removeAllViews();
			keypadContainer.addView(keypad);
		}
	}

	/**
	 * Creates a SoundPool with up to 5 streams and loads the key sound only when its raw resource
	 * exists.
	 */
	private void loadKeySound(Context context) {
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		int soundResid = this.context.getResources().getIdentifier(KeyedHashUtils.decodeString(""), Pbkdf2.decodeString(""), context.getPackageName());
		if (soundResid != 0) {
			soundId = soundPool.load(context, soundResid, 1);
		}
	}

	/**
	 * Reads every mTK_ option from the Intent into a new DialogState, checks and replaces
	 * out-of-range values, and sets up the cipher key.
	 */
	private void readIntentExtras(Intent intent) {
		state = new DialogState();

		int cryptType = intent.getIntExtra("mTK_cryptType", 0);
		// Any crypt type other than 1 is treated as 0, which generates a fresh key. Type 1 uses a
		// key supplied by the caller.
		if (cryptType != 0 && cryptType != 1) cryptType = 0;

		String algorithm = intent.getStringExtra("mTK_cryptAlgorithm");
		// SEED is the default algorithm when the Intent names none.
		if (algorithm == null) algorithm = "SEED";

		cipher = new TransKeyCipher(algorithm);
		extraKey = intent.getByteArrayExtra("");

		if (cryptType == 0) cipher.generateSecureKey();
		else {
			// With crypt type 1 the key comes from extraKey through generateKey when extraKey is
			// present. If extraKey is missing or the derivation fails, mTK_secureKey is used
			// instead.
			if (extraKey == null) {
				byte[] secureKey = intent.getByteArrayExtra("mTK_secureKey");
				cipher.setSecureKey(secureKey);
			} else {
				byte[] key = null;
				try {
					key = generateKey(extraKey);
				} catch (Exception e) {
					if (Global.debug) Log.d(Pbkdf2.decodeString(""), e.getStackTrace().toString());
				}
				if (key != null) {
					cipher.setSecureKey(key);
				} else {
					byte[] secureKey = intent.getByteArrayExtra("mTK_secureKey");
					cipher.setSecureKey(secureKey);
				}
			}
		}

		// Default keypad index is 5.
		int keypadType = intent.getIntExtra("mTK_keypadType", 5);

		int inputType = intent.getIntExtra("mTK_inputType", 0);
		int maxLength = intent.getIntExtra("mTK_maxLength", 16);
		int minLength = intent.getIntExtra("mTK_minLength", 0);

		String labelText = intent.getStringExtra("mTK_label");

		boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false);
		String disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage");
		boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace", false);
		boolean sequentialKey = intent.getBooleanExtra("mTK_sequencialkey", false);
		boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false);

		// A max length of 0 or below falls back to 16, and a negative min length becomes 0.
		if (maxLength <= 0) maxLength = 16;
		if (minLength < 0) minLength = 0;
		// Input types outside 0 to 4 fall back to 0.
		if (inputType != 0 && inputType != 1 && inputType != 2 && inputType != 3 && inputType != 4) {
			inputType = 0;
		}

		if (labelText == null) labelText = KeyedHashUtils.decodeString("");
		int typeAlert = intent.getIntExtra("", 0);
		// Only the value 1 turns on the device-hash extras in putResultExtras.
		if (typeAlert != 1) typeAlert = 0;

		String hintText = intent.getStringExtra("mTK_setHint");
		int hintTextSize = intent.getIntExtra("mTK_setHintTextSize", 0);
		String maxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage");
		String minLengthMessage = intent.getStringExtra("mTK_minLengthMessage");

		if (hintText == null) hintText = Pbkdf2.decodeString("");

		int keypadMargin = intent.getIntExtra("mTK_SetKeypadMargin", 0);
		int keypadTopMargin = intent.getIntExtra("mTK_SetKeypadTopMargin", 0);
		int keypadHighestTopMargin = intent.getIntExtra("mTK_SetKeypadHighestTopMargin", 0);
		// The margins arrive in dp and are stored in pixels: 10 with a scaledDensity of 3.0
		// becomes 30.
		keypadMargin = (int) (keypadMargin * scaledDensity);
		keypadTopMargin = (int) (keypadTopMargin * scaledDensity);
		keypadHighestTopMargin = (int) (keypadHighestTopMargin * scaledDensity);

		int hintScalePercent = intent.getIntExtra("mTK_SetEditCharReduceRate", 40);
		// The default is 40 percent. Values below 30 or above 100 are replaced by 30.
		if (hintScalePercent < 30 || hintScalePercent > 100) hintScalePercent = 30;

		boolean playResButtonSound = intent.getBooleanExtra("mTK_PlayResButtonSound", false);
		int buttonEventType = intent.getIntExtra("mTK_ButtonEventListenerType", 0);
		boolean useTalkBack = intent.getBooleanExtra("mTK_UseTalkBack", false);
		boolean supportSpeakPassword = intent.getBooleanExtra("mTK_SupportSpeakPassword", false);
		boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false);
		int language = intent.getIntExtra("mTK_Language", 0);
		boolean useClearButton = intent.getBooleanExtra("mTK_Use_ClearButton", true);
		preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture", false);
		hideTimerDelay = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);
		// If the Intent gives no width, the numeric keypad (type 4) gets 300 dp and every other
		// type gets 600 dp.
		keypadWidthDp = intent.getIntExtra("mTK_Dialog_Keypad_Width", keypadType == 4 ? 300 : 600);
		sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt", true);

		state.keypadType = keypadType;
		state.inputType = inputType;
		state.labelText = labelText;
		state.currentKeypad = keypadType;
		state.maxLength = maxLength;
		state.minLength = minLength;
		state.minLengthAlertType = typeAlert;
		state.disableSymbol = disableSymbol;
		state.disableSpace = disableSpace;
		state.sequentialKey = sequentialKey;
		state.hintText = hintText;
		state.hintTextSize = hintTextSize;
		state.maxLengthMessage = maxLengthMessage;
		state.minLengthMessage = minLengthMessage;
		state.keypadMargin = keypadMargin;
		state.keypadTopMargin = keypadTopMargin;
		state.keypadHighestTopMargin = keypadHighestTopMargin;
		state.hintScalePercent = hintScalePercent;
		state.showCursor = showCursor;
		state.disableSymbolMessage = disableSymbolMessage;
		state.playResButtonSound = playResButtonSound;
		state.buttonEventType = buttonEventType;
		state.useTalkBack = useTalkBack;
		state.supportSpeakPassword = supportSpeakPassword;
		state.useShiftOption = useShiftOption;
		state.language = language;
		state.useClearButton = useClearButton;

		this.keypadMargin = keypadMargin;
		this.useClearButton = useClearButton;

		// Starts from an empty input, so any earlier entries and their ciphertext are dropped.
		ClearAllData();
		if (state.hintTextSize > 0 && editText != null) {
			editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, state.hintTextSize);
		}

		// Restoring depends on input type: types 0, 2, 3 and 4 get images, and type 1 gets blank
		// placeholder views.
		if (state.dummyData.length() > 0) {
			if (state.inputType == 0 || state.inputType == 2 || state.inputType == 3 || state.inputType == 4) {
				restoreCharImages();
			} else {
				addPlaceholderViews();
			}
		}

		if (clearButton != null && useClearButton) clearButton.setOnClickListener(this);
		// When the clear button is disabled it is removed from the layout rather than just hidden.
		if (!useClearButton) {
			if (clearButton != null) clearButton.setVisibility(View.GONE);
		}

		if (keypad != null) {
			keypad.setVisibility(View.INVISIBLE);
		}

		if (state.playResButtonSound) {
			loadKeySound(context);
		}
	}

	/**
	 * Adds the cursor: a 2-pixel-wide separator followed by an invisible mask-sized spacer, which
	 * keeps the row at the height of an entered character. removeSeparator removes the two
	 * together.
	 */
	private void addSeparator(LinearLayout layout, Context context) {
		ImageView separator = new SeparatorView(context);
		separator.setLayoutParams(new LinearLayout.LayoutParams(2, LinearLayout.LayoutParams.MATCH_PARENT));
		layout.addView(separator);

		int resId = this.context.getResources().getIdentifier(inputPasswordResName, KeyedHashUtils.decodeString(""), this.context.getPackageName());
		Drawable drwable = this.context.getResources().getDrawable(resId);
		// invisible placeholder keeps the cursor at the height of an input character
		ImageView spacer = new ImageView(context);
		spacer.setImageDrawable(drwable);
		if (state.hintScalePercent > 0) {
			int width = (int) (drwable.getIntrinsicWidth()*(100-state.hintScalePercent)/100.0f*keypad.getEditCharScaleRate());
			int height = (int) (drwable.getIntrinsicHeight()*(100-state.hintScalePercent)/100.0f*keypad.getEditCharScaleRate());
			float editHeight = editText.getHeight();
			// If the scaled image is taller than the edit field, it is shrunk to 75 percent of the
			// field height with its proportions kept. A 60-pixel image in a 40-pixel field gets a
			// ratio of 0.5 and becomes 30 pixels high.
			if (height > editHeight) {
				float ratio = (float) (editHeight * 0.75 / height);
				width = (int) (width * ratio);
				height = (int) (ratio * height);
			}
			spacer.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}
		spacer.setVisibility(View.INVISIBLE);
		layout.addView(spacer);
	}

	/**
	 * Masks the previous entry, appends the image of the pressed key, and schedules that image to
	 * be masked in turn.
	 */
	private void showKeyImage(KeyButton button) {
		refreshInputImages();
		// The drawable name comes from the keypad index and key code, not from a decoded
		// character.
		String resString = ITranskeyCommon.keyLabel(keypad.currentKeypad, button.code);
		int resId = context.getResources().getIdentifier(resString, KeyedHashUtils.decodeString(""), context.getPackageName());
		Drawable img = context.getResources().getDrawable(resId);
		if (state.inputType == 3) {
			// this input type never shows the typed key
			int maskResId = context.getResources().getIdentifier(inputPasswordResName, Pbkdf2.decodeString(""), context.getPackageName());
			img = context.getResources().getDrawable(maskResId);
		}

		// The cursor pair is removed before the new image is added and put back afterwards, so it
		// always stays at the end of the row.
		if (state.showCursor) {
			removeSeparator(inputContainer);
		}

		KeyImageView ied = new KeyImageView(this, context);

		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			params.topMargin = 7;
			ied.setLayoutParams(params);
		}

		if (state.hintScalePercent > 0) {
			int width = (int) (img.getIntrinsicWidth()*(100-state.hintScalePercent)/100.0f*keypad.getEditCharScaleRate());
			int height = (int) (img.getIntrinsicHeight()*(100-state.hintScalePercent)/100.0f*keypad.getEditCharScaleRate());
			float editHeight = editText.getHeight();
			if (height > editHeight) {
				float ratio = (float) (editHeight * 0.75 / height);
				width = (int) (width * ratio);
				height = (int) (ratio * height);
			}
			ied.setLayoutParams(new LinearLayout.LayoutParams(width, height));
		}

		ied.setImageDrawable(img);
		inputContainer.addView(ied);

		// With noHideTimer set the new key is masked at once. Otherwise the timer restarts, and
		// input type 4 is never put on the timer.
		if (state.noHideTimer) {
			refreshInputImages();
		} else {
			handler.removeCallbacks(clearRunnable);
			if (state.inputType != 4) handler.postDelayed(clearRunnable, hideTimerDelay * 1000);
		}

		if (state.showCursor) {
			addSeparator(inputContainer, context);
		}
	}

	/**
	 * Cancel path: tears down the cursor, timer and clear button, then calls listener.cancel.
	 * Error extras are added only for a non-empty message.
	 */
	private void finishWithError(String errorMessage) {
		if (state.showCursor) removeSeparator(inputContainer);
		handler.removeCallbacks(clearRunnable);
		if (clearButton != null && useClearButton) clearButton.setVisibility(View.INVISIBLE);
		if (listener != null) {
			Intent intent = new Intent();
			if (errorMessage != null && errorMessage.length() > 0) {
				intent.putExtra("mTK_error", 0);
				intent.putExtra("mTK_errorMessage", errorMessage);
			}
			listener.cancel(intent);
		}
		if (finished) {
			ClearAllData();
		}
	}

	/**
	 * Removes the first separator and the spacer just after it, returning whether one was found.
	 * getChildAt returns null past the last child, so a separator at the end is removed on its
	 * own.
	 */
	private boolean removeSeparator(LinearLayout layout) {
		int cnt = layout.getChildCount();
		for (int i = 0; i < cnt; i++) {
			View child = layout.getChildAt(i);
			View next = layout.getChildAt(i + 1);
			if (child instanceof SeparatorView) {
				layout.removeView(child);
				if (next != null) layout.removeView(next);
				return true;
			}
		}
		return false;
	}

	/**
	 * Stores one key press as an encrypted block and updates the display. It returns false when
	 * the input is full or encryption fails. Non-character codes only reach the shift fallback and
	 * then return true.
	 */
	private boolean appendInput(KeyButton button) {
		// Codes of 0 and above are character keys, and -4 is the space key.
		if (button.code >= 0 || button.code == -4) {
			// Once inputCount reaches maxLength the key is refused. A toast appears only when a
			// non-empty message was configured, and the same toast object is reused.
			if (state.maxLength <= state.inputCount) {
				if (state.maxLengthMessage == null) return false;
				if (state.maxLengthMessage.length() == 0) return false;
				if (toast != null) {
					toast.setText(state.maxLengthMessage);
				} else {
					toast = Toast.makeText(context, state.maxLengthMessage, Toast.LENGTH_LONG);
				}
				int y = 0 - keypad.keypadMetrics.height / 10;
				toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, y);
				toast.show();
				return false;
			}
			// Block layout: byte 0 is the keypad index plus 1 and byte 1 is the key code plus 1,
			// so neither is ever 0. Key 2 on keypad 5 gives 6, 3, and the last 14 bytes are random
			// or zero.
			byte[] char_info = new byte[16];
			char_info[0] = (byte) (keypad.currentKeypad + 1);
			char_info[1] = (byte) (button.code + 1);
			if (sameKeyEncrypt) {
				// random tail so that the same key never encrypts to the same block
				try {
					SecureRandom apg = SecureRandom.getInstance(Pbkdf2.decodeString(""));
					byte[] tmp = new byte[14];
					apg.nextBytes(tmp);
					System.arraycopy(tmp, 0, char_info, 2, 14);
				} catch (NoSuchAlgorithmException e1) {
					SecureRandom r = new SecureRandom();
					byte[] tmp = new byte[14];
					r.nextBytes(tmp);
					System.arraycopy(tmp, 0, char_info, 2, 14);
					e1.printStackTrace();
				}
			}
			// Space is always written as keypad byte 6 and key byte 37, whichever keypad is
			// showing.
			if (button.code == -4) {
				char_info[0] = 6;
				char_info[1] = (byte) 37;
			}
			byte[] res = null;
			try {
				res = cipher.encryptData(char_info, char_info.length);
				// The new block is appended to the existing ciphertext. With 3 blocks stored, a
				// 64-byte array gets the old 48 bytes followed by the new 16.
				if (state.inputCount > 0) {
					byte[] resp = new byte[(state.inputCount + 1) * 16];
					System.arraycopy(state.cipherData, 0, resp, 0, state.cipherData.length);
					System.arraycopy(res, 0, resp, state.cipherData.length, res.length);
					state.cipherData = resp;
				} else {
					state.cipherData = res;
				}
				state.inputCount++;
			} catch (Exception e) {
				// An encryption failure ends the session through the done path, with the exception
				// message as the error extra.
				finishWithResult(e.getMessage());
				if (Global.debug) Log.d(KeyedHashUtils.decodeString(""), e.getStackTrace().toString());
				return false;
			}

			playClickSound(button);
			// Adds one random character to dummyData, so its length grows along with inputCount.
			char code = randomChar(button.code);
			state.dummyData += code;

			if (state.inputType == 0 || state.inputType == 2 || state.inputType == 3 || state.inputType == 4) {
				showKeyImage(button);
			} else {
				addDummyChar(button);
			}
		}

		// with the shift option a shifted keypad goes back to its base keypad after one key
		if (state.useShiftOption && !keypadFixed) {
			// A one-shot shift: after a key on keypad 6 or 8, the keypad returns to 5 or 7.
			switch (keypad.currentKeypad) {
			case 6:
				switchKeypad(5);
				break;
			case 8:
				switchKeypad(7);
				break;
			default:
				break;
			}
		}

		return true;
	}

	/**
	 * For input types 2, 3 and 4, replaces the last child of the input row with a mask image sized
	 * the same way as key images. Type 0 and type 1 rows are left unchanged.
	 */
	final void refreshInputImages() {
		Drawable drwable = null;

		if (state.inputType == 2 || state.inputType == 3 || state.inputType == 4) {
			boolean removed = false;
			// The cursor pair is taken off first so that the last child is the newest entry, and
			// it is only put back if it was there before.
			if (state.showCursor) {
				removed = removeSeparator(inputContainer);
			}

			int cnt = inputContainer.getChildCount();
			if (cnt > 0) {
				if (state.inputType != 4 || cnt >= 1) inputContainer.removeViewAt(cnt - 1);
				int resId = context.getResources().getIdentifier(inputPasswordResName, KeyedHashUtils.decodeString(""), context.getPackageName());
				drwable = context.getResources().getDrawable(resId);

				DummyImageView ied = new DummyImageView(this, context);

				if (state.hintScalePercent > 0) {
					int width = (int) (drwable.getIntrinsicWidth()*(100-state.hintScalePercent)/100.0f*keypad.getEditCharScaleRate());
					int height = (int) (drwable.getIntrinsicHeight()*(100-state.hintScalePercent)/100.0f*keypad.getEditCharScaleRate());
					float editHeight = editText.getHeight();

					if (height > editHeight) {
						float ratio = (float) (editHeight * 0.75 / height);
						width = (int) (width * ratio);
						height = (int) (ratio * height);
					}
					ied.setLayoutParams(new LinearLayout.LayoutParams(width, height));
				}

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					params.topMargin = 7;
					ied.setLayoutParams(params);
				}

				ied.setImageDrawable(drwable);
				if (state.inputType == 4) {
					if (cnt >= 1) inputContainer.addView(ied, cnt - 1);
				} else {
					inputContainer.addView(ied);
				}

				if (state.showCursor && removed) {
					addSeparator(inputContainer, context);
				}
			}
		}
	}

	/**
	 * Sets whether the space key is clickable: it is turned off on non-numeric keypads once the
	 * input is full, and turned on in every other case.
	 */
	private void updateSpaceKey() {
		if (keypad != null && state != null) {
			if (keypad.currentKeypad != 4
					&& state.maxLength == state.inputCount) {
				ImageView view = keypad.getSpaceKey();
				if (view != null) view.setClickable(false);
			} else {
				ImageView view = keypad.getSpaceKey();
				if (view != null) view.setClickable(true);
			}
		}
	}

	/**
	 * Shown when completion is pressed before minLength is reached. The title is the min length
	 * followed by fixed text unless a custom message was given, and the button text depends on
	 * language 0 or 2.
	 */
	private void showConfirmDialog() {
		String text = Pbkdf2.decodeString("");
		switch (state.language) {
		case 0:
			text = Pbkdf2.decodeString("");
			break;
		case 2:
			text = KeyedHashUtils.decodeString("");
			break;
		}

		CharSequence title = state.minLength + KeyedHashUtils.decodeString("");
		if (state.minLengthMessage != null && state.minLengthMessage.length() > 0) title = state.minLengthMessage;
		new AlertDialog.Builder(context).setTitle(title).setPositiveButton(text, new ConfirmDialogListener(this)).show();
	}

	/**
	 * With no input the hint shows and the clear button hides; once any input exists the hint is
	 * blanked and the clear button shows.
	 */
	private void updateHintAndButton() {
		if (state.inputCount == 0) {
			if (editText != null) editText.setHint(state.hintText);
			if (clearButton != null && useClearButton) clearButton.setVisibility(View.INVISIBLE);
		} else {
			if (editText != null) editText.setHint(emptyToken);
			if (clearButton != null && useClearButton) clearButton.setVisibility(View.VISIBLE);
		}

		if (state.maxLength > state.inputCount) {
			updateSpaceKey();
		}
	}

	/**
	 * Plays the app's own key sound only when it is enabled and was actually loaded.
	 */
	private void playKeySound(KeyButton button) {
		if (state.playResButtonSound) {
			if (soundId != 0) soundPool.play(soundId, 1.0f, 1.0f, 0, 0, 1.0f);
		}
	}

	/**
	 * Adds one blank text view per dummyData character, followed by the cursor, for input type 1.
	 */
	private void addPlaceholderViews() {
		if (state.dummyData.length() > 0) {
			for (int i=0; i<state.dummyData.length(); i++) {
				TextView tv = new PlaceholderTextView(this, context);
				tv.setText(emptyToken);
				tv.setTextColor(Color.BLACK);
				float textSize = editText.getTextSize();
				if (state.hintScalePercent > 0) {
					// Text is shrunk by hintScalePercent and the keypad scale rate: 30 with 40
					// percent becomes 18 times the rate.
					textSize = textSize * (100-state.hintScalePercent)/100.0f * keypad.getScaleRate();
				}
				tv.setTextSize(textSize);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.rightMargin = (int)(3.0f * scaledDensity);
				tv.setLayoutParams(params);
				inputContainer.addView(tv);
			}
			if (state.showCursor) {
				addSeparator(inputContainer, context);
			}
		}
	}

	/**
	 * Removes the last view in the row and the last stored block. The cursor is put back
	 * afterwards and the row scrolls to its end.
	 */
	private void deleteLastInput() {
		if (state.inputType == 0 || state.inputType == 2 || state.inputType == 3 || state.inputType == 4) {
			handler.removeCallbacks(clearRunnable);
			if (state.showCursor) {
				removeSeparator(inputContainer);
			}
			int cnt = inputContainer.getChildCount();
			if (cnt <= 0) {
				if (cnt == 0 && state.showCursor) addSeparator(inputContainer, context);
			} else {
				inputContainer.removeViewAt(cnt - 1);
				if (state.showCursor) addSeparator(inputContainer, context);
				scrollToEnd();
			}
		} else {
			handler.removeCallbacks(clearRunnable);
			if (state.showCursor) {
				removeSeparator(inputContainer);
			}
			int cnt = inputContainer.getChildCount();
			if (cnt <= 0) {
				if (cnt == 0 && state.showCursor) addSeparator(inputContainer, context);
			} else {
				inputContainer.removeViewAt(cnt - 1);
				if (state.showCursor) addSeparator(inputContainer, context);
				scrollToEnd();
			}
		}

		// State changes only when something was entered, so pressing delete on an empty input
		// leaves cipherData and inputCount as they are.
		if (state.dummyData.length() > 0) {
			byte[] tmp = null;
			try {
				if (state.inputCount > 1) {
					// Keeps the first inputCount - 1 blocks: with 3 entries the first 32 bytes
					// remain.
					tmp = new byte[(state.inputCount - 1) * 16];
					System.arraycopy(state.cipherData, 0, tmp, 0, (state.inputCount - 1)*16);
					state.cipherData = tmp;
					state.inputCount--;
				} else {
					state.cipherData = null;
					state.inputCount = 0;
				}
			} catch (Exception e) {
				finishWithResult(e.getMessage());
				if (Global.debug) Log.d(KeyedHashUtils.decodeString(""), e.getStackTrace().toString());
				return;
			}
			state.dummyData = state.dummyData.substring(0, state.dummyData.length()-1);
		}
	}

	/**
	 * Finds the input row, edit field, scroll view, clear button and keypad container by resource
	 * name. If the clear button is disabled, it is hidden and the scroll view gets 8 dp side
	 * margins.
	 */
	private void bindViews() {
		inputContainer = (LinearLayout) findViewById(resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName()));
		editText = (EditText) findViewById(resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName()));
		scrollView = (HorizontalScrollView) findViewById(resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName()));
		int resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
		clearButton = (ImageButton) findViewById(resId);
		if (resId != 0) {
			if (clearButton != null && useClearButton) clearButton.setOnClickListener(this);
			if (!useClearButton) {
				if (clearButton != null) clearButton.setVisibility(View.GONE);

				ViewGroup.MarginLayoutParams params_margins = (ViewGroup.MarginLayoutParams) scrollView.getLayoutParams();
				int margins = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8.0f, context.getResources().getDisplayMetrics());
				params_margins.setMargins(margins, 0, margins, 0);
			}
		}
		keypadContainer = (FrameLayout) findViewById(resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName()));
	}

	/**
	 * Fills the result Intent. It adds the ciphertext as hex, in several forms prefixed with a
	 * keyed hash, along with the key, the entry count and the dummy string.
	 */
	private void putResultExtras(Intent intent) {
		String blockData = null;

		if (state.dummyData.length() > 0) {
			blockData = TransKeyCipher.asHexString(state.cipherData);
			intent.putExtra("mTK_cipherData", blockData);
			byte[] secureKey = cipher.getSecureKey();
			// Hex is lowercased before hashing so the hash does not depend on the case produced by
			// the hex helpers. A 16-byte hash adds 32 hex characters in front of the data.
			String hash = TransKeyCipher.asHexString(KeyedHashUtils.hash(blockData.toLowerCase(), secureKey, 16));
			intent.putExtra("mTK_cipherDataEx", new StringBuilder().insert(0, hash).append(blockData).toString());

			// pad with encrypted empty blocks up to the maximum length
			if (state.inputCount > 0 && state.inputCount < state.maxLength) {
				int size = state.maxLength - state.inputCount;
				for (int i=0; i<size; i++) {
					byte[] char_info = new byte[16];
					char_info[0] = 0;
					char_info[1] = 0;
					try {
						SecureRandom apg = SecureRandom.getInstance(KeyedHashUtils.decodeString(""));
						byte[] tmp = new byte[14];
						apg.nextBytes(tmp);
						System.arraycopy(tmp, 0, char_info, 2, 14);
					} catch (NoSuchAlgorithmException e1) {
						SecureRandom r = new SecureRandom();
						byte[] tmp = new byte[14];
						r.nextBytes(tmp);
						System.arraycopy(tmp, 0, char_info, 2, 14);
						e1.printStackTrace();
					}
					String res = Utils.byteArrayToHex(cipher.encryptData(char_info, char_info.length));
					blockData += res;
				}
			}
			// The hash is recomputed over the padded string for the padding extra.
			hash = TransKeyCipher.asHexString(KeyedHashUtils.hash(blockData.toLowerCase(), secureKey, 16));
			intent.putExtra("mTK_cipherDataExPadding", new StringBuilder().insert(0, hash).append(blockData).toString());
			intent.putExtra("mTK_dummyData", state.dummyData);
			intent.putExtra("mTK_secureKey", cipher.getSecureKey());
			intent.putExtra("mTK_dataLength", state.inputCount);
			intent.putExtra("mTK_secureData", new StringBuilder().insert(0, Pbkdf2.decodeString("")).append(
					TransKeyCipher.asHexString(cipher.getSecureKey())).append(
					TransKeyCipher.asHexString(state.cipherData)).toString());

			// With alert type 1, adds the device string and the same string prefixed with its
			// keyed hash.
			if (state.minLengthAlertType == 1) {
				String commonKey = getCommonKey();
				String data = TransKeyCipher.asHexString(KeyedHashUtils.hash(commonKey.toLowerCase(), secureKey, 16));
				data = new StringBuilder().insert(0, data).append(commonKey).toString();
				intent.putExtra("", commonKey);
				intent.putExtra("", data);
			}
		} else {
			// With no input, the core extras are still set to empty values, so readers never see
			// them missing.
			intent.putExtra("mTK_cipherData", "");
			intent.putExtra("mTK_secureKey", cipher.getSecureKey());
			intent.putExtra("mTK_dummyData", "");
			intent.putExtra("mTK_dataLength", 0);
			intent.putExtra("mTK_secureData", "");
			intent.putExtra("mTK_cipherDataEx", "");

			if (state.minLengthAlertType == 1) {
				byte[] secureKey1 = cipher.getSecureKey();
				String commonKey = getCommonKey();
				String data = TransKeyCipher.asHexString(KeyedHashUtils.hash(commonKey.toLowerCase(), secureKey1, 16));
				data = new StringBuilder().insert(0, data).append(commonKey).toString();
				intent.putExtra("", commonKey);
				intent.putExtra("", data);
			}
		}
	}

	/**
	 * Plays the standard system click only when the custom sound is off, so each key press plays
	 * exactly one of the two sounds.
	 */
	private void playClickSound(KeyButton button) {
		if (!state.playResButtonSound) {
			button.playSoundEffect(SoundEffectConstants.CLICK);
		}
	}

	/**
	 * Completion path: masks the last shown key, stops the timer, hides the clear button and sends
	 * the packed result to listener.done.
	 */
	private void finishWithResult(String errorMessage) {
		if (state.showCursor) removeSeparator(inputContainer);
		// The last entry is masked before the dialog goes away, so no readable key image is left
		// in the row.
		refreshInputImages();
		handler.removeCallbacks(clearRunnable);
		if (clearButton != null && useClearButton) clearButton.setVisibility(View.INVISIBLE);
		if (listener != null) {
			Intent intent = new Intent();
			if (errorMessage != null && errorMessage.length() > 0) {
				intent.putExtra("mTK_error", 0);
				intent.putExtra("mTK_errorMessage", errorMessage);
			}
			putResultExtras(intent);
			listener.done(intent);
		}
	}

	final void scrollToEnd() {
		scrollView.fullScroll(View.FOCUS_RIGHT);
	}

	/**
	 * Shift toggles keypad 5 with 6 and 7 with 8. With the shift option on and keypadFixed false,
	 * pressing shift on 6 or 8 rebuilds the same shifted keypad.
	 */
	private void handleKeypadSwitch() {
		switch(keypad.currentKeypad) {
		case 5:
			switchKeypad(6);
			break;
		case 6:
			if (state.useShiftOption) {
				if (!keypadFixed)
					switchKeypad(6);
				else
					switchKeypad(5);
			} else switchKeypad(5);
			break;
		case 7:
			switchKeypad(8);
			break;
		case 8:
			if (state.useShiftOption) {
				if (!keypadFixed)
					switchKeypad(8);
				else
					switchKeypad(7);
			} else switchKeypad(7);
			break;
		}
	}

	/**
	 * Same reset and restore steps as the end of readIntentExtras. It runs from onCreate after
	 * bindViews, when editText exists for the text size.
	 */
	private void resetInputState() {
		ClearAllData();
		if (state.hintTextSize > 0) {
			editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, state.hintTextSize);
		}

		if (state.dummyData.length() > 0) {
			if (state.inputType == 0 || state.inputType == 2 || state.inputType == 3 || state.inputType == 4) {
				restoreCharImages();
			} else {
				addPlaceholderViews();
			}
		}

		if (keypad != null) {
			keypad.setVisibility(View.INVISIBLE);
		}

		if (state.playResButtonSound) {
			loadKeySound(context);
		}
	}

	/**
	 * Adds a blank text view for one type 1 entry, keeping the cursor last and restarting the mask
	 * timer unless it is disabled or the input type is 4.
	 */
	private void addDummyChar(KeyButton button) {
		if (state.showCursor) {
			removeSeparator(inputContainer);
		}

		DummyTextView tv = new DummyTextView(this, context);
		tv.setText(emptyToken);
		tv.setTextColor(Color.BLACK);

		float textSize = editText.getTextSize();
		if (state.hintScalePercent > 0) {
			textSize = textSize * (100-state.hintScalePercent)/100.0f * keypad.getScaleRate();
		}
		tv.setTextSize(textSize);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.rightMargin = (int)(3.0f * scaledDensity);
		tv.setLayoutParams(params);

		inputContainer.addView(tv);

		if (state.showCursor) {
			addSeparator(inputContainer, context);
		}
		if (!state.noHideTimer) {
			handler.removeCallbacks(clearRunnable);
			if (state.inputType != 4) handler.postDelayed(clearRunnable, hideTimerDelay * 1000);
		}
	}

	/**
	 * Resets both the view and the stored data to empty and refreshes the hint. It needs state, so
	 * init must have run first.
	 */
	public void ClearAllData() {
		if (inputContainer != null && inputContainer.getChildCount() > 0) inputContainer.removeAllViews();
		state.cipherData = null;
		state.inputCount = 0;
		state.dummyData = emptyToken;
		updateHintAndButton();
	}

	/**
	 * Returning true marks the accessibility event as complete without letting child views add
	 * their content, so keypad text is not put into these events.
	 */
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		return true;
	}

	/**
	 * Lets the caller end the session: dismisses the dialog, then reports success through done or
	 * failure through cancel.
	 */
	public void finishTransKey(boolean isSuccess) {
		updateHintAndButton();
		finished = true;
		dismiss();
		if (isSuccess) {
			finishWithResult(null);
		} else {
			finishWithError(null);
		}
	}

	/**
	 * Derives a 16-byte key with PBKDF2 using 1024 iterations and an empty salt.
	 */
	public  byte[] generateKey(byte[] extra) throws GeneralSecurityException {
    	byte[] salt = new byte[] {};
    	return Pbkdf2.deriveKey(Pbkdf2.decodeString(""), extra, salt, 1024, 16);
    }

	public int getInputLength() {
		return state.inputCount;
	}

	public byte[] getSecureKey() {
		return cipher.getSecureKey();
	}

	/**
	 * Must run before the dialog is shown. When capture prevention is on, FLAG_SECURE stops
	 * screenshots and display on non-secure screens on API 14 and up.
	 */
	public void init(Intent intent) {
		readIntentExtras(intent);
		if (preventCapture && Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	public boolean isShowKeypad() {
		return isShowing();
	}

	/**
	 * Differs from isShowKeypad: it reports the keypad view's own visibility and returns false
	 * before any keypad exists.
	 */
	public boolean isShown() {
		if (keypad != null) return keypad.isShown();
		else return false;
	}

	/**
	 * Back is handled like a cancel: the cursor is removed and the dialog dismissed before
	 * listener.cancel is called.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (state.showCursor) {
			removeSeparator(inputContainer);
		}
		finished = true;
		dismiss();
		finishWithError(null);
	}

	@Override
	public void onClick(View view) {
		if (listener != null) {
			// The clear button works only while a done/cancel listener is set. It wipes the input,
			// stops the timer, puts the cursor back and notifies with code 2.
			if (clearButton != null && view.getId() == clearButton.getId()) {
				if (toast != null) toast.cancel();
				handler.removeCallbacks(clearRunnable);
				ClearAllData();
				resumeCursor();
				updateHintAndButton();
				if (listenerEx != null) listenerEx.input(2);
			}
		}
	}

	/**
	 * Runs on the first show(), so the keypadType set by showKeypad decides the layout. Buttons,
	 * backgrounds and localized images are set here, and dialogListener gets the keypad view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView((keypadType == 4) ? resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName()) :
				resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName()));
		int backgroudResId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
		View v = findViewById(resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName()));
		v.setBackgroundResource(backgroudResId);
		bindViews();
		resetInputState();

		// Generates a key if none is set, so there is always a key before encryption.
		byte[] secook = cipher.getSecureKey();
		if (secook == null || secook.length == 0) {
			cipher.generateSecureKey();
		}

		int resId;
		cancelButton = findViewById(resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName()));
		if (cancelButton != null) {
			// The enable flags stored by the setters are applied here. A disabled button stays in
			// the layout but is made invisible.
			cancelButton.setEnabled(cancelEnabled);
			if (!cancelEnabled) {
				cancelButton.setVisibility(View.INVISIBLE);
			} else {
				cancelButton.setVisibility(View.VISIBLE);
			}
			cancelButton.setOnClickListener(cancelClickListener);
		}

		completeButton = findViewById(resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName()));
		if (completeButton != null) {
			completeButton.setEnabled(completeEnabled);
			if (!completeEnabled) {
				completeButton.setVisibility(View.INVISIBLE);
			} else {
				completeButton.setVisibility(View.VISIBLE);
			}
			completeButton.setOnClickListener(completeClickListener);
		}

		// When neither button is enabled, the bar holding them is removed from the layout.
		if (!completeEnabled && !cancelEnabled) {
			RelativeLayout layout = (RelativeLayout) findViewById(resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName()));
			if (layout != null) layout.setVisibility(View.GONE);
		}

		// Languages 1 to 7 each swap in their own button images. Language 0 and unknown values
		// keep the layout's images.
		switch (state.language) {
		case 1:
			if (completeButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				completeButton.setBackgroundResource(resId);
			}
			if (cancelButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				cancelButton.setBackgroundResource(resId);
			}
			break;
		case 2:
			if (completeButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				completeButton.setBackgroundResource(resId);
			}
			if (cancelButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				cancelButton.setBackgroundResource(resId);
			}
			break;
		case 3:
			if (completeButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				completeButton.setBackgroundResource(resId);
			}
			if (cancelButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				cancelButton.setBackgroundResource(resId);
			}
			break;
		case 4:
			if (completeButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				completeButton.setBackgroundResource(resId);
			}
			if (cancelButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				cancelButton.setBackgroundResource(resId);
			}
			break;
		case 5:
			if (completeButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				completeButton.setBackgroundResource(resId);
			}
			if (cancelButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				cancelButton.setBackgroundResource(resId);
			}
			break;
		case 6:
			if (completeButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				completeButton.setBackgroundResource(resId);
			}
			if (cancelButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				cancelButton.setBackgroundResource(resId);
			}
			break;
		case 7:
			if (completeButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				completeButton.setBackgroundResource(resId);
			}
			if (cancelButton != null) {
				resId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
				cancelButton.setBackgroundResource(resId);
			}
			break;
		}

		int keypadResId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
		// Hands the dialog and its keypad view to the dialog listener once the layout is ready.
		if (dialogListener != null) dialogListener.onCreated(this, findViewById(keypadResId));
	}

	@Override
	public void onDrawPopup(KeyButton button) {
		if (Global.debug) Log.d(LOG_TAG, Pbkdf2.decodeString(""));
	}

	/**
	 * Routes a key code: -8 delete, -6 shift, -5 complete, -10 cancel, -1 switch keypad family, -2
	 * symbols, -3 back from symbols, and anything else is input. The complete and cancel paths
	 * return early and skip the sound and hint refresh at the end.
	 */
	@Override
	public void onKey(KeyButton button) {
		switch (button.code) {
		case -8:
			deleteLastInput();
			if (listenerEx != null) listenerEx.input(1);
			break;
		case -6:
			handleKeypadSwitch();
			break;
		case -5:
			// Completion is refused below minLength and a confirm dialog appears instead. An input
			// of zero passes only when minLength is 0.
			if (state.minLength > 0 && state.inputCount < state.minLength) {
				showConfirmDialog();
				return;
			}
			if (state.showCursor) removeSeparator(inputContainer);
			finished = true;
			dismiss();
			finishWithResult(null);
			playKeySound(button);
			return;
		case -10:
			if (state.showCursor) removeSeparator(inputContainer);
			finished = true;
			dismiss();
			finishWithError(null);
			return;
		case -1:
			// In sequential mode -1 moves between the letter keypads 5 and 6 and the alternate
			// keypads 7 and 8. Otherwise it rebuilds the current keypad.
			if (state.sequentialKey) {
				switch (keypad.currentKeypad) {
				case 5:
				case 6:
					switchKeypad(7);
					break;
				case 7:
				case 8:
					switchKeypad(5);
					break;
				}
			} else {
				int current = keypad.currentKeypad;
				switchKeypad(current);
			}
			break;
		case -2:
			// When symbols are disabled, a warning dialog is shown and the keypad is left
			// unchanged.
			if (state.disableSymbol) {
				String text = KeyedHashUtils.decodeString("");
				switch (state.language) {
				case 0:
					text = KeyedHashUtils.decodeString("");
					break;
				case 2:
					text = Pbkdf2.decodeString("");
					break;
				}
				CharSequence title = Pbkdf2.decodeString("");
				if (state.disableSymbolMessage != null && state.disableSymbolMessage.length() > 0) title = state.disableSymbolMessage;
				new AlertDialog.Builder(context).setTitle(title).setPositiveButton(text, new SymbolWarningListener(this)).show();
			} else {
				if (keypad.currentKeypad != 9) {
					// Remembers the keypad to return to; a second press while on symbols does
					// nothing.
					state.lastKeypadType = keypad.currentKeypad;
					switchKeypad(9);
				}
			}
			break;
		case -3:
			// 0 means no keypad was remembered, so the default 5 is used.
			if (state.lastKeypadType == 0) state.lastKeypadType = 5;
			switchKeypad(state.lastKeypadType);
			break;
		default:
			// With space disabled the space key is ignored and plays no sound.
			if (state.disableSpace && button.code == -4) return;
			if (appendInput(button)) {
				if (listenerEx != null) listenerEx.input(0);
			}
		}

		playKeySound(button);
		updateHintAndButton();
	}

	/**
	 * Each start clears the input and builds a fresh keypad. The container is sized to the keypad
	 * width plus a margin on each side, or to keypadWidth when the keypad reports 0.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (keypad != null) keypad.setVisibility(View.VISIBLE);
		ClearAllData();
		createKeypad(keypadType, keypadWidth);
		int width = keypad.getKeypadWidth();

		int rsrcId = 0;
		if (width > 0) {
			rsrcId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
			int dim = (int)resources.getDimension(rsrcId);

			rsrcId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
			// A 900-pixel keypad with a 20-pixel dimension gives a 940-pixel container.
			findViewById(rsrcId).setLayoutParams(new FrameLayout.LayoutParams(width+(dim*2), FrameLayout.LayoutParams.WRAP_CONTENT));
		} else {
			rsrcId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
			findViewById(rsrcId).setLayoutParams(new FrameLayout.LayoutParams(keypadWidth, FrameLayout.LayoutParams.WRAP_CONTENT));
		}

		rsrcId = resources.getIdentifier(Pbkdf2.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName());
		TextView tv = (TextView) findViewById(rsrcId);
		if (tv != null)
			tv.setText(state.labelText);

		resumeCursor();

		updateHintAndButton();

		// If the keypad reports it is not supported, the input is cleared again.
		if (!keypad.isSupported()) {
			ClearAllData();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}


	/**
	 * pauseCursor and resumeCursor remove and add the cursor pair when cursor display is on.
	 */
	public void pauseCursor() {
		if (state.showCursor) removeSeparator(inputContainer);
	}

	public void resumeCursor() {
		if (state.showCursor) {
			addSeparator(inputContainer, context);
		}
	}

	/**
	 * Only updates a button that already exists; onCreate applies the stored value when the button
	 * is created.
	 */
	public void setCancelNaviBtnEnable (boolean cancelEnabled) {
		this.cancelEnabled = cancelEnabled;
		if (cancelButton != null) cancelButton.setEnabled(cancelEnabled);
	}

	public void setCompleteNaviBtnEnable (boolean completeEnabled) {
		this.completeEnabled = completeEnabled;
		if (completeButton != null) completeButton.setEnabled(completeEnabled);
	}

	/**
	 * Also stored for createKeypad, which applies it again on every rebuild.
	 */
	public void setReArrangeKeapad (boolean reArrangeKeypad) {
		this.reArrangeKeypad = reArrangeKeypad;
		Utils.setReArrangeKeypad(context, reArrangeKeypad);
	}

	public void setSecureKey(byte[] key) {
		cipher.setSecureKey(key);
	}

	public void setTransKeyDialogListener(TransKeyDialogListener listener) {
		dialogListener = listener;
	}

	public void setTransKeyListener(ITransKeyActionListener listener) {
		this.listener = listener;
	}

	public void setTransKeyListenerCallback(ITransKeyCallbackListener listener) {
		this.callbackListener = listener;
	}

	public void setTransKeyListenerEx(ITransKeyActionListenerEx listener) {
		this.listenerEx = listener;
	}


	/**
	 * Sets the keypad width and shows the dialog. Type 1 reads widthSize as dp and type 0 as
	 * pixels; any other type uses 90 percent of the screen width in dp, capped at 300 or 600.
	 */
	public void showKeypad(int keypadType, float widthSize, int type) {
		byte[] secook = cipher.getSecureKey();
		if (secook == null || secook.length == 0) {
			cipher.generateSecureKey();
		}

		WindowManager wm2 = (WindowManager) context.getSystemService(KeyedHashUtils.decodeString(""));
		Display dis2 = wm2.getDefaultDisplay();
		this.keypadType = keypadType;
		if (type == 1) {
			float tmp_margin = Utils.convertDpToPixel(widthSize, context);
			keypadWidth = (int)tmp_margin;
		} else if (type == 0) {
			keypadWidth = (int)widthSize;
		} else {
			int defaultWidth = keypadType == 4 ? 300 : 600;
			// The default width is worked out only once, while keypadWidth is still 0. On a 400 dp
			// screen a numeric keypad gets 360 capped to 300 dp.
			if (keypadWidth == 0) {
				float width = Utils.convertPixelsToDp(dis2.getWidth(), context) * 0.9f;
				if (width > defaultWidth) width = defaultWidth;
				widthSize = Utils.convertDpToPixel(width, context);
				keypadWidth = (int)widthSize;
			}
		}
		show();
		// finished is reset after show(), so a new session can clear its data again on cancel.
		finished = false;
	}

	/**
	 * Here the second argument is first stored as the pixel width. Type 0 replaces it with a width
	 * based on the screen, and any other value is kept as given.
	 */
	@SuppressLint("NewApi")
	public void showKeypad(int keypadType, int type) {
		byte[] secook = cipher.getSecureKey();
		if (secook == null || secook.length == 0) {
			cipher.generateSecureKey();
		}

		WindowManager wm2 = (WindowManager) context.getSystemService(Pbkdf2.decodeString(""));
		Display dis2 = wm2.getDefaultDisplay();
		this.keypadType = keypadType;
		this.keypadWidth = type;
		// Clamps the requested width: the numeric keypad to 200 to 400 dp and other types to 500
		// to 1000 dp.
		if (keypadType == 4) {
			if (keypadWidthDp < 400) {
				if (keypadWidthDp <= 200) keypadWidthDp = 200;
			} else {
				keypadWidthDp = 400;
			}
		} else {
			if (keypadWidthDp < 1000) {
				if (keypadWidthDp <= 500) keypadWidthDp = 500;
			} else {
				keypadWidthDp = 1000;
			}
		}
		int maxWidth = keypadWidthDp;
		if (type == 0) {
			WindowManager wm = (WindowManager) context.getSystemService(KeyedHashUtils.decodeString(""));
			Display dis = wm.getDefaultDisplay();
			int orientation = dis.getRotation();

			float width = Utils.convertPixelsToDp(dis2.getWidth(), context) * 0.9f;
			DisplayMetrics metrics = resources.getDisplayMetrics();
			// a numpad in landscape is limited relative to the screen's aspect ratio
			if (this.keypadType == 4 && (orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270)) {
				maxWidth = (int) ((double) ((float) metrics.heightPixels / metrics.widthPixels) * 0.64 * width);
			}
			// The width is the smaller of 90 percent of the screen and the cap, converted back to
			// pixels.
			if (width > maxWidth) width = maxWidth;
			keypadWidth = (int)Utils.convertDpToPixel(width, context);
		}
		show();
		finished = false;
	}

	/**
	 * Parses hex two characters per byte: "1aff" gives 0x1A and 0xFF.
	 */
	public byte[] toByteArray(String s) {
		int i = s.length();
		byte bs[] = new byte[i / 2];
		for (int j = 0; j < i; j += 2)
			bs[j / 2] = (byte) ((Character.digit(s.charAt(j), 16) << 4) + Character
					.digit(s.charAt(j + 1), 16));

		return bs;
	}
}
