/*
 * TransKeyCtrl's minimum-length alert OK: it dismisses the alert and nothing more.
 */
package com.quarira.transkey;

class MinLengthDismissListener extends AlertDismissListener {
    MinLengthDismissListener(TransKeyCtrl owner) {
    }
}
