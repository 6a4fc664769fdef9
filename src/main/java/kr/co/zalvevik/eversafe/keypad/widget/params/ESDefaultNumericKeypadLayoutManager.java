package kr.co.zalvevik.eversafe.keypad.widget.params;

/**
 * Numeric grid of 6 by 3 units: digit cells first, then Shuffle, BackSpace and a wide Done at the
 * end of the last row. Matches SecureKeypad's Numeric key array.
 */
public class ESDefaultNumericKeypadLayoutManager extends ESKeypadLayoutManageable {

	public ESDefaultNumericKeypadLayoutManager() {
		super.setSpecialKeyAt(ESSpecialKeyTypes.Shuffle, 2, 2, 1);
		super.setSpecialKeyAt(ESSpecialKeyTypes.BackSpace, 3, 2, 1);
		super.setSpecialKeyAt(ESSpecialKeyTypes.Done, 4, 2, 2);
	}
}
