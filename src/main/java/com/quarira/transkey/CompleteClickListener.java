package com.quarira.transkey;

import android.view.View;

/** TransKeyDialog's complete button: the same as the done key, minimum length check included. */
class CompleteClickListener implements View.OnClickListener {
    private final TransKeyDialog dialog;

    CompleteClickListener(TransKeyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.onKey(new KeyButton(v.getContext(), -5));
    }
}
