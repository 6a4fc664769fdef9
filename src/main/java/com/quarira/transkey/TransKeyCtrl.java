/*
 * Runs an on-screen keypad whose typed characters are not written to the EditText. Each accepted
 * key becomes a 16-byte block (keypad type, key code, random filler) that TransKeyCipher encrypts
 * and appends to inputState.cipherData. Meanwhile the input row shows key images, masks or dots,
 * and dummyData gains one random printable character. Callers construct the class with an
 * Activity, call one init overload (which binds the views and runs readIntentOptions), then call
 * showKeypad. KeypadView reports presses through onKey and onDrawPopup. Done, cancel and failure
 * all hide the keypad and pass an Intent filled by putCipherExtras to the ITransKeyActionListener.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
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
import java.security.spec.InvalidKeySpecException;

public class TransKeyCtrl implements View.OnClickListener, IKeypadActionListener {

	private static final String LOG_TAG = "TransKeyCtrl";
	/**
	 * Resource name of the masked-character image. The cursor placeholder, input types 2 to 4, and
	 * the non-last keys rebuilt by rebuildFromCipher all display this image.
	 */
	static String inputPasswordResName = "transkey_input_password";
	/**
	 * rebuildFromCipher joins indexes 0 to 3 of this array with a number to rebuild drawable names
	 * for lowercase, uppercase, digit-range and other symbol keys.
	 */
	static String[] keyNamePrefixes = { KeyedHashUtils.decodeString(""),
			Utils.decodeString(""),
			KeyedHashUtils.decodeString(""),
			Utils.decodeString(""),
			KeyedHashUtils.decodeString("") };
	/**
	 * This field is static, so every instance shares the value the latest readIntentOptions
	 * stored. When it is true, the done key clears the input instead of finishing, and reaching
	 * maxLength finishes automatically.
	 */
	public static boolean bUseAutoFocusing = false;

	private KeypadView keypad;
	private FrameLayout container;
	private SoundPool soundPool;
	private ImageView previewImage;
	private EditText inputField;
	private Drawable wideKeyDrawable;
	String containerId;
	String containerActivityClass;
	ITransKeyCallbackListener callbackListener;
	private HorizontalScrollView scrollView;
	private int soundId;
	ITransKeyActionListener actionListener;
	private LinearLayout inputRow;
	private TransKeyCipher cipher;
	String customLabel;
	private Drawable normalDrawable;
	ITransKeyActionListenerEx actionListenerEx;
	private Drawable defaultDrawable;
	private Drawable numpadDrawable;
	int keypadMode;
	/**
	 * The Handler is bound to the looper of the constructing thread, so the delayed hideRunnable
	 * runs on that thread. Delete, clear and every new key cancel the pending post before anything
	 * else.
	 */
	private Handler handler = new Handler();
	private Runnable hideRunnable = new HideRunnable(this);
	/**
	 * Counter reported through getCurrentIdx. It goes up on each accepted key and each clear, and
	 * down on BackSpace, but only while actionListenerEx is set. showKeypad(int, int) can also
	 * seed it.
	 */
	private int currentIndex = 0;
	/**
	 * Starts TRUE so the first changeKeypad builds every cached KeypadView. changeKeypad clears
	 * it, and showKeypad_changeOrientation sets it again so the cached views are rebuilt for the
	 * new screen size.
	 */
	private Boolean forceRebuild = Boolean.TRUE;
	/**
	 * Stays null until readIntentOptions runs, and almost every method dereferences it. An init
	 * overload must therefore run before showKeypad, onKey or any public accessor.
	 */
	private DialogState inputState = null;
	/**
	 * Pixels subtracted from popup Y positions. computeWindowOffset fills it once, guarded by
	 * windowOffsetComputed.
	 */
	int windowTopOffset = 0;
	boolean windowOffsetComputed = false;
	/**
	 * Prefix for the optional preview-image resource names. It is empty unless
	 * setCustumNaviImagePrefix supplies one.
	 */
	String navImagePrefix = "";
	String currentKeyName = "";
	/**
	 * Seconds before hideRunnable runs after a key image is shown. It is multiplied by 1000 for
	 * postDelayed, so the default 2 gives 2000 ms.
	 */
	int hideDelaySeconds = 2;
	/**
	 * Set by the -1 key and passed into the next KeypadView constructor. changeKeypad resets it
	 * after any mode other than 4.
	 */
	boolean shiftPressed = false;
	int keypadMargin = 0;
	int keypadTopMargin = 0;
	int keypadHighestTopMargin = 0;
	int sequenceIndex = 0;
	boolean talkBackEnabled = false;
	boolean supportSpeakPassword = false;
	boolean clearButtonEnabled = true;
	Window window = null;
	Toast toast = null;
	RelativeLayout popupLayer = null;
	ImageButton clearButton = null;
	/**
	 * Shift lock. While it is true, typing on a shifted layout does not drop back to the unshifted
	 * one.
	 */
	boolean shiftToggled = false;
	/**
	 * Copied from the current KeypadView on each changeKeypad. Preview and input-row image sizes
	 * are multiplied by it, and it stays 0 until a keypad has been built.
	 */
	float scaleRate = 0.0F;
	boolean preventCapture = false;
	boolean useAnimation = false;
	/**
	 * Pushed to Utils.setReArrangeKeypad on every changeKeypad, before any KeypadView is built or
	 * rearranged.
	 */
	boolean reArrangeKeypad = true;
	boolean animationSuppressed = false;
	boolean numpadCancelEnabled = false;
	byte[] secureKeySeed = null;
	String alertTitle = "";
	boolean disableButtonEffect = false;
	boolean useCustomMaxAlert = false;
	boolean useCustomMinAlert = false;
	/**
	 * When true, bytes 2 to 15 of every key and padding block are filled from SecureRandom. When
	 * false, those bytes stay zero.
	 */
	boolean sameKeyEncrypt = true;
	/**
	 * Added to the popup Y position in showPopupKey. While it is non-zero, number-keypad previews
	 * are skipped entirely.
	 */
	private int heightOnKeypress = 0;
	private final String extraTag;
	/**
	 * Cache of reusable keypads. The code reads slot 0 for type 5, slot 1 for type 6 and slot 4
	 * for type 9; types 4, 7 and 8 are built fresh on every switch.
	 */
	private KeypadView[] keypadViews;
	private Context context;
	Resources resources;
	private float density;

	/**
	 * The context must be an Activity, because the constructor casts it to get the Window and a
	 * plain Context throws ClassCastException. density uses scaledDensity, so the user font scale
	 * affects margins and dot spacing.
	 */
	public TransKeyCtrl(Context context) {
		extraTag = "";
		keypadViews = new KeypadView[5];

		this.context = context;
		this.resources = context.getResources();
		this.window = ((Activity) this.context).getWindow();

		this.density = context.getResources().getDisplayMetrics().scaledDensity;
	}

	/**
	 * Produces the dummy character appended to dummyData for each accepted key, so dummyData
	 * length tracks how many keys were typed.
	 */
	private char randomChar(int keyValue) {
		int i = 0;
		try {
			i = SecureRandom.getInstance(KeyedHashUtils.decodeString("")).nextInt(93); //$NON-NLS-1$
		} catch (NoSuchAlgorithmException e) {
			if (Global.debug) {
				Log.d(Utils.decodeString(""), e.getStackTrace().toString()); //$NON-NLS-1$
			}

			// If the named SecureRandom algorithm is missing, char 0 is returned instead of a
			// printable character.
			return 0;
		}

		// nextInt(93) yields 0 to 92, so the result lies in 33 to 125. For example, 0 maps to '!'
		// and 92 maps to '}'.
		return (char) (i + 33);
	}

	private int getKeypressHeight() {
		return heightOnKeypress;
	}

	/**
	 * The drawable must be a BitmapDrawable, or the cast throws. Only the height is multiplied by
	 * TransKeyActivity.numberHeight; for example, a 100-pixel-tall bitmap with numberHeight 1.2
	 * becomes 120 pixels tall at the same width, without filtering.
	 */
	private Drawable scaleDrawable(Drawable drawable) {
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

		int height = Math.round(bitmap.getHeight() * TransKeyActivity.numberHeight);
		Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap,
				bitmap.getWidth(), height, false);

		return new BitmapDrawable(resources, scaledBitmap);

	}

	/**
	 * Returns ITranskeyCommon.deviceHash for the context. putCipherExtras uses it as the image
	 * name it hashes when naviLang is 1.
	 */
	private String getNaviImageName() {
		return ITranskeyCommon.deviceHash(context);
	}

	/**
	 * Shows the minimum-length alert. Callers invoke it only when minLength > 0 and inputLength is
	 * still below it.
	 */
	private void showErrorDialog() {
		String format1;
		format1 = inputState.minLength + Utils.decodeString(""); //$NON-NLS-1$
		String message = inputState.minLengthMessage;

		// A non-empty minLengthMessage from the Intent replaces the built message that starts with
		// minLength. A null or empty message keeps the built one.
		if (message != null && message.length() > 0)
			format1 = inputState.minLengthMessage;

		String btnOK = KeyedHashUtils.decodeString(""); //$NON-NLS-1$

		// Button label by language: 0 and 2 pick their own decoded labels, while 1 and any other
		// value keep the default assigned just above.
		switch (inputState.language) {
		case 0:
			btnOK = KeyedHashUtils.decodeString(""); //$NON-NLS-1$
			break;
		case 1:
			break;
		case 2:
			btnOK = Utils.decodeString(""); //$NON-NLS-1$
			break;
		}

		// With a custom title, the message goes in the body. Without one, the message itself
		// becomes the dialog title. Each layout gets its own dismiss listener.
		if (alertTitle != null && alertTitle.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(alertTitle).setMessage(format1);
			builder.setPositiveButton(btnOK, new TitledDismissListener(this))
					.show();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context)
					.setTitle(format1);
			builder.setPositiveButton(btnOK, new MinLengthDismissListener(this)).show();
		}
	}

	/**
	 * Switches the visible keypad to keypad_mode and records it. Modes 5, 6 and 9 reuse their
	 * cached KeypadView and only call reArrangeKey unless forceRebuild is set; modes 4, 7 and 8
	 * are rebuilt every time and the previous view is recycled. Key backgrounds are reloaded
	 * first, so popups match the current orientation.
	 */
	private void changeKeypad(int keypad_mode) {

		this.keypadMode = keypad_mode;

		loadKeyDrawables();

		// The old keypad is hidden before the container is emptied, so it does not flash while the
		// replacement is laid out.
		if (keypad != null) {
			keypad.setVisibility(View.INVISIBLE);
		}

		Utils.setReArrangeKeypad(context, reArrangeKeypad);

		KeypadView oldKeypad;

		switch (keypad_mode) {

		case 5:

			// A rebuild happens when the slot is empty or after an orientation change. Otherwise
			// the cached layout is reused and its keys are only shuffled.
			if (keypadViews[0] == null || forceRebuild) {
				keypadViews[0] = new KeypadView(context, 5, 5,
						this.inputState.inputLength, this.inputState.sequentialKey, keypadMargin,
						keypadTopMargin, keypadHighestTopMargin,
						this.inputState.disableSymbol, this.inputState.playResButtonSound,
						this.inputState.buttonEventListenerType,
						this.inputState.leftRightMargin, this.inputState.useTalkBack,
						this.inputState.supportSpeakPassword, shiftToggled, this.inputState.language,
						shiftPressed, animationSuppressed, numpadCancelEnabled,
						disableButtonEffect);
				keypadViews[0].setKeypadActionListener(this);

				scaleRate = keypadViews[0].getScaleRate();

				// Only the type 5 layout is stored into inputState.keyLayouts.
				inputState.keyLayouts[0] = keypadViews[0].keyLayout;
			} else {
				scaleRate = keypadViews[0].getScaleRate();
				keypadViews[0].reArrangeKey(5);
			}

			keypad = keypadViews[0];
			container.removeAllViews();
			container.addView(keypad);

			break;

		case 6:

			if (keypadViews[1] == null || forceRebuild) {
				keypadViews[1] = new KeypadView(context, 6, 5,
						this.inputState.inputLength, this.inputState.sequentialKey, keypadMargin,
						keypadTopMargin, keypadHighestTopMargin,
						this.inputState.disableSymbol, this.inputState.playResButtonSound,
						this.inputState.buttonEventListenerType,
						this.inputState.leftRightMargin, this.inputState.useTalkBack,
						this.inputState.supportSpeakPassword, shiftToggled, this.inputState.language,
						shiftPressed, animationSuppressed, numpadCancelEnabled,
						disableButtonEffect);
				keypadViews[1].setKeypadActionListener(this);

				scaleRate = keypadViews[1].getScaleRate();
			} else {
				scaleRate = keypadViews[1].getScaleRate();
				// With the shift option on, a reused shifted keypad repaints key index 33 to show
				// the locked or unlocked alias, chosen by shiftToggled.
				if (this.inputState.useShiftOption) {
					String KeyAlias = null;

					if (shiftToggled) {
						KeyAlias = KeyedHashUtils.decodeString(""); //$NON-NLS-1$
					} else {
						KeyAlias = Utils.decodeString(""); //$NON-NLS-1$
					}

					keypadViews[1].setKeyImage(
							keypadViews[1].keys[33], KeyAlias,
							KeyAlias + KeyedHashUtils.decodeString("")); //$NON-NLS-1$
				}
				keypadViews[1].reArrangeKey(5);
			}

			keypad = keypadViews[1];
			container.removeAllViews();
			container.addView(keypad);

			break;

		case 7:
		case 8:
			// The previous view is kept so it can be recycled after the new one is in the
			// container; recycling it earlier would strip drawables still on screen.
			oldKeypad = keypad;

			keypad = new KeypadView(context, keypad_mode, 5,
					this.inputState.inputLength, this.inputState.sequentialKey, keypadMargin,
					keypadTopMargin, keypadHighestTopMargin,
					this.inputState.disableSymbol, this.inputState.playResButtonSound,
					this.inputState.buttonEventListenerType,
					this.inputState.leftRightMargin, this.inputState.useTalkBack,
					this.inputState.supportSpeakPassword, shiftToggled, this.inputState.language,
					shiftPressed, animationSuppressed, numpadCancelEnabled,
					disableButtonEffect);

			scaleRate = keypad.getScaleRate();
			keypad.setKeypadActionListener(this);

			container.removeAllViews();
			container.addView(keypad);

			recycleView(oldKeypad);
			break;

		case 9:

			if (keypadViews[4] == null || forceRebuild) {
				keypadViews[4] = new KeypadView(context, 9, 5,
						this.inputState.inputLength, this.inputState.sequentialKey, keypadMargin,
						keypadTopMargin, keypadHighestTopMargin,
						this.inputState.disableSymbol, this.inputState.playResButtonSound,
						this.inputState.buttonEventListenerType,
						this.inputState.leftRightMargin, this.inputState.useTalkBack,
						this.inputState.supportSpeakPassword, shiftToggled, this.inputState.language,
						shiftPressed, animationSuppressed, numpadCancelEnabled,
						disableButtonEffect);

				scaleRate = keypadViews[4].getScaleRate();
				keypadViews[4].setKeypadActionListener(this);
			} else {
				scaleRate = keypadViews[4].getScaleRate();
				keypadViews[4].reArrangeKey(9);
			}

			keypad = keypadViews[4];
			container.removeAllViews();
			container.addView(keypad);
			break;

		case 4:
			oldKeypad = keypad;

			// The number keypad uses a separate constructor with no margin, left-right margin or
			// disableSymbol arguments.
			keypad = new KeypadView(context, 4, 2,
					this.inputState.inputLength, this.inputState.sequentialKey,
					this.inputState.playResButtonSound,
					this.inputState.buttonEventListenerType, keypadTopMargin, keypadHighestTopMargin,
					this.inputState.useTalkBack, this.inputState.supportSpeakPassword,
					this.inputState.language, shiftToggled, shiftPressed, animationSuppressed,
					numpadCancelEnabled, disableButtonEffect);

			scaleRate = keypad.getScaleRate();
			keypad.getScaleRate();

			keypad.setKeypadActionListener(this);

			container.removeAllViews();
			container.addView(keypad);

			recycleView(oldKeypad);
			// This return skips the tail after the switch. For mode 4, forceRebuild and
			// shiftPressed are not reset, visibility is not set here, and currentKeypadType is not
			// updated.
			return;

		default:
		}

		// Clearing forceRebuild here means that only the first switch after a rebuild request
		// rebuilds the cached views. Later switches reuse them.
		forceRebuild = Boolean.FALSE;
		shiftPressed = false;
		keypad.setVisibility(View.VISIBLE);

		// Records the keypad type actually built, which rebuildFromCipher and the result data
		// depend on indirectly through inputState.
		inputState.currentKeypadType = keypad.keypadType;
	}

	/**
	 * Draws the enlarged preview for a pressed key in popupLayer. A background button is tagged 0
	 * and a symbol button is tagged 1; both are reused across presses, only hidden by hideAllKeys,
	 * and repositioned through new margins.
	 */
	private void showPopupKey(int preview_symbol_res_id, KeyButton key) {

		// Number-keypad previews are suppressed while a host has set a non-zero height through
		// setHeightOnKeypress.
		if (getKeypressHeight() != 0 && keypad.keypadType == 4) {
			return;
		}

		int center_x = key.centerX;
		int center_y = key.centerY;

		int keyType = key.keyType;

		Drawable keyDrawable = null;

		// Background choice: the number keypad always uses numpadDrawable. Otherwise keyType 0
		// uses the normal drawable, 10 uses the wide one, and any other type uses the default
		// drawable.
		if (keypad.keypadType == 4) {
			keyDrawable = numpadDrawable;
		} else {
			switch (keyType) {
			case 0:
				keyDrawable = normalDrawable;
				break;
			case 10:
				keyDrawable = wideKeyDrawable;
				break;
			default:
				keyDrawable = defaultDrawable;
			}

		}

		// 기존 등록된 미리보기 버튼 재사용을 위해
		int childCount = popupLayer.getChildCount();
		Button previewButton = null;
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View view = popupLayer.getChildAt(i);

				Object obj = view.getTag();
				if (obj != null) {
					// Tag 0 marks the background preview. Any match becomes the button to move,
					// and it is made visible again after hideAllKeys.
					if ((Integer) obj == 0) {
						previewButton = (Button) view;
						previewButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		// On the first press no tagged child exists yet, so a new button is created. It is added
		// to popupLayer further down only when the layer was empty.
		if (previewButton == null) {
			previewButton = new Button(context);
			previewButton.setTag(0);
		}

		// Returning here leaves no preview visible, because onDrawPopup already hid all popups.
		if (keyDrawable == null)
			return;

		previewButton.setBackgroundDrawable(keyDrawable);

		RelativeLayout.LayoutParams popupParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		int imgWidth = keyDrawable.getIntrinsicWidth();
		int imgHeight = keyDrawable.getIntrinsicHeight();

		// The preview is the background image scaled by the keypad scaleRate. For example, an
		// image 80 by 100 with scaleRate 1.5 gives a preview 120 by 150.
		int previewWidth = (int) (imgWidth * scaleRate);
		int previewHeight = (int) (imgHeight * scaleRate);

		if (Global.debug) {
			Log.d(Utils.decodeString(""), //$NON-NLS-1$
					KeyedHashUtils.decodeString("") + getKeypressHeight() //$NON-NLS-1$
							+ Utils.decodeString("") + this); //$NON-NLS-1$
		}
		int offsetY = 0;

		double inc = 0.8;

		// The preview is lifted by 0.8 of its height above the key centre. With previewHeight 150,
		// offsetY is 120; with center_y 400, windowTopOffset 50 and no keypress height, popUpKeyY
		// becomes 230.
		offsetY = (int) (previewHeight * inc);

		int popUpKeyY = center_y - offsetY - windowTopOffset
				+ getKeypressHeight();

		int popUpKeyX = 0;

		// Horizontal anchor: normal keys align the preview's left edge with the key, wide keys
		// align its right edge with the key's right edge, and all others centre it on the key.
		if (keyType == 0) {
			popUpKeyX = key.left;
		} else if (keyType == 10) {
			popUpKeyX = key.right - previewWidth;
		} else {
			popUpKeyX = center_x - previewWidth / 2;
		}

		// Number-keypad previews sit at the key's left edge and centre line with no symbol
		// overlay, so the method ends here.
		if (this.keypad.keypadType == 4) {
			popUpKeyX = key.left;
			popUpKeyY = center_y - windowTopOffset;

			popupParams.width = previewWidth;
			popupParams.height = previewHeight;
			popupParams.setMargins(popUpKeyX, popUpKeyY, 0, 0);

			// childCount is the count before this press. Zero means the button was just created
			// and must be added; otherwise only its layout params are replaced.
			if (childCount == 0) {
				popupLayer.addView(previewButton, popupParams);
			} else {
				previewButton.setLayoutParams(popupParams);
			}

			return;
		}

		popupParams.width = previewWidth;
		popupParams.height = previewHeight;
		popupParams.setMargins(popUpKeyX, popUpKeyY, 0, 0);

		if (childCount == 0) {
			popupLayer.addView(previewButton, popupParams);
		} else {
			previewButton.setLayoutParams(popupParams);
		}

		// symbol image shown on top of the preview key
		childCount = popupLayer.getChildCount();
		// The second pass finds or creates the tag 1 button that carries the symbol image on top
		// of the background preview.
		previewButton = null;
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				View view = popupLayer.getChildAt(i);

				Object obj = view.getTag();
				if (obj != null) {
					if ((Integer) obj == 1) {
						previewButton = (Button) view;
						previewButton.setVisibility(View.VISIBLE);
					}
				}
			}
		}

		if (previewButton == null) {
			previewButton = new Button(context);
			previewButton.setTag(1);
		}

		popupParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		Drawable image = resources.getDrawable(preview_symbol_res_id);

		previewButton.setBackgroundDrawable(image);

		// The symbol is drawn at 1.5 times its intrinsic size before scaleRate is applied.
		int w = (int) (image.getIntrinsicWidth() * 1.5);
		int h = (int) (image.getIntrinsicHeight() * 1.5);

		popupParams.width = (int) (w * scaleRate);
		popupParams.height = (int) (h * scaleRate);

		double yScale = 1.5;
		double xOffsetRate = 0.65;
		double diffRate = 0.38;

		// Landscape previews are wider relative to their height, so the horizontal fraction, the
		// wide-key shift and the vertical factor change.
		if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			xOffsetRate = 0.7;
			diffRate = 0.3;
			yScale = 1.1;
		}

		int diff = 0;
		// For normal and wide backgrounds, the symbol is centred within the first xOffsetRate of
		// the preview width. In portrait, with previewWidth 150 and a symbol width of 60, diff is
		// (int)(97.5 - 60) / 2 = 18; other backgrounds centre the symbol across the full width.
		if (keyDrawable == normalDrawable || keyDrawable == wideKeyDrawable) {
			diff = (int) ((previewWidth * xOffsetRate - (int) (w * scaleRate)));
			diff = diff / 2;
		} else {
			diff = previewWidth - (int) (w * scaleRate);
			diff = diff / 2;
		}

		// This value is half the free horizontal space, reused vertically. With 150 and 60 it is
		// 45, and yScale 1.5 pushes the symbol 67 pixels below the preview top.
		int halfWidhtDiff = previewWidth - (int) (w * scaleRate);
		halfWidhtDiff = halfWidhtDiff / 2;

		// Wide keys shift the symbol a further diffRate of the preview width to the right, because
		// that background is right-aligned to the key.
		if (keyDrawable == wideKeyDrawable) {
			int newDiff = (int) (halfWidhtDiff * yScale);
			popupParams.setMargins(
					popUpKeyX + (int) (previewWidth * diffRate) + diff,
					popUpKeyY + newDiff, 0, 0);
		} else {
			int newDiff = (int) (halfWidhtDiff * yScale);

			popupParams.setMargins((popUpKeyX + diff), popUpKeyY + newDiff, 0,
					0);
		}

		// childCount was re-read after the background was added. A value of 1 means only the tag 0
		// button existed, so the symbol button is new and must be added.
		if (childCount == 1) {
			popupLayer.addView(previewButton, popupParams);
		} else {
			previewButton.setLayoutParams(popupParams);
		}
	}

	/**
	 * Creates a pool of up to 5 streams on the music stream and loads the key sound looked up by
	 * name. When the resource is missing, soundId stays 0 and playResourceSound plays nothing.
	 */
	private void initSounds(Context context) {
		soundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);

		int resID = this.context
				.getResources()
				.getIdentifier(
						Utils.decodeString(""), KeyedHashUtils.decodeString(""), context.getPackageName()); //$NON-NLS-1$//$NON-NLS-2$

		if (resID != 0) {
			soundId = soundPool.load(context, resID, 1);
		}
	}

	// Returned data calculate with result
	private void putCipherExtras(final Intent intent) {
		// Fills the result Intent. dummyData is non-empty exactly when keys have been typed. In
		// that case it adds the hex cipher text, that text prefixed with its keyed hash, a padded
		// variant, the dummy characters, the secure key, the key count and a combined
		// key-plus-cipher string.
		if (inputState.dummyData.length() > 0) {

			String mTK_cipherDataString = TransKeyCipher.asHexString(inputState.cipherData);
			intent.putExtra("mTK_cipherData", mTK_cipherDataString); //$NON-NLS-1$

			byte[] mTK_secureKey = cipher.getSecureKey();
			// KeyedHashUtils.hash runs over the lowercased hex string, keyed by the secure key
			// with length argument 16, and its hex form is prefixed to the cipher text.
			String strSeedHmac = TransKeyCipher.asHexString(KeyedHashUtils
					.hash(mTK_cipherDataString.toLowerCase(),
							mTK_secureKey, 16));
			intent.putExtra("mTK_cipherDataEx", strSeedHmac + mTK_cipherDataString); //$NON-NLS-1$

			// Padding fills every unused slot up to maxLength. For example, maxLength 16 with 6
			// keys typed appends 10 encrypted filler blocks.
			if (inputState.inputLength > 0 && inputState.inputLength < inputState.maxLength) {

				int lenDiff = inputState.maxLength - inputState.inputLength;

				for (int i = 0; i < lenDiff; i++) {

					byte[] bytePad = new byte[16];

					bytePad[0] = 0x00;
					bytePad[1] = 0x00;
					// Filler blocks keep bytes 0 and 1 zero, unlike key blocks whose first byte is
					// the keypad type plus 1. Bytes 2 to 15 are random, with a default
					// SecureRandom used if the named algorithm is missing.
					if (sameKeyEncrypt) {
						SecureRandom random;
						try {
							random = SecureRandom
									.getInstance(Utils.decodeString(""));

							byte randomKey[] = new byte[16 - 2];

							random.nextBytes(randomKey);
							System.arraycopy(randomKey, 0, bytePad, 2,
									16 - 2);

						} catch (NoSuchAlgorithmException e) {
							SecureRandom fallbackRandom = new SecureRandom();
							byte randomKey[] = new byte[16 - 2];
							fallbackRandom.nextBytes(randomKey);
							System.arraycopy(randomKey, 0, bytePad, 2,
									16 - 2);
							e.printStackTrace();
						}

					} else {
						// Copying an empty array changes nothing, so with sameKeyEncrypt off every
						// filler block is encrypted from 16 zero bytes.
						byte randomKey[] = new byte[] {};
						System.arraycopy(randomKey, 0, bytePad, 2,
								randomKey.length);
					}

					// Because mTK_cipherDataString is reassigned as padding is appended, the
					// padded hash computed next covers the original blocks plus every filler
					// block.
					byte[] Padding_data = cipher.encryptData(bytePad, 16);
					mTK_cipherDataString = mTK_cipherDataString
							+ Utils.byteArrayToHex(Padding_data);
				}
			}

			String strSeedHmac_Padding = TransKeyCipher.asHexString(KeyedHashUtils
					.hash(mTK_cipherDataString.toLowerCase(),
							mTK_secureKey, 16));

			intent.putExtra("mTK_cipherDataExPadding", strSeedHmac_Padding //$NON-NLS-1$
					+ mTK_cipherDataString);

			intent.putExtra("mTK_dummyData", inputState.dummyData); //$NON-NLS-1$
			intent.putExtra("mTK_secureKey", cipher.getSecureKey()); //$NON-NLS-1$
			intent.putExtra("mTK_dataLength", inputState.inputLength); //$NON-NLS-1$

			// The combined field is a decoded prefix, then the secure key in hex, then the
			// unpadded cipher data in hex.
			intent.putExtra(
					"mTK_secureData", //$NON-NLS-1$
					KeyedHashUtils.decodeString("") //$NON-NLS-1$
							+ TransKeyCipher.asHexString(cipher.getSecureKey())
							+ TransKeyCipher
									.asHexString(inputState.cipherData));

			// When naviLang is 1, the device-derived image name and its keyed hash are also
			// returned, using the same hash scheme as the cipher data.
			if (inputState.naviLang == 1) {
				String imageName = getNaviImageName();
				String strSeedHmac_image = TransKeyCipher
						.asHexString(KeyedHashUtils.hash(
								imageName.toLowerCase(), mTK_secureKey, 16));

				String mTK_secureImageNameHmac = strSeedHmac_image + imageName;
				intent.putExtra("", imageName); //$NON-NLS-1$
				intent.putExtra("", mTK_secureImageNameHmac); //$NON-NLS-1$
			}
		}

		else
		{
			// With no input, each cipher field is still present but empty and the length is 0, so
			// receivers can read every key without null checks. The secure key is always included.
			intent.putExtra("mTK_cipherData", ""); //$NON-NLS-1$ //$NON-NLS-2$
			intent.putExtra("mTK_secureKey", cipher.getSecureKey()); //$NON-NLS-1$
			intent.putExtra("mTK_dummyData", ""); //$NON-NLS-1$ //$NON-NLS-2$
			intent.putExtra("mTK_dataLength", 0); //$NON-NLS-1$
			intent.putExtra("mTK_secureData", ""); //$NON-NLS-1$ //$NON-NLS-2$
			intent.putExtra("mTK_cipherDataEx", "");

			if (inputState.naviLang == 1) {
				byte[] seedKey = cipher.getSecureKey();
				String imageName = getNaviImageName();
				String strSeedHmac_image = TransKeyCipher
						.asHexString(KeyedHashUtils.hash(
								imageName.toLowerCase(), seedKey, 16));

				String mTK_secureImageNameHmac = strSeedHmac_image + imageName;
				intent.putExtra("", imageName); //$NON-NLS-1$
				intent.putExtra("", mTK_secureImageNameHmac);
			}
		}
	}

	/**
	 * Recursively recycles the view tree through RecycleUtils, then requests a garbage collection.
	 */
	private void recycleView(View v) {
		RecycleUtils.recursiveRecycle(v);
		System.gc();
	}

	// slides the view down out of sight
	@SuppressLint("NewApi")
	private void animateSlideIn(final ViewGroup container) {
		// Runs only when the Intent enabled animation and did not set the suppression flag;
		// otherwise the container just disappears.
		if (useAnimation == false)
			return;

		if (animationSuppressed == true) {
			return;
		}

		AnimationSet set = new AnimationSet(true);

		// This translation moves the view by its own height over 300 ms.
		Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);

		animation.setDuration(300);
		set.addAnimation(animation);

		container.startAnimation(set);
	}

	/**
	 * Appends the cursor as a pair: a 2-pixel-wide CursorView followed by an invisible
	 * password-image placeholder that keeps the row height. removeCursor deletes the CursorView
	 * and the one view after it, so the two must stay adjacent and in this order.
	 */
	private void addCursor(LinearLayout inputRow, Context context) {

		ImageView imageView_Cursor = new CursorView(context);

		imageView_Cursor.setLayoutParams(new LinearLayout.LayoutParams(
				2, LinearLayout.LayoutParams.MATCH_PARENT));

		inputRow.addView(imageView_Cursor);

		// Cursor Image
		int imgId = this.context.getResources().getIdentifier(
				inputPasswordResName, KeyedHashUtils.decodeString(""), this.context.getPackageName()); //$NON-NLS-1$

		Drawable image = this.context.getResources().getDrawable(imgId);

		ImageView imageView_Key = new ImageView(context);
		imageView_Key.setImageDrawable(image);

		// The placeholder is shrunk by editCharReduceRate and scaled by scaleRate. For example, a
		// 40-pixel image with rate 40 and scaleRate 1.5 becomes 40 * 60 / 100 * 1.5 = 36 pixels.
		if (inputState.editCharReduceRate > 0) {
			int imgWidth = (int) (image.getIntrinsicWidth()
					* (100 - inputState.editCharReduceRate) / 100.f * scaleRate);
			int imgHeight = (int) (image.getIntrinsicHeight()
					* (100 - inputState.editCharReduceRate) / 100.f * scaleRate);

			float fieldHeight = inputField.getHeight();
			float scaledHeight = imgHeight;
			// An image taller than the input field is refitted to 75 percent of the field height.
			// With a field 30 pixels high and an image 36 pixels high, the ratio is 0.625 and both
			// sides become 22 pixels.
			if (scaledHeight > fieldHeight)
			{
				float ratio = (float) ((double) fieldHeight * 0.75 / (double) imgHeight);
				imgWidth = (int) (imgWidth * ratio);
				imgHeight = (int) (ratio * scaledHeight);
			}

			imageView_Key.setLayoutParams(new LinearLayout.LayoutParams(
					imgWidth, imgHeight));
		}

		imageView_Key.setVisibility(View.INVISIBLE);
		inputRow.addView(imageView_Key);
	}

	/**
	 * The platform click plays only when the bundled sound is off, so a key never produces both
	 * sounds.
	 */
	private void playSystemClick(KeyButton key) {
		if (inputState.playResButtonSound == false) {
			if (Global.debug) {
				Log.d(KeyedHashUtils.decodeString(""), Utils.decodeString("")); //$NON-NLS-1$ //$NON-NLS-2$
			}

			key.playSoundEffect(AudioManager.FX_KEY_CLICK);
		}
	}

	/**
	 * Cancel path. It hides the keypad the same way finishWithResult does, but delivers through
	 * actionListener.cancel. When no listener is set, the UI is still hidden and no Intent is
	 * built.
	 */
	private void cancelWithError(String errMessage) {

		animateSlideIn(container);

		if (animationSuppressed == false) {
			container.setVisibility(View.GONE);
		}

		if (previewImage != null) {
			previewImage.setImageDrawable(null);
		}

		if (clearButton != null && clearButtonEnabled) {
			clearButton.setVisibility(View.INVISIBLE);
		}

		if (actionListener != null) {
			final Intent intent = new Intent();

			// Error extras are added only for a non-empty message, so a plain cancel carries
			// cipher data only.
			if (errMessage != null && errMessage.length() > 0) {
				intent.putExtra("mTK_error", 0); //$NON-NLS-1$
				intent.putExtra("mTK_errorMessage", errMessage); //$NON-NLS-1$
			}

			putCipherExtras(intent);

			actionListener.cancel(intent);
		}
	}

	/**
	 * Returns true if any direct child of the row is a CursorView.
	 */
	private boolean hasCursor(LinearLayout inputRow2) {
		int childCount = inputRow2.getChildCount();

		for (int i = 0; i < childCount; i++) {
			if (inputRow2.getChildAt(i) instanceof CursorView) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Encrypts one typed key and appends it to the cipher data. It returns true when the key was
	 * stored (or is a code it ignores) and false when input is full or encryption failed. Only
	 * non-negative key codes and -4 are stored; other negative codes fall through and return true
	 * unchanged.
	 */
	private boolean handleKeyInput(KeyButton key) {
		int keyCode = key.keyCode;
		if (keyCode >= 0 || keyCode == -4) {
			// Once inputLength reaches maxLength, nothing more is stored. Without a configured
			// max-length message, the method refuses silently and leaves popups as they are.
			if (inputState.maxLength <= inputState.inputLength) {
				if (inputState.maxLengthMessage == null) {
					return false;
				}

				if (inputState.maxLengthMessage.length() == 0) {
					return false;
				}

				if (useCustomMaxAlert == false) {
					if (toast != null) {
						toast.setText(inputState.maxLengthMessage);
					} else {
						toast = Toast.makeText(context,
								inputState.maxLengthMessage, Toast.LENGTH_LONG);
					}

					// The toast is reused between presses and raised by a tenth of the keypad
					// height above the centre position.
					int offset = 0 - keypad.sizeInfo.height / 10;
					toast.setGravity(Gravity.CENTER_HORIZONTAL,
							0, offset);

					toast.show();

				}

				else {
					if (callbackListener != null) {
						callbackListener.maxTextSizeCallback();
					}
				}

				// Popups are hidden so a preview does not linger over the refused key.
				hideAllKeys();
				return false;
			}

			// Block layout: byte 0 is the keypad type plus 1 and byte 1 is the key code plus 1, so
			// zero never appears in these bytes for real keys. For example, type 5 and code 12
			// store 6 and 13, which rebuildFromCipher maps back to 5 and 12.
			final byte[] intermediate = new byte[16];

			intermediate[0] = (byte) (keypad.keypadType + 1);
			intermediate[1] = (byte) (keyCode + 1);

			// Random filler in bytes 2 to 15 makes repeated presses of the same key encrypt
			// different plaintexts. With the option off, those bytes stay zero.
			if (sameKeyEncrypt) {
				SecureRandom random;
				try {
					random = SecureRandom.getInstance(Utils.decodeString(""));

					byte randomKey[] = new byte[16 - 2];

					random.nextBytes(randomKey);
					System.arraycopy(randomKey, 0, intermediate, 2,
							randomKey.length);

				} catch (NoSuchAlgorithmException e) {
					SecureRandom fallbackRandom = new SecureRandom();
					byte randomKey[] = new byte[16 - 2];
					fallbackRandom.nextBytes(randomKey);
					System.arraycopy(randomKey, 0, intermediate, 2,
							randomKey.length);
					e.printStackTrace();
				}

			}

			// The -4 key is always stored as type 5, index 36 (bytes 6 and 37), whatever keypad it
			// was pressed on.
			if (key.keyCode == -4) {
				intermediate[0] = (byte) 6;
				intermediate[1] = (byte) 37;
			}

			try {
				final byte[] ivar = cipher.encryptData(intermediate, 16);

				// Appending reallocates the buffer to (inputLength + 1) * 16 bytes. For example, a
				// third key grows 32 bytes to 48, with the new block copied in after the old data.
				if (inputState.inputLength > 0) {
					int nw = (inputState.inputLength + 1) * 16;

					final byte[] okStr = new byte[nw];

					System.arraycopy(inputState.cipherData, 0, okStr, 0,
							inputState.cipherData.length);
					System.arraycopy(ivar, 0, okStr, inputState.cipherData.length,
							ivar.length);

					inputState.cipherData = okStr;
				} else {
					inputState.cipherData = ivar;
				}

				// inputLength is incremented only after the block is stored, so a failed
				// encryption leaves the count and the buffer unchanged.
				inputState.inputLength++;

			} catch (Exception e) {
				// A cipher failure ends the session through the done path, with the exception
				// message as the error extra.
				finishWithResult(e.getMessage());

				if (Global.debug) {
					Log.d(KeyedHashUtils.decodeString(""), //$NON-NLS-1$
							e.getStackTrace().toString());
				}
				return false;
			}

			playSystemClick(key);

			// The dummy character is appended only after the block was stored, keeping dummyData
			// length equal to inputLength.
			char newGuy = randomChar(key.keyCode);
			inputState.dummyData = inputState.dummyData + newGuy;

			int inputType = inputState.inputType;
			// After readIntentOptions, input type 1 is the only value reaching the dot mask; types
			// 0, 2, 3 and 4 show key images.
			if (inputType != 0 && inputType != 2 && inputType != 4 && inputType != 3) {
				addMaskDot(key);
			} else {
				addKeyImageView(key);
			}

			// Shift acts one-shot unless locked: after one character on a shifted layout (6 or 8),
			// the keypad returns to its unshifted partner (5 or 7).
			if (inputState.useShiftOption && shiftToggled == false) {
				if (keypad.keypadType == 6) {
					changeKeypad(5);
				} else if (keypad.keypadType == 8) {
					changeKeypad(7);
				} else {
					return true;
				}
			}

		}

		return true;
	}

	/**
	 * Makes the space key unclickable while a non-number keypad is full and clickable otherwise.
	 * It does nothing before a keypad and state exist.
	 */
	private void updateSpaceKey() {
		if (keypad == null) {
			return;
		}

		if (inputState == null) {
			return;
		}

		if (keypad.keypadType != 4
				&& inputState.maxLength == inputState.inputLength) {
			ImageView keyView = keypad.getSpaceKey();

			if (keyView != null) {
				keyView.setClickable(false);
			}

		} else {
			ImageView keyView = keypad.getSpaceKey();
			if (keyView != null) {
				keyView.setClickable(true);
			}

		}
	}

	/**
	 * Handles the shift key. Types 5 and 7 move to their shifted layouts 6 and 8. From a shifted
	 * layout, with the shift option on, each press flips the lock: it rebuilds the shifted layout
	 * when locking and returns to the unshifted one when unlocking. Without the option, the key
	 * returns to the unshifted layout.
	 */
	private void toggleShift() {
		switch (keypad.keypadType) {
		case 5:
			changeKeypad(6);
			break;
		case 6:
			// Only this pair updates inputState.shiftOn along with the lock; the 7 and 8 pair
			// changes shiftToggled alone.
			if (inputState.useShiftOption) {
				if (!shiftToggled) {
					shiftToggled = true;
					inputState.shiftOn = true;
					changeKeypad(6);
				} else {
					shiftToggled = false;
					inputState.shiftOn = false;
					changeKeypad(5);
				}
			} else {
				changeKeypad(5);
			}
			break;
		case 7:
			changeKeypad(8);
			break;
		case 8:
			if (inputState.useShiftOption) {
				if (!shiftToggled) {
					shiftToggled = true;
					changeKeypad(8);
				} else {
					shiftToggled = false;
					changeKeypad(7);
				}
			} else {
				changeKeypad(7);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Hides every popup child rather than removing it, so showPopupKey can find the tagged buttons
	 * again and reuse them.
	 */
	private void hideAllKeys() {
		int count = popupLayer.getChildCount();

		for (int i = 0; i < count; i++) {
			View popup = popupLayer.getChildAt(i);
			popup.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Removes the last shown character and its cipher block. A pending hideRunnable is cancelled
	 * first so it cannot act on a row that is being changed.
	 */
	private void deleteLastChar() {

		int inputType = inputState.inputType;

		// Input types 1 and 4 take this branch, and 0, 2 and 3 take the other. Both take the
		// cursor pair off first so the last child is the last character, then restore the cursor
		// and scroll to the end.
		if (inputType != 0 && inputType != 2 && inputType != 3) {

			handler.removeCallbacks(hideRunnable);

			if (inputState.showCursor) {
				removeCursor(inputRow);
			}

			int count = inputRow.getChildCount();
			if (count > 0) {
				inputRow.removeViewAt(count - 1);

				if (inputState.showCursor) {
					addCursor(inputRow, context);
				}

				scrollToEnd();
			}

			else if (count == 0) {
				if (inputState.showCursor) {
					addCursor(inputRow, context);
				}
			}

			System.gc();
		}

		else {

			handler.removeCallbacks(hideRunnable);

			if (inputState.showCursor) {
				removeCursor(inputRow);
			}

			int count = inputRow.getChildCount();
			if (count > 0) {
				inputRow.removeViewAt(count - 1);

				if (inputState.showCursor) {
					addCursor(inputRow, context);
				}

				scrollToEnd();
			}

			else if (count == 0) {
				if (inputState.showCursor) {
					addCursor(inputRow, context);
				}
			}

		}

		// The cipher data is shortened only when dummyData shows stored input, so deleting from an
		// empty row never drives inputLength negative.
		if (inputState.dummyData.length() > 0) {
			try {

				// The last 16-byte block is dropped. For example, 3 keys shrink 48 bytes to 32,
				// and the final key sets the buffer back to null with a length of 0.
				if (inputState.inputLength > 1) {
					byte[] okStr = new byte[(inputState.inputLength - 1) * 16];
					System.arraycopy(inputState.cipherData, 0, okStr, 0,
							(inputState.inputLength - 1) * 16);

					inputState.cipherData = okStr;
					inputState.inputLength--;
				} else {
					inputState.cipherData = null;
					inputState.inputLength = 0;
				}

			} catch (Exception e) {
				finishWithResult(e.getMessage());

				if (Global.debug) {
					Log.d(Utils.decodeString(""), //$NON-NLS-1$
							e.getStackTrace().toString());
				}
				return;
			}

			// dummyData loses one character only after the cipher data shrank successfully,
			// keeping both lengths equal.
			inputState.dummyData = inputState.dummyData.substring(0,
					inputState.dummyData.length() - 1);
		}

		if (previewImage != null) {
			previewImage.setImageDrawable(null);
		}
	}

	/**
	 * Shows the typed key's image. The first call to showCursor masks the previously shown key for
	 * types 2 to 4, so only the newest key stays readable until hideRunnable runs or the next key
	 * arrives.
	 */
	private void addKeyImageView(KeyButton key) {
		showCursor();

		int keyCode = key.keyCode;

		// The drawable name comes from ITranskeyCommon.keyLabel for the keypad type and key code.
		// It is also kept in currentKeyName for the preview image.
		String keyName = ITranskeyCommon.keyLabel(keypad.keypadType, keyCode);
		currentKeyName = keyName;

		int imgId = this.context.getResources().getIdentifier(keyName,
				KeyedHashUtils.decodeString(""), this.context.getPackageName()); //$NON-NLS-1$

		Drawable image = this.context.getResources().getDrawable(imgId);
		// Input type 3 never shows the real key; it substitutes the password image straight away.
		if (inputState.inputType == 3) {
			int secureImgID = this.context.getResources().getIdentifier(
					inputPasswordResName, Utils.decodeString(""), this.context.getPackageName()); //$NON-NLS-1$
			image = this.context.getResources().getDrawable(secureImgID);
		}

		// The cursor pair is removed before appending and re-added at the end, so the cursor
		// always stays the last pair in the row.
		if (inputState.showCursor) {
			removeCursor(inputRow);
		}

		ImageView imageView_Key = new NavImageView(this, context);

		// On API level 3 and below, a 7-pixel top margin is applied. A later size from
		// editCharReduceRate replaces these params.
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			param.topMargin = 7;
			imageView_Key.setLayoutParams(param);
		}

		if (inputState.editCharReduceRate > 0) {
			int imgWidth = (int) (image.getIntrinsicWidth()
					* (100 - inputState.editCharReduceRate) / 100.f * scaleRate);
			int imgHeight = (int) (image.getIntrinsicHeight()
					* (100 - inputState.editCharReduceRate) / 100.f * scaleRate);

			float fieldHeight = inputField.getHeight();
			float scaledHeight = imgHeight;
			if (scaledHeight > fieldHeight) {
				float ratio = (float) ((double) fieldHeight * 0.75 / (double) imgHeight);
				imgWidth = (int) (imgWidth * ratio);
				imgHeight = (int) (ratio * scaledHeight);
			}
			imageView_Key.setLayoutParams(new LinearLayout.LayoutParams(
					imgWidth, imgHeight));
		}

		imageView_Key.setImageDrawable(image);

		inputRow.addView(imageView_Key);

		// custom image
		if (previewImage != null) {
			// The preview image is looked up as navImagePrefix plus the key name, so a custom
			// prefix selects a different image set.
			int custId = this.context
					.getResources()
					.getIdentifier(
							navImagePrefix + keyName,
							KeyedHashUtils.decodeString(""), this.context.getPackageName()); //$NON-NLS-1$

			Drawable custimage = this.context.getResources().getDrawable(
					custId);
			previewImage.setImageDrawable(custimage);
			previewImage.setFocusable(false);
		}

		// With hideImmediately set, the key is masked at once. Otherwise hideRunnable is
		// rescheduled, except for input type 4.
		if (this.inputState.hideImmediately == true) {
			showCursor();
		} else {
			handler.removeCallbacks(hideRunnable);
			if (inputState.inputType != 4) {
				handler.postDelayed(hideRunnable, hideDelaySeconds * 1000);
			}
		}

		if (inputState.showCursor) {
			addCursor(inputRow, context);
		}
	}

	@SuppressLint({ "InlinedApi", "NewApi" })
	private void updateClearButton() {

		// With no input, the hint is shown and the clear button is hidden. With input, the visible
		// hint is cleared while the content description keeps it for accessibility services.
		if (inputState.inputLength == 0) {
			if (inputField != null) {
				inputField.setHint(inputState.hint);
				inputField.setContentDescription(inputState.hint);
			}

			if (clearButton != null) {

				if (clearButtonEnabled) {
					clearButton.setVisibility(View.INVISIBLE);
				}

			}
		} else {

			if (inputField != null) {
				inputField.setHint(""); //$NON-NLS-1$
				inputField.setContentDescription(inputState.hint);
			}

			if (clearButton != null) {

				if (clearButtonEnabled) {
					clearButton.setVisibility(View.VISIBLE);
				}
			}
		}

		// The space key state is refreshed only while input is still below maxLength.
		if (inputState.maxLength <= inputState.inputLength) {
			return;
		}

		updateSpaceKey();
	}

	/**
	 * Re-creates one SlotTextView per dummyData character for the dot-masked input type, then
	 * appends a single cursor pair after all of them.
	 */
	private void addMaskSlots() {
		if (inputState.dummyData.length() > 0) {
			for (int i = 0; i < inputState.dummyData.length(); i++) {

				TextView textView = new SlotTextView(this, context);
				textView.setText(""); //$NON-NLS-1$
				textView.setTextColor(Color.BLACK);

				float textSize = inputField.getTextSize();

				if (inputState.editCharReduceRate > 0) {
					textSize = textSize * (100 - inputState.editCharReduceRate) / 100.f
							* scaleRate;
				}
				textView.setTextSize(textSize);

				// Each dot slot gets a right margin of 3 scaled-density units; for example, at
				// density 2 that is 6 pixels.
				int spacing = (int) (density * 3);

				LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				param.rightMargin = spacing;
				textView.setLayoutParams(param);

				inputRow.addView(textView);

				int imgId = this.context.getResources().getIdentifier(
						"transkey_input_password", KeyedHashUtils.decodeString(""),
						this.context.getPackageName());

				Drawable image = this.context.getResources()
						.getDrawable(imgId);

				if (previewImage != null) {
					previewImage.setImageDrawable(image);
					previewImage.setFocusable(false);
				}
			}

			if (inputState.showCursor) {
				addCursor(inputRow, this.context);
			}
		}
	}

	/**
	 * Loads the four popup backgrounds by resource name, replacing the previous set on each call.
	 */
	private void loadKeyDrawables() {
		String packageName = context.getPackageName();
		int numberPadResId = resources.getIdentifier(KeyedHashUtils.decodeString(""), Utils.decodeString(""),
				packageName);

		numpadDrawable = resources.getDrawable(numberPadResId);

		// The number-pad background is stretched vertically only in portrait and only when the
		// Intent supplied a number height.
		if (resources.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE
				&& TransKeyActivity.numberHeight != 0.0F) {
			numpadDrawable = scaleDrawable(numpadDrawable);
		}

		int normalKeyResId = resources.getIdentifier(KeyedHashUtils.decodeString(""), Utils.decodeString(""),
				packageName);
		normalDrawable = resources.getDrawable(normalKeyResId);

		int defaultKeyResId = resources.getIdentifier(KeyedHashUtils.decodeString(""), Utils.decodeString(""),
				packageName);

		// When the first default-key name is missing (identifier 0), a second name is tried.
		if (defaultKeyResId == 0) {
			defaultKeyResId = resources.getIdentifier(KeyedHashUtils.decodeString(""), Utils.decodeString(""),
					packageName);
		}

		defaultDrawable = resources.getDrawable(defaultKeyResId);

		int wideKeyResId = resources.getIdentifier(KeyedHashUtils.decodeString(""), Utils.decodeString(""),
				packageName);
		wideKeyDrawable = resources.getDrawable(wideKeyResId);

	}

	/**
	 * Replaces the whole input state from Intent extras, clamping out-of-range values. It sets up
	 * the cipher key, resets the input row and leaves the keypad container hidden until showKeypad
	 * runs. It reads inputRow, inputField and scrollView, so the views must already be bound.
	 */
	private void readIntentOptions(Intent intent) {
		this.inputState = new DialogState();

		int cryptType = intent.getIntExtra("mTK_cryptType", 0); //$NON-NLS-1$

		// Only crypt types 0 and 1 exist; any other value is treated as 0.
		if (cryptType != 0 && cryptType != 1) {
			cryptType = 0;
		}

		String cryptAlgorithm = intent.getStringExtra("mTK_cryptAlgorithm"); //$NON-NLS-1$

		if (cryptAlgorithm == null) {
			cryptAlgorithm = "SEED";
		}

		// Without an algorithm extra, the cipher is created with "SEED".
		cipher = new TransKeyCipher(cryptAlgorithm);

		secureKeySeed = intent.getByteArrayExtra("");
		byte[] salt = intent.getByteArrayExtra("");
		int numIterations = intent.getIntExtra("mTK_Pbkdf_initalVector", 0);

		// Type 0 makes a new secure key for this session. Type 1 takes the key from the caller,
		// either derived from a seed or passed directly.
		if (cryptType == 0) {
			cipher.generateSecureKey();
		}

		else {
			// Without a seed, the raw key extra is used as given.
			if (secureKeySeed == null) {
				byte[] secureKey = intent.getByteArrayExtra("mTK_secureKey");
				cipher.setSecureKey(secureKey);
			} else {
				byte[] derivedKey = null;
				try {
					// A non-empty salt uses the caller's iteration count. Without a salt,
					// generateKey(seed) uses an empty salt and 1024 iterations.
					if (salt != null && salt.length != 0) {
						derivedKey = generateKey(secureKeySeed, salt,
								numIterations);
					} else {
						derivedKey = generateKey(secureKeySeed);
					}
				} catch (NoSuchAlgorithmException e) {

					if (Global.debug) {
						Log.d(Utils.decodeString(""), e //$NON-NLS-1$
								.getStackTrace().toString());
					}

				} catch (InvalidKeySpecException e) {

					if (Global.debug) {
						Log.d(Utils.decodeString(""), e //$NON-NLS-1$
								.getStackTrace().toString());
					}
				} catch (Exception e) {
					if (Global.debug) {
						Log.d(KeyedHashUtils.decodeString(""), e //$NON-NLS-1$
								.getStackTrace().toString());
					}
				}

				// Every derivation exception is swallowed and leaves derivedKey null, so the raw
				// key extra is used instead.
				if (derivedKey != null) {
					cipher.setSecureKey(derivedKey);
				} else {
					byte[] secureKey = intent.getByteArrayExtra("mTK_secureKey");
					cipher.setSecureKey(secureKey);
				}
			}
		}

		int keyPadType = intent.getIntExtra("mTK_keypadType", 5); //$NON-NLS-1$
		int inputType = intent.getIntExtra("mTK_inputType", 0); //$NON-NLS-1$
		int maxLength = intent.getIntExtra("mTK_maxLength", 16); //$NON-NLS-1$
		int minLength = intent.getIntExtra("mTK_minLength", 0); //$NON-NLS-1$
		String keyboardLabel = intent.getStringExtra("mTK_label"); //$NON-NLS-1$
		boolean disableSymbol = intent.getBooleanExtra("mTK_disableSymbol", false); //$NON-NLS-1$
		String disableSymbolMessage = intent.getStringExtra("mTK_disableSymbolMessage"); //$NON-NLS-1$
		boolean disableSpace = intent.getBooleanExtra("mTK_disableSpace", false); //$NON-NLS-1$
		boolean sequencialKey = intent.getBooleanExtra("mTK_sequencialkey", false); //$NON-NLS-1$
		boolean showCursor = intent.getBooleanExtra("mTK_showCursor", false); //$NON-NLS-1$

		useCustomMaxAlert = intent.getBooleanExtra("mTK_use_custom_max_alert",
				false); //$NON-NLS-1$
		useCustomMinAlert = intent.getBooleanExtra("mTK_use_custom_min_alert",
				false); //$NON-NLS-1$

		bUseAutoFocusing = intent.getBooleanExtra("mTK_use_auto_focusing",
				false); //$NON-NLS-1$

		// The delay is read in seconds and defaults to 2.
		hideDelaySeconds = intent.getIntExtra("mTK_Hide_Timer_Delay", 2);

		// A non-positive maxLength falls back to 16. A negative minLength becomes 0, which
		// disables the minimum check in done and onKey.
		if (maxLength <= 0) {
			maxLength = 16;
		}

		if (minLength < 0) {
			minLength = 0;
		}

		// Input types outside 0 to 4 fall back to 0, which shows key images.
		if (inputType != 0 && inputType != 1 && inputType != 2
				&& inputType != 3 && inputType != 4) {
			inputType = 0;
		}

		if (keyboardLabel == null) {
			keyboardLabel = Utils.decodeString(""); //$NON-NLS-1$
		}

		int naviLang = intent.getIntExtra("", 0);

		// naviLang is normalised to 0 or 1, and only 1 enables the image-name extras in
		// putCipherExtras.
		if (naviLang != 1) {
			naviLang = 0;
		}

		String customHint = intent.getStringExtra("mTK_setHint"); //$NON-NLS-1$
		int hintSize = intent.getIntExtra("mTK_setHintTextSize", 0); //$NON-NLS-1$
		String customMaxLengthMessage = intent.getStringExtra("mTK_maxLengthMessage"); //$NON-NLS-1$
		String customMinLengthMessage = intent.getStringExtra("mTK_minLengthMessage"); //$NON-NLS-1$

		if (customHint == null) {
			customHint = KeyedHashUtils.decodeString(""); //$NON-NLS-1$
		}

		int margin = intent.getIntExtra("mTK_SetKeypadMargin", 0); //$NON-NLS-1$
		int topSpace = intent.getIntExtra("mTK_SetKeypadTopMargin", 0); //$NON-NLS-1$
		int heightTopSpace = intent
				.getIntExtra("mTK_SetKeypadHighestTopMargin", 0); //$NON-NLS-1$

		// Margins arrive in density-independent units and are multiplied by scaledDensity. For
		// example, 10 at density 3 becomes 30 pixels.
		margin = (int) (margin * density);
		topSpace = (int) (topSpace * density);
		heightTopSpace = (int) (heightTopSpace * density);

		int edit_charactor_reducerate = intent.getIntExtra(
				"mTK_SetEditCharReduceRate", 40); //$NON-NLS-1$
		// The reduce rate defaults to 40, and values outside 30 to 100 become 30; for example, 20
		// and 150 both end up as 30.
		if ((edit_charactor_reducerate < 30)
				|| (edit_charactor_reducerate > 100))
			edit_charactor_reducerate = 30;

		float displayDensity = context.getResources().getDisplayMetrics().density;

		boolean playResKeySound = intent.getBooleanExtra(
				"mTK_PlayResButtonSound", false); //$NON-NLS-1$
		int buttonListenerType = intent.getIntExtra(
				"mTK_ButtonEventListenerType", 0); //$NON-NLS-1$
		int leftRightMargin = intent.getIntExtra("mTK_LeftRightMargin", 0); //$NON-NLS-1$
		boolean enableTalkBack = intent.getBooleanExtra("mTK_UseTalkBack",
				false); //$NON-NLS-1$
		boolean speakPassword = intent.getBooleanExtra(
				"mTK_SupportSpeakPassword", false); //$NON-NLS-1$
		boolean useShiftOption = intent.getBooleanExtra("mTK_UseShiftOption", false); //$NON-NLS-1$

		animationSuppressed = intent.getBooleanExtra("", false);

		int langType = intent.getIntExtra("mTK_Language", 0);
		boolean useClearButton = intent.getBooleanExtra(
				"mTK_Use_ClearButton", true);

		this.preventCapture = intent.getBooleanExtra("mTK_Prevent_Capture",
				false);

		useAnimation = intent.getBooleanExtra("mTK_Use_Keypad_Animation", false);

		this.sameKeyEncrypt = intent.getBooleanExtra("mTK_SameKeyEncrypt",
				true);

		numpadCancelEnabled = intent.getBooleanExtra("mTK_NumpadUseCancelBtn",
				false);

		this.alertTitle = intent
				.getStringExtra("mTK_alertdialog_title");

		disableButtonEffect = intent.getBooleanExtra("mTK_DisableButtonEffect",
				false);
		// These heights and the custom-dummy flag are static fields on TransKeyActivity, so they
		// affect every keypad built afterwards in the process.
		TransKeyActivity.qwertyHeight = intent.getFloatExtra("mTK_qwerty_height", 0.0F);
		TransKeyActivity.numberHeight = intent.getFloatExtra("mTK_number_height", 0.0F);
		TransKeyActivity.useCustomDummy = intent.getBooleanExtra("mTK_use_custom_dummy", false);

		this.inputState.keypadType = keyPadType;
		this.inputState.inputType = inputType;
		this.inputState.label = keyboardLabel;
		this.inputState.currentKeypadType = keyPadType;
		this.inputState.maxLength = maxLength;
		this.inputState.minLength = minLength;
		this.inputState.naviLang = naviLang;
		this.inputState.disableSymbol = disableSymbol;
		this.inputState.disableSpace = disableSpace;
		this.inputState.sequentialKey = sequencialKey;
		this.inputState.hint = customHint;
		this.inputState.hintTextSize = hintSize;
		this.inputState.maxLengthMessage = customMaxLengthMessage;
		this.inputState.minLengthMessage = customMinLengthMessage;
		this.inputState.keypadMargin = margin;
		this.inputState.keypadTopMargin = topSpace;
		this.inputState.keypadHighestTopMargin = heightTopSpace;
		this.inputState.editCharReduceRate = edit_charactor_reducerate;
		this.inputState.showCursor = showCursor;
		this.inputState.disableSymbolMessage = disableSymbolMessage;
		this.inputState.playResButtonSound = playResKeySound;
		this.inputState.buttonEventListenerType = buttonListenerType;
		this.inputState.leftRightMargin = leftRightMargin;
		this.inputState.useTalkBack = enableTalkBack;
		this.inputState.supportSpeakPassword = speakPassword;
		this.inputState.useShiftOption = useShiftOption;
		this.inputState.language = langType;
		this.inputState.useClearButton = useClearButton;
		this.inputState.alertTitle = alertTitle;

		this.keypadMargin = margin;
		this.keypadTopMargin = topSpace;
		this.keypadHighestTopMargin = heightTopSpace;

		this.talkBackEnabled = enableTalkBack;

		this.clearButtonEnabled = useClearButton;

		this.supportSpeakPassword = speakPassword;

		// The clear button's click is routed to onClick, which clears input only when
		// actionListener is set.
		if (this.clearButton != null)
			clearButton.setOnClickListener(this);

		// Without a clear button, it is removed from layout and the scroll view gets 8 dp side
		// margins in its place.
		if (clearButtonEnabled == false) {
			if (clearButton != null) {
				clearButton.setVisibility(View.GONE);
			}

			ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) scrollView
					.getLayoutParams();
			int i = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
					8.0F, context.getResources().getDisplayMetrics());

			p.setMargins(i, 0, i, 0);

		}

		// Starts the session empty, dropping any row views and cipher data left from an earlier
		// init.
		ClearAllData();

		if (this.inputState.hintTextSize > 0)
			this.inputField.setTextSize(TypedValue.COMPLEX_UNIT_SP,
					inputState.hintTextSize);

		// Any text already in the EditText is deleted, because typed characters are shown only in
		// the input row.
		Editable inputValue = this.inputField.getText();
		int inputValueLength = inputValue.length();
		if (inputValueLength > 0) {
			inputValue.delete(0, inputValueLength);
		}

		// Redraws existing input: dot slots for the masked type, or images decrypted back from the
		// cipher data for the other types.
		if (inputState.dummyData.length() > 0) {
			int type = inputState.inputType;
			if (type != 0 && type != 2 && type != 4 && type != 3) {
				addMaskSlots();
			} else {
				rebuildFromCipher();
			}
		}

		if (keypad != null) {
			keypad.setVisibility(View.INVISIBLE);
		}

		// The container stays hidden until showKeypad makes it visible.
		if (container != null) {
			container.setVisibility(View.INVISIBLE);
		}

		// The SoundPool is created only when the bundled key sound is enabled.
		if (inputState.playResButtonSound) {
			initSounds(context);
		}
	}

	// slides the view up into sight
	@SuppressLint("NewApi")
	private void animateSlideOut(final ViewGroup container) {
		// Runs only when animation is enabled and not suppressed. It moves the container up from
		// one full height below to its resting place over 300 ms.
		if (useAnimation == false)
			return;

		if (animationSuppressed == true) {
			return;
		}

		AnimationSet set = new AnimationSet(true);

		Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0,
				Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1,
				Animation.RELATIVE_TO_SELF, 0);

		animation.setDuration(300);
		set.addAnimation(animation);

		container.startAnimation(set);
	}

	/**
	 * Plays the bundled sound at full volume with no loop and normal rate, but only when it is
	 * enabled and actually loaded.
	 */
	private void playResourceSound(KeyButton key) {
		if (inputState.playResButtonSound) {
			if (Global.debug) {
				Log.d(Utils.decodeString(""), //$NON-NLS-1$
						KeyedHashUtils.decodeString("")); //$NON-NLS-1$
			}

			if (soundId != 0) {
				soundPool.play(soundId, 1.0F, 1.0F, 0, 0, 1.0F);
			}
		}
	}

	/**
	 * Done path. It is used both for normal completion (null message) and for cipher failures
	 * (exception message). It hides the keypad, clears the preview and clear button, and hands the
	 * filled Intent to actionListener.done.
	 */
	private void finishWithResult(String errMessage) {

		animateSlideIn(container);

		if (animationSuppressed == false) {
			container.setVisibility(View.GONE);
		}

		if (previewImage != null) {
			previewImage.setImageDrawable(null);
		}

		if (clearButton != null && clearButtonEnabled) {
			clearButton.setVisibility(View.INVISIBLE);
		}

		if (actionListener != null) {
			final Intent intent = new Intent();

			if (errMessage != null && errMessage.length() > 0) {
				intent.putExtra("mTK_error", 0); //$NON-NLS-1$
				intent.putExtra("mTK_errorMessage", errMessage); //$NON-NLS-1$
			}

			putCipherExtras(intent);

			actionListener.done(intent);
		}
	}

	/**
	 * Finds the first CursorView, removes it together with the placeholder view that addCursor put
	 * right after it, and clears that placeholder's image. It returns true only if a cursor was
	 * found.
	 */
	private boolean removeCursor(LinearLayout inputRow2) {
		int childCount = inputRow2.getChildCount();

		for (int i = 0; i < childCount;) {
			// nextView is read before anything is removed, so it is the view that followed the
			// cursor, or null when the cursor was last.
			View currentView = inputRow2.getChildAt(i++);
			View nextView = inputRow2.getChildAt(i);

			if (currentView instanceof CursorView) {
				inputRow2.removeView(currentView);
				if (Global.debug) {
					Log.d(Utils.decodeString(""), KeyedHashUtils.decodeString("")); //$NON-NLS-1$ //$NON-NLS-2$
				}

				if (nextView != null) {
					inputRow2.removeView(nextView); // Cursor Image
					((ImageView) nextView).setImageDrawable(null);
					if (Global.debug) {
						Log.d(Utils.decodeString(""), KeyedHashUtils.decodeString("")); //$NON-NLS-1$ //$NON-NLS-2$
					}
				}
				return true;
			}
		}
		return false;

	}

	/**
	 * Scrolls the horizontal row fully right so the newest character stays visible.
	 */
	final void scrollToEnd() {
		scrollView.fullScroll(View.FOCUS_RIGHT);
	}

	/**
	 * Rebuilds the input row from the stored cipher data. Each 16-byte block is decrypted into a
	 * keypad type and key index, mapped through the KeypadView code tables to a character, and
	 * turned into a drawable name.
	 */
	private void rebuildFromCipher() {

		// One 16-byte buffer is reused for every block copied out of cipherData.
		byte[] inputData = new byte[16];
		if (inputState.inputLength > 0) {
			for (int i = 0; i < inputState.inputLength; i++) {
				int imgId = 0;
				int inputType = inputState.inputType;
				// input types 2 and 3 only show the last key; the others show every key
				if ((inputType != 2 && inputType != 3) || i == inputState.inputLength - 1) {

					byte[] bCipher = null;

					System.arraycopy(inputState.cipherData, i * 16, inputData, 0, 16);
					bCipher = cipher.decryptData(inputData, 16);

					// This undoes the +1 offsets applied in handleKeyInput. Bytes 6 and 13 give
					// keypad type 5 and index 12, and type values with no table fall back to code
					// 0.
					int row = bCipher[0] - 1;
					int col = bCipher[1] - 1;

					int code = 0;

					switch (row) {

					case 4:
						code = KeypadView.numberKeyCodes[col];
						break;

					case 5:
						code = KeypadView.qwertyKeyCodes[col];
						break;

					case 6:
						code = KeypadView.qwertyShiftKeyCodes[col];
						break;

					case 7:
						code = KeypadView.secondKeyCodes[col];
						break;

					case 8:
						code = KeypadView.secondShiftKeyCodes[col];
						break;

					case 9:
						code = KeypadView.symbolKeyCodes[col];
						break;

					default:
						code = 0;
						break;
					}

					// The table entry is decoded with DEC_WORD to get the character, which only
					// selects the image name.
					int ch = (char) TransKeyCipher.DEC_WORD(code);

					// Letters use their alphabet position; for example, 'c' gives prefix 0 plus
					// "2" and 'C' gives prefix 1 plus "2". Digits use the key index rather than
					// the digit value.
					if (Character.isLowerCase((char) ch)) {
						ch -= 'a';
						currentKeyName = keyNamePrefixes[0] + ch;
					} else if (Character.isUpperCase((char) ch)) {
						ch -= 'A';
						currentKeyName = keyNamePrefixes[1] + ch;
					} else if (Character.isDigit((char) ch)) {
						currentKeyName = keyNamePrefixes[2] + col;
					} else if (Character.isWhitespace((char) ch)) {
						currentKeyName = KeyedHashUtils.decodeString(""); //$NON-NLS-1$
					} else {
						// Other symbols at indexes 10 to 20 use prefix 2. From index 21 up, 11 is
						// subtracted; for example, index 25 becomes prefix 3 plus "14", and
						// indexes below 10 keep their value.
						if (col >= 10 && col < 21) {
							currentKeyName = keyNamePrefixes[2] + col;
						} else {
							if (col >= 21) {
								col -= 11;
							}
							currentKeyName = keyNamePrefixes[3] + col;
						}
					}

					imgId = this.context
							.getResources()
							.getIdentifier(
									currentKeyName,
									Utils.decodeString(""), this.context.getPackageName()); //$NON-NLS-1$
				} else {
					// Blocks that are not shown in the clear are not decrypted; they simply get
					// the password image.
					imgId = this.context.getResources().getIdentifier(
							inputPasswordResName, Utils.decodeString(""), this.context.getPackageName()); //$NON-NLS-1$
				}

				Drawable image = this.context.getResources()
						.getDrawable(imgId);
				ImageView imageView_Key = new DrawImageView(this, context);

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					param.topMargin = 7;
					imageView_Key.setLayoutParams(param);
				}

				// Restored images are sized by editCharReduceRate and scaleRate only, without the
				// field-height refit that addKeyImageView applies.
				if (inputState.editCharReduceRate > 0) {
					int imgWidth = (int) (image.getIntrinsicWidth()
							* (100 - inputState.editCharReduceRate) / 100.f * scaleRate);
					int imgHeight = (int) (image.getIntrinsicHeight()
							* (100 - inputState.editCharReduceRate) / 100.f * scaleRate);

					imageView_Key.setLayoutParams(new LinearLayout.LayoutParams(
							imgWidth, imgHeight));
				}

				imageView_Key.setImageDrawable(image);
				inputRow.addView(imageView_Key);

				// custom image
				if (previewImage != null) {
					int custImgId = this.context.getResources().getIdentifier(
							new StringBuilder().append(navImagePrefix)
									.append(currentKeyName).toString(),
							Utils.decodeString(""), this.context.getPackageName()); //$NON-NLS-1$

					Drawable previewImgdrawable = this.context.getResources()
							.getDrawable(custImgId);

					previewImage.setImageDrawable(previewImgdrawable);
					previewImage.setFocusable(false);
				}
			}
		}
	}

	/**
	 * Computes windowTopOffset once from the decor view's visible frame. onDrawPopup calls it
	 * before the first popup, when the window layout exists.
	 */
	private void computeWindowOffset() {
		if (windowOffsetComputed)
			return;

		windowOffsetComputed = true;

		Rect rect = new Rect();
		View view = window.getDecorView();
		view.getWindowVisibleDisplayFrame(rect);
		int titleBarHeight = rect.top;
		// When the visible frame starts away from the left edge and its top exceeds 50 pixels, no
		// offset is used. For example, top 75 and left 0 gives 75, top 75 and left 10 gives 0, and
		// top 40 and left 10 gives 40.
		if (rect.left != 0) {
			if (titleBarHeight > 50) {
				windowTopOffset = 0;
			} else {
				windowTopOffset = titleBarHeight;
			}
		} else {
			windowTopOffset = titleBarHeight;
		}
	}

	// replaces the last entered key image with the password image
	final void showCursor() {

		// Only input types 2, 3 and 4 mask the last key. Every type still ends by hiding popups.
		int inputType = inputState.inputType;

		if (inputType == 2 || inputType == 3 || inputType == 4) {

			boolean hasCursor = false;

			// The cursor pair is taken off first so the last child is the key image. Whether it
			// existed is remembered so it is only restored when it had been present.
			if (inputState.showCursor) {
				hasCursor = removeCursor(inputRow);
			}

			int count = inputRow.getChildCount();

			if (count > 0) {
				if (inputState.inputType != 4 || count >= 1) {
					inputRow.removeViewAt(count - 1);
				}

				int imgId = this.context.getResources().getIdentifier(
						inputPasswordResName, KeyedHashUtils.decodeString(""),
						this.context.getPackageName()); //$NON-NLS-1$

				Drawable image = this.context.getResources().getDrawable(imgId);

				ImageView imageView_Key = new PasswordSlotView(this, context);

				if (inputState.editCharReduceRate > 0) {
					int imgWidth = (int) (image.getIntrinsicWidth()
							* (100 - inputState.editCharReduceRate) / 100.f * scaleRate);
					int imgHeight = (int) (image.getIntrinsicHeight()
							* (100 - inputState.editCharReduceRate) / 100.f * scaleRate);

					float fieldHeight = inputField.getHeight();
					float scaledHeight = imgHeight;
					if (scaledHeight > fieldHeight) {
						float ratio = (float) ((double) fieldHeight * 0.75 / (double) imgHeight);
						imgWidth = (int) (imgWidth * ratio);
						imgHeight = (int) (ratio * scaledHeight);
					}
					imageView_Key.setLayoutParams(new LinearLayout.LayoutParams(
							imgWidth, imgHeight));
				}

				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.CUPCAKE) {
					LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

					param.topMargin = 7;
					imageView_Key.setLayoutParams(param);
				}

				imageView_Key.setImageDrawable(image);

				// Type 4 inserts the mask at index count - 1, which after the removal above is the
				// end of the row.
				if (inputState.inputType == 4) {
					if (count >= 1) {
						inputRow.addView(imageView_Key, count - 1);
					}

				} else {
					inputRow.addView(imageView_Key);
				}

				if (inputState.showCursor && hasCursor) {
					addCursor(inputRow, context);
				}
			}
		}

		hideAllKeys();
	}

	/**
	 * Appends one DotTextView for a masked character, with text size reduced by editCharReduceRate
	 * and scaled, keeping the cursor pair last. It then hides popups and reschedules hideRunnable
	 * unless hideImmediately is set or the type is 4.
	 */
	private void addMaskDot(KeyButton key) {
		if (inputState.showCursor) {
			removeCursor(inputRow);
		}

		TextView textView = new DotTextView(this, context);

		textView.setText(""); //$NON-NLS-1$

		textView.setTextColor(Color.BLACK);
		float textSize = inputField.getTextSize();

		int reduceRate = inputState.editCharReduceRate;
		textView.setTextSize(reduceRate > 0 ? textSize * (100 - reduceRate) / 100.f * scaleRate : textSize);

		int spacing = (int) (density * 3);

		LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		param.rightMargin = spacing;

		textView.setLayoutParams(param);

		inputRow.addView(textView);

		int imgId = this.context.getResources().getIdentifier(
				"transkey_input_password", KeyedHashUtils.decodeString(""), this.context.getPackageName()); //$NON-NLS-1$

		Drawable image = this.context.getResources().getDrawable(imgId);

		if (previewImage != null) {
			previewImage.setImageDrawable(image);
			previewImage.setFocusable(false);
		}

		if (inputState.showCursor) {
			addCursor(inputRow, this.context);
		}

		hideAllKeys();

		if (inputState.hideImmediately == false) {
			handler.removeCallbacks(hideRunnable);
			if (inputState.inputType != 4) {
				handler.postDelayed(hideRunnable, hideDelaySeconds * 1000);
			}
		}

	}

	/**
	 * Public delete. It removes the last character and reports input(1) with a decremented index
	 * when actionListenerEx is set.
	 */
	public void BackSpace() {
		deleteLastChar();

		if (actionListenerEx != null) {
			currentIndex--;
			actionListenerEx.input(1);
		}
	}

	/**
	 * Resets the session: it removes and recycles all row views (including any cursor pair), nulls
	 * the cipher data, zeroes the length, empties dummyData and refreshes the hint and clear
	 * button. The secure key is kept.
	 */
	public void ClearAllData() {
		if (inputRow.getChildCount() > 0) {
			inputRow.removeAllViews();
			recycleView(inputRow);
		}

		inputState.cipherData = null;
		inputState.inputLength = 0;
		inputState.dummyData = ""; //$NON-NLS-1$

		updateClearButton();
	}

	/**
	 * The cursor pair is removed before the cancel result is built and the keypad hidden.
	 */
	public void cancel() {
		if (inputState.showCursor) {
			removeCursor(inputRow);
		}
		cancelWithError(null);
	}

	/**
	 * Recycles the current keypad's view tree; calling it with no keypad passes null to
	 * RecycleUtils.
	 */
	public void clearKeypad() {
		recycleView(keypad);
	}

	/**
	 * Same completion rule as the done key without auto-focusing. Below a positive minLength it
	 * alerts through the dialog or callback and stays open; otherwise it finishes with the cipher
	 * result.
	 */
	public void done() {
		if (inputState.minLength > 0 && inputState.inputLength < inputState.minLength) {
			if (useCustomMinAlert == false) {
				showErrorDialog();
			}

			else {
				if (callbackListener != null) {
					callbackListener.minTextSizeCallback();
				}
			}
		} else {
			animateSlideIn(container);
			if (inputState.showCursor) {
				removeCursor(inputRow);
			}
			finishWithResult(null);
		}
		// A throwaway KeyButton with code -5 is used only to play the bundled sound.
		playResourceSound(new KeyButton(context, -5));
	}

	/**
	 * Ends the session from outside: the shift lock is reset, the cursor is removed, and either
	 * the done or the cancel path runs. Keypad rearranging is switched back on afterwards whatever
	 * setReArrangeKeapad chose.
	 */
	public void finishTransKey(boolean isDone) {
		shiftToggled = false;

		if (inputState.showCursor) {
			removeCursor(inputRow);
		}
		updateClearButton();

		if (isDone) {
			finishWithResult(null);
		} else {
			cancelWithError(null);
		}

		Utils.setReArrangeKeypad(context, true);
	}

	/**
	 * Derives a 16-byte key from the seed through Pbkdf2 with an empty salt and 1024 iterations.
	 */
	public byte[] generateKey(byte[] seed) throws GeneralSecurityException {
		return Pbkdf2.deriveKey(Utils.decodeString(""), seed, new byte[] {}, 1024,
				16);
	}

	/**
	 * Derives a 16-byte key using the caller's salt and iteration count. readIntentOptions
	 * defaults that count to 0 when the extra is absent.
	 */
	public byte[] generateKey(byte[] seed, byte[] salt, int numIterations)
			throws GeneralSecurityException {
		return Pbkdf2.deriveKey(Utils.decodeString(""), seed, salt, numIterations, //$NON-NLS-1$
				16);
	}

	/**
	 * Returns the hex cipher text, or null when nothing has been typed.
	 */
	public String getCipherData() {
		return inputState.dummyData.length() > 0 ? TransKeyCipher.asHexString(inputState.cipherData) : null;
	}

	// Get Format (SEED + KEY)
	public String getCipherDataEx() {
		// Returns the keyed hash of the lowercased hex cipher text followed by that text, or null
		// with no input. No padding blocks are added.
		StringBuffer strData = null;

		if (inputState.dummyData.length() > 0) {

			String mTK_cipherDataString = TransKeyCipher
					.asHexString(inputState.cipherData);

			byte[] seedKey = cipher.getSecureKey();
			String strSeedHmac = TransKeyCipher.asHexString(KeyedHashUtils
					.hash(mTK_cipherDataString.toLowerCase(), seedKey, 16));

			strData = new StringBuffer();
			strData.append(strSeedHmac);
			strData.append(mTK_cipherDataString);
		}
		if (strData != null) {
			return strData.toString();
		} else {
			return null;
		}
	}

	// Get Format (SEED + KEY)
	public String getCipherDataExWithPadding() {

		// Unlike the other getters, this returns an empty string rather than null when nothing has
		// been typed.
		StringBuffer strData = new StringBuffer();

		if (inputState.dummyData.length() > 0) {

			StringBuffer mTK_cipherDataString = new StringBuffer();

			mTK_cipherDataString.append(TransKeyCipher
					.asHexString(inputState.cipherData));

			byte[] seedKey = cipher.getSecureKey();

			// Padding matches putCipherExtras, adding one encrypted filler block per unused slot
			// up to maxLength. For example, 4 keys with maxLength 8 add 4 blocks.
			if (inputState.inputLength > 0 && inputState.inputLength < inputState.maxLength) {

				int lenDiff = inputState.maxLength - inputState.inputLength;

				for (int i = 0; i < lenDiff; i++) {

					byte[] bytePad = new byte[16];

					bytePad[0] = 0x00;
					bytePad[1] = 0x00;

					// These filler blocks always get random bytes 2 to 15, whatever sameKeyEncrypt
					// says.
					SecureRandom random;
					try {
						random = SecureRandom
								.getInstance(Utils.decodeString(""));

						byte randomKey[] = new byte[16 - 2];

						random.nextBytes(randomKey);
						System.arraycopy(randomKey, 0, bytePad, 2,
								randomKey.length);

					} catch (NoSuchAlgorithmException e) {
						SecureRandom fallbackRandom = new SecureRandom();
						byte randomKey[] = new byte[16 - 2];
						fallbackRandom.nextBytes(randomKey);
						System.arraycopy(randomKey, 0, bytePad, 2,
								randomKey.length);
						e.printStackTrace();
					}

					byte[] Padding_data = cipher.encryptData(bytePad, 16);

					mTK_cipherDataString.append(Utils
							.byteArrayToHex(Padding_data));
				}
			}

			String strSeedHmac = TransKeyCipher.asHexString(KeyedHashUtils
					.hash(mTK_cipherDataString.toString().toLowerCase(),
							seedKey, 16));

			strData.append(strSeedHmac);
			strData.append(mTK_cipherDataString);

		}
		return strData.toString();
	}

	/**
	 * Returns the index maintained by key input, clears and BackSpace.
	 */
	public int getCurrentIdx() {
		return currentIndex;
	}

	/**
	 * Height of the current keypad's inner container. It needs a keypad to have been built by
	 * showKeypad.
	 */
	public int getCurrentKeypadHeight() {
		return keypad.keypadContainer.getHeight();
	}

	public int getInputLength() {
		return inputState.inputLength;
	}

	public byte[] getSecureKey() {
		return cipher.getSecureKey();
	}

	/**
	 * Binds the views by id from the Activity, then reads the Intent options. The row, scroll view
	 * and field must be found, because readIntentOptions and the content descriptions dereference
	 * them.
	 */
	public void init(Intent intent, int container, int inputField,
			int scrollView, int inputRow, int clearButton, int popupLayer) {

		this.container = (FrameLayout) ((Activity) context)
				.findViewById(container);
		this.inputField = (EditText) ((Activity) context).findViewById(inputField);

		this.inputRow = (LinearLayout) ((Activity) context)
				.findViewById(inputRow);
		this.inputRow
				.setContentDescription(KeyedHashUtils.decodeString("")); //$NON-NLS-1$

		this.scrollView = (HorizontalScrollView) ((Activity) context)
				.findViewById(scrollView);
		this.scrollView.setContentDescription(Utils.decodeString("")); //$NON-NLS-1$

		this.popupLayer = (RelativeLayout) ((Activity) context)
				.findViewById(popupLayer);
		this.clearButton = (ImageButton) ((Activity) context)
				.findViewById(clearButton);

		// Options are read only after all views are bound, because readIntentOptions clears
		// inputRow, edits inputField and may adjust scrollView margins.
		readIntentOptions(intent);

		// With capture prevention on API level 14 and up, FLAG_SECURE is set on the Activity
		// window, which stops screenshots and display on non-secure screens.
		if (this.preventCapture == true) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((Activity) context).getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}

			if (Global.debug) {
				Log.i(LOG_TAG, KeyedHashUtils.decodeString("")); //$NON-NLS-1$
			}

		} else {
			if (Global.debug) {
				Log.i(LOG_TAG, Utils.decodeString("")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Same as the id overload above, but it also binds the preview ImageView that shows key images
	 * and masks.
	 */
	public void init(Intent intent, int container, int inputField,
			int scrollView, int inputRow, int clearButton, int popupLayer,
			int previewImage) {

		this.container = (FrameLayout) ((Activity) context)
				.findViewById(container);
		this.inputField = (EditText) ((Activity) context).findViewById(inputField);

		this.inputRow = (LinearLayout) ((Activity) context)
				.findViewById(inputRow);
		this.inputRow
				.setContentDescription(KeyedHashUtils.decodeString("")); //$NON-NLS-1$

		this.scrollView = (HorizontalScrollView) ((Activity) context)
				.findViewById(scrollView);
		this.scrollView.setContentDescription(Utils.decodeString("")); //$NON-NLS-1$

		this.popupLayer = (RelativeLayout) ((Activity) context)
				.findViewById(popupLayer);
		this.clearButton = (ImageButton) ((Activity) context)
				.findViewById(clearButton);
		this.previewImage = (ImageView) ((Activity) context)
				.findViewById(previewImage);

		readIntentOptions(intent);

		if (this.preventCapture == true) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((Activity) context).getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}

			if (Global.debug) {
				Log.i(LOG_TAG, KeyedHashUtils.decodeString("")); //$NON-NLS-1$
			}

		} else {
			if (Global.debug) {
				Log.i(LOG_TAG, Utils.decodeString("")); //$NON-NLS-1$
			}
		}

	}

	/**
	 * Overload taking view objects directly. previewImage keeps whatever value it already had,
	 * which is null on a fresh instance.
	 */
	public void init(Intent intent, FrameLayout container, EditText inputField,
			HorizontalScrollView scrollView, LinearLayout inputRow,
			ImageButton clearButton, RelativeLayout popupLayer) {

		this.container = container;
		this.inputField = inputField;
		this.inputRow = inputRow;
		this.inputRow
				.setContentDescription(KeyedHashUtils.decodeString("")); //$NON-NLS-1$
		this.scrollView = scrollView;
		this.scrollView.setContentDescription(Utils.decodeString("")); //$NON-NLS-1$
		this.popupLayer = popupLayer;
		this.clearButton = clearButton;

		readIntentOptions(intent);

		if (this.preventCapture == true) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((Activity) context).getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}

			if (Global.debug) {
				Log.i(LOG_TAG, KeyedHashUtils.decodeString("")); //$NON-NLS-1$
			}

		} else {
			if (Global.debug) {
				Log.i(LOG_TAG, Utils.decodeString("")); //$NON-NLS-1$
			}
		}

	}

	/**
	 * View-object overload that also sets the preview ImageView.
	 */
	public void init(Intent intent, FrameLayout container, EditText inputField,
			HorizontalScrollView scrollView, LinearLayout inputRow,
			ImageButton clearButton, RelativeLayout popupLayer,
			ImageView previewImage) {

		this.container = container;
		this.inputField = inputField;
		this.inputRow = inputRow;
		this.inputRow
				.setContentDescription(KeyedHashUtils.decodeString("")); //$NON-NLS-1$
		this.scrollView = scrollView;
		this.scrollView.setContentDescription(Utils.decodeString("")); //$NON-NLS-1$
		this.popupLayer = popupLayer;
		this.clearButton = clearButton;
		this.previewImage = previewImage;

		readIntentOptions(intent);

		if (this.preventCapture == true) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				((Activity) context).getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_SECURE,
						WindowManager.LayoutParams.FLAG_SECURE);
			}

			if (Global.debug) {
				Log.i(LOG_TAG, KeyedHashUtils.decodeString("")); //$NON-NLS-1$
			}

		} else {
			if (Global.debug) {
				Log.i(LOG_TAG, Utils.decodeString("")); //$NON-NLS-1$
			}
		}
	}

	/**
	 * Reports the current keypad's isShown, or false before any keypad has been built.
	 */
	public boolean isShown() {

		if (this.keypad != null) {
			return this.keypad.isShown();
		} else {
			return false;
		}

	}

	/**
	 * Handles the clear button. It runs only when an action listener is set, and it clears input,
	 * cancels the toast and the pending hideRunnable, restores the cursor, and reports input(2)
	 * with an incremented index.
	 */
	@Override
	public void onClick(View v) {
		if (actionListener != null && clearButton != null && v.getId() == clearButton.getId()) {

			if (previewImage != null) {
				previewImage.setImageDrawable(null);
			}

			if (toast != null) {
				toast.cancel();
			}
			handler.removeCallbacks(hideRunnable);
			ClearAllData();

			resumeCursor();

			updateClearButton();

			if (actionListenerEx != null) {
				currentIndex++;
				actionListenerEx.input(2);
			}
		}
	}

	/**
	 * Called by KeypadView when a key is pressed so its preview can be drawn.
	 */
	@Override
	public void onDrawPopup(KeyButton key) {

		// Old previews are hidden before the null and full checks, so a refused or null key leaves
		// nothing on screen.
		computeWindowOffset();
		hideAllKeys();

		if (key == null)
			return;

		// No preview is shown once the input is full, matching handleKeyInput, which refuses the
		// key.
		if (inputState.maxLength <= inputState.inputLength)
			return;

		int keyCode = key.keyCode;

		currentKeyName = ITranskeyCommon.keyLabel(keypad.keypadType, keyCode);

		int previewSymbolResId = resources.getIdentifier(currentKeyName,
				Utils.decodeString(""), context.getPackageName()); //$NON-NLS-1$

		showPopupKey(previewSymbolResId, key);
	}

	/**
	 * Dispatches key codes. -8 deletes, -6 is shift, -5 is done, -10 cancels, -1 switches layout
	 * pairs, -2 opens symbols, and -3 returns from symbols; every other code is passed to
	 * handleKeyInput. Sound, the clear button and auto-finish run afterwards, except for -5 and
	 * -10, which return early.
	 */
	@Override
	public void onKey(KeyButton key) {

		int keyCode = key.keyCode;
		if (keyCode == -8) {
			deleteLastChar();

			if (actionListenerEx != null) {
				actionListenerEx.input(1);
			}
		} else if (keyCode == -6) {
			toggleShift();
		} else if (keyCode == -5) {

			// With auto-focusing, the done key clears the input and stays open instead of
			// finishing.
			if (bUseAutoFocusing == true) {
				if (previewImage != null) {
					previewImage.setImageDrawable(null);
				}

				if (toast != null) {
					toast.cancel();
				}
				handler.removeCallbacks(hideRunnable);
				ClearAllData();

				resumeCursor();

				updateClearButton();

				if (actionListenerEx != null) {
					currentIndex++;
					actionListenerEx.input(2);
				}
			}

			else {

				// Without auto-focusing, done finishes only once a positive minLength has been
				// met; below it, the dialog or callback is shown and the keypad stays open.
				if (inputState.minLength > 0 && inputState.inputLength < inputState.minLength) {
					if (useCustomMinAlert == false) {
						showErrorDialog();
					} else {
						if (callbackListener != null) {
							callbackListener.minTextSizeCallback();
						}
					}
				}

				else {
					animateSlideIn(container);

					if (inputState.showCursor) {
						removeCursor(inputRow);
					}

					finishWithResult(null);
				}
			}
			playResourceSound(key);
			return;
		} else if (keyCode == -10) {
			if (inputState.showCursor) {
				removeCursor(inputRow);
			}
			cancelWithError(null);
			return;
		} else if (keyCode == -1) {
			// The -1 key marks the press so the next KeypadView is built with it. With sequential
			// keys, it swaps between the 5 and 6 pair and the 7 and 8 pair; otherwise it rebuilds
			// the current type.
			shiftPressed = true;

			if (inputState.sequentialKey) {
				switch (keypad.keypadType) {
				case 5:
				case 6:
					changeKeypad(7);
					break;
				case 7:
				case 8:
					changeKeypad(5);
					break;
				default:
					break;
				}
			} else {
				changeKeypad(keypad.keypadType);
			}

		} else if (keyCode == -2) {
			// The type in use is saved before the symbol keypad opens, so -3 can return to it.
			// Pressing the key on the symbol keypad itself does nothing.
			if (!inputState.disableSymbol) {
				int keyboardType = keypad.keypadType;
				if (keyboardType != 9) {
					inputState.previousKeypadType = keyboardType;
					changeKeypad(9);
				}
			} else {
				String format2 = KeyedHashUtils.decodeString(""); //$NON-NLS-1$
				if (inputState.disableSymbolMessage != null && inputState.disableSymbolMessage.length() > 0) {
					format2 = inputState.disableSymbolMessage;
				}

				String btnOK = Utils.decodeString(""); //$NON-NLS-1$

				switch (inputState.language) {
				case 0:
					btnOK = Utils.decodeString(""); //$NON-NLS-1$
					break;
				case 1:
					break;
				case 2:
					btnOK = KeyedHashUtils.decodeString(""); //$NON-NLS-1$
					break;
				}

				if (alertTitle != null && alertTitle.length() > 0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context).setTitle(alertTitle).setMessage(format2);
					builder.setPositiveButton(btnOK,
							new TitledHintDismissListener(this)).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							context).setTitle(format2);
					builder.setPositiveButton(btnOK, new HintDismissListener(
							this)).show();
				}
			}
		} else if (keyCode != -3) {
			// The -4 key is dropped entirely when disableSpace is set, skipping sound and
			// clear-button updates.
			if (inputState.disableSpace && keyCode == -4) {
				return;
			}

			if (handleKeyInput(key)) {
				if (actionListenerEx != null) {
					currentIndex++;
					actionListenerEx.input(0);
				}
			}
		} else {
			// A previous type of 0 means symbols were never opened from a recorded keypad, so -3
			// falls back to type 5.
			if (inputState.previousKeypadType == 0) {
				inputState.previousKeypadType = 5;
			}
			changeKeypad(inputState.previousKeypadType);
		}

		playResourceSound(key);

		updateClearButton();

		// With auto-focusing, filling the last allowed slot finishes the session at once with the
		// cipher result.
		if (bUseAutoFocusing == true) {
			if (inputState.maxLength == inputState.inputLength) {
				animateSlideIn(container);

				if (inputState.showCursor) {
					removeCursor(inputRow);
				}

				finishWithResult(null);
			}
		}
	}

	/**
	 * Removes the cursor pair when cursors are enabled; resumeCursor adds it back.
	 */
	public void pauseCursor() {

		if (inputState.showCursor) {
			removeCursor(inputRow);
		}

	}

	/**
	 * Appends a cursor pair when cursors are enabled. Calling it twice without pauseCursor leaves
	 * two pairs in the row.
	 */
	public void resumeCursor() {
		if (inputState.showCursor) {
			addCursor(inputRow, context);
		}

	}

	/**
	 * A null or empty prefix selects the default preview images. Otherwise the prefix, followed by
	 * a decoded suffix, is put in front of each key name in addKeyImageView and rebuildFromCipher.
	 */
	public void setCustumNaviImagePrefix(String customPrefix) {

		if (customPrefix == null || customPrefix.length() == 0) {
			navImagePrefix = ""; //$NON-NLS-1$
		} else {
			navImagePrefix = new StringBuilder()
					.append(customPrefix)
					.append(KeyedHashUtils.decodeString(""))
					.toString(); //$NON-NLS-1$
		}

	}

	/**
	 * The stored height shifts popups down in showPopupKey and disables number-keypad previews
	 * while non-zero.
	 */
	public void setHeightOnKeypress(int height) {
		if (Global.debug) {
			Log.d(Utils.decodeString(""), KeyedHashUtils.decodeString("") + height //$NON-NLS-1$ //$NON-NLS-2$
					+ Utils.decodeString("") + this); //$NON-NLS-1$
		}

		heightOnKeypress = height;
	}

	/**
	 * Replaces the hint and max-length message, then refreshes the hint display and clear button
	 * straight away.
	 */
	public void setOption(String strHint, String strMessage) {
		inputState.hint = strHint;
		inputState.maxLengthMessage = strMessage;
		updateClearButton();
	}

	/**
	 * Stores the setting for later changeKeypad calls and applies it to Utils immediately.
	 */
	public void setReArrangeKeapad(boolean enabled) {
		this.reArrangeKeypad = enabled;
		Utils.setReArrangeKeypad(context, enabled);
	}

	/**
	 * Replaces the cipher key. Blocks already stored were encrypted with the old key, so this is
	 * only consistent before any input.
	 */
	public void setSecureKey(byte[] secureKey) {
		cipher.setSecureKey(secureKey);
	}

	/**
	 * The listener receives done and cancel Intents; onClick also requires it before clearing.
	 */
	public void setTransKeyListener(ITransKeyActionListener actionListener) {
		this.actionListener = actionListener;
	}

	public void setTransKeyListenerCallback(
			ITransKeyCallbackListener callbackListener) {

		this.callbackListener = callbackListener;

	}

	public void setTransKeyListenerEx(ITransKeyActionListenerEx actionListenerEx) {
		this.actionListenerEx = actionListenerEx;
	}

	/**
	 * Opens the keypad for a fresh session. It ensures a secure key exists, slides and shows the
	 * container, clears all input, builds the keypad, restores the cursor and refreshes the hint
	 * and space key.
	 */
	@SuppressLint("NewApi")
	public void showKeypad(int keypadType) {

		this.keypadMode = keypadType;

		// A key is generated here only when none is set or it is empty, so a key supplied through
		// the Intent or setSecureKey is kept.
		byte[] seedKey = cipher.getSecureKey();

		if (seedKey == null || seedKey.length == 0) {
			cipher.generateSecureKey();
		}

		animateSlideOut(container);

		if (container != null) {
			container.setVisibility(View.VISIBLE);
		}

		if (keypad != null) {
			keypad.setVisibility(View.VISIBLE);
		}

		// Input is cleared before the keypad is built, so every showKeypad call starts with no
		// stored blocks.
		ClearAllData();
		changeKeypad(keypadType);
		resumeCursor();
		updateClearButton();

	}

	/**
	 * Same as showKeypad(int), but it also seeds currentIndex with initialIndex.
	 */
	@SuppressLint("NewApi")
	public void showKeypad(int keypadType, int initialIndex) {

		this.keypadMode = keypadType;
		this.currentIndex = initialIndex;

		byte[] seedKey = cipher.getSecureKey();

		if (seedKey == null || seedKey.length == 0) {
			cipher.generateSecureKey();
		}

		animateSlideOut(container);

		if (container != null) {
			container.setVisibility(View.VISIBLE);
		}

		if (keypad != null) {
			keypad.setVisibility(View.VISIBLE);
		}

		ClearAllData();
		changeKeypad(keypadType);
		resumeCursor();

		updateClearButton();
	}

	/**
	 * Rebuilds the visible keypad after a configuration change without clearing the typed input.
	 */
	@SuppressLint("NewApi")
	public void showKeypad_changeOrientation() {

		// Setting forceRebuild makes the cached views rebuild on this switch or the next one. The
		// flag is set even when the keypad is not shown.
		forceRebuild = Boolean.TRUE;

		if (this.isShown()) {
			byte[] seedKey = cipher.getSecureKey();

			if (seedKey == null || seedKey.length == 0) {
				cipher.generateSecureKey();
			}

			if (container != null) {
				container.setVisibility(View.VISIBLE);
			}
			changeKeypad(keypadMode);

			updateClearButton();
		}
	}

	/**
	 * Expects an even-length hex string and turns each pair into one byte, high digit first. For
	 * example, "0aff" becomes 0x0A and 0xFF; an odd length throws when the last pair is read.
	 */
	public byte[] toByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character
					.digit(s.charAt(i + 1), 16));
		}
		return data;
	}
}
