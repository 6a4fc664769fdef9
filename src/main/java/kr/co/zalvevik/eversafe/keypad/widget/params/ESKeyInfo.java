/*
 * Mutable holder for one keypad cell's current state; each setter stores the value or reference it
 * is given and each getter returns it unchanged, with no checks or copies.
 */
package kr.co.zalvevik.eversafe.keypad.widget.params;

import android.graphics.drawable.Drawable;

/**
 * What one cell of the secure keypad shows now: its type, its position in the key array and its
 * drawables.
 */
public class ESKeyInfo {
	/**
	 * Starts as Null, so a cell never given a type reads as a blank key; it is read through
	 * getKeyType and written through setType.
	 */
	private ESKeyTypes type = ESKeyTypes.Null;
	/**
	 * Both coordinates stay 0 until set.
	 */
	private int x;
	private int y;
	private Drawable normalDrawable;
	private Drawable pressedDrawable;
	private Drawable normalDrawableBg;
	private Drawable pressedDrawableBg;

	public ESKeyTypes getKeyType() { return type; }
	public void setType(ESKeyTypes type) { this.type = type; }
	public int getX() { return x; }
	public void setX(int x) { this.x = x; }
	public int getY() { return y; }
	public void setY(int y) { this.y = y; }
	public Drawable getNormalDrawable() { return normalDrawable; }
	public void setNormalDrawable(Drawable normalDrawable) { this.normalDrawable = normalDrawable; }
	public Drawable getPressedDrawable() { return pressedDrawable; }
	public void setPressedDrawable(Drawable pressedDrawable) { this.pressedDrawable = pressedDrawable; }
	public Drawable getNormalDrawableBg() { return normalDrawableBg; }
	public void setNormalDrawableBg(Drawable normalDrawableBg) { this.normalDrawableBg = normalDrawableBg; }
	public Drawable getPressedDrawableBg() { return pressedDrawableBg; }
	public void setPressedDrawableBg(Drawable pressedDrawableBg) { this.pressedDrawableBg = pressedDrawableBg; }
}
