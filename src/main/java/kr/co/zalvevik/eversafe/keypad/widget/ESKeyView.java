package kr.co.zalvevik.eversafe.keypad.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyTypes;

/**
 * One key of a keypad view: its image over its background, each with a pressed look, its type,
 * its length in grid units and its place in the key array. A character key may also own a
 * magnifier image that shows above it while it is pressed.
 */
public class ESKeyView extends ImageView {
	private ESKeyTypes keyType = ESKeyTypes.Null;
	private int length = 1;
	private int keyX;
	private int keyY;
	private int keyPadding = 0;
	private Drawable foregroundNormal;
	private Drawable foregroundPressed;
	private Drawable backgroundNormal;
	private Drawable backgroundPressed;
	private ImageView magView = null;
	private int magDirection = 2;

	public ESKeyView(Context context) {
		super(context);
		setScaleType(ScaleType.CENTER_INSIDE);
	}

	public ESKeyTypes getKeyType() { return keyType; }
	public void setKeyType(ESKeyTypes keyType) { this.keyType = keyType; }
	public int getLength() { return length; }
	public void setLength(int length) { this.length = length; }
	public int getKeyX() { return keyX; }
	public int getKeyY() { return keyY; }

	public void setKeyXY(int keyX, int keyY) {
		this.keyX = keyX;
		this.keyY = keyY;
	}

	public void setKeyPadding(int keyPadding) { this.keyPadding = keyPadding; }
	public void setForegroundNormal(Drawable drawable) { this.foregroundNormal = drawable; }
	public void setForegroundPressed(Drawable drawable) { this.foregroundPressed = drawable; }
	public void setForegroundNormalColor(int color) { this.foregroundNormal = new ColorDrawable(color); }
	public void setBackgroundNormal(Drawable drawable) { this.backgroundNormal = drawable; }
	public void setBackgroundPressed(Drawable drawable) { this.backgroundPressed = drawable; }

	/** Own copy of a drawable, since one drawable cannot be shown by several views. */
	private static Drawable copy(Drawable drawable) {
		if (drawable == null || drawable.getConstantState() == null) return drawable;
		return drawable.getConstantState().newDrawable().mutate();
	}

	private static Drawable states(Drawable normal, Drawable pressed) {
		StateListDrawable states = new StateListDrawable();
		if (pressed != null) states.addState(new int[] { android.R.attr.state_pressed }, copy(pressed));
		if (normal != null) states.addState(new int[0], copy(normal));
		return states;
	}

	/** Shows the drawables set so far; the pressed ones show while the key is pressed. */
	public void updateDrawables() {
		setImageDrawable(states(foregroundNormal, foregroundPressed));
		int inset = keyPadding / 2;
		setBackground(new InsetDrawable(states(backgroundNormal, backgroundPressed), inset));
		setPadding(keyPadding, keyPadding, keyPadding, keyPadding);
	}

	/** Shows the key pressed or released, and its magnifier with it. */
	public void changeKeyView(boolean isPressed) {
		setPressed(isPressed);
		if (magView == null || magView.getParent() == null) return;
		if (!isPressed) {
			magView.setVisibility(View.GONE);
			return;
		}
		int[] keyLocation = new int[2];
		int[] layoutLocation = new int[2];
		getLocationInWindow(keyLocation);
		((View) magView.getParent()).getLocationInWindow(layoutLocation);
		int width = getWidth() * 3 / 2;
		int height = getHeight() * 3 / 2;
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
		// 1 keeps the bubble's left edge on the key's, 3 its right edge, others center it.
		int offset = magDirection == 1 ? 0 : magDirection == 3 ? getWidth() - width : (getWidth() - width) / 2;
		params.leftMargin = Math.max(0, keyLocation[0] - layoutLocation[0] + offset);
		params.topMargin = Math.max(0, keyLocation[1] - layoutLocation[1] - height);
		magView.setLayoutParams(params);
		magView.setVisibility(View.VISIBLE);
	}

	/** Adds this key's magnifier image, hidden until the key is pressed, to the given layer. */
	public void initMagView(FrameLayout magLayout, int direction, Drawable foreground, Drawable background) {
		magDirection = direction;
		magView = new ImageView(getContext());
		magView.setScaleType(ScaleType.CENTER_INSIDE);
		magView.setImageDrawable(copy(foreground));
		magView.setBackground(copy(background));
		magView.setVisibility(View.GONE);
		magLayout.addView(magView, new FrameLayout.LayoutParams(0, 0));
	}
}
