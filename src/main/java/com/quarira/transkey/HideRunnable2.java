package com.quarira.transkey;

/** TransKeyPopOver's mask timer: puts the password image in place of the last key shown. */
class HideRunnable2 implements Runnable {
    private final TransKeyPopOver popOver;

    HideRunnable2(TransKeyPopOver popOver) {
        this.popOver = popOver;
    }

    @Override
    public void run() {
        popOver.refreshMaskViews();
    }
}
