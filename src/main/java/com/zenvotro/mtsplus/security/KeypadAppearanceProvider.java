/*
 * Supplies the Eversafe secure keypad with the look of its keys. Each printable character gets one
 * image, looked up by character code in a static table. The special keys, the Done and Cancel
 * buttons, unused keys and the keypad itself get their own images and background colors. Every
 * drawable and color is resolved from the Context given to the constructor at the moment a method
 * is called, and each call builds a new view-info object.
 */
package com.zenvotro.mtsplus.security;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.support.AppUtils;

import kr.co.zalvevik.eversafe.keypad.widget.params.ESBtnViewInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyViewInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadAppearanceManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadBtnAppearanceManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESSpecialKeyTypes;

/**
 * One instance answers both the key appearance callbacks and the button appearance callbacks.
 */
public class KeypadAppearanceProvider implements ESKeypadAppearanceManageable, ESKeypadBtnAppearanceManageable {
	/**
	 * Holds drawable resource ids indexed by character code, for codes 0 to 127. The static block
	 * fills in the digits, both letter cases and the punctuation keys, and every other slot stays
	 * 0. For example, getCustomForCharacter('a') reads index 97, which holds es_letter_lower_a.
	 */
	private static int[] charDrawableIds = new int[128];
	/**
	 * The Context used to resolve every drawable and color, kept for the lifetime of the instance.
	 */
	private Context context;
	
	static {
		// Digits use codes 48 to 57. Code 48 is set last, but the order of assignment has no
		// effect on the table.
		charDrawableIds[49] = R.drawable.es_num_1;
		charDrawableIds[50] = R.drawable.es_num_2;
		charDrawableIds[51] = R.drawable.es_num_3;
		charDrawableIds[52] = R.drawable.es_num_4;
		charDrawableIds[53] = R.drawable.es_num_5;
		charDrawableIds[54] = R.drawable.es_num_6;
		charDrawableIds[55] = R.drawable.es_num_7;
		charDrawableIds[56] = R.drawable.es_num_8;
		charDrawableIds[57] = R.drawable.es_num_9;
		charDrawableIds[48] = R.drawable.es_num_0;
		// Lowercase letters, codes 97 to 122, are assigned in keyboard row order. The same row
		// order repeats below for the uppercase letters, codes 65 to 90.
		charDrawableIds[113] = R.drawable.es_letter_lower_q;
		charDrawableIds[119] = R.drawable.es_letter_lower_w;
		charDrawableIds[101] = R.drawable.es_letter_lower_e;
		charDrawableIds[114] = R.drawable.es_letter_lower_r;
		charDrawableIds[116] = R.drawable.es_letter_lower_t;
		charDrawableIds[121] = R.drawable.es_letter_lower_y;
		charDrawableIds[117] = R.drawable.es_letter_lower_u;
		charDrawableIds[105] = R.drawable.es_letter_lower_i;
		charDrawableIds[111] = R.drawable.es_letter_lower_o;
		charDrawableIds[112] = R.drawable.es_letter_lower_p;
		charDrawableIds[97] = R.drawable.es_letter_lower_a;
		charDrawableIds[115] = R.drawable.es_letter_lower_s;
		charDrawableIds[100] = R.drawable.es_letter_lower_d;
		charDrawableIds[102] = R.drawable.es_letter_lower_f;
		charDrawableIds[103] = R.drawable.es_letter_lower_g;
		charDrawableIds[104] = R.drawable.es_letter_lower_h;
		charDrawableIds[106] = R.drawable.es_letter_lower_j;
		charDrawableIds[107] = R.drawable.es_letter_lower_k;
		charDrawableIds[108] = R.drawable.es_letter_lower_l;
		charDrawableIds[122] = R.drawable.es_letter_lower_z;
		charDrawableIds[120] = R.drawable.es_letter_lower_x;
		charDrawableIds[99] = R.drawable.es_letter_lower_c;
		charDrawableIds[118] = R.drawable.es_letter_lower_v;
		charDrawableIds[98] = R.drawable.es_letter_lower_b;
		charDrawableIds[110] = R.drawable.es_letter_lower_n;
		charDrawableIds[109] = R.drawable.es_letter_lower_m;
		charDrawableIds[81] = R.drawable.es_letter_upper_q;
		charDrawableIds[87] = R.drawable.es_letter_upper_w;
		charDrawableIds[69] = R.drawable.es_letter_upper_e;
		charDrawableIds[82] = R.drawable.es_letter_upper_r;
		charDrawableIds[84] = R.drawable.es_letter_upper_t;
		charDrawableIds[89] = R.drawable.es_letter_upper_y;
		charDrawableIds[85] = R.drawable.es_letter_upper_u;
		charDrawableIds[73] = R.drawable.es_letter_upper_i;
		charDrawableIds[79] = R.drawable.es_letter_upper_o;
		charDrawableIds[80] = R.drawable.es_letter_upper_p;
		charDrawableIds[65] = R.drawable.es_letter_upper_a;
		charDrawableIds[83] = R.drawable.es_letter_upper_s;
		charDrawableIds[68] = R.drawable.es_letter_upper_d;
		charDrawableIds[70] = R.drawable.es_letter_upper_f;
		charDrawableIds[71] = R.drawable.es_letter_upper_g;
		charDrawableIds[72] = R.drawable.es_letter_upper_h;
		charDrawableIds[74] = R.drawable.es_letter_upper_j;
		charDrawableIds[75] = R.drawable.es_letter_upper_k;
		charDrawableIds[76] = R.drawable.es_letter_upper_l;
		charDrawableIds[90] = R.drawable.es_letter_upper_z;
		charDrawableIds[88] = R.drawable.es_letter_upper_x;
		charDrawableIds[67] = R.drawable.es_letter_upper_c;
		charDrawableIds[86] = R.drawable.es_letter_upper_v;
		charDrawableIds[66] = R.drawable.es_letter_upper_b;
		charDrawableIds[78] = R.drawable.es_letter_upper_n;
		charDrawableIds[77] = R.drawable.es_letter_upper_m;
		// Punctuation keys. The numeric suffixes of the drawable names do not follow character
		// code order, so any change must match each code to its drawable by name, not by its
		// position in this list.
		charDrawableIds[33] = R.drawable.es_special_01;
		charDrawableIds[64] = R.drawable.es_special_02;
		charDrawableIds[35] = R.drawable.es_special_03;
		charDrawableIds[36] = R.drawable.es_special_04;
		charDrawableIds[37] = R.drawable.es_special_05;
		charDrawableIds[94] = R.drawable.es_special_06;
		charDrawableIds[38] = R.drawable.es_special_07;
		charDrawableIds[42] = R.drawable.es_special_08;
		charDrawableIds[40] = R.drawable.es_special_09;
		charDrawableIds[41] = R.drawable.es_special_10;
		charDrawableIds[96] = R.drawable.es_special_21;
		charDrawableIds[45] = R.drawable.es_special_23;
		charDrawableIds[61] = R.drawable.es_special_25;
		charDrawableIds[92] = R.drawable.es_special_35;
		charDrawableIds[91] = R.drawable.es_special_31;
		charDrawableIds[93] = R.drawable.es_special_33;
		charDrawableIds[59] = R.drawable.es_special_41;
		charDrawableIds[39] = R.drawable.es_special_43;
		charDrawableIds[44] = R.drawable.es_special_51;
		charDrawableIds[46] = R.drawable.es_special_53;
		charDrawableIds[47] = R.drawable.es_special_55;
		charDrawableIds[126] = R.drawable.es_special_22;
		charDrawableIds[95] = R.drawable.es_special_24;
		charDrawableIds[43] = R.drawable.es_special_26;
		charDrawableIds[124] = R.drawable.es_special_36;
		charDrawableIds[123] = R.drawable.es_special_32;
		charDrawableIds[125] = R.drawable.es_special_34;
		charDrawableIds[58] = R.drawable.es_special_42;
		charDrawableIds[34] = R.drawable.es_special_44;
		charDrawableIds[60] = R.drawable.es_special_52;
		charDrawableIds[62] = R.drawable.es_special_54;
		charDrawableIds[63] = R.drawable.es_special_56;
	}
	
	public KeypadAppearanceProvider(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
	
	/**
	 * 문자버튼의 모양을 반환한다.
	 * @param ev_key_input_char 입력할문자, 대소문자구별함
	 * @return 커스텀버튼모양
	 */
	@Override
	public ESKeyViewInfo getCustomForCharacter(char ev_key_input_char) {
		// Each call creates a fresh info object, so changing one key's object leaves the other
		// keys untouched.
		ESKeyViewInfo keyViewInfo = new ESKeyViewInfo();

		// The char is used directly as the table index. A code of 128 or more falls outside the
		// 128-slot table, and a code with no entry yields resource id 0.
		keyViewInfo.setForgroundNormal(ContextCompat.getDrawable(getContext(), charDrawableIds[ev_key_input_char]));
		// All character keys share the same normal and pressed background colors, so only the
		// foreground image tells them apart.
		keyViewInfo.setBackgroundNormal(AppUtils.getColorDrawable(context, R.color.keypad_custom_character_qt_background_normal));
		keyViewInfo.setBackgroundPressed(AppUtils.getColorDrawable(context, R.color.keypad_custom_character_qt_background_press));

		return keyViewInfo;
	}

	/**
	 * 특수키의 모양을 반환한다.
	 * @param ev_key_special_key 특수키코드값
	 * @return 커스텀 키모양. 처리하지 않는 키는 null
	 */
	@Override
	public ESKeyViewInfo getCustomForSpecialKey(ESSpecialKeyTypes ev_key_special_key) {
		// The shared normal and pressed backgrounds are set first as defaults. Each case below
		// replaces only the normal background, so every special key keeps the same pressed color.
		ESKeyViewInfo keyViewInfo = new ESKeyViewInfo();

		keyViewInfo.setBackgroundNormal(AppUtils.getColorDrawable(context, R.color.keypad_special_key_normal_background));
		keyViewInfo.setBackgroundPressed(AppUtils.getColorDrawable(context, R.color.keypad_special_key_pressed_background));

		// Each case returns at once, so no key type falls through into another's styling.
		switch(ev_key_special_key) {
			case BackSpace:
				keyViewInfo.setForgroundNormal(ContextCompat.getDrawable(getContext(), R.drawable.es_special_del));
				keyViewInfo.setBackgroundNormal(AppUtils.getColorDrawable(context, R.color.keypad_special_key_backspace_background_normal));
				return keyViewInfo;
			case Cancel:
				keyViewInfo.setForgroundNormal(ContextCompat.getDrawable(getContext(), R.drawable.es_special_cancel));
				keyViewInfo.setBackgroundNormal(AppUtils.getColorDrawable(context, R.color.keypad_special_key_cancel_background_normal));
				return keyViewInfo;
			case Done:
				keyViewInfo.setForgroundNormal(ContextCompat.getDrawable(getContext(), R.drawable.es_special_done));
				keyViewInfo.setBackgroundNormal(AppUtils.getColorDrawable(context, R.color.keypad_special_key_done_background_normal));
				return keyViewInfo;
			case Shift:
				keyViewInfo.setForgroundNormal(ContextCompat.getDrawable(getContext(), R.drawable.es_special_shift));
				keyViewInfo.setBackgroundNormal(AppUtils.getColorDrawable(context, R.color.keypad_special_key_shift_background_normal));
				return keyViewInfo;
			case Space:
				keyViewInfo.setForgroundNormal(ContextCompat.getDrawable(getContext(), R.drawable.es_special_space));
				keyViewInfo.setBackgroundNormal(AppUtils.getColorDrawable(context, R.color.keypad_special_key_space_background_normal));
				return keyViewInfo;
			case Shuffle:
				keyViewInfo.setForgroundNormal(ContextCompat.getDrawable(getContext(), R.drawable.es_special_logo));
				keyViewInfo.setBackgroundNormal(AppUtils.getColorDrawable(context, R.color.keypad_special_key_shuffle_background_normal));
				return keyViewInfo;
			case Toggle:
				keyViewInfo.setForgroundNormal(ContextCompat.getDrawable(getContext(), R.drawable.es_special_toggle));
				keyViewInfo.setBackgroundNormal(AppUtils.getColorDrawable(context, R.color.keypad_special_key_toggle_background_normal));
				return keyViewInfo;
		}

		// Key types without a case reach this line and get null, which discards the object
		// prepared above.
		return null;
	}

	/**
	 * 키패드의 배경을 반환한다.
	 */
	@Override
	public Drawable getKeypadBackground() {
		return AppUtils.getColorDrawable(context, R.color.keypad_background);
	}

	/**
	 * 사용하지않는 키(null key)에 보여줄 이미지를 반환한다.
	 * @return 널키의 가운데에 보여지는 이미지
	 */
	@Override
	public Drawable getCustomImageForNullKeys() {
		// Unused keys show the num-lock image, which comes from the same drawable set as the key
		// images.
		return ContextCompat.getDrawable(getContext(), R.drawable.es_special_num_lock);
	}

	/**
	 * Done버튼 이미지, 글자를 커스터마이징한다.
	 * @return 커스터마이징 객체
	 */
	@Override
	public ESBtnViewInfo getCustomForDoneBtn() {
		// The Done and Cancel buttons take their colors from their own resources, separate from
		// the Done and Cancel special keys in getCustomForSpecialKey, though they reuse the same
		// foreground images.
		ESBtnViewInfo keyViewInfo = new ESBtnViewInfo();

		keyViewInfo.setForgroundNormal(ContextCompat.getDrawable(getContext(), R.drawable.es_special_done));
		keyViewInfo.setBackgroundNormal(AppUtils.getColorDrawable(context, R.color.keypad_custom_done_background_normal));
		// Unlike the special keys, these buttons set their own pressed color, so both the normal
		// and pressed colors come from the button's resources.
		keyViewInfo.setBackgroundPressed(AppUtils.getColorDrawable(context, R.color.keypad_custom_done_background_press));

		return keyViewInfo;
	}

	/**
	 * 취소버튼에 대한 커스터마이징
	 * @return 커스터마이징 객체
	 */
	@Override
	public ESBtnViewInfo getCustomForCancelBtn() {
		ESBtnViewInfo keyViewInfo = new ESBtnViewInfo();

		// Mirrors getCustomForDoneBtn, using the cancel image and the cancel color pair.
		keyViewInfo.setForgroundNormal(ContextCompat.getDrawable(getContext(), R.drawable.es_special_cancel));
		keyViewInfo.setBackgroundNormal(AppUtils.getColorDrawable(context, R.color.keypad_custom_cancel_background_normal));
		keyViewInfo.setBackgroundPressed(AppUtils.getColorDrawable(context, R.color.keypad_custom_cancel_background_press));

		return keyViewInfo;
	}

}
