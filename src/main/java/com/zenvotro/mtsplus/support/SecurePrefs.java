/*
 * Singleton over EncryptedSharedPreferences, with keys encrypted by AES256-SIV and values by
 * AES256-GCM under a MasterKeys master key. Only string get and put exist; writes go through one
 * reused editor with apply.
 */
package com.zenvotro.mtsplus.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import java.io.IOException;
import java.security.GeneralSecurityException;

public class SecurePrefs
{
	private static SecurePrefs			instance;

	private SharedPreferences prefs;
	private SharedPreferences.Editor editor;
	
    @SuppressLint("CommitPrefEdits")
    private SecurePrefs(Context context) throws IOException, GeneralSecurityException {
		String prefName = "mftfplus_secret_shared_prefs";

		// Returns the existing key alias, or generates the key on first use.
		String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
		prefs = EncryptedSharedPreferences.create(
				prefName,
				masterKeyAlias,
				context,
				EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
				EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);

		editor = prefs.edit();
    }

    public static synchronized SecurePrefs getInstance(Context context) throws IOException, GeneralSecurityException {
    	// If construction throws, instance stays null and the next call retries.
    	if (instance == null) instance = new SecurePrefs(context);
		return instance; 
    }

    	
    public String getString(String key, String ... def) 
    {
    	String defaultValue = (def.length > 0) ? def[0] : null;
    	return prefs.getString(key, defaultValue);
    }

    public void putString(String key, String value)
    {
		editor.putString(key, value);
		editor.apply();
	}   
}
