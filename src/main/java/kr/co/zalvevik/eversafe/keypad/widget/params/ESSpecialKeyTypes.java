package kr.co.zalvevik.eversafe.keypad.widget.params;

/**
 * Special (non-character) keys whose look an appearance manager may customize. Each name matches
 * the ESKeyTypes constant of the same key.
 */
public enum ESSpecialKeyTypes {
	BackSpace, Cancel, Done, Shift, Space, Shuffle, Toggle
}
