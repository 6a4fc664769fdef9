/*
 * TransKeyPopOver's plain alert OK: it dismisses the alert and nothing more.
 */
package com.quarira.transkey;

class PlainDialogOkListener extends AlertDismissListener {
    PlainDialogOkListener(TransKeyPopOver owner) {
    }
}
