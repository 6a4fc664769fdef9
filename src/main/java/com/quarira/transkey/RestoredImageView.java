/*
 * An InputImageView made for a TransKeyDialog; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class RestoredImageView extends InputImageView {
    RestoredImageView(TransKeyDialog owner, Context context) {
        super(context);
    }
}
