package kr.co.zalvevik.eversafe.keypad.widget.params;

/**
 * Type of one keypad cell. Letter cells type a character; Null cells are blank keys; Empty cells
 * are left unused.
 */
public enum ESKeyTypes {
	Letter, Shift, Shuffle, Toggle, Space, BackSpace, Done, Cancel, Null, Empty
}
