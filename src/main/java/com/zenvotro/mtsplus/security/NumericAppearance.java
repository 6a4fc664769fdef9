package com.zenvotro.mtsplus.security;

import android.content.Context;

import kr.co.zalvevik.eversafe.keypad.widget.params.ESBtnViewInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESDefaultNumericKeypadAppearanceManager;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadBtnAppearanceManageable;

/**
 * The secure pad's numeric keypad: the library's numeric look, with the app's Done and Cancel buttons
 * (those of KeypadAppearanceProvider).
 */
public class NumericAppearance extends ESDefaultNumericKeypadAppearanceManager implements ESKeypadBtnAppearanceManageable {
	private final KeypadAppearanceProvider buttons;

	public NumericAppearance(Context context) {
		super(context);
		buttons = new KeypadAppearanceProvider(context);
	}

	@Override
	public ESBtnViewInfo getCustomForDoneBtn() {
		return buttons.getCustomForDoneBtn();
	}

	@Override
	public ESBtnViewInfo getCustomForCancelBtn() {
		return buttons.getCustomForCancelBtn();
	}
}
