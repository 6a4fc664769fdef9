package com.quarira.transkey;

import android.content.DialogInterface;

/** OK of a keypad alert (minimum length, symbols disabled): closes the alert, the keypad stays. */
class AlertDismissListener implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
