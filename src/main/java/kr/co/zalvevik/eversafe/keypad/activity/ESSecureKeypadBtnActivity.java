package kr.co.zalvevik.eversafe.keypad.activity;

import android.content.Context;
import android.content.Intent;

import kr.co.zalvevik.eversafe.keypad.params.ESEditTextParams;

/**
 * The keypad activity started with a Done/Cancel listener set through
 * ESEditTextParams.Builder.setOnKeypadBtnActivityListener. It is ESSecureKeypadActivity under this
 * name: the listener is an ESSecureKeypadActivityBtnClickListener, which that activity calls when
 * no plain activity listener is set. getResult is inherited.
 */
public class ESSecureKeypadBtnActivity extends ESSecureKeypadActivity {

	public interface ESSecureKeypadBtnActivityBtnClickListener extends ESSecureKeypadActivityBtnClickListener {
	}

	public static Intent makeIntent(Context nContext, ESEditTextParams nParams) {
		return ESSecureKeypadActivity.makeIntent(nContext, nParams).setClass(nContext, ESSecureKeypadBtnActivity.class);
	}
}
