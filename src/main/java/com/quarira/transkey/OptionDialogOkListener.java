/*
 * TransKeyPopOver's option alert OK: it dismisses the alert and nothing more.
 */
package com.quarira.transkey;

class OptionDialogOkListener extends AlertDismissListener {
    OptionDialogOkListener(TransKeyPopOver owner) {
    }
}
