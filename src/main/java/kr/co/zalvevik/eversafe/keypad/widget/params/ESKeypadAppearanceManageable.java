package kr.co.zalvevik.eversafe.keypad.widget.params;

import android.graphics.drawable.Drawable;

/**
 * Supplies the look of a keypad's keys. A null ESKeyViewInfo leaves that key without images.
 */
public interface ESKeypadAppearanceManageable {
	ESKeyViewInfo getCustomForCharacter(char character);
	ESKeyViewInfo getCustomForSpecialKey(ESSpecialKeyTypes type);
	Drawable getKeypadBackground();
	Drawable getCustomImageForNullKeys();
}
