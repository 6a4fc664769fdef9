/*
 * An InputTextView made for a TransKeyDialog; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class DummyTextView extends InputTextView {
    DummyTextView(TransKeyDialog owner, Context context) {
        super(context);
    }
}
