/*
 * Keeps keypad options as keys in a single JSONObject, so a configuration can be written out with
 * toString and rebuilt by passing a JSONObject to the constructor. Each setter puts one Field key
 * and swallows any exception. Each getter reads that key and returns a fixed fallback when the key
 * is absent, of the wrong type or out of range. Enum values are stored as ordinals, so the order
 * of constants in the four enums is part of the stored format, and getInputValue rebuilds a
 * SecureKeypad from the stored settings to recover plain text from the stored cipher text.
 */
package kr.co.zalvevik.eversafe.keypad.params;

import kr.co.zalvevik.eversafe.keypad.SecureKeypad;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * 보안 키패드 옵션 설정 정보 object
 * 
 */
public class ESKeypadParams implements ESDefaultParams {
    /**
     * Fallback fractions returned by the height-percent getters when no value was stored.
     */
    public static final float DEFAULT_KEYPAD_HEIGHT_PERCENT_FOR_LANDSCAPE = 0.8f;
    public static final float DEFAULT_KEYPAD_HEIGHT_PERCENT_FOR_PORTRAIT = 0.5f;

    /**
     * Stored by ordinal, so e_qwerty is saved as 2. Inserting or reordering constants changes what
     * previously saved JSON means.
     */
    public static enum KeypadType{
        e_numeric,
        e_numeric_line,
        e_qwerty,
        e_numericpad
    }

    public static enum EncryptMethod {
        e_default,
        e_seed,
        e_rsa
    }

    public static enum ScreenOrientation {
        auto,
        portrait,
        landscape
    }

    public static enum SoundType {
        system, ring
    }
    
	/**
	 * Key names used inside json. The strings, not the constant names, appear in the serialized
	 * text, so changing a string stops JSON written earlier from being read back.
	 */
	public static final class Field {
	    public static final String requestCode                      = "requestCode";
	    public static final String resultCode                       = "resultCode";
        public static final String keypadType                       = "keypadType";
		public static final String min                              = "min";
        public static final String max                              = "max";
        public static final String inputLength                      = "inputLength";
        public static final String inputText                        = "inputText";
        public static final String inputCipherText                  = "inputCipherText";
        public static final String inputThirdPartyCipherText        = "inputThirdPartyCipherText";
		public static final String hintText                         = "hintText";
		public static final String displayName                      = "displayName";
		public static final String specialCharsEnabled              = "specialCharsEnabled";
		public static final String seedKeyBase64String              = "seedKeyBase64String";
		public static final String publicKeyBase64String            = "publicKeyBase64String";
        public static final String encryptMethod                    = "encryptMethod";
        public static final String encryptKeyValue                  = "encryptKeyValue";
        
        /**
         * These two keys differ from their constant names and are written as
         * keypadHeightPercentLand and keypadHeightPercentPort.
         */
        public static final String keypadHeightPercentForLandscape = "keypadHeightPercentLand";
        public static final String keypadHeightPercentForPortrait = "keypadHeightPercentPort";
        
        public static final String buttonPadding                    = "buttonPadding";
        public static final String animatedOnStart                  = "animatedOnStart";
        public static final String soundType                        = "soundType";

        public static final String keyMagnifier                     = "keyMagnifier";
        public static final String screenOrientation     			= "screenOrientation";
	}
	
    /**
     * Public, and holds whatever object the constructor received, so callers and this class see
     * the same mutations.
     */
    public JSONObject json;
	
	public ESKeypadParams() {
	    this(new JSONObject());
	}
	
	/**
	 * Keeps the given reference without copying it. With null, every setter and getter catches the
	 * NullPointerException, so setters do nothing and getters return their fallbacks, while
	 * toString throws.
	 */
	public ESKeypadParams(JSONObject json) {
	    this.json = json;
	}
	
    public ESKeypadParams setRequestCode(int requestCode) {
        try { json.put(Field.requestCode, requestCode); } catch(Exception ignore) { }
        return this;
    }
    public int getRequestCode() {
        // An absent or non-numeric value gives -1.
        try { return json.getInt(Field.requestCode); } catch(Exception e) { return -1; }
    }

	public ESKeypadParams setResultCode(int resultCode) {
		try { json.put(Field.resultCode, resultCode); } catch(Exception ignore) { }
		return this;
	}
	public int getResultCode() {
		// Falls back to 0, whereas the result code in ESEditTextParams starts at -1.
		try { return json.getInt(Field.resultCode); } catch(Exception e) { return 0; }
	}

    public ESKeypadParams setKeypadType(KeypadType type) {
        // A null type throws on ordinal(); the exception is caught and the stored key is left
        // unchanged.
        try { json.put(Field.keypadType, type.ordinal()); } catch(Exception ignore) { }
        return this;
    }
	public KeypadType getKeypadType() {
        // An out-of-range ordinal, such as 7, throws ArrayIndexOutOfBoundsException and yields
        // e_numeric, as does an absent key.
        try { return KeypadType.values()[json.getInt(Field.keypadType)]; } catch(Exception e) { return KeypadType.e_numeric; }
	}
	
	public ESKeypadParams setMin(int min) {
		try { json.put(Field.min, min); } catch(Exception ignore) { }
		return this;
	}
	/**
	 * Defaults are 1 for min and 16 for max, and nothing checks that min does not exceed max.
	 */
	public int getMin() {
		try { return json.getInt(Field.min); } catch(Exception e) { return 1; }
	}
	public ESKeypadParams setMax(int max) {
		try { json.put(Field.max, max); } catch(Exception ignore) { }
		return this;
	}
	public int getMax() {
		try { return json.getInt(Field.max); } catch(Exception e) { return 16; }
	}
	
	public ESKeypadParams setInputLength(int length) {
	    try { json.put(Field.inputLength, length); } catch(Exception ignore) { }
	    return this;
	}
	public int getInputLength() {
	    try { return json.getInt(Field.inputLength); } catch(Exception e) { return 0; }
	}
	
	public ESKeypadParams setInputCipherText(String inputCipherText) {
	    try { json.put(Field.inputCipherText, inputCipherText); } catch(Exception ignore) { }
	    return this;
	}
	public String getInputCipherText() {
	    try { return json.getString(Field.inputCipherText); } catch(Exception e) { return null; }
	}
	
	public ESKeypadParams setInputThirdPartyCipherText(String inputThirdPartyCipherText) {
        try { json.put(Field.inputThirdPartyCipherText, inputThirdPartyCipherText); } catch(Exception ignore) { }
        return this;
    }
	public String getInputThirdPartyCipherText() {
        try { return json.getString(Field.inputThirdPartyCipherText); } catch(Exception e) { return null; }
    }
	
	/**
	 * Builds a SecureKeypad whose type follows getKeypadType and whose size comes from getMax,
	 * installs any stored keys, then asks it for the plain text of getInputCipherText.
	 * e_numericpad has no branch of its own and falls through to Qwerty. Any exception thrown
	 * along the way makes the method return null.
	 */
	public String getInputValue() {
        try {
            SecureKeypad keypad = null;

            if( getKeypadType() == KeypadType.e_numeric)
                keypad = new SecureKeypad(SecureKeypad.KeypadType.Numeric, getMax());
            else if( getKeypadType() == KeypadType.e_numeric_line)
                keypad = new SecureKeypad(SecureKeypad.KeypadType.NumericLine, getMax());
            else
                keypad = new SecureKeypad(SecureKeypad.KeypadType.Qwerty, getMax());

            // The seed key is Base64-decoded to bytes here, while the RSA key below is passed as
            // its Base64 string. For both, an empty string counts as absent, and both keys can be
            // installed at once.
            if (getSeedKeyBase64String() != null && getSeedKeyBase64String().length() > 0) {
                keypad.setSeedEncryptionKey(Base64.decodeBase64(getSeedKeyBase64String()));
            }

            if (getPublicKeyBase64String() != null && getPublicKeyBase64String().length() > 0) {
                keypad.setRsaPublicKey(getPublicKeyBase64String());
            }

            return keypad.getPlainTextForEncodedString(getInputCipherText());
        } catch(Exception e) { return null; }
    }
	
	public ESKeypadParams setHintText(String hintText) {
		try { json.put(Field.hintText, hintText); } catch(Exception ignore) { }
		return this;
	}
	public String getHintText() {
		try { return json.getString(Field.hintText); } catch(Exception e) { return null; }
	}
	
	public ESKeypadParams setDisplayName(String displayName) {
		try { json.put(Field.displayName, displayName); } catch(Exception ignore) { }
		return this;
	}
	public String getDisplayName() {
		try { return json.getString(Field.displayName); } catch(Exception e) { return null; }
	}
	
	public ESKeypadParams setSpecialCharsEnabled(boolean spc) {
		try { json.put(Field.specialCharsEnabled, spc); } catch(Exception ignore) { }
		return this;
	}
	public boolean isSpecialCharsEnabled() {
		// Special characters count as enabled when nothing was stored.
		try { return json.getBoolean(Field.specialCharsEnabled); } catch(Exception e) { return true; }
	}

    public ESKeypadParams setAnimatedOnStart(boolean animatedOnStart) {
        try { json.put(Field.animatedOnStart, animatedOnStart); } catch(Exception ignore) { }
        return this;
    }
    public boolean isAnimatedOnStart() {
        // An absent key counts as true.
        try { return json.getBoolean(Field.animatedOnStart); } catch(Exception e) { return true; }
    }
    public ESKeypadParams setButtonPadding(int buttonPadding) {
        try { json.put(Field.buttonPadding, buttonPadding); } catch(Exception ignore) { }
        return this;
    }
    public int getButtonPadding() {
        // Falls back to 4, which differs from the -1 padding default in ESEditTextParams.
        try { return json.getInt(Field.buttonPadding); } catch(Exception e) { return 4; }
    }
	
	public ESKeypadParams setKeypadHeightPercentForLandscape(float heightPercentForLandscape) {
		// The float widens to double for JSONObject.put. put rejects NaN and infinities with a
		// JSONException, which is swallowed here, leaving any earlier value or the getter's
		// fallback in place.
		try { json.put(Field.keypadHeightPercentForLandscape, heightPercentForLandscape); } catch(Exception ignore) { }
		return this;
	}
	public float getKeypadHeightPercentForLandscape() {
		// A stored 0.8f is held as a double of about 0.80000001 and narrows back to exactly 0.8f
		// here. An absent key gives 0.8f.
		try { return (float)json.getDouble(Field.keypadHeightPercentForLandscape); } catch(Exception e) { return DEFAULT_KEYPAD_HEIGHT_PERCENT_FOR_LANDSCAPE; }
	}
	public ESKeypadParams setKeypadHeightPercentForPortrait(float heightPercentForPortrait) {
		try { json.put(Field.keypadHeightPercentForPortrait, heightPercentForPortrait); } catch(Exception ignore) { }
		return this;
	}
	
	public float getKeypadHeightPercentForPortrait() {
		// Falls back to 0.5f.
		try { return (float)json.getDouble(Field.keypadHeightPercentForPortrait); } catch(Exception e) { return DEFAULT_KEYPAD_HEIGHT_PERCENT_FOR_PORTRAIT; }
	}

    public ESKeypadParams setEncryptMethod(ESKeypadParams.EncryptMethod encryptMethod) {
        try { json.put(Field.encryptMethod, encryptMethod.ordinal()); } catch(Exception ignore) { }
        return this;
    }
    public ESKeypadParams.EncryptMethod getEncryptMethod() {
        // An out-of-range or absent ordinal gives e_default.
        try { return ESKeypadParams.EncryptMethod.values()[json.getInt(Field.encryptMethod)]; } catch(Exception e) { return EncryptMethod.e_default; }
    }
    public ESKeypadParams setEncryptKeyValue(String encryptKeyValue) {
        try { json.put(Field.encryptKeyValue, encryptKeyValue); } catch(Exception ignore) { }
        return this;
    }
    public String getEncryptKeyValue() {
        try { return json.getString(Field.encryptKeyValue); } catch(Exception e) { return null; }
    }
	
	public ESKeypadParams setSeedKeyBase64String(String seedKeyBase64String) {
		try { json.put(Field.seedKeyBase64String, seedKeyBase64String); } catch(Exception ignore) { }
		return this;
	}
	public String getSeedKeyBase64String() {
		// Read by getInputValue, where null or an empty string means no seed key is installed.
		try { return json.getString(Field.seedKeyBase64String); } catch(Exception e) { return null; }
	}

	public ESKeypadParams setPublicKeyBase64String(String publicKeyBase64String) {
        try { json.put(Field.publicKeyBase64String, publicKeyBase64String); } catch(Exception ignore) { }
        return this;
    }
    public String getPublicKeyBase64String() {
        try { return json.getString(Field.publicKeyBase64String); } catch(Exception e) { return null; }
    }

	public ESKeypadParams setKeyMagnifier(boolean keyMagnifier) {
		try { json.put(Field.keyMagnifier, keyMagnifier); } catch(Exception ignore) { }
		return this;
	}
	/**
	 * Defaults to false when no value was stored.
	 */
	public boolean isKeyMagnifier() {
		try {
            return json.getBoolean(Field.keyMagnifier);
        } catch(Exception e) {
			return false;
		}
	}

	public ESKeypadParams setSoundType(SoundType soundType) {
        try { json.put(Field.soundType, soundType.ordinal()); } catch(Exception ignore) { }
        return this;
    }

    public SoundType getSoundType() {
        // Falls back to ring, the same value as DEFAULT_SOUND_TYPE.
        try { return SoundType.values()[json.getInt(Field.soundType)]; } catch(Exception e) { return SoundType.ring; }
    }
	
	public ESKeypadParams setScreenOrientation(ScreenOrientation screenOrientation) {
		try { json.put(Field.screenOrientation, screenOrientation.ordinal()); } catch(Exception ignore) { }
		return this;
	}
	public ScreenOrientation getScreenOrientation() {
		// Falls back to portrait, not auto, when the value is absent or out of range.
		try { return ScreenOrientation.values()[json.getInt(Field.screenOrientation)]; } catch(Exception e) { return ScreenOrientation.portrait; }
	}
	
	@Override
	public String toString() {
	    // Returns the JSON text of all stored keys. new ESKeypadParams(new JSONObject(text))
	    // restores the same settings, enums included, as long as the order of enum constants is
	    // unchanged.
	    return json.toString();
	}
}
