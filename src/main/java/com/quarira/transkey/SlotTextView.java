/*
 * An InputTextView subclass whose constructor passes only the context to its parent.
 */
package com.quarira.transkey;

import android.content.Context;

class SlotTextView extends InputTextView {
    SlotTextView(TransKeyCtrl owner, Context context) {
        super(context);
    }
}
