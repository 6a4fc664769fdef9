/*
 * Places the backspace and shuffle keys on the numeric pad through the base class when it is
 * constructed.
 */
package kr.co.zalvevik.eversafe.keypad.widget.params;

public class ESDefaultNumericpadKeypadLayoutManager extends ESKeypadLayoutManageable {

	public ESDefaultNumericpadKeypadLayoutManager() {
		super.setSpecialKeyAt(ESSpecialKeyTypes.BackSpace, 2, 3, 1);
		super.setSpecialKeyAt(ESSpecialKeyTypes.Shuffle, 0, 3, 1);
	}
}
