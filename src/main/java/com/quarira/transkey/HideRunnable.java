package com.quarira.transkey;

/** TransKeyCtrl's mask timer: puts the password image in place of the last key shown. */
class HideRunnable implements Runnable {
    private final TransKeyCtrl ctrl;

    HideRunnable(TransKeyCtrl ctrl) {
        this.ctrl = ctrl;
    }

    @Override
    public void run() {
        ctrl.showCursor();
    }
}
