package com.quarira.transkey;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/** Lets go of a view tree's images and children before the controllers ask for a collection. */
public class RecycleUtils {

    // hidden strings stay as they are
    public static String decodeString(String s) {
        return s;
    }

    public static void recursiveRecycle(View root) {
        if (root == null) {
            return;
        }
        if (root instanceof ImageView) {
            ((ImageView) root).setImageDrawable(null);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                recursiveRecycle(group.getChildAt(i));
            }
            if (!(root instanceof AdapterView)) {
                group.removeAllViews();
            }
        }
    }
}
