/*
 * TransKeyDialog's alert OK: it dismisses the alert, as AlertDismissListener does.
 */
package com.quarira.transkey;

class ConfirmDialogListener extends AlertDismissListener {
    ConfirmDialogListener(TransKeyDialog owner) {
    }
}
