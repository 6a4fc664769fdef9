/*
 * An InputImageView made for a TransKeyCtrl; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class PasswordSlotView extends InputImageView {
    PasswordSlotView(TransKeyCtrl owner, Context context) {
        super(context);
    }
}
