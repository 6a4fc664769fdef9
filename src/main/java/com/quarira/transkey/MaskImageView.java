/*
 * An InputImageView made for a TransKeyPopOver; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class MaskImageView extends InputImageView {
    MaskImageView(TransKeyPopOver owner, Context context) {
        super(context);
    }
}
