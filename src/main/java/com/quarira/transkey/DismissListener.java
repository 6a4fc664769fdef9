package com.quarira.transkey;

import android.widget.PopupWindow;

/** The popover closed from outside (a tap beside it, back) before done or cancel: the input is cancelled. */
class DismissListener implements PopupWindow.OnDismissListener {
    private final TransKeyPopOver popOver;

    DismissListener(TransKeyPopOver popOver) {
        this.popOver = popOver;
    }

    @Override
    public void onDismiss() {
        if (!popOver.finished) {
            TransKeyPopOver.cancel(popOver, null);
        }
    }
}
