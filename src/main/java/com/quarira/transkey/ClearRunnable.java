package com.quarira.transkey;

/** TransKeyDialog's mask timer: puts the password image in place of the last key shown. */
class ClearRunnable implements Runnable {
    private final TransKeyDialog dialog;

    ClearRunnable(TransKeyDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void run() {
        dialog.refreshInputImages();
    }
}
