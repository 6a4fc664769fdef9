/*
 * Supplies the enlarged key images for a keypad: the constructor calls tryBoth once per image name
 * together with the bundled drawable resource of that name, and the two getters later read the
 * mResource map by those same names. getMagBackground picks one of three background images from an
 * int type. getMagForgroundForCharacter turns a typed character into an image name, using ranges
 * for digits and letters and an explicit table for symbols. The names passed to tryBoth and the
 * names built in the getters are tied only by matching strings, so renaming one side means
 * renaming the other.
 */
package kr.co.zalvevik.eversafe.keypad.widget.assets;

import android.content.Context;
import android.graphics.drawable.Drawable;

import kr.co.zalvevik.eversafe.keypad.R;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadMagAppearanceManageable;

/**
 * 마그네틱(확대) 키 에셋을 반환하는 매니저
 *
 */
public class ESAssetsKeypadMagAppearanceManager  extends ESAssetsKeypadCommonAppearanceManager implements ESKeypadMagAppearanceManageable {

	/**
	 * Runs the base constructor with the context and bundle name first, then calls tryBoth for
	 * every image name this class reads back later; each call pairs the string key the getters
	 * look up in mResource with the compiled drawable of the same name.
	 */
	public ESAssetsKeypadMagAppearanceManager(Context ctx, String bundleName) {
		super(ctx, bundleName);
		// 일반적인 리소스 사용한다.
		
		tryBoth("mag_num_1", R.drawable.mag_num_1);
		// Digit images, one per character '0' to '9', are keyed as mag_num_ followed by the digit,
		// which matches the string getMagForgroundForCharacter builds, e.g. '7' becomes mag_num_7.
		tryBoth("mag_num_2", R.drawable.mag_num_2);
		tryBoth("mag_num_3", R.drawable.mag_num_3);
		tryBoth("mag_num_4", R.drawable.mag_num_4);
		tryBoth("mag_num_5", R.drawable.mag_num_5);
		tryBoth("mag_num_6", R.drawable.mag_num_6);
		tryBoth("mag_num_7", R.drawable.mag_num_7);
		tryBoth("mag_num_8", R.drawable.mag_num_8);
		tryBoth("mag_num_9", R.drawable.mag_num_9);
		tryBoth("mag_num_0", R.drawable.mag_num_0);
		
		// Lowercase letters are listed in keyboard row order rather than alphabetically; the
		// getter builds the same names straight from the letter, e.g. 'q' gives mag_lower_q.
		tryBoth("mag_lower_q", R.drawable.mag_lower_q);
		tryBoth("mag_lower_w", R.drawable.mag_lower_w);
		tryBoth("mag_lower_e", R.drawable.mag_lower_e);
		tryBoth("mag_lower_r", R.drawable.mag_lower_r);
		tryBoth("mag_lower_t", R.drawable.mag_lower_t);
		tryBoth("mag_lower_y", R.drawable.mag_lower_y);
		tryBoth("mag_lower_u", R.drawable.mag_lower_u);
		tryBoth("mag_lower_i", R.drawable.mag_lower_i);
		tryBoth("mag_lower_o", R.drawable.mag_lower_o);
		tryBoth("mag_lower_p", R.drawable.mag_lower_p);
		tryBoth("mag_lower_a", R.drawable.mag_lower_a);
		tryBoth("mag_lower_s", R.drawable.mag_lower_s);
		tryBoth("mag_lower_d", R.drawable.mag_lower_d);
		tryBoth("mag_lower_f", R.drawable.mag_lower_f);
		tryBoth("mag_lower_g", R.drawable.mag_lower_g);
		tryBoth("mag_lower_h", R.drawable.mag_lower_h);
		tryBoth("mag_lower_j", R.drawable.mag_lower_j);
		tryBoth("mag_lower_k", R.drawable.mag_lower_k);
		tryBoth("mag_lower_l", R.drawable.mag_lower_l);
		tryBoth("mag_lower_z", R.drawable.mag_lower_z);
		tryBoth("mag_lower_x", R.drawable.mag_lower_x);
		tryBoth("mag_lower_c", R.drawable.mag_lower_c);
		tryBoth("mag_lower_v", R.drawable.mag_lower_v);
		tryBoth("mag_lower_b", R.drawable.mag_lower_b);
		tryBoth("mag_lower_n", R.drawable.mag_lower_n);
		tryBoth("mag_lower_m", R.drawable.mag_lower_m);
		
		// Uppercase images also use lowercase suffixes, because the getter lowers the letter
		// before building the name, so 'Q' is looked up as mag_upper_q.
		tryBoth("mag_upper_q", R.drawable.mag_upper_q);
		tryBoth("mag_upper_w", R.drawable.mag_upper_w);
		tryBoth("mag_upper_e", R.drawable.mag_upper_e);
		tryBoth("mag_upper_r", R.drawable.mag_upper_r);
		tryBoth("mag_upper_t", R.drawable.mag_upper_t);
		tryBoth("mag_upper_y", R.drawable.mag_upper_y);
		tryBoth("mag_upper_u", R.drawable.mag_upper_u);
		tryBoth("mag_upper_i", R.drawable.mag_upper_i);
		tryBoth("mag_upper_o", R.drawable.mag_upper_o);
		tryBoth("mag_upper_p", R.drawable.mag_upper_p);
		tryBoth("mag_upper_a", R.drawable.mag_upper_a);
		tryBoth("mag_upper_s", R.drawable.mag_upper_s);
		tryBoth("mag_upper_d", R.drawable.mag_upper_d);
		tryBoth("mag_upper_f", R.drawable.mag_upper_f);
		tryBoth("mag_upper_g", R.drawable.mag_upper_g);
		tryBoth("mag_upper_h", R.drawable.mag_upper_h);
		tryBoth("mag_upper_j", R.drawable.mag_upper_j);
		tryBoth("mag_upper_k", R.drawable.mag_upper_k);
		tryBoth("mag_upper_l", R.drawable.mag_upper_l);
		tryBoth("mag_upper_z", R.drawable.mag_upper_z);
		tryBoth("mag_upper_x", R.drawable.mag_upper_x);
		tryBoth("mag_upper_c", R.drawable.mag_upper_c);
		tryBoth("mag_upper_v", R.drawable.mag_upper_v);
		tryBoth("mag_upper_b", R.drawable.mag_upper_b);
		tryBoth("mag_upper_n", R.drawable.mag_upper_n);
		tryBoth("mag_upper_m", R.drawable.mag_upper_m);
		
		// Symbol images carry two-digit codes: 01 to 10 cover ! @ # $ % ^ & * ( ) in that order,
		// and the codes from 21 upward come in odd and even pairs.
		tryBoth("mag_special_01",  R.drawable.mag_special_01);
		tryBoth("mag_special_02",  R.drawable.mag_special_02);
		tryBoth("mag_special_03",  R.drawable.mag_special_03);
		tryBoth("mag_special_04",  R.drawable.mag_special_04);
		tryBoth("mag_special_05",  R.drawable.mag_special_05);
		tryBoth("mag_special_06",  R.drawable.mag_special_06);
		tryBoth("mag_special_07",  R.drawable.mag_special_07);
		tryBoth("mag_special_08",  R.drawable.mag_special_08);
		tryBoth("mag_special_09",  R.drawable.mag_special_09);
		tryBoth("mag_special_10",  R.drawable.mag_special_10);
		tryBoth("mag_special_21",  R.drawable.mag_special_21);
		tryBoth("mag_special_23",  R.drawable.mag_special_23);
		tryBoth("mag_special_25",  R.drawable.mag_special_25);
		tryBoth("mag_special_35",  R.drawable.mag_special_35);
		tryBoth("mag_special_31",  R.drawable.mag_special_31);
		tryBoth("mag_special_33",  R.drawable.mag_special_33);
		tryBoth("mag_special_41",  R.drawable.mag_special_41);
		tryBoth("mag_special_43",  R.drawable.mag_special_43);
		tryBoth("mag_special_51",  R.drawable.mag_special_51);
		tryBoth("mag_special_53",  R.drawable.mag_special_53);
		tryBoth("mag_special_55",  R.drawable.mag_special_55);
		
		
		// Each even code here is the companion of the odd code one below it, e.g. 23 is '-' and 24
		// is '_', 55 is '/' and 56 is '?'.
		tryBoth("mag_special_22",  R.drawable.mag_special_22);
		tryBoth("mag_special_24",  R.drawable.mag_special_24);
		tryBoth("mag_special_26",  R.drawable.mag_special_26);
		tryBoth("mag_special_36",  R.drawable.mag_special_36);
		tryBoth("mag_special_32",  R.drawable.mag_special_32);
		tryBoth("mag_special_34",  R.drawable.mag_special_34);
		tryBoth("mag_special_42",  R.drawable.mag_special_42);
		tryBoth("mag_special_44",  R.drawable.mag_special_44);
		tryBoth("mag_special_52",  R.drawable.mag_special_52);
		tryBoth("mag_special_54",  R.drawable.mag_special_54);
		tryBoth("mag_special_56",  R.drawable.mag_special_56);
		
		
		// Three pattern backgrounds, chosen by getMagBackground from its type argument.
		tryBoth("mag_left_bg",  R.drawable.mag_left_bg);
		tryBoth("mag_right_bg",  R.drawable.mag_right_bg);
		tryBoth("mag_bg",  R.drawable.mag_bg);
		

	}
	/**
     * 마그네틱 패턴 배경 이미지를 반환한다. 
     * @param type 1 LEFT, 3 RIGHT, 그 외 일반
     * @return Drawable 배경 이미지
     */
	@Override
	public Drawable getMagBackground(int type) {
		// Only types 1 and 3 have their own images; any other value, such as 0, 2 or a negative
		// number, breaks out of the switch and reaches the general background below.
		switch (type) {
        case 1:
            return this.mResource.get("mag_left_bg");
        case 3:
            return this.mResource.get("mag_right_bg");
        default:
            break;
        }
        return this.mResource.get("mag_bg");
	}
	
   
    /**
     * Builds an image name from the character and returns the image stored under it, or null when
     * the character is not a digit, an ASCII letter or one of the listed symbols, as with a space
     * or a non-ASCII letter.
     */
    @Override
    public Drawable getMagForgroundForCharacter(char character) {

        // The char code is kept only to shift uppercase letters to lowercase below.
        int ascii = (int)character;
        // Stays null unless one of the branches below assigns it, and that null is what callers
        // receive for unsupported characters.
        Drawable backgroundView = null;

        
        // String concatenation appends the char itself, not its numeric code, so '0' yields
        // mag_num_0.
        if ('0' <= character && character <= '9') {
        	backgroundView = mResource.get("mag_num_"+character);
        } else {
            if ('A' <= character && character <= 'Z') {
            	// 대문자도 소문자 키 이름으로 찾는다
            	char key = (char)(ascii + 32);
            	// Adding 32 maps 'A' (65) to 'a' (97) and every other uppercase ASCII letter to
            	// its lowercase partner, so 'M' (77) gives 'm' (109) and the name mag_upper_m.
            	backgroundView = mResource.get("mag_upper_" + key);
            } else if ('a' <= character && character <= 'z') {
            	backgroundView = mResource.get("mag_lower_" + character);
            } else {
                // Symbols have no arithmetic mapping, so each one is matched to its code
                // explicitly; a character missing from this switch has no default branch and
                // leaves the result null.
                switch (character) {
                    case '!':
                    	backgroundView = mResource.get("mag_special_01");
                    	break;
                    case '@':
                    	backgroundView = mResource.get("mag_special_02"); 
                        break;
                    case '#':
                    	backgroundView = mResource.get("mag_special_03"); 
                    	break;
                    case '$':
                    	backgroundView = mResource.get("mag_special_04");  
                        break;
                    case '%':
                    	backgroundView = mResource.get("mag_special_05");
                        break;
                    case '^':
                    	backgroundView = mResource.get("mag_special_06"); 
                        break;
                    case '&':
                    	backgroundView = mResource.get("mag_special_07");
                        break;
                    case '*':
                    	backgroundView = mResource.get("mag_special_08");
                        break;
                    case '(':
                    	backgroundView = mResource.get("mag_special_09");
                        break;
                    case ')':
                    	backgroundView = mResource.get("mag_special_10");
                        break;
                    case '_':
                    	backgroundView = mResource.get("mag_special_24");
                        break;
                    case '+':
                    	backgroundView = mResource.get("mag_special_26");
                        break;
                    case '`':
                    	backgroundView = mResource.get("mag_special_21");
                        break;
                    case '-':
                    	backgroundView = mResource.get("mag_special_23");
                        break;
                    case '=':
                    	backgroundView = mResource.get("mag_special_25");
                        break;
                    case '[':
                    	backgroundView = mResource.get("mag_special_31");
                        break;
                    case ']':
                    	backgroundView = mResource.get("mag_special_33");
                        break;
                    case '\\':
                    	backgroundView = mResource.get("mag_special_35");
                        break;
                    case ';':
                    	backgroundView = mResource.get("mag_special_41");
                        break;
                    case '\'':
                    	backgroundView = mResource.get("mag_special_43");
                        break;
                    case ',':
                    	backgroundView = mResource.get("mag_special_51");
                        break;
                    case '.':
                    	backgroundView = mResource.get("mag_special_53");
                        break;
                    case '/':
                    	backgroundView = mResource.get("mag_special_55");
                        break;
                    case '~':
                    	// From here on the characters take the even code one above their
                    	// partner's, e.g. '~' is 22 beside '`' at 21.
                    	backgroundView = mResource.get("mag_special_22");
                        break;
                    case '{':
                    	backgroundView = mResource.get("mag_special_32");
                        break;
                    case '}':
                    	backgroundView = mResource.get("mag_special_34");
                        break;
                    case '|':
                    	backgroundView = mResource.get("mag_special_36");
                        break;
                    case ':':
                    	backgroundView = mResource.get("mag_special_42");
                        break;
                    case '\"':
                    	backgroundView = mResource.get("mag_special_44");
                        break;
                    case '<':
                    	backgroundView = mResource.get("mag_special_52");
                        break;
                    case '>':
                    	backgroundView = mResource.get("mag_special_54");
                        break;
                    case '?':
                    	backgroundView = mResource.get("mag_special_56");
                        break;
                }
            }
        }
        // Returns null for anything that matched no branch; no fallback image is substituted here.
        return backgroundView;
    }
}
