package com.quarira.transkey;

import android.content.Context;

/** TransKeyDialog's name for the input cursor. */
public class SeparatorView extends CursorView {

    public SeparatorView(Context context) {
        super(context);
    }
}
