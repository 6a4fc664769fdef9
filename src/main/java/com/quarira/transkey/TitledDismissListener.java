/*
 * An AlertDismissListener subclass built with a TransKeyCtrl, declaring no members of its own.
 */
package com.quarira.transkey;

class TitledDismissListener extends AlertDismissListener {
    TitledDismissListener(TransKeyCtrl owner) {
    }
}
