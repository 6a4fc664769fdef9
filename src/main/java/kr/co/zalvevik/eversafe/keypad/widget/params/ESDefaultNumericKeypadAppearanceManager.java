/*
 * Supplies the look of a digit-only keypad through the appearance interface: digits 0 to 9 get a
 * digit image over fixed normal and pressed background colours, the backspace, shuffle and done
 * keys get their own images, and any other character or key type yields null. Drawables are loaded
 * through the Context given to the constructor, and each call builds new objects rather than
 * sharing them between keys.
 */
package kr.co.zalvevik.eversafe.keypad.widget.params;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import kr.co.zalvevik.eversafe.keypad.R;

public class ESDefaultNumericKeypadAppearanceManager 
	implements ESKeypadAppearanceManageable {

	private final int KEYPAD_BG_COLOR = 0xffd1d2d4;

	private final int CHARACTER_NORMAL_BG_COLOR = 0xffffffff;
	private final int CHARACTER_PRESSED_BG_COLOR = 0xfff4be48;
	
	private final int SPECIAL_NORMAL_BG_COLOR = 0xffffffff;
	private final int SPECIAL_PRESSED_BG_COLOR = 0xfff4be48;

	private final int SHUFFLE_BG_COLOR = 0xffffffff;

	private Context context;
	
	public Context getContext() {
		return context;
	}

	/**
	 * Indexed directly by char code, so 128 slots cover ASCII; only '0' to '9' are filled and the
	 * rest stay 0, e.g. '7' is index 55 and maps to the seven image.
	 */
	private static int[] charResIdMap;
	static {
		charResIdMap = new int[128];
		charResIdMap['1'] = R.drawable.es_num_1;
		charResIdMap['2'] = R.drawable.es_num_2;
		charResIdMap['3'] = R.drawable.es_num_3;
		charResIdMap['4'] = R.drawable.es_num_4;
		charResIdMap['5'] = R.drawable.es_num_5;
		charResIdMap['6'] = R.drawable.es_num_6;
		charResIdMap['7'] = R.drawable.es_num_7;
		charResIdMap['8'] = R.drawable.es_num_8;
		charResIdMap['9'] = R.drawable.es_num_9;
		
		charResIdMap['0'] = R.drawable.es_num_0;
	}
	
	public ESDefaultNumericKeypadAppearanceManager(Context context) {
		this.context = context;
	}

	@Override
	public ESKeyViewInfo getCustomForCharacter(char character) {
		// This range check keeps lookups to the filled slots of charResIdMap; any other character
		// gets null.
		if ('0' <= character && character <= '9') {
			ESKeyViewInfo keyInfo = new ESKeyViewInfo();
			keyInfo.setForgroundNormal(getContext().getResources().getDrawable(charResIdMap[character]));
			keyInfo.setBackgroundNormal(new ColorDrawable(CHARACTER_NORMAL_BG_COLOR));
			keyInfo.setBackgroundPressed(new ColorDrawable(CHARACTER_PRESSED_BG_COLOR));
			return keyInfo;
		}
		return null;
	}

	@Override
	public ESKeyViewInfo getCustomForSpecialKey(ESSpecialKeyTypes type) {
		ESKeyViewInfo keyInfo = new ESKeyViewInfo();
		switch(type) {
		case BackSpace:
			keyInfo.setForgroundNormal(getContext().getResources().getDrawable(R.drawable.es_special_num_del));
			break;
		case Shuffle:
			keyInfo.setForgroundNormal(getContext().getResources().getDrawable(R.drawable.es_special_num_logo));
			keyInfo.setBackgroundNormal(new ColorDrawable(SHUFFLE_BG_COLOR));
			
			break;		
		case Done:
			keyInfo.setForgroundNormal(getContext().getResources().getDrawable(R.drawable.es_special_num_ok));
			break;			
		default:
			keyInfo = null;
			break;
		}
		// Fills in the special-key colours only where a case set no normal background, so
		// backspace and done get both, while shuffle keeps its own normal colour and gets no
		// pressed one.
		if (keyInfo != null && keyInfo.getBackgroundNormal() == null) {
			keyInfo.setBackgroundNormal(new ColorDrawable(SPECIAL_NORMAL_BG_COLOR));
			keyInfo.setBackgroundPressed(new ColorDrawable(SPECIAL_PRESSED_BG_COLOR));
		}
		return keyInfo;
	}

	@Override
	public Drawable getCustomImageForNullKeys() {
		return getContext().getResources().getDrawable(R.drawable.es_special_num_lock);
	}

	@Override
	public Drawable getKeypadBackground() {
		return new ColorDrawable(KEYPAD_BG_COLOR);
	}

}
