/*
 * A masked text field that takes its input from an on-screen secure keypad instead of the system
 * keyboard. The init(ESEditTextParams) method builds the view's own text row (a TextView and a
 * blinking caret View), a keypad view matching the configured type, and a SecureKeypad that holds
 * the actual input. The keypad is attached into a target ViewGroup that is looked up by id in the
 * hosting Activity. Keypad events arrive through the watcher: each letter is shown briefly and
 * then masked, length changes remask the field, and completion or cancel hide the target and
 * notify OnKeypadListener. init must run before nearly any other method, because they dereference
 * the views, params, keypad or secureKeypad it creates. Gaining focus or a touch shows the keypad,
 * and losing focus hides it.
 */
package kr.co.zalvevik.eversafe.keypad.widget;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import kr.co.zalvevik.eversafe.keypad.R;
import kr.co.zalvevik.eversafe.keypad.SecureKeypad;
import kr.co.zalvevik.eversafe.keypad.params.ESDefaultParams;
import kr.co.zalvevik.eversafe.keypad.params.ESEditTextParams;
import kr.co.zalvevik.eversafe.keypad.params.ESKeypadParams;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESSecureKeypadResult;

public class ESEditText extends LinearLayout implements ESDefaultParams {
	private String TAG = "ESEditText";
	private final int SINGLE_LINE = 1;
	/**
	 * Set to true only by the single-argument constructor. The XML constructors leave it false, so
	 * init(Context, AttributeSet) parses attributes whenever attrs is non-null.
	 */
	private boolean initialized = false;

	private AbstractKeypadCore keypad = null;
	/**
	 * Cached lazily. When it is null, getTargetLayout resolves it from targetId in the hosting
	 * Activity.
	 */
	private ViewGroup targetLayout;
	private int targetId = -1;
	
	/**
	 * Stays null unless the params enable the key magnifier and supply a layout for it.
	 */
	private FrameLayout magViewLayout = null;
	/**
	 * Used both to build the masked text and to measure one character's width in
	 * viewLastInputLetter.
	 */
	private char maskChar = '*';
	
	/**
	 * Flipped by focus changes. onCharacterKeyClicking returns it, so key presses are rejected
	 * while the field is unfocused, and it also gates whether the caret is shown.
	 */
	private boolean editable = true;
	private ESEditTextParams params = null;
	private OnKeypadListener keypadListener = null;
	
	private LinearLayout layoutInputField; // This variable is for the outline border of the input field(edittext)
	private LinearLayout layoutTextField; // This variable is for the actual input area of the edittext
	
	private View caret; // This variable is for the blinking indicator(caret) for an editable input field that has focus.
	private TextView tv;  // This variable is for the actual string that the user input.
	private View underLine; // This variable is for the underline at the bottom of the input field.

	/**
	 * Holds the real input. It is handed to keypad.showKeypad, emptied by clear(), and wrapped by
	 * getSecureKeypadResult.
	 */
	private SecureKeypad secureKeypad;
	
	AbstractKeypadCore.SecureKeypadWatcher watcher = new AbstractKeypadCore.SecureKeypadWatcher() {
		@Override
		public void onInputLetter(char inputLetter, int stringLength) {
			updateTextFieldWithChar(inputLetter, stringLength);
		}
		@Override
		public void onInputComplete(AbstractKeypadCore ksn) {
			// Listener callbacks fire only when the target layout can be resolved. The target is
			// hidden only when the keypad is not running in its own activity.
			ViewGroup target = getTargetLayout();
			if(null != target) {
			    if(params.isKeypadActivity() == false)
				    target.setVisibility(View.GONE);
				if (keypadListener != null) {
					keypadListener.secureKeypadDone(ESEditText.this);
				}
			}
		}
		@Override
		public void onInputCancel() {
		    ViewGroup target = getTargetLayout();
		    if(null != target) {
		        if(params.isKeypadActivity() == false)
		            target.setVisibility(View.GONE);
		        if(keypadListener != null)
		            keypadListener.secureKeypadCancel();
		    }
		}

		@Override
		public boolean onStringLengthChanging(int currentLength, AbstractKeypadCore ksn) {
			// Length changes are always accepted; the limit is enforced through the SecureKeypad
			// built with the max input length.
			return true;
		}

		@Override
		public void onStringLengthChanged(int currentLength, AbstractKeypadCore ksn) {
			// Remasking also updates inputLength, which stops any pending delayed reveal of an
			// older length from firing.
			updateTextFieldWithMask(currentLength);
		}
		
		/*
		 * Notifies the listener that the text length has changed.
		 * */
		@Override
		public void onStringChangedFromCoreHandler() {
			if (keypadListener != null) {
				keypadListener.secureKeypadTextLengthChanged(ESEditText.this);
			}
		}

		@Override
		public boolean onCharacterKeyClicking(char clickedCharacter, AbstractKeypadCore ksn) {
			return editable;
		}

		@Override
		public void onCharacterKeyClicked(char clickedCharacter, AbstractKeypadCore ksn) {
		}
	};
	
	/*** Constructors ***/
	public ESEditText(Context context) {
		// No layout is built here, so the caller must call init(ESEditTextParams) before the view
		// is used.
		super(context);
		this.initialized = true;
	}
	
	public ESEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public ESEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}
	
	/*** Static methods ***/
	public static int getPixelFromDp(Context context, float dp) {
		// The result is truncated by the int cast. For example, 2 dp on a density of 1.5 gives 3
		// px.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/*** Private Methods ***/
	private ViewGroup getTargetLayout() {
		if(targetLayout == null) {
			// The context must be an Activity, otherwise the cast throws ClassCastException.
			targetLayout = (ViewGroup)((Activity)this.getContext()).findViewById(targetId);
		}
		return targetLayout;
	}
	
	private void init(Context context, AttributeSet attrs) {
		if (attrs != null && !this.initialized) {
			TypedArray ta = this.getContext().obtainStyledAttributes(attrs, R.styleable.ESEditText);
			// When an attribute is absent, the max length defaults to 10 and the text size to -1.
			// The size keeps the SP unit in that case, and switches to PX otherwise because
			// getDimensionPixelSize has already converted it.
			int maxLen = ta.getInt(R.styleable.ESEditText_maxLength, 10);
			int textSize = ta.getDimensionPixelSize(R.styleable.ESEditText_textSize, -1);
			int textSizeUnit = TypedValue.COMPLEX_UNIT_SP;
			if (textSize != -1) {
				textSizeUnit = TypedValue.COMPLEX_UNIT_PX;
			}
			int targetViewId = ta.getResourceId(R.styleable.ESEditText_target, 0);
			String keypadType = ta.getString(R.styleable.ESEditText_inputType);
			String encryptMethod = ta.getString(R.styleable.ESEditText_encryptMethod);
			String encryptKeyValue = ta.getString(R.styleable.ESEditText_encryptKeyValue);
			String hintText = ta.getString(R.styleable.ESEditText_hintText);

			this.targetId = targetViewId;

			ViewGroup target = (ViewGroup)((Activity)this.getContext()).findViewById(targetViewId);
			ESKeypadParams.KeypadType type = ESKeypadParams.KeypadType.e_qwerty;
			// inputType "1" selects numeric and "2" numeric_line; any other value, or no value,
			// keeps qwerty.
			if (keypadType != null && keypadType.equals("1")) {
				type = ESKeypadParams.KeypadType.e_numeric;
			} else if (keypadType != null && keypadType.equals("2")) {
				type = ESKeypadParams.KeypadType.e_numeric_line;
			}
			
			ESKeypadParams.EncryptMethod emType = ESKeypadParams.EncryptMethod.e_default;
			// encryptMethod "12" selects SEED and "13" RSA; anything else keeps the default, and
			// no key is applied.
			if (encryptMethod != null && encryptMethod.equals("12")) {
				emType = ESKeypadParams.EncryptMethod.e_seed;
			} else if (encryptMethod != null && encryptMethod.equals("13")) {
				emType = ESKeypadParams.EncryptMethod.e_rsa;
			}

			// All values have been read into locals, so the TypedArray can be recycled before the
			// params are built.
			ta.recycle();

			// If the params are rejected, the hosting Activity is finished rather than showing an
			// unconfigured field.
			try {
				this.init(new ESEditTextParams.Builder()
							  .setKeypadType(type)
							  .setEncryptMethodWithKey(emType, encryptKeyValue)
							  .setMaxInputLength(maxLen)
							  .setTargetLayout(target)
							  .setTargetLayoutId(targetViewId)
							  .setHintText(hintText)
							  .setTextSize(textSizeUnit, textSize)
							  .build());
			} catch (ESKeypadException e) {
				e.printStackTrace();
				((Activity)context).finish();
			}
		}
	}
	
	private void updateTextField() {
		updateTextField("");
	}

    /*
     * If you've set a hint text to your view or params, this method will compare
     * and reflect the proper text on the text field.
     */
	private void updateTextField(String inputText) {
		String preFillMaskChars = params.getPreFillMaskChars();
		String hintText = params.getHintText();
		
		// The child views are re-added in each branch; their order decides whether the caret sits
		// before or after the text.
		layoutTextField.removeAllViewsInLayout();

		// Prefilled mask characters take priority over both the input and the hint. They count as
		// hint text, so the caret is placed in front of them.
		if(preFillMaskChars != null) {
			isHintText = true;
			layoutTextField.addView(caret, new LinearLayout.LayoutParams(0, 0));
			layoutTextField.addView(tv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			tv.setTextColor(Color.BLACK);
			tv.setText(preFillMaskChars);
		} else if(inputText != null && inputText.length() > 0
				|| hintText == null || hintText.length() <= 0) {
			isHintText = false;
			layoutTextField.addView(tv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			layoutTextField.addView(caret, new LinearLayout.LayoutParams(0, 0));
			tv.setTextColor(Color.BLACK);
			tv.setText(inputText);
			viewLastInputLetter();
		} else {
			// Empty input with a hint present: the hint is drawn in light grey with the caret in
			// front of it.
			isHintText = true;
			layoutTextField.addView(caret, new LinearLayout.LayoutParams(0, 0));
			layoutTextField.addView(tv, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			tv.setTextColor(Color.LTGRAY);
			tv.setText(hintText);
		}

		if (editable && caret != null) {
			// The caret is 2 dp wide and as tall as the TextView's current height, which may be 0
			// before the first layout pass.
			caret.setLayoutParams(new LinearLayout.LayoutParams(ESEditText.getPixelFromDp(getContext(), 2), tv.getHeight()));
			if(caret.getAnimation() != null)
				caret.getAnimation().startNow();
			caret.setVisibility(View.VISIBLE);
		}
	}
	
	/*
	 * This method shows the typed letter for a while, then masks it.
	 */
	private int inputLength = 0;
	private boolean isHintText = false;
	private void updateTextFieldWithChar(final char inputLetter, final int stringLength) {
		inputLength = stringLength;
		StringBuilder sb = new StringBuilder();
		// Ignores the letter if the visible text already reaches the max input length, unless the
		// hint is what is being shown.
		if(isHintText == false
				&& tv.getText().length() >= params.getMaxInputLength()) {
			return;
		}

		long delay = params.getLastCharDisplayTime();
		// A display time of zero or less masks the letter at once, without a delayed reveal.
		if(delay <= 0) {
			updateTextFieldWithMask(inputLetter, stringLength);
			return;
		}
		
		// Builds the mask for the earlier characters followed by the plain letter. For example,
		// length 3 and 'a' give "**a". While hint text is showing, only the letter is placed.
		if(isHintText == false) {
			for(int i = 0; i < stringLength - 1; i++) {
				sb.append(maskChar);
			}
		}
		
		sb.append(inputLetter);
		
		updateTextField(sb.toString());
		// The Handler posts to the current thread's looper, so the remask runs on the same thread
		// after the delay.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				updateTextFieldWithMask(inputLetter, stringLength);
			}
		}, delay);
	}
	
	/*
	 * This method masks the whole text unless the length has changed in the meantime.
	 * The characters are displayed with the '*' character.
	 */
	private void updateTextFieldWithMask(char inputLetter, int stringLength) {
		// Typing 'a' at length 3 and then 'b' at length 4 within the delay sets inputLength to 4.
		// The runnable for 3 then does nothing, and the one for 4 masks all four characters.
		if(inputLength == stringLength) {
			updateTextFieldWithMask(stringLength);
		}
	}
	
	private void updateTextFieldWithMask(int stringLength) {
		inputLength = stringLength;
		
		StringBuilder sb = new StringBuilder();
		// A length of 0 yields an empty string, which makes updateTextField show the hint if one
		// is set.
		for(int i = 0; i < stringLength; i++) {
			sb.append(maskChar);
		}
		
		updateTextField(sb.toString());
	}

	/**
	 * Kept between calls and recomputed only when both widths are positive, so otherwise the last
	 * value is reused.
	 */
	private int displayLength = 0;

	private void viewLastInputLetter() {
		// The usable width is the measured field width minus the caret width and a fixed 38
		// pixels.
		int layoutWidth = layoutTextField.getMeasuredWidth() - caret.getMeasuredWidth() - 38;
		int strWidth = (int)tv.getPaint().measureText(tv.getText().toString());
		int eachCharWidth = (int)tv.getPaint().measureText(String.valueOf(maskChar));
		String inputString = tv.getText().toString();
		
		if(layoutWidth > 0 && eachCharWidth > 0) {
			// For example, a usable width of 200 px and a mask-character width of 10 px allow 20
			// visible characters.
			displayLength = layoutWidth / eachCharWidth;
		}

		// Only the last letters that fit into the field are shown.
		if(strWidth >= layoutWidth && displayLength < inputString.length()) {
			// With 25 characters and room for 20, only the last 20 are shown, so the newest input
			// stays visible.
			tv.setText(inputString.substring(inputString.length() - displayLength, inputString.length()));
		}
	}
	
	private TextWatcher tvWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Restart the caret blinking whenever the text changes.
			if (null != caret && null != caret.getAnimation()) {
				caret.getAnimation().startNow();
			}
		}
	};
	
	/*** Public Methods ***/	
	/** Clears the inputted chracters. The maskchars will be cleared at once. */
	public void clear() {
		// The stored input is deleted first, then the field is remasked to zero length, which
		// brings back the hint if any.
		secureKeypad.deleteAll();
		updateTextFieldWithMask(0);
	}

	/** Closes the SecureKeypad. */
	public void closeSecureKeypad() {
		if (keypad != null) {
			keypad.close();
		}
	}

	public byte[] getEncryptedData() {
		byte[] result = null;
		return result;
	}

	/** Returns the KeypadView instance that has been set. */
	public AbstractKeypadCore getKeypadView() {
		return keypad;
	}

	/** Returns the params that have been set. */
	public ESEditTextParams getParams() {
		return params;
	}

	/** Returns the SecureKeypadResult instance. */
	public ESSecureKeypadResult getSecureKeypadResult() {
		// Each call wraps the live SecureKeypad in a new result object.
		return new ESSecureKeypadResult(secureKeypad);
	}

	/* Hides the SecureKeypad. */
	public void hideSecureKeypad() {
		ViewGroup target = getTargetLayout();
		if (null == target) {
			return;
		}
		// Only the target is hidden; the keypad stays attached until showSecureKeypad clears the
		// target.
		target.setVisibility(View.GONE);
	}

	public void hideSoftKeyboard() {
		// hide soft keyboard
		InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(((Activity) getContext()).getCurrentFocus().getWindowToken(), 0);
	}

	public void init(ESEditTextParams esETP) {
		// Existing children are removed so that a second init rebuilds the field instead of
		// stacking another copy.
		if (this.getChildCount() > 0) {
			this.removeAllViews();
		}

		this.setFocusable(true);
		this.setEnabled(true);
		this.setFocusableInTouchMode(true);
		this.setOrientation(LinearLayout.VERTICAL);

		layoutTextField = new LinearLayout(getContext()); 
		layoutTextField.setOrientation(LinearLayout.HORIZONTAL);

		tv = new TextView(getContext());
		tv.setMaxLines(SINGLE_LINE);
		tv.addTextChangedListener(tvWatcher);

		// A unit of -1 uses TextView.setTextSize(float), which interprets the size as SP.
		if(esETP.getTextSizeUnit() == -1) {
			tv.setTextSize(esETP.getTextSize());
		} else {
			tv.setTextSize(esETP.getTextSizeUnit(), esETP.getTextSize());
		}
		
		caret = new View(getContext());
		caret.setBackgroundColor(Color.GRAY);
		caret.setMinimumWidth(0);
		caret.setMinimumHeight(0);

		// This animation effects the blinking indicator(caret) for an editable input field that has focus.
		AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
		anim.setDuration(950);
		anim.setRepeatMode(Animation.RESTART);
		anim.setRepeatCount(Animation.INFINITE);
		caret.setAnimation(anim);

		underLine = new View(getContext());
		underLine.setBackgroundColor(Color.BLACK);

		// instantiate KeypadView instance
		switch(esETP.getKeypadType()) {
			case e_numeric: {
				secureKeypad = new SecureKeypad(SecureKeypad.KeypadType.Numeric, esETP.getMaxInputLength());
				keypad = new NumericKeypadView(getContext(), esETP.getButtonPadding());
				break;
			}
			case e_numeric_line: {
				secureKeypad = new SecureKeypad(SecureKeypad.KeypadType.NumericLine, esETP.getMaxInputLength());
				keypad = new NumericKeypadView(getContext(), esETP.getButtonPadding());
				break;
			}
			case e_numericpad: {
				secureKeypad = new SecureKeypad(SecureKeypad.KeypadType.Numericpad, esETP.getMaxInputLength());
				keypad = new NumericpadKeypadView(getContext(), esETP.getButtonPadding());
				break;
			}
			case e_qwerty:
			default: {
				secureKeypad = new SecureKeypad(SecureKeypad.KeypadType.Qwerty, esETP.getMaxInputLength());
				keypad = new QwertyKeypadView(getContext(), esETP.getButtonPadding());
				break;
			}
		}

		keypad.setSoundType(esETP.getSoundType());

		keypad.initialize(esETP.getAppearanceManager(), esETP.getLayoutManager(), esETP.getMagAppearanceManager());

		keypad.setKeySound(esETP.isKeyClickSound());

		// -1 means no custom click sound resource is used.
		if (esETP.keyClickSoundResId() != -1) {
			keypad.setKeySoundId(esETP.keyClickSoundResId());
		}

		keypad.setKeyClickSoundVolume(esETP.keyClickSoundVolume());
		
		keypad.setKeypadWatcher(watcher);

		// The dark grey outer layout shows through the inner field's 1 px margins, which draws the
		// border.
		layoutInputField = new LinearLayout(getContext()); 
		layoutInputField.setBackgroundColor(Color.DKGRAY);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		lp.setMargins(1, 1, 1, 1);
		layoutTextField.setLayoutParams(lp);
		layoutTextField.setBackgroundColor(Color.WHITE);
		layoutTextField.setPadding(20, 10, 20, 10);
		
		layoutInputField.addView(layoutTextField);
		this.addView(layoutInputField, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		
		this.setPadding(ESEditText.getPixelFromDp(getContext(), 4), ESEditText.getPixelFromDp(getContext(), 10), ESEditText.getPixelFromDp(getContext(), 4), ESEditText.getPixelFromDp(getContext(), 1));
		
		// If the params carry no target layout, getTargetLayout later resolves it from this id.
		this.targetLayout = esETP.getTargetLayout();
		this.targetId = esETP.getTargetLayoutId();

		byte[] buffer = null;
		// A SEED key is Base64-decoded into bytes; an RSA public key is passed on as a string.
		switch (esETP.getEncryptMethod()) {
			case e_seed: {
				buffer = Base64.decode(esETP.getEncryptKeyValue(), Base64.DEFAULT);
				secureKeypad.setSeedEncryptionKey(buffer);
				break;
			}
			case e_rsa: {
				secureKeypad.setRsaPublicKey(esETP.getEncryptKeyValue());
				break;
			}
			default: {
				break;
			}
		}

		this.keypadListener = esETP.getOnKeypadListener();

		if (esETP.isKeyMagnifier() && esETP.getKeyMagLayout() != null) {
			this.magViewLayout = esETP.getKeyMagLayout();
		}
		
		// params must be assigned before updateTextField, which reads the prefill, hint and limits
		// from it.
		this.params = esETP;
		updateTextField();
	}

	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		// The TextView height is read before any resizing so the caret can match it.
		int textViewHeight = this.tv.getHeight();
		if (gainFocus) { // gainFocus
			editable = true;
			// A new animation is created on each focus gain, because losing focus cancels the
			// previous one.
			AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
			anim.setDuration(950);
			anim.setRepeatMode(Animation.RESTART);
			anim.setRepeatCount(Animation.INFINITE);
			caret.setAnimation(anim);
			caret.setLayoutParams(new LinearLayout.LayoutParams(ESEditText.getPixelFromDp(getContext(), 2), textViewHeight));
			caret.getAnimation().startNow();
			caret.setVisibility(View.VISIBLE);
			// The system keyboard is hidden first so that only the secure keypad appears.
			hideSoftKeyboard();
			showSecureKeypad();
		} else { // focus out
			editable = false;
			caret.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
			caret.getAnimation().cancel();
			caret.setVisibility(View.INVISIBLE);
			hideSecureKeypad();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// requestFocus may already trigger onFocusChanged, which shows the keypad. The second show
		// is harmless because showSecureKeypad clears the target before adding the keypad again.
		requestFocus();
		hideSoftKeyboard();
		showSecureKeypad();
		return super.onTouchEvent(event);
	}
	
	public void releaseSoundPool() {
		// Requires init to have created the keypad; otherwise keypad is null.
		keypad.releaseSoundPool();
	}
	
	public void setTextSize(int unit, float textSize) {
		tv.setTextSize(unit, textSize);
	}
	
	/**
	 * Shows the SecureKeypad, the instance of AbstractKeypadCore.
	 */
	public void showSecureKeypad() {
		ViewGroup target = getTargetLayout();
		if (null == target) {
			return;
		}

		// Clearing the target's children first means repeated calls never attach the keypad more
		// than once.
		if (target.getChildCount() > 0) {
			target.removeAllViews();
		}
		
		if(magViewLayout != null) {
			keypad.setKeyMagLayout(magViewLayout);
		}

		target.addView(keypad);
		// The keypad receives the SecureKeypad so that key presses update the stored input.
		keypad.showKeypad(secureKeypad);
		target.setVisibility(View.VISIBLE);

	}

	/*** Nested Interfaces ***/	
	public interface OnKeypadListener {
		public void secureKeypadDone(ESEditText source);
		public void secureKeypadCancel();
		public void secureKeypadTextLengthChanged(ESEditText source);
	}
}
