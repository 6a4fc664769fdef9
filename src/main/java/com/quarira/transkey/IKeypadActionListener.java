package com.quarira.transkey;

public interface IKeypadActionListener {
	void onKey(KeypadButton button);
	void onDrawPopup(KeypadButton button);
}
