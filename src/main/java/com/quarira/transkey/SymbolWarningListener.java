/*
 * An AlertDismissListener subclass built with a TransKeyDialog, declaring no members of its own.
 */
package com.quarira.transkey;

class SymbolWarningListener extends AlertDismissListener {
    SymbolWarningListener(TransKeyDialog owner) {
    }
}
