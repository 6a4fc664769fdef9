/*
 * An InputImageView made for a TransKeyCtrl; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class NavImageView extends InputImageView {
    NavImageView(TransKeyCtrl owner, Context context) {
        super(context);
    }
}
