/*
 * TransKeyCtrl's alert OK: it dismisses the alert and nothing more.
 */
package com.quarira.transkey;

class HintDismissListener extends AlertDismissListener {
    HintDismissListener(TransKeyCtrl owner) {
    }
}
