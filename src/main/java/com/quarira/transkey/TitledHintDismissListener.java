/*
 * An AlertDismissListener subclass built with a TransKeyCtrl, declaring no members of its own.
 */
package com.quarira.transkey;

class TitledHintDismissListener extends AlertDismissListener {
    TitledHintDismissListener(TransKeyCtrl owner) {
    }
}
