/*
 * Shared default values and tag strings for keypad settings. ESEditTextParams and ESKeypadParams
 * both implement this interface, and ESEditTextParams seeds its fields from these constants.
 */
package kr.co.zalvevik.eversafe.keypad.params;

import android.util.TypedValue;

public interface ESDefaultParams {
	static final public String DEFAULT_DESCRIPTION = "Secure Keypad";
    static final public long DELAY_DEFALT_INTV_TIME = 0;
    
	static final public ESKeypadParams.SoundType 	DEFAULT_SOUND_TYPE 				= ESKeypadParams.SoundType.ring;
	static final public boolean 	DEFAULT_KEY_CLICK_SOUND 		= true;
	/**
	 * Read together with DEFAULT_TEXT_SIZE, this gives a default of 25 scale-independent pixels,
	 * which ESEditTextParams stores as its unit and size pair.
	 */
	static final public int		DEFAULT_TEXT_SIZE_UNIT 			= TypedValue.COMPLEX_UNIT_SP;
	static final public float 		DEFAULT_TEXT_SIZE 				= 25f;
    static final public int 		DEFAULT_MAX_INPUT_LENGTH 		= 10;
    
    static final public int 		DEFAULT_KEYPAD_LAYOUT_HEIGHT 	= 320; // Keypad Height.
    static final public int 		DEFAULT_KEYPAD_LAYOUT_LAND_HEIGHT 	= 180; // Keypad Height.
	static final public String 		RESULT_TAG 									= "kr.co.zalvevik.eversafe.keypad.result_es";
    
    static final public String 		HANDLE_TAG 									= "kr.co.zalvevik.eversafe.keypad.handle_es";
    
	static final public int 		KEYMAG_ALIGN_DEFAULT						= -1;
	static final public int 		KEYMAG_ALIGN_LEFT							= 1;
	static final public int 		KEYMAG_ALIGN_CENTER							= 2;
	static final public int 		KEYMAG_ALIGN_RIGHT							= 3;

	/**
	 * Interface fields are implicitly public, static and final, so these two are as visible as the
	 * others. They seed the height rates in ESEditTextParams.
	 */
	final static int KEYPAD_LAYOUT_LAND_HEIGHT_RATE									= 50;
	final static int KEYPAD_LAYOUT_PORT_HEIGHT_RATE									= 50;
}
