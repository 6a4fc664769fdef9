/*
 * Builds a KeypadView at the width the popover passes and keeps its row template in keyGrid; its
 * height is tracked both in sizeInfo and in dimensions.
 */
package com.quarira.transkey;

import android.content.Context;

/** TransKeyPopOver's keypad view: a KeypadView of the popover's width, under the popover's names. */
public class KeypadViewPopover extends KeypadView {
    /**
     * The same six arrays as KeypadView's tables, not copies, under the popover's names.
     */
    static final int[] codesType4 = encodedKeysType4;
    static final int[] codesType5 = encodedKeysType5;
    static final int[] codesType6 = encodedKeysType6;
    static final int[] codesType7 = encodedKeysType7;
    static final int[] codesType8 = encodedKeysType8;
    static final int[] codesType9 = encodedKeysType9;

    /**
     * keypadHeight is set in onSizeChanged and stays 0 until the first layout.
     */
    static class Dimensions {
        int keypadHeight;
    }

    Object keyGrid;
    final Dimensions dimensions = new Dimensions();

    // numbers
    public KeypadViewPopover(Context context, int type, int variant, int inputLength, boolean sequentialKey,
            int width, boolean playResSound, int buttonListenerType, int topMargin, int highestTopMargin,
            boolean useTalkBack, boolean supportSpeakPassword, int language) {
        // No side margin; a width of 0 or less gives the full screen width.
        super(context, type, width, 0, topMargin, false, false);
        keyGrid = keyLayout;
    }

    // letters and symbols
    public KeypadViewPopover(Context context, int type, int variant, int inputLength, boolean sequentialKey,
            int keypadMargin, int topMargin, int highestTopMargin, boolean disableSymbol, int width,
            boolean playResSound, int buttonListenerType, boolean useTalkBack, boolean supportSpeakPassword,
            boolean shifted, int language) {
        // keypadMargin pads both sides; a width of 0 or less gives the screen width less both
        // margins.
        super(context, type, width, keypadMargin, topMargin, false, false);
        keyGrid = keyLayout;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // super runs first, so sizeInfo and dimensions both take the new height h.
        super.onSizeChanged(w, h, oldw, oldh);
        dimensions.keypadHeight = h;
    }
}
