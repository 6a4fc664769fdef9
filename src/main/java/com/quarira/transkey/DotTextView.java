/*
 * An InputTextView made for a TransKeyCtrl; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class DotTextView extends InputTextView {
    DotTextView(TransKeyCtrl owner, Context context) {
        super(context);
    }
}
