/*
 * An AlertDismissListener subclass built with a TransKeyPopOver, declaring no members of its own.
 */
package com.quarira.transkey;

class TitleDialogOkListener extends AlertDismissListener {
    TitleDialogOkListener(TransKeyPopOver owner) {
    }
}
