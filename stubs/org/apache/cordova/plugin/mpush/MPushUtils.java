/*
 * Part of the stand-in for the push-client SDK (org.apache.cordova.plugin.mpush, not served).
 */
package org.apache.cordova.plugin.mpush;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MPushUtils {
    /** the time now as yyyyMMddHHmmss: session info, and the head of an ACCESS_TOKEN */
    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
    }
}
