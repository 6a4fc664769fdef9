/*
 * Reads an Android system property by calling android.os.SystemProperties.get(key, default)
 * through reflection, and returns the given default when the lookup fails.
 */
package com.melnorel.deviceauth.zenvotro;

import android.content.Context;

import java.lang.reflect.Method;

public class SystemPropertyReader {

	public static String getSystemProperty(Context context, String strKey, String strDefValue) {
	    String strProperty ;

	    strProperty = strDefValue;

	    try {
	        ClassLoader cl = context.getClassLoader();
	        Class cl2 = cl.loadClass("android.os.SystemProperties");
	        Method cl_MethodGet = cl2.getMethod(
	        		"get", 
	        		new Class[]{String.class, String.class}
	        		);
	        
	        Object ob = 
	        		cl_MethodGet.invoke(
	        				cl2, 
	        				new Object[]{new String(strKey), new String(strDefValue)}
	        				);
	    	strProperty = (String) ob;

	    } catch (IllegalArgumentException e) {
	        // IllegalArgumentException is rethrown; every other failure, such as a missing class
	        // or method or a null key or default, is swallowed and the default is returned.
	        throw e;
	    } catch (Exception e) {

	    }

	    return strProperty;    // 값을 반환한다.
	}
}
