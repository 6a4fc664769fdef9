/*
 * Process-wide singleton over one private SharedPreferences file, offering int and string reads
 * plus string writes and removes, applied asynchronously through one reused editor.
 */
package com.zenvotro.mtsplus.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore
{
	private static PrefStore		instance;
	private SharedPreferences 		prefs;
	private SharedPreferences.Editor editor;
	
    @SuppressLint("CommitPrefEdits")
    private PrefStore(Context context, String prefName)
    {
		prefs  = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);
		editor = prefs.edit();
    }

    public static synchronized PrefStore getInstance(Context context, String prefName)
    {
    	// prefName counts only on the first call; later calls with any name return the file opened
    	// first.
    	if (instance == null) instance = new PrefStore(context, prefName);
		return instance; 
    }

    public int getInt(String key) 
    {
    	return prefs.getInt(key, 0);
    }

    public String getString(String key, String ... def)
    {
    	// With no default passed, a missing key yields null.
    	String defaultValue = (def.length > 0) ? def[0] : null;
    	return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value)
    {
		editor.putString(key, value);
		editor.apply();
	}

    public void remove(String key)
    {
        editor.remove(key);
        editor.apply();
    }
}
