/*
 * Supplies the images and colors for each key of a QWERTY keypad. The constructor registers,
 * through the inherited tryBoth, one image per digit, lowercase letter, uppercase letter, symbol
 * and control key, each under a fixed name. The lookup methods later read those images back from
 * the inherited mResource by building the same names. getCustomForCharacter pairs a character's
 * image with a white normal and gray pressed background, and getCustomForSpecialKey pairs a
 * control key's image with an orange background pair. Both return null for input they do not
 * cover, and each name used here must match the string a lookup builds.
 */
package kr.co.zalvevik.eversafe.keypad.widget.assets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.Map;

import kr.co.zalvevik.eversafe.keypad.R;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyViewInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadAppearanceManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESSpecialKeyTypes;

public class ESAssetsQwertyKeypadAppearanceManager extends ESAssetsKeypadBtnAppearanceManager implements ESKeypadAppearanceManageable {
	
	/**
	 * The context and folder name go to the superclass before any tryBoth call, so its setup is
	 * done before images are registered. Each call ties a lookup name to a bundled drawable id,
	 * and a name is only useful if a method below builds exactly that string.
	 */
	public ESAssetsQwertyKeypadAppearanceManager(Context context, String assetFolderName) {
		super(context, assetFolderName);
		
		tryBoth("es_letter_num_1", R.drawable.es_letter_num_1);
		tryBoth("es_letter_num_2", R.drawable.es_letter_num_2);
		tryBoth("es_letter_num_3", R.drawable.es_letter_num_3);
		tryBoth("es_letter_num_4", R.drawable.es_letter_num_4);
		tryBoth("es_letter_num_5", R.drawable.es_letter_num_5);
		tryBoth("es_letter_num_6", R.drawable.es_letter_num_6);
		tryBoth("es_letter_num_7", R.drawable.es_letter_num_7);
		tryBoth("es_letter_num_8", R.drawable.es_letter_num_8);
		tryBoth("es_letter_num_9", R.drawable.es_letter_num_9);
		tryBoth("es_letter_num_0", R.drawable.es_letter_num_0);
		
		// Lowercase names end in the letter itself, matching the "es_letter_lower_" + c
		// concatenation in getCustomForCharacter.
		tryBoth("es_letter_lower_q", R.drawable.es_letter_lower_q);
		tryBoth("es_letter_lower_w", R.drawable.es_letter_lower_w);
		tryBoth("es_letter_lower_e", R.drawable.es_letter_lower_e);
		tryBoth("es_letter_lower_r", R.drawable.es_letter_lower_r);
		tryBoth("es_letter_lower_t", R.drawable.es_letter_lower_t);
		tryBoth("es_letter_lower_y", R.drawable.es_letter_lower_y);
		tryBoth("es_letter_lower_u", R.drawable.es_letter_lower_u);
		tryBoth("es_letter_lower_i", R.drawable.es_letter_lower_i);
		tryBoth("es_letter_lower_o", R.drawable.es_letter_lower_o);
		tryBoth("es_letter_lower_p", R.drawable.es_letter_lower_p);
		tryBoth("es_letter_lower_a", R.drawable.es_letter_lower_a);
		tryBoth("es_letter_lower_s", R.drawable.es_letter_lower_s);
		tryBoth("es_letter_lower_d", R.drawable.es_letter_lower_d);
		tryBoth("es_letter_lower_f", R.drawable.es_letter_lower_f);
		tryBoth("es_letter_lower_g", R.drawable.es_letter_lower_g);
		tryBoth("es_letter_lower_h", R.drawable.es_letter_lower_h);
		tryBoth("es_letter_lower_j", R.drawable.es_letter_lower_j);
		tryBoth("es_letter_lower_k", R.drawable.es_letter_lower_k);
		tryBoth("es_letter_lower_l", R.drawable.es_letter_lower_l);
		tryBoth("es_letter_lower_z", R.drawable.es_letter_lower_z);
		tryBoth("es_letter_lower_x", R.drawable.es_letter_lower_x);
		tryBoth("es_letter_lower_c", R.drawable.es_letter_lower_c);
		tryBoth("es_letter_lower_v", R.drawable.es_letter_lower_v);
		tryBoth("es_letter_lower_b", R.drawable.es_letter_lower_b);
		tryBoth("es_letter_lower_n", R.drawable.es_letter_lower_n);
		tryBoth("es_letter_lower_m", R.drawable.es_letter_lower_m);
		
		// Uppercase names also end in a lowercase letter, because getCustomForCharacter lowers the
		// character before building the name; a name such as "es_letter_upper_Q" would never be
		// looked up.
		tryBoth("es_letter_upper_q", R.drawable.es_letter_upper_q);
		tryBoth("es_letter_upper_w", R.drawable.es_letter_upper_w);
		tryBoth("es_letter_upper_e", R.drawable.es_letter_upper_e);
		tryBoth("es_letter_upper_r", R.drawable.es_letter_upper_r);
		tryBoth("es_letter_upper_t", R.drawable.es_letter_upper_t);
		tryBoth("es_letter_upper_y", R.drawable.es_letter_upper_y);
		tryBoth("es_letter_upper_u", R.drawable.es_letter_upper_u);
		tryBoth("es_letter_upper_i", R.drawable.es_letter_upper_i);
		tryBoth("es_letter_upper_o", R.drawable.es_letter_upper_o);
		tryBoth("es_letter_upper_p", R.drawable.es_letter_upper_p);
		tryBoth("es_letter_upper_a", R.drawable.es_letter_upper_a);
		tryBoth("es_letter_upper_s", R.drawable.es_letter_upper_s);
		tryBoth("es_letter_upper_d", R.drawable.es_letter_upper_d);
		tryBoth("es_letter_upper_f", R.drawable.es_letter_upper_f);
		tryBoth("es_letter_upper_g", R.drawable.es_letter_upper_g);
		tryBoth("es_letter_upper_h", R.drawable.es_letter_upper_h);
		tryBoth("es_letter_upper_j", R.drawable.es_letter_upper_j);
		tryBoth("es_letter_upper_k", R.drawable.es_letter_upper_k);
		tryBoth("es_letter_upper_l", R.drawable.es_letter_upper_l);
		tryBoth("es_letter_upper_z", R.drawable.es_letter_upper_z);
		tryBoth("es_letter_upper_x", R.drawable.es_letter_upper_x);
		tryBoth("es_letter_upper_c", R.drawable.es_letter_upper_c);
		tryBoth("es_letter_upper_v", R.drawable.es_letter_upper_v);
		tryBoth("es_letter_upper_b", R.drawable.es_letter_upper_b);
		tryBoth("es_letter_upper_n", R.drawable.es_letter_upper_n);
		tryBoth("es_letter_upper_m", R.drawable.es_letter_upper_m);
       	
		// Symbol numbers do not follow character order, so the name-to-symbol pairing is fixed
		// only by the switch in getCustomForCharacter, and any change here must be mirrored there.
		tryBoth("es_special_01", R.drawable.es_special_01);	//!
		tryBoth("es_special_02", R.drawable.es_special_02);	//@
		tryBoth("es_special_03", R.drawable.es_special_03);	//#
		tryBoth("es_special_04", R.drawable.es_special_04);	//$
		tryBoth("es_special_05", R.drawable.es_special_05);	//%
		tryBoth("es_special_06", R.drawable.es_special_06);	//^
		tryBoth("es_special_07", R.drawable.es_special_07);	//&
		tryBoth("es_special_08", R.drawable.es_special_08);	//*
		tryBoth("es_special_09", R.drawable.es_special_09);	//(
		tryBoth("es_special_10", R.drawable.es_special_10);	//)
		tryBoth("es_special_21", R.drawable.es_special_21);	//`
		tryBoth("es_special_23", R.drawable.es_special_23);	//-
		tryBoth("es_special_25", R.drawable.es_special_25);	//=
		tryBoth("es_special_35", R.drawable.es_special_35);	//\
		tryBoth("es_special_31", R.drawable.es_special_31);	//[
		tryBoth("es_special_33", R.drawable.es_special_33);	//]
		tryBoth("es_special_41", R.drawable.es_special_41);	//;
		tryBoth("es_special_43", R.drawable.es_special_43);	//'
		tryBoth("es_special_51", R.drawable.es_special_51);	//,
		tryBoth("es_special_53", R.drawable.es_special_53);	//.
		tryBoth("es_special_55", R.drawable.es_special_55);	///
		
		// Each shifted symbol takes the number after its unshifted partner, for example 21 for `
		// and 22 for ~, or 31 for [ and 32 for {.
		tryBoth("es_special_22", R.drawable.es_special_22);	//~
		tryBoth("es_special_24", R.drawable.es_special_24);	//_
		tryBoth("es_special_26", R.drawable.es_special_26);	//+
		tryBoth("es_special_36", R.drawable.es_special_36);	//|
		tryBoth("es_special_32", R.drawable.es_special_32);	//{
		tryBoth("es_special_34", R.drawable.es_special_34);	//}
		tryBoth("es_special_42", R.drawable.es_special_42);	//:
		tryBoth("es_special_44", R.drawable.es_special_44);	//"
		tryBoth("es_special_52", R.drawable.es_special_52);	//<
		tryBoth("es_special_54", R.drawable.es_special_54);	//>
		tryBoth("es_special_56", R.drawable.es_special_56);	//?
		
		// These images are read by getCustomForSpecialKey and getCustomImageForNullKeys rather
		// than by character.
		tryBoth("es_special_del", R.drawable.es_special_del);	//del
		tryBoth("es_special_space", R.drawable.es_special_space);	//space
		tryBoth("es_special_shift", R.drawable.es_special_shift);	//shift
		tryBoth("es_special_logo", R.drawable.es_special_logo);	//logo
		tryBoth("es_special_toggle", R.drawable.es_special_toggle);	//toggle
		tryBoth("es_special_num_lock", R.drawable.es_special_num_lock);	//image for null keys
	}
	
	@Override
	public ESKeyViewInfo getCustomForCharacter(char c) {
		
		// The result is built up front but thrown away when the switch default returns null.
		ESKeyViewInfo result = new ESKeyViewInfo();
		Drawable resource = null;
		
		// The range tests rely on ASCII digits and letters having contiguous char codes; digits or
		// letters from other scripts fail all three tests, reach the switch and get null.
		if( 	'0' <= c && c <= '9') {
			// The char is appended as a character, not as its code: '7' gives "es_letter_num_7".
			resource = mResource.get("es_letter_num_" + c);
		} else if( 	'a' <= c && c <= 'z') {
			resource = mResource.get("es_letter_lower_" + c);
		} else if( 	'A' <= c && c <= 'Z') {
			// 'Q' is lowered to 'q', giving "es_letter_upper_q", the name registered for the
			// uppercase image.
			resource = mResource.get("es_letter_upper_" + Character.toLowerCase(c));
		} else {
			// Each case reads the name registered for that symbol in the constructor, so the two
			// tables must agree.
			switch (c) {
			case '!':
				resource = mResource.get("es_special_01");
				break;
			case '@':
				resource = mResource.get("es_special_02");
				break;
			case '#':
				resource = mResource.get("es_special_03");
				break;
			case '$':
				resource = mResource.get("es_special_04");
				break;
			case '%':
				resource = mResource.get("es_special_05");
				break;
			case '^':
				resource = mResource.get("es_special_06");
				break;
			case '&':
				resource = mResource.get("es_special_07");
				break;
			case '*':
				resource = mResource.get("es_special_08");
				break;
			case '(':
				resource = mResource.get("es_special_09");
				break;
			case ')':
				resource = mResource.get("es_special_10");
				break;
			case '`':
				resource = mResource.get("es_special_21");
				break;
			case '-':
				resource = mResource.get("es_special_23");
				break;
			case '=':
				resource = mResource.get("es_special_25");
				break;
			case '\\':
				resource = mResource.get("es_special_35");
				break;
			case '[':
				resource = mResource.get("es_special_31");
				break;
			case ']':
				resource = mResource.get("es_special_33");
				break;
			case ';':
				resource = mResource.get("es_special_41");
				break;
			case '\'':
				resource = mResource.get("es_special_43");
				break;
			case ',':
				resource = mResource.get("es_special_51");
				break;
			case '.':
				resource = mResource.get("es_special_53");
				break;
			case '/':
				resource = mResource.get("es_special_55");
				break;

			case '~':
				resource = mResource.get("es_special_22");
				break;
			case '_':
				resource = mResource.get("es_special_24");
				break;
			case '+':
				resource = mResource.get("es_special_26");
				break;
			case '|':
				resource = mResource.get("es_special_36");
				break;
			case '{':
				resource = mResource.get("es_special_32");
				break;
			case '}':
				resource = mResource.get("es_special_34");
				break;
			case ':':
				resource = mResource.get("es_special_42");
				break;
			case '"':
				resource = mResource.get("es_special_44");
				break;
			case '<':
				resource = mResource.get("es_special_52");
				break;
			case '>':
				resource = mResource.get("es_special_54");
				break;
			case '?':
				resource = mResource.get("es_special_56");
				break;
				
			// An unlisted character yields null instead of an empty ESKeyViewInfo, so callers must
			// check for null.
			default:
				return null;
			}
		}
		
		// The foreground is whatever mResource returns for the built name, so a name that was
		// never registered leaves it empty while the backgrounds are still set.
		result.setForgroundNormal(resource);
		// Opaque ARGB colors: white when idle, medium gray while pressed, created fresh on each
		// call.
		result.setBackgroundNormal(new ColorDrawable(0xffffffff));
		result.setBackgroundPressed(new ColorDrawable(0xff757575));
		
		return result;
	}
	
	@Override
	public ESKeyViewInfo getCustomForSpecialKey(ESSpecialKeyTypes type) {

		// Only the foreground is set per case here; backgrounds are added after the switch.
		ESKeyViewInfo result = new ESKeyViewInfo();
		
		switch (type) {
			case Cancel:
				result.setForgroundNormal(mResource.get("es_special_cancel"));
				break;
			case Done:
				result.setForgroundNormal(mResource.get("es_special_done"));
				break;
			case BackSpace:
				result.setForgroundNormal(mResource.get("es_special_del"));
				break;
			case Space:
				result.setForgroundNormal(mResource.get("es_special_space"));
				break;
			case Shift:
				result.setForgroundNormal(mResource.get("es_special_shift"));
				break;
			// Shuffle is the only case that sets its own white background, so the check after the
			// switch skips it and it gets no pressed color.
			case Shuffle:
				result.setForgroundNormal(mResource.get("es_special_logo"));
				result.setBackgroundNormal(new ColorDrawable(0xffffffff));
				break;
			case Toggle:
				result.setForgroundNormal(mResource.get("es_special_toggle"));
				break;
			// Any other enum value makes the method return null.
			default:
				result = null;
				break;
		}

		// The null test is needed because the default case clears result. Keys without their own
		// background get an orange normal color and a darker orange pressed color.
		if(result != null && result.getBackgroundNormal() == null) {
			result.setBackgroundNormal(new ColorDrawable(0xfff4be48));
			result.setBackgroundPressed(new ColorDrawable(0xffe59a24));
		}
        
		
		return result;
	}
	
	@Override
	public Drawable getKeypadBackground() {
		// Opaque light gray, returned as a new drawable on every call.
		return new ColorDrawable(0xffd1d2d4);
	}
	
	@Override
	public Drawable getCustomImageForNullKeys() {
		// Returns the image registered under "es_special_num_lock", or whatever mResource holds
		// for that name.
		return mResource.get("es_special_num_lock");
	}
}
