/*
 * Shows a dark grey block whose alpha animation restarts each time it is attached to a window.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.Color;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

/** The blinking input cursor of a keypad's input row. */
public class CursorView extends ImageView {

    public CursorView(Context context) {
        super(context);
        setBackgroundColor(Color.DKGRAY);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // REVERSE fades back in rather than jumping to full alpha, so each blink lasts 1000 ms.
        Animation blink = new AlphaAnimation(1f, 0f);
        blink.setDuration(500);
        blink.setRepeatMode(Animation.REVERSE);
        blink.setRepeatCount(Animation.INFINITE);
        startAnimation(blink);
    }
}
