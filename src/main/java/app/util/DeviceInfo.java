/*
 * Detects Samsung devices by brand or manufacturer, treating missing build values as not Samsung.
 */
package app.util;

import android.os.Build;

public class DeviceInfo {
    /**
     * Read once when the class loads.
     */
    private static String brand = Build.BRAND;
    private static String manufacturer = Build.MANUFACTURER;

    public static boolean isSamsung() {
    	if (brand == null || manufacturer == null) {
    		return false;
    	}

        // Case-insensitive; a match on either field is enough.
        if (brand.compareToIgnoreCase("Samsung") == 0 || manufacturer.compareToIgnoreCase("Samsung") == 0) {
            return true;
        }
        return false;
    }
}
