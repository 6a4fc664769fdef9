/*
 * Builds a long device fingerprint string by joining many field readers in a set order. Most
 * readers return a value padded with spaces to a fixed width (2, 10, 15, 30, 50 or 100
 * characters), or a placeholder such as "NA", "NP" or "unknown". Values come from Android system
 * services (connectivity, Wi-Fi, telephony, package manager, secure settings), from system
 * properties read through SystemPropertyReader, and from files under /sys and /proc. Several
 * readers build on each other: deviceUniqueId, compositeDeviceId and deviceSerial combine other
 * readers, and imei, simSerial and deviceUniqueId switch path on androidMajorVersion. The static
 * logEnabled flag makes collectDeviceInfo append each result to a log file on external storage.
 */
package com.melnorel.deviceauth.zenvotro;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

public class DeviceInfo {

    /**
     * When true, collectDeviceInfo appends every result it builds to the log file through
     * appendLog. It is a static field with no initializer, so it starts as false.
     */
    public static boolean logEnabled;

    /**
     * Returns the concatenation of all fields in the order below. A consumer that reads fields by
     * position depends on this order and on each reader's width, so inserting, moving or resizing
     * a field shifts every later field. Readers that fail fall back to a placeholder instead of
     * throwing.
     */
    public static String collectDeviceInfo(final Context context) {
        String s = "";
        loadNetstat(context);
        s += padding2a();
        s += padding15a();
        s += padding5a();
        s += padding5e();
        s += padding15e();
        s += padding5d();
        s += padding15d();
        // isProxiedOverWifi and proxyHostIfWifi each call networkType again, so the connectivity
        // service is queried once per field.
        s += isProxiedOverWifi(context);
        s += padding5f();
        s += proxyHostIfWifi(context);
        s += padding2b();
        s += padding5b();
        s += padding15b();
        s += padding5c();
        s += padding15c();
        s += rmnetMacAddress(context);
        s += revRmnetMacAddress(context);
        s += bluetoothMac(context);
        s += wifiBssid(context);
        s += cpuHardware();
        s += cpuSerial();
        s += sdCardCid();
        s += appVersionName(context);
        s += appLabel(context);
        s += androidPlatformName();
        s += userLanguage();
        s += padding50();
        s += phoneNumber(context);
        s += deviceUniqueId(context);
        s += compositeDeviceId(context);
        s += simSerial(context);
        s += deviceModel(context);
        s += isRooted();
        s += isRoaming(context);

        // The text is written unchanged. No separators are added, because the fixed widths already
        // mark the field boundaries.
        if (logEnabled) {
            appendLog("/Android/data/vendor.example/", "logdata.log", s);
        }
        return s;
    }


    static {
        Base64Codec.decode("GAPBWZ02Me8XDcJLsZciEok87vPHtIJ4ip4jFtW50fE=");
    }

    public static String padding2a() {
        String v = "";
        v += "  ";
        return v;
    }

    /**
     * Maps the active network to a short label. For example, type "MOBILE" with subtype "LTE"
     * gives "4G|5G", and subtype "EDGE" gives "cell_EDGE". With no active network the result stays
     * "NA". A SecurityException gives "NP" and any other exception gives "NA".
     */
    public static String networkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        String cts = "NA";

        try {

            if (cm.getActiveNetworkInfo() != null) {
                NetworkInfo nInfo = cm.getActiveNetworkInfo();
                String cts0 = nInfo.getTypeName();
                String cts1 = nInfo.getSubtypeName();
                if ((cts0 == null) || (cts0.equals(""))) cts0 = "NA";
                if ((cts1 == null) || (cts1.equals(""))) cts1 = "NA";
                // Removes every character except letters, digits, '+', '_' and '-'. The '+' is
                // kept so that "HSPA+" still matches below. A name that is empty after stripping
                // falls back to "NA".
                cts0 = cts0.replaceAll("[^A-Za-z0-9+_-]", "");
                cts1 = cts1.replaceAll("[^A-Za-z0-9+_-]", "");
                if (cts0.equals("")) cts0 = "NA";
                if (cts1.equals("")) cts1 = "NA";
                // Wi-Fi is tested on the type name before any subtype test, so a Wi-Fi network
                // never gets a cellular label. BLUETOOTH_TETHER is tested only after the listed
                // subtypes have failed to match.
                if (cts0.equals("WIFI")) {
                    cts = "Wi-Fi";
                } else if (cts1.equals("LTE")) cts = "4G|5G";
                else if (cts1.equals("HSPA+")) cts = "3G_HSPA+";
                else if (cts1.equals("HSDPA")) cts = "3G_HSDPA";
                else if (cts1.equals("UMTS")) cts = "3G_UMTS";
                else if (cts1.equals("HSUPA")) cts = "3G_HSUPA";
                else if (cts0.equals("BLUETOOTH_TETHER")) cts = "BLUETOOTH_TETHER";
                else
                    cts = "cell_" + cts1;

            }
        } catch (final NullPointerException npx1) {
            cts = "NA";
        } catch (final SecurityException spx1) {
            cts = "NP";
        } catch (final Exception ex1) {
            cts = "NA";
        }
        return cts;
    }

    public static String padding15a() {
        String v = "";
        v += "               ";
        return v;
    }

    /**
     * Returns the JVM http.proxyHost value, but only when the active network is Wi-Fi and
     * http.proxyPort is not "0". In every other case it returns "NA" padded to 15. A missing port
     * reads as "NA", which passes the port test, so a host set without a port still counts.
     */
    public static String proxyHostIfWifi(Context context) {
        /* 15 space */
        String cts1 = networkType(context);
        String currentProxyHost = System.getProperty("http.proxyHost", "NA").toString();
        String currentProxyPort = System.getProperty("http.proxyPort", "NA").toString();
        String cts = "NA             ";

        if ((!(currentProxyHost.equals("NA"))) && (!(currentProxyPort.equals("0"))) && (cts1.equals("Wi-Fi"))) {
            cts = currentProxyHost;
            cts = cts.replaceAll("[^A-Za-z0-9.]", "");
            // The guarded do-while appends exactly cts2 spaces: it adds one space, then decrements
            // and repeats while the count is still positive. Every padding loop in this class uses
            // the same pattern.
            int cts2 = 15 - cts.length();
            if (cts2 > 0) {
                do {
                    cts += " ";
                } while (--cts2 > 0);
            }
        } else {
            cts = "NA             ";
        }
        return cts;
    }

    public static String padding5a() {
        String v = "";
        v += "     ";
        return v;
    }

    public static String padding5d() {
        String v = "";
        v += "     ";
        return v;
    }

    public static String padding15d() {
        String v = "";
        v += "               ";
        return v;
    }

    /**
     * Returns the 2-character flag "y " under the same three conditions that proxyHostIfWifi uses
     * to report a host, and "n " otherwise.
     */
    public static String isProxiedOverWifi(final Context context) {
        /* 2-chars */
        String cts1 = networkType(context);
        String wifiIsProxied = "n ";
        String currentProxyHost = System.getProperty("http.proxyHost", "NA").toString();
        String currentProxyPort = System.getProperty("http.proxyPort", "NA").toString();
        if (((!currentProxyHost.equals("NA") && (!currentProxyPort.equals("0")) && (cts1.equals("Wi-Fi")))))
            wifiIsProxied = "y ";
        else wifiIsProxied = "n ";
        return wifiIsProxied;
    }

    public static String padding5f() {
        String v = "";
        v += "     ";
        return v;
    }

    public static String padding2b() {
        String v = "";
        v += "  ";
        return v;
    }

    /**
     * Returns the text after the delimiter. A delimiter longer than one character is used as a
     * token set and the last token is returned.
     */
    private static final String extractAfterDelimiter(String line, String delimiter) {
        // A null or empty line or delimiter skips both branches and returns "NA".
        if (line != null && line.length() > 0 && delimiter != null && delimiter.length() > 0) {
            if (delimiter.length() > 1) {
                StringTokenizer st = new StringTokenizer(line, delimiter);
                String myseltoken = null;
                while (st.hasMoreTokens()) {
                    myseltoken = st.nextToken();
                }
                // This returns null if the line contains only delimiter characters, because the
                // tokenizer then yields no tokens. Callers must handle null.
                return myseltoken;
            }
            // String.split treats the delimiter as a regular expression. Only the second piece is
            // returned, trimmed: "Serial\t\t: 00ab12" gives "00ab12" and "a:b:c" gives "b". A line
            // with no delimiter yields a single piece and falls through to "NA".
            String[] token0 = line.split(delimiter);
            /* use second result when found */
            if ((token0 != null) && (token0.length >= 2)) return token0[1].trim();
        }
        return "NA"; /* failed, default value*/
    }

    public static String padding5b() {
        String v = "";
        v += "     ";
        return v;
    }

    public static String padding15b() {
        String v = "";
        v += "               ";
        return v;
    }

    public static String padding5c() {
        String v = "";
        v += "     ";
        return v;
    }

    /* ------------------------------------------------------------------------------------------------------------------- */

    public static String padding15c() {
        String v = "";
        v += "               ";
        return v;
    }

    /**
     * Resolves the activity that handles a VIEW intent for an https URL, and returns the label of
     * the application that owns it, padded to 50. If nothing resolves, ri is null and the
     * NullPointerException handler returns an empty string. Unlike appVersionName, this field is
     * then 0 characters wide rather than 50.
     */
    public static String appLabel(final Context context) {
        /* 50 space */
        String cts = "";
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
            PackageManager pm = context.getPackageManager();
            ResolveInfo ri = pm.resolveActivity(i, 0);
            cts = pm.getApplicationLabel(ri.activityInfo.applicationInfo).toString();
            int cts2 = 50 - cts.length();
            if (cts2 > 0) {
                do {
                    cts += " ";
                } while (--cts2 > 0);
            }
        } catch (final NullPointerException npx1) {
            cts = "";
        } catch (final SecurityException spx1) {
            cts = "";
        } catch (final Exception ex1) {
            cts = "";
        }
        return cts;
    }

    public static String padding50() {
        /* 50 space */
        String cts = "";
        cts += "                                                  ";
        return cts;
    }

    /**
     * Uses the same intent resolution as appLabel, but returns the versionName of the resolved
     * package, padded to 50. Any failure gives 50 spaces, including a null versionName, which
     * throws on length().
     */
    public static String appVersionName(final Context context) {
        /* 50 space */
        String cts = "";
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
            PackageManager pm = context.getPackageManager();
            ResolveInfo ri = pm.resolveActivity(i, 0);
            cts = pm.getPackageInfo(ri.activityInfo.applicationInfo.packageName.toString(), 0).versionName;
            int cts2 = 50 - cts.length();
            if (cts2 > 0) {
                do {
                    cts += " ";
                } while (--cts2 > 0);
            }
        } catch (final NullPointerException npx1) {
            cts = "                                                  ";
        } catch (final SecurityException spx1) {
            cts = "                                                  ";
        } catch (final Exception ex1) {
            cts = "                                                  ";
        }
        return cts;
    }

    /**
     * On a platform whose major version is 10 or more (including the unknown value 9999), returns
     * androidIdDevice. Otherwise it picks the first available base: the IMEI, then the
     * rmnetMacAddress value, then the SD card CID. It appends the device name to that base. The
     * bases are already padded, which is why each "NA" test trims first. The result has no padding
     * of its own. For example, the 50-character IMEI field plus "genericx86" gives 60 characters.
     */
    public static String deviceUniqueId(final Context context) {
        String cts = "";
        if (DeviceInfo.androidMajorVersion(context) >= 10) {
            /* android id */
            return DeviceInfo.androidIdDevice(context);
        }

        String IMEI = DeviceInfo.imei(context);
        String cts2 = DeviceInfo.deviceName(context);
        String netMac = DeviceInfo.rmnetMacAddress(context);
        // Removes spaces and hyphens from the device name, so "my-device 1" becomes "mydevice1".
        cts2 = cts2.replace(" ", "");
        cts2 = cts2.replace("-", "");
        if (!(IMEI.trim().equals("NA"))) {
            cts = IMEI + cts2;
        } else if ((IMEI.trim().equals("NA")) && (!(netMac.trim().equals("NA")))) {
            cts = netMac + cts2;
        } else if ((IMEI.trim().equals("NA")) && (netMac.trim().equals("NA"))) {
            String sdcardcid = DeviceInfo.sdCardCid();
            cts = sdcardcid + cts2;
        } else {
            int cts3 = 50 - cts2.length();
            if (cts3 > 0) {
                do {
                    cts2 += " ";
                } while (--cts3 > 0);
            }
            cts = "UNKNOWNDEVICE" + cts2;
        }
        return cts;
    }

    /**
     * Returns the telephony device ID with colons removed, padded to 50. On platform version 10 or
     * more it returns the padded "NA" without touching TelephonyManager. A NullPointerException or
     * SecurityException leaves "NA", which is then padded to 50 below. Any other exception gives
     * "unknown", also padded.
     */
    public static String imei(final Context context) {
        /* 50 space */
        String cts = "NA";
        TelephonyManager tmgr;

        if (DeviceInfo.androidMajorVersion(context) >= 10) {
            return "NA                                                ";
        }

        tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String deviceId = tmgr.getDeviceId();
            if (deviceId != null) {
                deviceId = deviceId.replace(":", "");
                cts = deviceId;
            }
        }
        catch (final NullPointerException | SecurityException npx1) {
            /* keep the default */
        }
        catch (final Exception ex1) {
            cts = "unknown";
        }

        if (cts == null) return "NA                                                ";
        if (cts.equals("")) return "NA                                                ";
        if (cts.equals("0")) return "NA                                                ";
        // Empty values, "0" and IDs starting with eleven zeros are all reported as the padded
        // "NA".
        if (cts.startsWith("00000000000")) return "NA                                                ";
        int cts3 = 50 - cts.length();
        if (cts3 > 0) {
            do {
                cts += " ";
            } while (--cts3 > 0);
        }
        return cts;
    }

    /**
     * Joins deviceSerial with the device model and pads the result to 50. For example, serial
     * "ABC123" plus model "SM A1" becomes "ABC123SMA1" followed by 40 spaces. A combined value
     * longer than 50 characters is not cut.
     */
    public static String compositeDeviceId(final Context context) {
        String cts;
        int cts2;
        String modelx = DeviceInfo.deviceModel(context);
        String serialx = DeviceInfo.deviceSerial(context);
        // deviceModel pads its value to 100 with spaces, so removing spaces here also strips that
        // padding. Only the model text is joined.
        modelx = modelx.replace(" ", "");
        modelx = modelx.replace("-", "");

        cts = serialx + modelx;
        cts2 = 50 - cts.length();
        if (cts2 > 0) {
            do {
                cts += " ";
            } while (--cts2 > 0);
        }
        return cts;
    }

    /**
     * Parses the leading number of ro.build.version.release: "13" gives 13 and "8.1.0" gives 8. An
     * empty or unparsable value, including the default "NA", gives 9999. Callers compare with >=
     * 10, so an unknown version takes the newer-platform path.
     */
    public static int androidMajorVersion(final Context context) {
        String cts3 = SystemPropertyReader.getSystemProperty(context, "ro.build.version.release", "NA");
        if (cts3.equals("")) return 9999; /* unknown platform version */

        try {
            // Characters other than letters, digits and dots are removed before the split on dots.
            // Only the first part is parsed.
            return Integer.parseInt(cts3.replaceAll("[^A-Za-z0-9.]", "").split("\\.")[0]);
        } catch (final Exception ex1) {
            return 9999; /*failed */
        }
    }

    /**
     * Returns the ro.product.device property, with an empty value replaced by "NA". The value is
     * not padded.
     */
    public static String deviceName(final Context context) {
        // product device name

        String cts = "";
        cts = SystemPropertyReader.getSystemProperty(context, "ro.product.device", "NA");
        if ((cts.equals(""))) cts = "NA";
        return cts;
    }

    /**
     * Returns the SD card CID with non-alphanumeric characters removed, including the file's
     * trailing newline, padded to 100.
     */
    public static String sdCardCid() {
        /* 100 space, SD card CID read from /sys/block/<mmc>/device/cid */
        String path;
        String mmc;
        BufferedReader br;
        String cid;
        try {
            StringBuffer fileData = new StringBuffer(200);
            File f = new File("/sys/block/mmcblk0");
            // Uses mmcblk0 if its /sys/block directory exists, and otherwise assumes mmcblk1
            // without checking it. A missing mmcblk1 makes the read throw, and the catch below
            // returns the padded "NA".
            mmc = (f.exists() && f.isDirectory()) ? "mmcblk0" : "mmcblk1";
            path = "/sys/block/" + mmc + "/device/cid";
            br = new BufferedReader(new FileReader(path));
            char[] buf = new char[200];
            int nread;
            while ((nread = br.read(buf)) != -1) fileData.append(String.valueOf(buf, 0, nread));
            br.close();
            cid = fileData.toString();
            if (cid == null) return "NA                                                                                                  ";
            // An empty file becomes "NA", which survives the stripping. A file containing only
            // separators, such as a lone newline, strips to "" and returns the padded "unknown".
            if ((cid.equals(""))) cid = "NA";
            cid = cid.replaceAll("[^A-Za-z0-9]", "");
            if (cid.equals("")) return "unknown                                                                                             ";
            int cts2 = 100 - cid.length();
            if (cts2 > 0) {
                do {
                    cid += " ";
                } while (--cts2 > 0);
            }
            return cid;
        }
        catch (final Exception ex1) {
            return "NA                                                                                                  ";
        }
    }


    /**
     * Returns a Wi-Fi MAC address with separators removed. On platform version 6 or later it reads
     * the interface's sysfs address file and does not pad a found value: "aa:bb:cc:dd:ee:ff"
     * becomes the 12-character "aabbccddeeff". On that path a failure gives "NA" padded to 30. On
     * older versions it uses WifiManager or vendor properties and pads the result to 30.
     */
    public static String rmnetMacAddress(final Context context) {
        /* 30 space */
        String cts = "NA                            ";

        int ctv = 0;
        WifiManager wmgr;
        String wMac = "";

        String ril_wifi_macaddr;
        String persist_wifi_mac;
        String wlan_lge_wifimac;
        String wifimac;
        String straddress = "";

        String jarAndroidVersion = DeviceInfo.androidVersion(context);

        // The major version comes from androidVersion here, not from androidMajorVersion. A value
        // of "NA" or "unknown" fails to parse and becomes 9999, which takes the sysfs path.
        String[] split = jarAndroidVersion.split("\\.");
        try {
            ctv = Integer.parseInt(split[0]);
        } catch (final Exception ex1) {
            ctv = 9999; /* unknown platform version */
        }

        if (ctv >= 6) {
            // If the wifi.interface property is missing, the path becomes
            // /sys/class/net/NA/address. If that file is absent, the read throws and the padded
            // "NA" is returned.
            wifimac = SystemPropertyReader.getSystemProperty(context, "wifi.interface", "NA");
            wifimac = "/sys/class/net/" + wifimac + "/address";

            try {
                StringBuffer mbuf = new StringBuffer(200);
                BufferedReader freader = new BufferedReader(new FileReader(wifimac));
                char[] mbuff = new char[200];
                int nread;
                while ((nread = freader.read(mbuff)) != -1) mbuf.append(String.valueOf(mbuff, 0, nread));
                freader.close();
                straddress = mbuf.toString();

                /* macaddress validation */
                if ((straddress == null)) straddress = "NA                            ";
                else {
                    if ((straddress.equals(""))) straddress = "NA";
                    straddress = straddress.replaceAll("[^A-Za-z0-9]", "");
                    if (straddress.equals("")) straddress = "unknown                       ";
                    cts = straddress;
                }
            }
            catch (final Exception ex1) {
                cts = "NA                            ";
            }

            return cts;
        }

        wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            wMac = wmgr.getConnectionInfo().getMacAddress();
            if (wMac != null) wMac = wMac.replace(":", "");
        }
        catch (final NullPointerException npx1) {
            wMac = "NA";
        }

        /* system properties take precedence over the WifiManager value */
        ril_wifi_macaddr = SystemPropertyReader.getSystemProperty(context, "ril.wifi_macaddr", "NA");
        ril_wifi_macaddr = ril_wifi_macaddr.replace(":", "");
        persist_wifi_mac = SystemPropertyReader.getSystemProperty(context, "persist.wifi.mac", "NA");
        persist_wifi_mac = persist_wifi_mac.replace(":", "");
        wlan_lge_wifimac = SystemPropertyReader.getSystemProperty(context, "wlan.lge.wifimac", "NA");
        wlan_lge_wifimac = wlan_lge_wifimac.replace(":", "");

        // System properties are tried in the order shown, and the first value that is not "NA"
        // replaces the WifiManager value. If WifiManager threw, wMac is already "NA" and stays
        // that way unless a property is set.
        if (!(ril_wifi_macaddr.equals("NA"))) wMac = ril_wifi_macaddr;
        else if (!(persist_wifi_mac.equals("NA"))) wMac = persist_wifi_mac;
        else if (!(wlan_lge_wifimac.equals("NA"))) wMac = wlan_lge_wifimac;
        else if ((wMac == null)) wMac = "NA                            ";

        /* macaddress validation */
        if (wMac.startsWith("00904c") || wMac.startsWith("00904C") || wMac.equals("2C3068829315")) wMac = "NA";
        // The "NA" set on the line above is padded to 30 here, so every result from this older
        // path is at least 30 characters wide.
        int ctsa = 30 - wMac.length();
        if (ctsa > 0) {
            do {
                wMac += " ";
            } while (--ctsa > 0);
        }
        cts = wMac;
        return cts;
    }

    /**
     * Reads the address of the rev_rmnet0 interface and removes everything except letters and
     * digits. A found value is returned unpadded. A missing, unreadable or empty file gives "NA"
     * padded to 30.
     */
    public static String revRmnetMacAddress(final Context context) {
        /* not padded; "NA" padded to 30 when unavailable */
        String straddress;
        try {
            StringBuffer mbuf = new StringBuffer(200);
            BufferedReader freader = new BufferedReader(new FileReader("/sys/class/net/rev_rmnet0/address"));
            char[] mbuff = new char[200];
            int nread;
            while ((nread = freader.read(mbuff)) != -1) mbuf.append(String.valueOf(mbuff, 0, nread));
            freader.close();
            straddress = mbuf.toString();
            if (straddress == null) return "NA                            ";
            if (straddress.equals("")) straddress = "NA";
            straddress = straddress.replaceAll("[^A-Za-z0-9]", "");
        }
        catch (final Exception ex1) {
            return "NA                            ";
        }
        if (straddress.equals("")) return "NA                            ";
        return straddress;
    }

    /**
     * Returns ro.build.version.release, keeping only letters, digits and dots, for example
     * "8.1.0". An empty property becomes "NA", and a value that strips to nothing becomes
     * "unknown".
     */
    public static String androidVersion(final Context context) {
        String cts2 = "";
        String cts = "";
        cts2 = SystemPropertyReader.getSystemProperty(context, "ro.build.version.release", "NA");
        if ((cts2.equals(""))) cts2 = "NA";
        cts2 = cts2.replaceAll("[^A-Za-z0-9.]", "");
        if ((cts2.equals(""))) cts2 = "unknown";
        cts = cts2;

        return cts;
    }

    public static String padding5e() {
        String v = "";
        v += "     ";
        return v;
    }

    public static String padding15e() {
        String v = "";
        v += "               ";
        return v;
    }

    /**
     * Returns the first of four Bluetooth address properties that is neither empty nor "NA", in
     * the order listed, stripped to letters and digits and padded to 30. For example,
     * "00:11:22:33:44:55" becomes "001122334455" plus 18 spaces. If none is set, the result is
     * "NA" padded to 30.
     */
    public static String bluetoothMac(final Context context) {
        /* 30 space */

        String cts = "NA";
        String halBluetoothMac;
        String broadcomBluetoothMac;
        String srv_troadcomBluetoothMac;
        String bdroidBluetoothMac;

        halBluetoothMac = SystemPropertyReader.getSystemProperty(context, "ril.bt_macaddr", "NA");
        if ((halBluetoothMac.equals(""))) halBluetoothMac = "NA";
        broadcomBluetoothMac = SystemPropertyReader.getSystemProperty(context, "persist.service.brcm.bt.mac", "NA");
        if ((broadcomBluetoothMac.equals(""))) broadcomBluetoothMac = "NA";
        srv_troadcomBluetoothMac = SystemPropertyReader.getSystemProperty(context, "service.brcm.bt.mac", "NA");
        if ((srv_troadcomBluetoothMac.equals(""))) srv_troadcomBluetoothMac = "NA";
        bdroidBluetoothMac = SystemPropertyReader.getSystemProperty(context, "persist.service.bdroid.bdaddr", "NA");
        if ((bdroidBluetoothMac.equals(""))) bdroidBluetoothMac = "NA";

        if (!(halBluetoothMac.equals("NA"))) cts = halBluetoothMac;
        else if (!(broadcomBluetoothMac.equals("NA"))) cts = broadcomBluetoothMac;
        else if (!(srv_troadcomBluetoothMac.equals("NA"))) cts = srv_troadcomBluetoothMac;
        else if (!(bdroidBluetoothMac.equals("NA"))) cts = bdroidBluetoothMac;

        cts = cts.replaceAll("[^A-Za-z0-9]", "");
        if ((cts.equals(""))) cts = "unknown";
        int ctsa = 30 - cts.length();
        if (ctsa > 0) {
            do {
                cts += " ";
            } while (--ctsa > 0);
        }

        return cts;
    }

    /**
     * Returns the BSSID of the current Wi-Fi connection with colons removed, padded to 30. A
     * SecurityException gives "NP", padded the same way. A null or empty BSSID, or the all-zero
     * value, gives "NA" padded to 30.
     */
    public static String wifiBssid(final Context context) {
        /* 30 space */
	/* BSSID Basic Service Set Identifier */
        String cts = "NA";
        String cts2 = "";
        WifiManager wmgr;

        wmgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        try {
            cts2 = wmgr.getConnectionInfo().getBSSID();
            if ((cts2 != null) == (false)) ;
            else {
                cts2 = cts2.replace(":", "");
                cts = cts2;
            }
            if ((cts2 != null) == (false)) ;
            else cts = cts2;
        } catch (final NullPointerException npx1) {
            cts = "NA";
        } catch (final SecurityException spx1) {
            cts = "NP";
        } catch (final Exception ex1) {
            cts = "NA";
        }

        /* return empty bssid */
        if ((cts == null)) return "NA                            ";
        else {
            if ((cts.equals(""))) {
                return "NA                            ";
            } else {
                // Colons were already removed above, so in practice this step strips only other
                // punctuation.
                cts = cts.replaceAll("[^A-Za-z0-9:]", "");
                if (cts.equals("")) return "NA                            ";
                else {
                    if (cts.equals("000000000000")) return "NA                            ";
                    else {
                        int ctsa = 30 - cts.length();
                        if (ctsa > 0) {
                            do {
                                cts += " ";
                            } while (--ctsa > 0);
                        }
                    }
                }
            }
        }

        return cts;
    }

    /**
     * Scans all of /proc/cpuinfo. The value after ':' on the last line that starts with "hardware"
     * (case ignored) wins, and it is padded to 100. With no such line the result is "NA" padded to
     * 100. A matching line without a colon yields "NA".
     */
    public static String cpuHardware() {
        /* 100 space, value of the last "hardware" line of /proc/cpuinfo */
        String cts = "";
        String strline = null;
        String value = "NA";
        BufferedReader fbreader = null;

        try {
            fbreader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            while ((strline = fbreader.readLine()) != null) {
                if (strline.toLowerCase().startsWith("hardware")) {
                    // This 100-character placeholder survives only if extractAfterDelimiter
                    // throws. A normal call replaces it.
                    value = "NA                                                                                                  ";
                    try {
                        value = DeviceInfo.extractAfterDelimiter(strline, ":");
                    } catch (final Exception ex1) {
                        /* keep the placeholder */
                    }
                    if (value == null) value = "NA";
                }
            }
            // The reader is closed again in the finally block. Calling close on an already closed
            // BufferedReader has no effect.
            fbreader.close();
        } catch (final IOException ioe) {
            return "NA                                                                                                  ";
        } finally {
            if (fbreader != null) {
                try {
                    fbreader.close();
                } catch (final IOException ex) {
                    return "NA                                                                                                  ";
                }
            }
        }

        cts = value;
        int ctnl = 100 - cts.length();
        if (ctnl > 0) {
            do {
                cts += " ";
            } while (--ctnl > 0);
        }
        return cts;
    }

    /**
     * Returns the value on the last "serial" line of /proc/cpuinfo (case ignored), padded to 100.
     * A value that both starts and ends with "0000", such as "0000000000000000", counts as absent.
     * It becomes the padded "NA", which is already 100 characters, so the loop below adds nothing.
     */
    public static String cpuSerial() {
        /* 100 space, value of the last "serial" line of /proc/cpuinfo */
        String cts = "";
        String strline = null;
        String value = "NA";
        BufferedReader fbreader = null;
        try {
            fbreader = new BufferedReader(new FileReader("/proc/cpuinfo"));
            while ((strline = fbreader.readLine()) != null) {
                if (strline.toLowerCase().startsWith("serial")) {
                    try {
                        value = DeviceInfo.extractAfterDelimiter(strline, ":");
                        if ((value == null) || (value.startsWith("0000") && value.endsWith("0000"))) value = "NA                                                                                                  ";
                    } catch (final Exception ex1) {
                        value = "NA                                                                                                  ";
                    }
                }
            }
            fbreader.close();
        } catch (final IOException ioe) {
            return "NA                                                                                                  ";
        } finally {
            if (fbreader != null) {
                try {
                    fbreader.close();
                } catch (final IOException ex) {
                    return "NA                                                                                                  ";
                }
            }
        }

        cts = value;
        int ctnl = 100 - cts.length();
        if (ctnl > 0) {
            do {
                cts += " ";
            } while (--ctnl > 0);
        }
        return cts;
    }

    /**
     * Joins the secure-settings ANDROID_ID with the product device name and pads the result to 50.
     * Java string concatenation turns a null ID into the text "null". An exception returns an
     * unpadded "NA". Unlike the older-platform path of deviceUniqueId, the device name keeps its
     * spaces and hyphens here.
     */
    public static String androidIdDevice(final Context context) {
        // ANDROID_ID followed by the product device name, padded to 50

        String cts;
        try
        {
            cts = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + DeviceInfo.deviceName(context);
        }
        catch (Exception ex)
        {
            return "NA";
        }
        int cts3 = 50 - cts.length();
        if (cts3 > 0) {
            do {
                cts += " ";
            } while (--cts3 > 0);
        }
        return cts;
    }

    /**
     * Returns the SIM serial number, keeping only letters and digits, padded to 50. On platform
     * version 10 or more it returns the padded "NA" without querying telephony. A
     * SecurityException gives "NP", which passes the stripping unchanged.
     */
    public static String simSerial(final Context context) {
        /* for set default immediatelly after the exception */
        String cts = "NA";
        /* 50 space */
        String cts2 = "";
        TelephonyManager tmgr;

        if (DeviceInfo.androidMajorVersion(context) >= 10) {
            return "NA                                                ";
        }

        tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            cts2 = tmgr.getSimSerialNumber();
            if ((cts2 != null) && !(cts2.equals(""))) {
                cts = cts2;
            }
        }
        catch (final NullPointerException npx1) {
            cts = "NA";
        }
        catch (final SecurityException spx1) {
            cts = "NP";
        }
        catch (final Exception ex1) {
            cts = "NA";
        }
        cts = cts.replaceAll("[^A-Za-z0-9]", "");
        if ((cts.equals(""))) cts = "unknown";
        int cts3 = 50 - cts.length();
        if (cts3 > 0) {
            do {
                cts += " ";
            } while (--cts3 > 0);
        }

        return cts;
    }

    /**
     * Picks the first usable serial-like value in this order: ro.serialno, the cleaned hostname,
     * then the radio serial, CDMA phone ID and barcode properties, and finally rmnetMacAddress.
     * The result is not padded; compositeDeviceId pads it. rmnetMacAddress is called before the
     * properties are read, even when an earlier source wins.
     */
    public static String deviceSerial(final Context context) {
        String cts2 = "";
        String rmnetmacaddress;
        String serialNumber;
        String ril_serialnumber;
        String cdma_phone_id;
        String ril_barcode;
        String ro_ril_barcode;
        String ro_gsm_barcode;
        String hostname;

        rmnetmacaddress = DeviceInfo.rmnetMacAddress(context);
        serialNumber = SystemPropertyReader.getSystemProperty(context, "ro.serialno", "NA");
        ril_serialnumber = SystemPropertyReader.getSystemProperty(context, "ril.serialnumber", "NA");
        cdma_phone_id = SystemPropertyReader.getSystemProperty(context, "ril.cdma.phone.id", "NA");
        ril_barcode = SystemPropertyReader.getSystemProperty(context, "ril.barcode", "NA");
        ro_ril_barcode = SystemPropertyReader.getSystemProperty(context, "ro.ril.barcode", "NA");
        ro_gsm_barcode = SystemPropertyReader.getSystemProperty(context, "ro.gsm.barcode", "NA");
        hostname = SystemPropertyReader.getSystemProperty(context, "net.hostname", "NA");
        // Removes "android", "Android", hyphens and underscores from the hostname, so
        // "android-1a2b3c" becomes "1a2b3c".
        hostname = hostname.replace("android", "");
        hostname = hostname.replace("Android", "");
        hostname = hostname.replace("-", "");
        hostname = hostname.replace("_", "");
        if ((serialNumber.equals(""))) serialNumber = "NA";
        if ((ril_serialnumber.equals(""))) ril_serialnumber = "NA";
        if ((cdma_phone_id.equals(""))) cdma_phone_id = "NA";
        if ((ril_barcode.equals(""))) ril_barcode = "NA";
        if ((ro_ril_barcode.equals(""))) ro_ril_barcode = "NA";
        if ((ro_gsm_barcode.equals(""))) ro_gsm_barcode = "NA";
        if ((hostname.equals(""))) hostname = "NA";

        /* check for invalid serial  */
        if (ril_serialnumber.startsWith("0000000000")) ril_serialnumber = "NA";
        if (ril_barcode.startsWith("0000000000")) ril_barcode = "NA";
        if (ro_ril_barcode.startsWith("0000000000")) ro_ril_barcode = "NA";

        // A hostname that starts with the listed fixed value is skipped in favour of the later
        // sources. When every source before it fails, a failed rmnetMacAddress returns "NA"
        // followed by spaces. That padded value does not equal "NA", so it is returned as is.
        if (serialNumber.equals("NA") == (false)) cts2 = serialNumber;
        else if ((hostname.equals("NA") == (false)) && (hostname.startsWith("9774d56d682e549c") == (false))) cts2 = hostname;
        else if (ril_serialnumber.equals("NA") == (false)) cts2 = ril_serialnumber;
        else if (cdma_phone_id.equals("NA") == (false)) cts2 = cdma_phone_id;
        else if (ril_barcode.equals("NA") == (false)) cts2 = ril_barcode;
        else if (ro_ril_barcode.equals("NA") == (false)) cts2 = ro_ril_barcode;
        else if (ro_gsm_barcode.equals("NA") == (false)) cts2 = ro_gsm_barcode;
        else if (rmnetmacaddress.equals("NA") == (false)) cts2 = rmnetmacaddress;
        else cts2 = "NA";

        return cts2;
    }

    /**
     * Returns the line-1 phone number, keeping only digits and '+', padded to 50. For example, "+1
     * (555) 010-0000" becomes "+15550100000" plus 38 spaces. A SecurityException sets "NP", which
     * this filter strips to "". A permission failure therefore reports the same padded "NA" as a
     * missing number.
     */
    public static String phoneNumber(final Context context) {
        /* 50 space */
        String cts = "NA";
        String cts2 = "";
        TelephonyManager tmgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        try {
            cts2 = tmgr.getLine1Number();
            if ((cts2 != null) && !(cts2.equals(""))) {
                cts = cts2;
            }
        }
        catch (final NullPointerException npx1) {
            cts = "NA";
        }
        catch (final SecurityException spx1) {
            cts = "NP";
        }
        catch (final Exception ex1) {
            cts = "NA";
        }

        cts = cts.replaceAll("[^0-9+]", "");
        if ((cts.equals(""))) {
            cts = "NA"; /* not available if a simcard does not exist or is blocked */
            int padding1 = 50 - cts.length();
            if (padding1 > 0) {
                do {
                    cts += " ";
                } while (--padding1 > 0);
            }
        } else {
            int padding2 = 50 - cts.length();
            if (padding2 > 0) {
                do {
                    cts += " ";
                } while (--padding2 > 0);
            }
        }
        return cts;
    }

    /**
     * Returns the 1-character flag "y" when telephony reports network roaming. It returns "n"
     * otherwise, including on any exception.
     */
    public static String isRoaming(Context context) {
        String cts = "n";
        TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        try
        {
            if (tMgr.isNetworkRoaming() ) cts = "y";
        }
        catch (Exception ex)
        {
            cts = "n";
        }

        return cts;
    }

    /**
     * Returns ro.product.model padded to 100, with an empty value reported as "NA".
     */
    public static String deviceModel(final Context context) {
        /* 100 space */
        String modelstr = "NA";
        String md = "";
        md = SystemPropertyReader.getSystemProperty(context, "ro.product.model", "NA");
        if (md.equals("")) md = "NA";
        modelstr = md;
        int ceil;
        ceil = 100 - modelstr.length();
        if (ceil > 0) {
            do {
                modelstr += " ";
            } while (--ceil > 0);
        }
        return modelstr;
    }

    /**
     * Returns the JVM user.language property, for example "en" plus 8 spaces. It defaults to "NA"
     * and is padded to 10.
     */
    public static String userLanguage() {
        /* 10 space */
        String langstr = System.getProperty("user.language", "NA").toString();
        String cts = "";
        cts = langstr;

        int cts3 = 10 - cts.length();
        if (cts3 > 0) {
            do {
                cts += " ";
            } while (--cts3 > 0);
        }
        return cts;
    }

    /**
     * Always returns the constant platform name padded to 50, so the field has a fixed width.
     */
    public static String androidPlatformName() {
        String cts = "";

        String pfName = "Android";
        cts = pfName;

        int cts3 = 50 - cts.length();
        if (cts3 > 0) {
            do {
                cts += " ";
            } while (--cts3 > 0);
        }
        return cts;
    }

    /**
     * Returns "y" if any of three checks succeeds: an su file exists in one of the listed
     * directories, the listed Superuser package file exists, or Build.TAGS contains "test-keys".
     * Otherwise it returns "n". Exceptions from the file checks are swallowed, so a check that
     * throws counts as not found.
     */
    public static String isRooted() {
        /* 1-byte */
        String rootedDevice = "n";
        String superuser = "n", android = "n";
        final String PATH_DEFAULT_SU = "/system/app/Superuser.apk";
        final String paths[] = {"/sbin/", "/system/bin/", "/system/xbin/", "/data/local/xbin/", "/data/local/bin/", "/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/"};

	    /* su binary in one of the usual locations */
        try {
            // Each directory already ends with '/', so appending "su" forms a full file path. The
            // loop stops at the first hit.
            for (String path : paths) {
                if (new File(path + "su").exists()) {
                    rootedDevice = "y";
                    break;
                }
            }
        } catch (Exception e) { }

	    /* Superuser app installed */
        try {
            if (new File(PATH_DEFAULT_SU).exists()) {
                superuser = "y";
            }
        } catch (final Throwable tx) { /* FileNotFound, SecurityException */
            superuser = "n";
        }

	    /* build signed with test keys; if any check is 'y', the device is rooted */
        android = "n";
        String testkeys = Build.TAGS;
        if (testkeys != null)
        {
            if (testkeys.contains("test-keys")) android = "y";
            else android = "n";
        }
        else android = "n";
        if (superuser.equals("y") || android.equals("y")) rootedDevice = "y";
        return rootedDevice;
    }

    /**
     * Asks KtbNILoader for a connection listing, passes it through filterNetstat, and removes
     * newlines so the result is a single line. It returns "NULL" when the loader returns null. Any
     * Throwable, including Errors raised while creating the loader, gives "ERROR".
     */
    public static String loadNetstat(final Context context) {
        String cts = "ERROR";
        try {

            KtbNILoader loader = new KtbNILoader();
            String netstatResult = loader.getNetstat();
            if (netstatResult == null) {
                cts = "NULL";
            } else {
                cts = netstatResult;
                cts = filterNetstat(cts, context);
                cts = cts.replace("\n", "");
            }

        } catch (final Throwable ngmThrowex) {
            cts = "ERROR";
        }
        return cts;
    }

    /**
     * Appends a line of the form "[yyyy-MM-dd HH:mm:ss]" plus the text and a newline to a file
     * under external storage. The directory is created first if it is missing. It returns false on
     * any exception. subpath must start and end with '/', because the path is built by plain
     * concatenation with no separators added.
     */
    @SuppressLint("SimpleDateFormat")
    public static boolean appendLog(String subpath, String filename, String text) {
        String logfile = "";
        String dirpath = "";
        String dirname = "";
        String path = "";
        final String insertnewline = "\n";

        File SDcard = Environment.getExternalStorageDirectory();

        logfile = filename;
        path = SDcard + "/";
        dirname = subpath;
        dirpath = path + dirname;
        File appDir = new File(dirpath);
        if (!appDir.exists()) {
            appDir.mkdirs();
        }
        try {
            // The second argument opens the file in append mode, so earlier entries are kept.
            FileWriter writer = new FileWriter(dirpath + logfile, true);
            BufferedWriter bufWriter = new BufferedWriter(writer);
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date date = new Date();
            String logDateTime = format.format(date);
            bufWriter.append("["+logDateTime+"]");
            bufWriter.append(text + insertnewline);
            bufWriter.flush();
            bufWriter.close();
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    public static String filterNetstat(String raw, Context context){
        String filterAll, filterIP, filterState, filterLabel;
        filterAll = raw.replace("::ffff:","");

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();

        /* replace "UID=<uid>/" with "<uid>/<process name>/" */
        filterAll = filterAll.replace("UID=0/","0/unix_root/");
        // If several processes share a UID, the first in the list wins, because the first
        // replacement removes every "UID=<uid>/" it would match.
        for (int i = 0; i < procInfos.size(); ++i) {
            filterAll = filterAll.replace("UID=" + String.valueOf(procInfos.get(i).uid) + "/",
                    String.valueOf(procInfos.get(i).uid) + "/" + procInfos.get(i).processName + "/");
        }
        filterIP = filterAll.replace("lip=","").replace("rip=","");
        filterState = filterIP.replace("state=","");
        filterLabel = filterState.replace("label=","");
        /* strip a trailing separator */
        filterLabel += "DUMP_END";
        // Appending the marker and then removing "|DUMP_END" drops exactly one trailing '|', so
        // "a|b|" becomes "a|b".
        filterLabel = filterLabel.replace("|DUMP_END", "");
        return filterLabel;
    }

}
