package com.zenvotro.mtsplus;

import com.hygood.mtsplus.R;

/**
 * Attribute sets read by the app's custom views.
 */
public final class ThemeAttributes {
    /**
     * NumberTextView's attributes, in the order it reads them: 0 text, 1 text colour, 2 text size,
     * 3 divider colour, 4 divider height (res/values/datepicker.xml).
     */
    public static final int[] attributeIds = R.styleable.NumberTextView;

    private ThemeAttributes() {
    }
}
