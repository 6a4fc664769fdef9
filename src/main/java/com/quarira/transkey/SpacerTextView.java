/*
 * An InputTextView subclass whose constructor passes only the context to its parent.
 */
package com.quarira.transkey;

import android.content.Context;

class SpacerTextView extends InputTextView {
    SpacerTextView(TransKeyPopOver owner, Context context) {
        super(context);
    }
}
