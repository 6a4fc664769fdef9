package com.zenvotro.mtsplus.security;

import android.app.Activity;
import android.os.Build;

import com.zenvotro.mtsplus.CordovaApp;
import com.zenvotro.mtsplus.security.deviceid.DeviceIdException;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 주어진 Activity에 대해 기기 식별값(AndroidId, IMEI, IMSI, 전화번호, 시리얼, SIM 시리얼, Wi-Fi MAC)을 반환해 준다.
 */
public class DeviceIdProvider {
	private String cachedId;
	private com.zenvotro.mtsplus.security.deviceid.DeviceIdProvider idSource;
	private final CordovaApp app;

	/**
	 * The activity must be a CordovaApp, or the cast throws ClassCastException. "sha1" is handed
	 * to the id source as is.
	 */
	public DeviceIdProvider(final Activity activity) {
		idSource = new com.zenvotro.mtsplus.security.deviceid.DeviceIdProvider(activity, "sha1");
		app = (CordovaApp)activity;
	}

	/**
	 * Converts a byte array to its hex string representation
	 * @param _bytes	Byte Array to convert
	 * @param _howLong	0 for lowercase hex digits, otherwise uppercase
	 * @param _offset	1 to separate the bytes with a space
	 * @return	String representation of the hex value
	 */
	private String toHex(final byte[] _bytes, int _howLong, int _offset) {
		final int length = _bytes.length;
		// Bytes are processed in 16-byte chunks, and the loop runs j + 1 times so a final partial
		// chunk is included. For example, 20 bytes give chunks of 16 and 4, while 32 bytes end
		// with an empty chunk that adds nothing.
		final int j = length / 16;
		final StringBuilder ret = new StringBuilder(256);

		for (int i = 0;i <= j;i++) {
			final StringBuffer buffer = new StringBuffer(83);
			final int index = i * 16;
			final int offset = Math.min(16, length - index);
			for (int k = 0;k < offset;k++) {
				// Shifting a negative byte sign-extends, so & 0xF keeps each nibble in 0..15. For
				// example, 0xAB yields 10 then 11, which is "ab" before case conversion.
				final char hi = toHexDigit(_bytes[index + k] >> 4 & 0xF, 16);
				final char lo = toHexDigit(_bytes[index + k] & 0xF, 16);
				if (_howLong == 0) {
					buffer.append(Character.toLowerCase(hi));
					buffer.append(Character.toLowerCase(lo));
				} else {
					buffer.append(Character.toUpperCase(hi));
					buffer.append(Character.toUpperCase(lo));
				}
				if (_offset == 1 && (i != j || k != offset - 1)) {
					buffer.append(" ");
				}
			}

			ret.append(buffer.toString());
		}

		return ret.toString();
	}

	/**
	 * Method to convert byte[] to a string representation.
	 * Uppercase digits, no separators
	 * @param _bytes Byte Array to Convert
	 * @return	String representation of a hex value
	 */
	private String toUpperHex(final byte[] _bytes) {
		return this.toHex(_bytes, 1, 0);
	}

	private char toHexDigit(int i, int j) {
		// Returns '\0' for a digit outside the radix or a radix outside 2..36. The callers above
		// always pass radix 16 and a masked nibble.
		if (i >= j || i < 0 || j < 2 || j > 36) {
			return '\0';
		}
		if (i < 10) {
			return (char)(48 + i);
		}
		// Digits from 10 up map to lowercase letters, so 10 becomes 'a' (97 + 10 - 10).
		return (char)((97 + i) - 10);
	}

	private void loadCachedId() {
		cachedId = app.deviceUuid;
	}

	/**
	 * Returns the device id held by the app.
	 * @param _digest	If true, return the uppercase hex form of the id's digest
	 * @return String representation of the device id
	 */
	public String getDeviceId(boolean _digest) {
		// The id is read from the app once. While deviceUuid is still null, each later call reads
		// it again.
		if(cachedId == null)
			loadCachedId();

		// With _digest, the id passes through SHA-1 and the resulting bytes become uppercase hex
		// with no separators.
		return _digest ? this.toUpperHex(DigestUtils.sha1(cachedId)): cachedId;
	}

	public String getPrimaryId(boolean _digest) {
		String str = null;
		// A DeviceIdException yields null only after its message parses as an integer; otherwise
		// NumberFormatException propagates. The other single-source getters follow the same
		// pattern.
		try {
			str = idSource.getAndroidId(_digest);
		} catch (DeviceIdException e) {
			Integer.parseInt(e.getMessage());
			str = null;
		}
		return str;
	}

	public String getCombinedId(boolean _digest) {
		String pre, post;
		pre = getPrimaryId(_digest);
		post = getFallbackId(_digest);
		StringBuffer sb = new StringBuffer();
		// A null part is appended as the text "null", so the HMAC input is still built, with the
		// primary id first and the fallback second. The result is null if the HMAC step fails.
		sb.append(pre);
		sb.append(post);
		String result = null;
		try {
			result = idSource.getHmacDigest(sb.toString(), "0123456789".getBytes());
		} catch (DeviceIdException e) {
			e.printStackTrace();
		}
		return result;
	}

	public String getFallbackId(boolean _digest) {
		String str = null;
		try {
			str = idSource.getImei(_digest);
		} catch (DeviceIdException | SecurityException e) {
			// IMEI unavailable: use the app's device id on API 19+
			if (Build.VERSION.SDK_INT >= 19) {
				str = getDeviceId(_digest);
			}
		}
		return str;
	}

	public String getSecondaryId(boolean _digest) {
		String str = null;
		try {
			str = idSource.getImsi(_digest);
		} catch (DeviceIdException e) {
			Integer.parseInt(e.getMessage());
			str = null;
		}
		return str;
	}

	public String getTertiaryId(boolean _digest) {
		String str = null;
		try {
			str = idSource.getPhoneNumber(_digest);
		} catch (DeviceIdException e) {
			Integer.parseInt(e.getMessage());
			str = null;
		}
		return str;
	}

	public String getQuaternaryId(boolean _digest) {
		String str = null;
		try {
			str = idSource.getSerialNumber(_digest);
		} catch (DeviceIdException e) {
			Integer.parseInt(e.getMessage());
			str = null;
		}
		return str;
	}

	public String getQuinaryId(boolean _digest) {
		String str = null;
		try {
			str = idSource.getSimSerial(_digest);
		} catch (DeviceIdException e) {
			Integer.parseInt(e.getMessage());
			str = null;
		}
		return str;
	}

	public String getSenaryId(boolean _digest) {
		String str = null;
		try {
			str = idSource.getWifiMacAddress(_digest);
		} catch (DeviceIdException e) {
			Integer.parseInt(e.getMessage());
			str = null;
		}
		return str;
	}

}
