/*
 * Builds a KeypadView at the width the dialog passes, keeping the type in currentKeypad and the
 * row template in keypadView; most other arguments are not passed on.
 */
package com.quarira.transkey;

import android.content.Context;

/** TransKeyDialog's keypad view: a KeypadView of the dialog's width, under the dialog's names. */
public class KeypadViewDialog extends KeypadView {
    static final int[] altKeyCodes = secondKeyCodes;
    static final int[] altShiftKeyCodes = secondShiftKeyCodes;

    int currentKeypad;
    Object keypadView;
    /**
     * The same Size object as sizeInfo, so it shows the height that onSizeChanged records.
     */
    final Size keypadMetrics = sizeInfo;
    private final int keypadWidth;

    // numbers
    public KeypadViewDialog(Context context, int type, int variant, int inputCount, boolean sequentialKey, int width,
            boolean playResSound, int buttonEventType, int topMargin, int highestTopMargin, boolean useTalkBack,
            boolean supportSpeakPassword, int language) {
        // No side margin; a width of 0 or less gives the full screen width.
        super(context, type, width, 0, topMargin, false, false);
        currentKeypad = type;
        keypadView = keyLayout;
        keypadWidth = width;
    }

    // letters and symbols
    public KeypadViewDialog(Context context, int type, int variant, int inputCount, boolean sequentialKey,
            int keypadMargin, int topMargin, int highestTopMargin, boolean disableSymbol, int width,
            boolean playResSound, int buttonEventType, boolean useTalkBack, boolean supportSpeakPassword,
            boolean keypadFixed, int language) {
        // keypadMargin pads both sides; a width of 0 or less gives the screen width less both
        // margins.
        super(context, type, width, keypadMargin, topMargin, false, false);
        currentKeypad = type;
        keypadView = keyLayout;
        keypadWidth = width;
    }

    /**
     * The width as passed, which can be 0 while the view is laid out at the screen width.
     */
    public int getKeypadWidth() {
        return keypadWidth;
    }
}
