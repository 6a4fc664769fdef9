package com.zenvotro.mtsplus.security;

import android.content.Context;

import kr.co.zalvevik.eversafe.keypad.widget.params.ESDefaultKeypadMagAppearanceManager;

/**
 * The secure pad's key magnifier: the keypad library's bundled magnifier look.
 */
public class MagnifierAppearance extends ESDefaultKeypadMagAppearanceManager {
	public MagnifierAppearance(Context context) {
		super(context);
	}
}
