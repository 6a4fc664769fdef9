/*
 * Holds process-wide static flags and a debug-only memory logger. memoryStatusPrint does nothing
 * unless debug is true. Otherwise it logs Java heap and native heap figures, then a
 * used-versus-limit pair whose source depends on the API level.
 */
package com.quarira.transkey;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import com.quarira.transkey.crypto.Pbkdf2;

public class Global {

	public static  boolean debug = false;
	
	public static  int CMVP_MODULE_SUPPORT_MODE = 0;
	public static  int useModule = 0;
	
	public static  final String majorVersion = "";
	public static  final String minorVersion = "";
	public static  final String patchVersion = "";
	
	/**
	 * context is read only on the pre-Honeycomb branch.
	 */
	public static  void memoryStatusPrint(Context context) {
		if(debug) {

			Log.d(Utils.decodeString(""), Pbkdf2.decodeString("")+Runtime.getRuntime().freeMemory());
			Log.d(Utils.decodeString(""), Pbkdf2.decodeString("")+Runtime.getRuntime().maxMemory());
			Log.d(Utils.decodeString(""), Pbkdf2.decodeString("")+Runtime.getRuntime().totalMemory());
			
			Log.d(Utils.decodeString(""), Pbkdf2.decodeString("")+Debug.getNativeHeapFreeSize());
			// These two figures are divided by 1024*1024, so they log whole megabytes, and the
			// integer division truncates (5,500,000 bytes logs as 5). The free size above stays in
			// bytes.
			Log.d(Utils.decodeString(""), Pbkdf2.decodeString("")+Debug.getNativeHeapAllocatedSize()/(1024L*1024L));
			Log.d(Utils.decodeString(""), Pbkdf2.decodeString("")+Debug.getNativeHeapSize()/(1024L*1024L));
			
			long dvmheap = 0;
			long maxMemory = 0;
			
			// Below Honeycomb, used memory is the native allocation in bytes, while the limit is
			// getMemoryClass in megabytes. From Honeycomb on, both are Java heap bytes, with the
			// limit being the current total rather than the maximum.
			if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
				dvmheap = Debug.getNativeHeapAllocatedSize();
				ActivityManager am = (ActivityManager)context.getSystemService(Utils.decodeString(""));
				maxMemory = am.getMemoryClass();
			}
			else {
				dvmheap = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
				maxMemory = Runtime.getRuntime().totalMemory();
			}
			
			Log.d(Pbkdf2.decodeString(""), Utils.decodeString("") + dvmheap + Pbkdf2.decodeString("") + maxMemory);
			Log.d(Utils.decodeString(""), Pbkdf2.decodeString(""));
		}
	}
	

}
