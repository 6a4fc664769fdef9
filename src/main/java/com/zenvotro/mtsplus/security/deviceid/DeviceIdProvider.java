/*
 * Reads device and subscriber identifiers from Android services (Settings.Secure,
 * TelephonyManager, WifiManager, a system property) and returns each one either as read or as the
 * uppercase hex SHA-1 of its bytes in the platform default charset. Each identifier getter throws
 * DeviceIdException with its own negative code when the value is null or empty, and getHmacDigest
 * returns a keyed HMAC-SHA1 instead. All hashing getters share one Sha1 that resets itself after
 * every digest, so calls on one instance must not overlap across threads. The MAC getter may
 * switch Wi-Fi on through forceWifiMacLoad to get a value.
 */
package com.zenvotro.mtsplus.security.deviceid;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;

@SuppressLint({"MissingPermission", "HardwareIds"})
public class DeviceIdProvider {

    private Context context;
    private TelephonyManager tmgr;
    // Shared by every hashing getter; doFinal resets it, so each digest starts from a clean state.
    private Sha1 messageDigest;

    public DeviceIdProvider(Context context, String aid) {
        this.context = context;
        // Fetched once and used by the IMEI, IMSI, line-number and SIM-serial getters.
        tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        messageDigest = new Sha1();
    }

    private void forceWifiMacLoad() {
        WifiManager wMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // Only a disabled radio is switched on, and then the loop waits until a MAC is reported,
        // or until enabling is refused or fails.
        if (wMan.getWifiState() == WifiManager.WIFI_STATE_DISABLED && wMan.setWifiEnabled(true)) {
            boolean started = false;
            // started records that the radio reached enabling or enabled; a later state outside
            // those, or an unknown state, means enabling did not hold, and the wait ends.
            while (wMan.getConnectionInfo().getMacAddress() == null) {
                int state = wMan.getWifiState();
                if (state == WifiManager.WIFI_STATE_ENABLING || state == WifiManager.WIFI_STATE_ENABLED) {
                    started = true;
                } else if (started || state == WifiManager.WIFI_STATE_UNKNOWN) {
                    break;
                }
                // The loop polls without sleeping, only yielding the CPU between reads of the MAC.
                Thread.yield();
            }
        }
    }

    public String getAndroidId(boolean isEncrypted) throws DeviceIdException {
        String androidId = android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        if (androidId == null || androidId.equals(""))
            throw new DeviceIdException(-903);

        String result = "";

        if (isEncrypted) {
            // Sha1.digest returns 20 bytes, which HexEncoder writes as 40 uppercase hex digits
            // with no separators.
            result = HexEncoder.toHexString(messageDigest.digest(androidId.getBytes()));
        } else {
            result = androidId;
        }
        return result;
    }

    public String getImei(boolean isEncrypted) throws DeviceIdException {
        String imei = tmgr.getDeviceId();

        if (imei == null || imei.equals(""))
            throw new DeviceIdException(-904);

        String result = "";

        if (isEncrypted) {
            result = HexEncoder.toHexString(messageDigest.digest(imei.getBytes()));
        } else {
            result = imei;
        }
        return result;
    }

    public String getImsi(boolean isEncrypted) throws DeviceIdException {
        String imsi = tmgr.getSubscriberId();

        if (imsi == null || imsi.equals(""))
            throw new DeviceIdException(-905);

        String result = "";

        if (isEncrypted) {
            result = HexEncoder.toHexString(messageDigest.digest(imsi.getBytes()));
        } else {
            result = imsi;
        }

        return result;
    }

    // The string named algorithm is the HMAC message, keyed by hmacKey, and the result is 40
    // uppercase hex digits. Any exception inside, such as a null argument, becomes code -901.
    public String getHmacDigest(String algorithm, byte[] hmacKey) throws DeviceIdException {

        String hmacDigest;

        try {
            // A new HmacSha1 is built on each call because one instance can finish only one
            // digest.
            HmacSha1 messageDigest = new HmacSha1(hmacKey);
            messageDigest.update(algorithm.getBytes());

            hmacDigest = HexEncoder.toHexString(messageDigest.hmacDigest());
            if (hmacDigest.equals(""))
                throw new DeviceIdException(-901);

            return hmacDigest;
        } catch (Exception e) {
            throw (new DeviceIdException(-901));
        }
    }

    public String getPhoneNumber(boolean isEncrypted) throws DeviceIdException {
        String pnum = tmgr.getLine1Number();

        if (pnum == null || pnum.equals(""))
            throw new DeviceIdException(-907);

        String result = "";

        if (isEncrypted) {
            result = HexEncoder.toHexString(messageDigest.digest(pnum.getBytes()));
        } else {
            result = pnum;
        }
        return result;
    }

    @SuppressLint("PrivateApi")
    public String getSerialNumber(boolean isEncrypted) throws DeviceIdException {
        // Starts empty so a failed reflective lookup falls through to the -902 check.
        String serialno = "";
        try {
            // SystemProperties is a hidden platform class reached by reflection; its get(String)
            // is static, so the receiver passed to invoke is ignored, and any failure here is
            // swallowed.
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            serialno = (String) get.invoke(c, "ro.serialno");
        } catch (Exception ignored) {
        }

        if (serialno == null || serialno.equals("")) {
            throw new DeviceIdException(-902);
        }

        String result = "";

        if (isEncrypted) {
            result = HexEncoder.toHexString(messageDigest.digest(serialno.getBytes()));
        } else {
            result = serialno;
        }
        return result;
    }

    public String getSimSerial(boolean isEncrypted) throws DeviceIdException {
        String simSerial = tmgr.getSimSerialNumber();

        if (simSerial == null || simSerial.equals(""))
            throw new DeviceIdException(-906);

        String result = "";

        if (isEncrypted) {
            result = HexEncoder.toHexString(messageDigest.digest(simSerial.getBytes()));
        } else {
            result = simSerial;
        }
        return result;
    }

    public String getWifiMacAddress(boolean isEncrypted) throws DeviceIdException {
        WifiManager wManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

        String macAddress = wManager.getConnectionInfo().getMacAddress();

        // Only an empty first read starts the fallback: Wi-Fi is switched on so a MAC is reported,
        // the MAC is read again, and Wi-Fi is switched off if it was disabled before.
        if (macAddress == null || macAddress.equals("")) {
            // Recorded before forcing, so only a radio that this call switched on is switched back
            // off.
            boolean wasDisabled = wManager.getWifiState() == WifiManager.WIFI_STATE_DISABLED;
            forceWifiMacLoad();
            // Read again from a fresh WifiManager lookup; if it is still null or empty, code -908
            // follows.
            macAddress = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
            if (wasDisabled) {
                wManager.setWifiEnabled(false);
            }

            if (macAddress == null || macAddress.equals(""))
                throw new DeviceIdException(-908);
        }

        String result = "";

        if (isEncrypted) {
            result = HexEncoder.toHexString(messageDigest.digest(macAddress.getBytes()));
        } else {
            result = macAddress;
        }
        return result;
    }

}
