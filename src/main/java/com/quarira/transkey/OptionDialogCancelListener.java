/*
 * TransKeyPopOver's option alert cancel: it dismisses the alert and nothing more.
 */
package com.quarira.transkey;

class OptionDialogCancelListener extends AlertDismissListener {
    OptionDialogCancelListener(TransKeyPopOver owner) {
    }
}
