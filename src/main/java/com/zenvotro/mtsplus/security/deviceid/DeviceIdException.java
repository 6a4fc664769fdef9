/*
 * Signals a failed device-identifier read, carrying its numeric code as the message text.
 */
package com.zenvotro.mtsplus.security.deviceid;

public class DeviceIdException extends Exception {
    public DeviceIdException(int errCode) {
        super(Integer.toString(errCode));
    }
}
