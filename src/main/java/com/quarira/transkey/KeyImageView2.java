/*
 * An InputImageView made for a TransKeyPopOver; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class KeyImageView2 extends InputImageView {
    KeyImageView2(TransKeyPopOver owner, Context context) {
        super(context);
    }
}
