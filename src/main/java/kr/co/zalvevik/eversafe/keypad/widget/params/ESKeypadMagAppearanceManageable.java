package kr.co.zalvevik.eversafe.keypad.widget.params;

import android.graphics.drawable.Drawable;

/**
 * Supplies the key magnifier's images: the bubble background by position (1 left, 3 right, other
 * values the middle one) and the enlarged character.
 */
public interface ESKeypadMagAppearanceManageable {
	Drawable getMagBackground(int type);
	Drawable getMagForgroundForCharacter(char character);
}
