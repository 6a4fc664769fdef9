package kr.co.zalvevik.eversafe.keypad.widget.params;

import android.content.Context;

import kr.co.zalvevik.eversafe.keypad.widget.assets.ESAssetsKeypadMagAppearanceManager;

/**
 * Magnifier look from the bundled mag_* drawables: the assets manager with an asset folder that
 * does not exist, so every image falls back to its drawable.
 */
public class ESDefaultKeypadMagAppearanceManager extends ESAssetsKeypadMagAppearanceManager {

	public ESDefaultKeypadMagAppearanceManager(Context context) {
		super(context, "es_default_keypad");
	}
}
