/*
 * An InputImageView made for a TransKeyPopOver; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class CharImageView extends InputImageView {
    CharImageView(TransKeyPopOver owner, Context context) {
        super(context);
    }
}
