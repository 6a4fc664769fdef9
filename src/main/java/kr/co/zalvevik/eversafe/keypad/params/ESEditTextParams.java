/*
 * Holds the settings for one secure edit text and its keypad: text size, input length, encryption
 * choice, sound, magnifier, target layout and listeners. The nested Builder writes directly into a
 * single ESEditTextParams instance, and build hands back that same object, so the builder and its
 * result share state and later setter calls still change it. Every field starts from an
 * ESDefaultParams value or a fixed literal, and the setters do no range checks. Only
 * setEncryptMethodWithKey validates its input, throwing ESKeypadException, and the getters read
 * the fields back unchanged.
 */
package kr.co.zalvevik.eversafe.keypad.params;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import kr.co.zalvevik.eversafe.keypad.activity.ESSecureKeypadActivity;
import kr.co.zalvevik.eversafe.keypad.activity.ESSecureKeypadBtnActivity;
import kr.co.zalvevik.eversafe.keypad.widget.ESEditText;
import kr.co.zalvevik.eversafe.keypad.widget.ESKeypadException;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadAppearanceManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadBtnAppearanceManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadLayoutManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadMagAppearanceManageable;

public class ESEditTextParams implements ESDefaultParams {

	// Title
	private String title = null;
	// Maximum Input Length.
	private int maxInputLength = ESDefaultParams.DEFAULT_MAX_INPUT_LENGTH;

	// TextSize.
	private float textSize = ESDefaultParams.DEFAULT_TEXT_SIZE;
	private int textSizeUnit = ESDefaultParams.DEFAULT_TEXT_SIZE_UNIT;
    private String description = ESDefaultParams.DEFAULT_DESCRIPTION;
    /**
     * Starts at DELAY_DEFALT_INTV_TIME, which is 0, and changes only through
     * setLastCharDisplayTime.
     */
    private long lastCharDisplayTime = ESDefaultParams.DELAY_DEFALT_INTV_TIME;
	// 키패드 타입 설정.
	private ESKeypadParams.KeypadType keypadType = ESKeypadParams.KeypadType.e_qwerty;
	// 키패드 UI 커스터 마이징.
	private ESKeypadAppearanceManageable	appearanceManager	= null;
	private ESKeypadLayoutManageable		layoutManager		= null;
	// 키패드가 오픈 될 타겟 레이아웃.
	private ViewGroup targetLayout = null;
    // 키패드가 오픈 될 타겟 레이아웃 ID.
    private int targetLayoutId = 0;
	// 결과 반환 코드 설정  ( -1 : Default 값설정 )
	private int resultCode = -1;
	// 암호화 방법 설정.
	private ESKeypadParams.EncryptMethod encryptMethod = ESKeypadParams.EncryptMethod.e_default;
	// 암호화 방법 별 키 값.
	private String encryptKeyValue = null;
	// hint 설정.
	private String hintText = null;

	// 키 사운드 설정.
	private boolean clickSound = ESDefaultParams.DEFAULT_KEY_CLICK_SOUND;
	private ESKeypadParams.SoundType soundType = ESDefaultParams.DEFAULT_SOUND_TYPE;
	/**
	 * Stays -1 until setKeyClickSoundResId is called, and keyClickSoundResId returns it unchanged.
	 */
	private int clickSoundResId = -1;
	/**
	 * Starts at 1.0f and is stored without clamping, so out-of-range values pass through to
	 * whoever reads keyClickSoundVolume.
	 */
	private float clickSoundVolume = 1.0f;
	// 키패드 선택 이벤트.
	private ESEditText.OnKeypadListener keypadListener = null;
	// 키패드가 액티비티로 오픈될 경우 리스너 설정을 위한 필드.
	private ESSecureKeypadActivity.ESSecureKeypadActivityBtnClickListener keypadActivityListener = null;
	private ESSecureKeypadBtnActivity.ESSecureKeypadBtnActivityBtnClickListener keypadBtnActivityListener = null;
	private boolean keyMagFlag = false;
	// Key Magnifier Layout
	private FrameLayout keyMagLayout = null;
	private ESKeypadMagAppearanceManageable	magAppearanceMgr = null;
	private ESKeypadBtnAppearanceManageable btnAppearanceMgr = null;

	// 키패드 Transparent view 설정.
	private boolean transparent = false;
	/**
	 * A packed ARGB colour int whose alpha byte is 0xff, so the default colour is fully opaque.
	 */
	private int transparentViewBackgroundColor = 0xffd1d2d4;

	/**
	 * Both rates start at 50 from ESDefaultParams, and their setters accept any int without
	 * checking a range.
	 */
	private int keypadLayoutLandHeightRate = ESDefaultParams.KEYPAD_LAYOUT_LAND_HEIGHT_RATE;
	private int keypadLayoutPortHeightRate = ESDefaultParams.KEYPAD_LAYOUT_PORT_HEIGHT_RATE;

	// 키패드 액티비티 모드 여부.
	private boolean keypadActivity = false;
	/**
	 * Stays -1 until setButtonPadding is called.
	 */
	private int buttonPadding = -1;
    /**
     * Null until setPreFillMaskChars runs; after that it holds a string of asterisks, which may be
     * empty.
     */
    private String preFillMaskChars = null;
	public ESEditTextParams() {}
	/**
	 * Each setter mutates the wrapped params and returns this, so calls can be chained. No copy is
	 * made at any point.
	 */
	public static class Builder {
		private ESEditTextParams params;
		
		public Builder() {
			params = new ESEditTextParams();
		}
		
		/**
		 * Wraps an existing instance, so changes made through this builder are visible through
		 * every other reference to it. A null argument makes every later setter throw
		 * NullPointerException.
		 */
		public Builder(ESEditTextParams params) {
			this.params = params;
		}
		public Builder setKeyClickSound(boolean play) {
			params.clickSound = play;
			return this;
		}
		public Builder setSoundType(ESKeypadParams.SoundType type) {
			params.soundType = type;
			return this;
		}
		public Builder setKeyClickSoundResId(int resId) {
			params.clickSoundResId = resId;
			return this;
		}
		public Builder setKeyClickSoundVolume(float volume) {
			params.clickSoundVolume = volume;
			return this;
		}
		/**
		 * The unit comes first and is a TypedValue unit constant. For example,
		 * setTextSize(TypedValue.COMPLEX_UNIT_SP, 25f) reproduces the defaults.
		 */
		public Builder setTextSize(int textSizeUnit, float textSize) {
			params.textSizeUnit = textSizeUnit;
			params.textSize = textSize;
			return this;
		}
		public Builder setMaxInputLength(int length) {
			params.maxInputLength = length;
			return this;
		}
		public Builder setActivityResultCode(int resultCode) {
			params.resultCode = resultCode;
			return this;
		}
		/**
		 * Accepts e_default only when no key is given, and stores nothing for it, so it never
		 * resets an earlier seed or RSA choice. e_seed and e_rsa need a non-empty key and can be
		 * set only once: calling it with (e_seed, "k") and then with (e_rsa, "k2") throws on the
		 * second call. A null method makes the switch throw NullPointerException rather than
		 * ESKeypadException.
		 */
		public Builder setEncryptMethodWithKey(ESKeypadParams.EncryptMethod method, String KeyValue) throws ESKeypadException {

			switch (method) {
				case e_default:
					// Both a null key and "" pass this check.
					if (KeyValue != null && KeyValue.length() > 0) throw new ESKeypadException("!! encrypt key value is not necessary !!");
					break;
				case e_seed:
				case e_rsa:
					// This is checked before the key, so a second seed or RSA call fails even when
					// its key is valid.
					if (params.encryptMethod != ESKeypadParams.EncryptMethod.e_default) throw new ESKeypadException("!! already setting encrypt method !!");
					if (KeyValue == null || KeyValue.length() <= 0) throw new ESKeypadException("!! this encrypt method need to encrypt key value !!");
					params.encryptMethod = method;
					params.encryptKeyValue = KeyValue;
					break;
				default:
					// Reached only by an EncryptMethod constant not listed above; each of the
					// three current constants has its own case.
					throw new ESKeypadException("!! this encrypt method is wrong !!");
			}

			return this;
		}

        public Builder setHintText(String hintText) {
			params.hintText = hintText;
			return this;
		}
		public Builder setTitle(String title) {
			params.title = title;
			return this;
		}
        public Builder setDescription(String description) {
            params.description = description;
            return this;
        }
        
		public Builder setOnKeypadListener(ESEditText.OnKeypadListener listener) {
			params.keypadListener = listener;
			return this;
		}
		public Builder setKeypadType(ESKeypadParams.KeypadType type) {
			params.keypadType = type;
			return this;
		}
		public Builder setKeypadAppearanceManager(ESKeypadAppearanceManageable manager) {
			params.appearanceManager = manager;
			return this;
		}
		public Builder setKeypadLayoutManager(ESKeypadLayoutManageable layoutmgr) {
			params.layoutManager = layoutmgr;
			return this;
		}

		
		public Builder setKeyMagnifier(boolean keyMagFlag) {
			params.keyMagFlag = keyMagFlag;
			return this;
		}
		
		public Builder setKeyMagLayout(FrameLayout keyMagLayout) {
			params.keyMagLayout = keyMagLayout;
			return this;
		}
		
		public Builder setKeypadMagAppearanceManager(ESKeypadMagAppearanceManageable magmanager) {
			params.magAppearanceMgr = magmanager;
			return this;
		}

		public Builder setKeypadBtnAppearanceManager(ESKeypadBtnAppearanceManageable btnmanager) {
			params.btnAppearanceMgr = btnmanager;
			return this;
		}
		
		public Builder setTransparent(boolean transparent) {
			params.transparent = transparent;
			return this;
		}

		public Builder setTargetLayout(ViewGroup targetLayout) {
			params.targetLayout = targetLayout;
			return this;
		}

		public Builder setTargetLayoutId(int targetLayoutId) {
			params.targetLayoutId = targetLayoutId;
			return this;
		}

		public Builder setTransparentViewBackgroundColor(int transparentViewBackgroundColor) {
			params.transparentViewBackgroundColor = transparentViewBackgroundColor;
			return this;
		}
		
		public Builder setKeypadLayoutLandHeightRate(int keypadLayoutLandHeightRate) {
			params.keypadLayoutLandHeightRate = keypadLayoutLandHeightRate;
			return this;
		}
		
		public Builder setKeypadLayoutPortHeightRate(int keypadLayoutPortHeightRate) {
			params.keypadLayoutPortHeightRate = keypadLayoutPortHeightRate;
			return this;
		}

		public Builder setKeypadActivity(boolean flag) {
			params.keypadActivity = flag;
			return this;
		}
		public Builder setOnKeypadActivityListener(ESSecureKeypadActivity.ESSecureKeypadActivityBtnClickListener keypadActivityListener) {
			params.keypadActivityListener = keypadActivityListener;
			return this;
		}
		public Builder setOnKeypadBtnActivityListener(ESSecureKeypadBtnActivity.ESSecureKeypadBtnActivityBtnClickListener keypadBtnActivityListener) {
			params.keypadBtnActivityListener = keypadBtnActivityListener;
			return this;
		}
		public Builder setButtonPadding(int buttonPadding) {
			params.buttonPadding = buttonPadding;
			return this;
		}
        /**
         * Builds a string of Length asterisks; for example, 4 gives "****". A zero or negative
         * Length stores an empty string rather than null.
         */
        public Builder setPreFillMaskChars(int Length) {
            String resultChars = "";
            for (int index = 0; index < Length; index++) {
                resultChars += "*";
            }
            params.preFillMaskChars = resultChars;
            return this;
        }

        public Builder setLastCharDisplayTime(long lastCharDisplayTime) {
            params.lastCharDisplayTime = lastCharDisplayTime;
            return this;
        }
		/**
		 * Returns the same object the setters wrote into, not a copy.
		 */
		public ESEditTextParams build() {
			return params;
		}

	}
	public boolean isKeyClickSound() {
		return clickSound;
	}
	public ESKeypadParams.SoundType getSoundType() {
		return soundType;
	}
	/**
	 * Returns -1 when no sound resource was set.
	 */
	public int keyClickSoundResId() {
		return clickSoundResId;
	}
	public float keyClickSoundVolume() {
		return clickSoundVolume;
	}

    public String getTitle() {
        return title;
    }

    public String getHintText() {
		return hintText;
	}

    public String getDescription() {
        return description;
    }

	public float getTextSize() {
		return textSize;
	}

	public int getTextSizeUnit() {
		return textSizeUnit;
	}

	public int getMaxInputLength() {
		return maxInputLength;
	}

    /**
     * Null unless setPreFillMaskChars was called on the builder.
     */
    public String getPreFillMaskChars() { return preFillMaskChars; }

    public long getLastCharDisplayTime() { return lastCharDisplayTime; }

	/**
	 * Returns -1 unless setActivityResultCode was called.
	 */
	public int getResultCode() {return resultCode; }

	/**
	 * Stays e_default, with a null key, unless setEncryptMethodWithKey accepted e_seed or e_rsa.
	 * In that case getEncryptKeyValue returns the non-empty key given with it.
	 */
	public ESKeypadParams.EncryptMethod getEncryptMethod() { return encryptMethod; }

	public String getEncryptKeyValue() { return encryptKeyValue; }

	public ESKeypadParams.KeypadType getKeypadType() {
		return keypadType;
	}
	public ESKeypadAppearanceManageable getAppearanceManager() {
		return appearanceManager;
	}
	public ESKeypadLayoutManageable getLayoutManager() {
		return layoutManager;
	}

	public ViewGroup getTargetLayout() {
		return targetLayout;
	}

    /**
     * Returns 0 unless setTargetLayoutId was called. It is set separately from getTargetLayout,
     * and the two can differ.
     */
    public int getTargetLayoutId() { return targetLayoutId; }

	public ESEditText.OnKeypadListener getOnKeypadListener() {
		return keypadListener;
	}
	
	public boolean isKeyMagnifier() {
		return keyMagFlag;
	}
	
	public FrameLayout getKeyMagLayout() {
		return keyMagLayout;
	}
	
	public ESKeypadMagAppearanceManageable getMagAppearanceManager() {
		return magAppearanceMgr;
	}

	public ESKeypadBtnAppearanceManageable getBtnAppearanceManager() {
		return btnAppearanceMgr;
	}

	
	public boolean isTransparent() {
		return transparent;
	}
	
	/**
	 * Returns the opaque 0xffd1d2d4 default unless setTransparentViewBackgroundColor was called.
	 */
	public int getTransParentViewBackgroundColor() {
		return transparentViewBackgroundColor;
	}
	
	/**
	 * Both height rates default to 50 from ESDefaultParams.
	 */
	public int getKeypadLayoutLandHeightRate() {
		return keypadLayoutLandHeightRate;
	}
	
	public int getKeypadLayoutPortHeightRate() {
		return keypadLayoutPortHeightRate;
	}

	public boolean isKeypadActivity() {
		return keypadActivity;
	}
	public ESSecureKeypadActivity.ESSecureKeypadActivityBtnClickListener getOnKeypadActivityListener() {
		return keypadActivityListener;
	}
	public ESSecureKeypadBtnActivity.ESSecureKeypadBtnActivityBtnClickListener getOnKeypadBtnActivityListener() {
		return keypadBtnActivityListener;
	}
	/**
	 * Returns -1 unless setButtonPadding was called. This is separate from
	 * ESKeypadParams.getButtonPadding, which is stored in JSON and falls back to 4.
	 */
	public int getButtonPadding() {
		return buttonPadding;
	}
}
