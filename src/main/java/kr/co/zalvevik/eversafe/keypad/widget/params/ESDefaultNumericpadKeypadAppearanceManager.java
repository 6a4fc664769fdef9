/*
 * Supplies the look of the numeric pad: digits 0 to 9 get a digit image over fixed normal and
 * pressed background colours, the backspace and shuffle keys get their own images, and every other
 * character or key type yields null. It matches the digit-only appearance class except that it has
 * no done key, so a done request returns null here, and it reads the constructor's Context field
 * directly.
 */
package kr.co.zalvevik.eversafe.keypad.widget.params;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import kr.co.zalvevik.eversafe.keypad.R;

public class ESDefaultNumericpadKeypadAppearanceManager implements ESKeypadAppearanceManageable {

	private final int KEYPAD_BG_COLOR = 0xffd1d2d4;

	private final int CHARACTER_NORMAL_BG_COLOR = 0xffffffff;
	private final int CHARACTER_PRESSED_BG_COLOR = 0xfff4be48;
	
	private final int SPECIAL_NORMAL_BG_COLOR = 0xffffffff;
	private final int SPECIAL_PRESSED_BG_COLOR = 0xfff4be48;

	private final int SHUFFLE_BG_COLOR = 0xffffffff;

	private Context context;

	private static int[] charResIdMap;
	static {
		// 128 slots indexed by char code, filled only for '0' to '9'; unfilled slots stay 0.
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
	
	public ESDefaultNumericpadKeypadAppearanceManager(Context context) {
		this.context = context;
	}

	@Override
	public ESKeyViewInfo getCustomForCharacter(char character) {
		if ('0' <= character && character <= '9') {
			ESKeyViewInfo keyInfo = new ESKeyViewInfo();
			keyInfo.setForgroundNormal(context.getResources().getDrawable(charResIdMap[character]));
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
			keyInfo.setForgroundNormal(context.getResources().getDrawable(R.drawable.es_special_num_del));
			break;
		case Shuffle:
			keyInfo.setForgroundNormal(context.getResources().getDrawable(R.drawable.es_special_num_logo));
			keyInfo.setBackgroundNormal(new ColorDrawable(SHUFFLE_BG_COLOR));
			break;
		// Done and any other key type fall here, so the caller receives null for them.
		default:
			keyInfo = null;
			break;
		}
		// Default colours go only to keys whose case set no normal background; shuffle therefore
		// keeps its own normal colour and has no pressed colour.
		if (keyInfo != null && keyInfo.getBackgroundNormal() == null) {
			keyInfo.setBackgroundNormal(new ColorDrawable(SPECIAL_NORMAL_BG_COLOR));
			keyInfo.setBackgroundPressed(new ColorDrawable(SPECIAL_PRESSED_BG_COLOR));
		}
		return keyInfo;
	}

	@Override
	public Drawable getCustomImageForNullKeys() {
		return context.getResources().getDrawable(R.drawable.es_special_num_lock);
	}

	@Override
	public Drawable getKeypadBackground() {
		return new ColorDrawable(KEYPAD_BG_COLOR);
	}
}
