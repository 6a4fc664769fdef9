package com.quarira.transkey;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.ImageView;

/**
 * One key of a keypad view. keyCode (also named code) is the key's index in its keypad type's table, or a special
 * code: -8 backspace, -6 shift, -5 done, -10 cancel, -1 other layout, -2 symbols, -3 back from symbols, -4 space.
 * keyType is 0 for a character key, 10 for the wide space key, 1 for the others; left, right and the centre are
 * where the key stands in its window, updated when it is pressed. Without an image it draws its label.
 */
public class KeyButton extends ImageView {
    int keyCode;
    int code;
    int centerX;
    int centerY;
    int left;
    int right;
    int keyType;
    String label = "";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public KeyButton(Context context, int keyCode) {
        super(context);
        setCode(keyCode);
        paint.setColor(Color.BLACK);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(18 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    void setCode(int keyCode) {
        this.keyCode = keyCode;
        this.code = keyCode;
    }

    void locate() {
        int[] location = new int[2];
        getLocationInWindow(location);
        left = location[0];
        right = left + getWidth();
        centerX = left + getWidth() / 2;
        centerY = location[1] + getHeight() / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() == null) {
            canvas.drawText(label, getWidth() / 2f, (getHeight() - paint.ascent() - paint.descent()) / 2f, paint);
        }
    }
}
