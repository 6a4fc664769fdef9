package com.quarira.transkey;

import android.content.Context;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ImageView;

/** A typed key's image in an input row; like the dialog, it tells accessibility services nothing of it. */
class InputImageView extends ImageView {

    InputImageView(Context context) {
        super(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return true;
    }
}
