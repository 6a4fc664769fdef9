package kr.co.zalvevik.eversafe.keypad.widget.params;

/**
 * Supplies the look of the keypad activity's Done and Cancel buttons.
 */
public interface ESKeypadBtnAppearanceManageable {
	ESBtnViewInfo getCustomForDoneBtn();
	ESBtnViewInfo getCustomForCancelBtn();
}
