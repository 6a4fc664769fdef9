/*
 * Loads the native KtbNILoader library on construction and exposes one native method that returns
 * a string.
 */
package com.melnorel.deviceauth.zenvotro;

public class KtbNILoader  {

	KtbNILoader() {
		System.loadLibrary("KtbNILoader");
	}
	public native String getNetstat();
	
}
