package kr.co.zalvevik.eversafe.keypad.widget.params;

/**
 * Qwerty grid of 11 by 5 units: letters fill rows 0 to 3 up to Shift and BackSpace; the last row
 * holds Toggle, Shuffle, Space, Cancel and Done. Matches SecureKeypad's Qwerty key array.
 */
public class ESDefaultQwertyKeypadLayoutManager extends ESKeypadLayoutManageable {

	public ESDefaultQwertyKeypadLayoutManager() {
		super.setSpecialKeyAt(ESSpecialKeyTypes.Shift, 8, 3, 1);
		super.setSpecialKeyAt(ESSpecialKeyTypes.BackSpace, 9, 3, 2);
		super.setSpecialKeyAt(ESSpecialKeyTypes.Toggle, 0, 4, 1);
		super.setSpecialKeyAt(ESSpecialKeyTypes.Shuffle, 1, 4, 1);
		super.setSpecialKeyAt(ESSpecialKeyTypes.Space, 2, 4, 5);
		super.setSpecialKeyAt(ESSpecialKeyTypes.Cancel, 7, 4, 2);
		super.setSpecialKeyAt(ESSpecialKeyTypes.Done, 9, 4, 2);
	}
}
