package kr.co.zalvevik.eversafe.keypad.widget.params;

import android.graphics.drawable.Drawable;

/**
 * Look of one key: foreground (the key's character or symbol) and background, each for the normal
 * and the pressed state. A null pressed drawable means the normal one is kept when pressed.
 */
public class ESKeyViewInfo {
	private Drawable forgroundNormal;
	private Drawable forgroundPressed;
	private Drawable backgroundNormal;
	private Drawable backgroundPressed;

	public Drawable getForgroundNormal() { return forgroundNormal; }
	public void setForgroundNormal(Drawable forgroundNormal) { this.forgroundNormal = forgroundNormal; }
	public Drawable getForgroundPressed() { return forgroundPressed; }
	public void setForgroundPressed(Drawable forgroundPressed) { this.forgroundPressed = forgroundPressed; }
	public Drawable getBackgroundNormal() { return backgroundNormal; }
	public void setBackgroundNormal(Drawable backgroundNormal) { this.backgroundNormal = backgroundNormal; }
	public Drawable getBackgroundPressed() { return backgroundPressed; }
	public void setBackgroundPressed(Drawable backgroundPressed) { this.backgroundPressed = backgroundPressed; }
}
