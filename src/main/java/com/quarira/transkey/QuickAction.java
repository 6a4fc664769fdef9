/*
 * Wraps a FrameLayout as the inherited popup window's content. Callers clear it, add the keypad
 * view, then show it below an anchor view.
 */
package com.quarira.transkey;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

/** TransKeyPopOver's popup: holds the keypad view and shows it under its anchor. */
public class QuickAction extends PopupWindows {
    private final FrameLayout root;
    private int animStyle;

    public QuickAction(Context context) {
        super(context);
        root = new FrameLayout(context);
        setContentView(root);
    }

    public void removeAllActionItem() {
        root.removeAllViews();
    }

    public void addActionItem(View item) {
        root.addView(item);
    }

    // 1..5; any of them animates the popup as a dialog
    public void setAnimStyle(int animStyle) {
        this.animStyle = animStyle;
    }

    public View getRootView() {
        return root;
    }

    public boolean isShowing() {
        return popupWindow.isShowing();
    }

    public void show(View anchor, int offset, int width) {
        show(width);
        // With animStyle 0, the default, the window keeps whatever animation style it already has.
        if (animStyle > 0) {
            popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        }
        int[] location = new int[2];
        anchor.getLocationOnScreen(location);
        // Places the popup's top-left at the anchor's left edge, offset pixels below its bottom,
        // in screen coordinates: an anchor at y 400, height 100, with offset 10 gives y 510.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, location[0], location[1] + anchor.getHeight() + offset);
    }
}
