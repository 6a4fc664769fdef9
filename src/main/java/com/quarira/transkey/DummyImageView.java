/*
 * An InputImageView made for a TransKeyDialog; it adds nothing further.
 */
package com.quarira.transkey;

import android.content.Context;

class DummyImageView extends InputImageView {
    DummyImageView(TransKeyDialog owner, Context context) {
        super(context);
    }
}
