/*
 * Callback contract through which a keypad reports key presses and popup draw requests.
 */
package com.quarira.transkey;

public interface IKeypadActionListener {
	void onKey(KeyButton button);
	void onDrawPopup(KeyButton button);
}
