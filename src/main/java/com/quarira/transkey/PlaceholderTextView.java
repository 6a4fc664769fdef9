/*
 * An InputTextView made for a TransKeyDialog; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class PlaceholderTextView extends InputTextView {
    PlaceholderTextView(TransKeyDialog owner, Context context) {
        super(context);
    }
}
