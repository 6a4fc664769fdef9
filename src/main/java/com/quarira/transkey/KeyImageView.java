/*
 * An InputImageView made for a TransKeyDialog; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class KeyImageView extends InputImageView {
    KeyImageView(TransKeyDialog owner, Context context) {
        super(context);
    }
}
