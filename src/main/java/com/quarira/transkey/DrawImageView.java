/*
 * An InputImageView made for a TransKeyCtrl; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class DrawImageView extends InputImageView {
    DrawImageView(TransKeyCtrl owner, Context context) {
        super(context);
    }
}
