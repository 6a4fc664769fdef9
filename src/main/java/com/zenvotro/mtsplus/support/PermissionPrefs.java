/*
 * Process-wide singleton over the private "permission" preferences file holding boolean flags,
 * where unset keys read as false. One editor is created once and reused, and each put is applied
 * asynchronously.
 */
package com.zenvotro.mtsplus.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PermissionPrefs
{
	private static PermissionPrefs	instance;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;

	@SuppressLint("CommitPrefEdits")
	private PermissionPrefs(Context context) {
		String prefName = "permission";

		prefs    = context.getSharedPreferences(prefName,Context.MODE_PRIVATE);
		editor   = prefs.edit();
	}

	public static synchronized PermissionPrefs getInstance(Context context) {
		// Only the first call's context is used.
		if (instance == null) instance = new PermissionPrefs(context);

		return instance;
	}

	public boolean getBoolean(String key)
	{
		return prefs.getBoolean(key,false);
	}

	public void putBoolean(String key, boolean value)
	{
		editor.putBoolean(key, value);
		editor.apply();
	}
}
