package kr.co.zalvevik.eversafe.keypad.widget.params;

import android.content.Context;

import kr.co.zalvevik.eversafe.keypad.widget.assets.ESAssetsQwertyKeypadAppearanceManager;

/**
 * Qwerty look from the bundled es_* drawables: the assets manager with an asset folder that does
 * not exist, so every image falls back to its drawable.
 */
public class ESDefaultQwertyKeypadAppearanceManager extends ESAssetsQwertyKeypadAppearanceManager {

	public ESDefaultQwertyKeypadAppearanceManager(Context context) {
		super(context, "es_default_keypad");
	}
}
