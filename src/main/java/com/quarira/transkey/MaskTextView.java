/*
 * An InputTextView made for a TransKeyPopOver; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class MaskTextView extends InputTextView {
    MaskTextView(TransKeyPopOver owner, Context context) {
        super(context);
    }
}
