/*
 * Turns a keypad key index into a label string and derives a hex device hash. keyLabel decodes the
 * key's code from a per-keyboard table through DEC_WORD, picks a prefix by character class and
 * appends an offset or index. deviceHash mixes 20 bytes of SIM serial and device ID through
 * combine.
 */
package com.quarira.transkey;

import android.content.Context;
import android.telephony.TelephonyManager;

import com.quarira.transkey.crypto.Pbkdf2;

public class ITranskeyCommon {
	/**
	 * keyLabel reads prefix 0 for lowercase, 1 for uppercase, 2 for digits and for indices 10 to
	 * 20, and 3 for symbols. It never reads index 4.
	 */
	static String[] labelPrefixes = {
		Utils.decodeString(""),
		Pbkdf2.decodeString(""),
		Utils.decodeString(""),
		Pbkdf2.decodeString(""),
		Utils.decodeString("")
	};
	static String defaultText = "";
	public static String keyLabel(int keyboard, int ch) {
		// Key -4 returns before any table lookup. Every other ch must be a valid index into the
		// chosen table.
		if(ch==-4) {
			return Pbkdf2.decodeString("");
		}
		int[] keys = null;
		switch (keyboard) {
		case 5:
			keys = KeypadView.encodedKeysType5;
			break;
		case 4:
			keys = KeypadView.encodedKeysType4;
			break;
		case 7:
			keys = KeypadView.encodedKeysType7;
			break;
		case 8:
			keys = KeypadView.encodedKeysType8;
			break;
		case 6:
			keys = KeypadView.encodedKeysType6;
			break;
		case 9:
			keys = KeypadView.encodedKeysType9;
			break;
		}
		
		// unknown keyboard types decode key code 0
		int code = keys == null ? 0 : keys[ch];
		char label = (char) TransKeyCipher.DEC_WORD(code);
		
		if(Character.isLowerCase(label)) {
			// Letters append their alphabet offset, so 'c' gives prefix 0 plus 2. Digits append
			// the key index ch, not the digit itself.
			return labelPrefixes[0] + (label-'a');
		}
		if(Character.isUpperCase(label)) {
			return labelPrefixes[1] + (label-'A');
		}
		if(Character.isDigit(label)) {
			return labelPrefixes[2] + (ch);
		}
		if(Character.isSpace(label) ) {
			return Utils.decodeString("");
		}

		if(ch>=10 && ch < 21) {
			return labelPrefixes[2] + (ch);
		}
		// Symbols at 21 or above shift down by 11 (ch 21 becomes 10), because indices 10 to 20
		// were already given the digit prefix.
		if(ch >= 21) {
			ch-= 11;
		}
		return labelPrefixes[3] + ch;//symbols
	}
	
	public static String deviceHash(Context context) {
    	final TelephonyManager tm = (TelephonyManager) context.getSystemService(Pbkdf2.decodeString(""));
    	final String tmSimSerial = tm.getSimSerialNumber();
    	final String tmDevice = tm.getDeviceId();
    	
    	// An empty string is returned when either identifier is unavailable.
    	if(tmSimSerial == null) return "";
    	if(tmDevice == null) return "";

    	byte[] outBuf = new byte[20];
    	// Each buffer is at least 20 zero-filled bytes, so combine can read 20 bytes from both
    	// even when an identifier is shorter.
    	int tmSimCnt = tmSimSerial.length() < 20 ? 20 : tmSimSerial.length();	
    	int tmDeviceCnt = tmDevice.length() < 20 ? 20 : tmDevice.length();
    	
    	byte[] tmSimOutBuf = new byte[tmSimCnt];
    	byte[] tmDeviceOutBuf = new byte[tmDeviceCnt];
    	
    	System.arraycopy(tmSimSerial.getBytes(), 0, tmSimOutBuf, 0, tmSimSerial.length());
    	System.arraycopy(tmDevice.getBytes(), 0, tmDeviceOutBuf, 0, tmDevice.length());
    			
		BlockCipher.combine(outBuf, tmSimOutBuf, tmDeviceOutBuf, 20);
		return TransKeyCipher.asHexString(outBuf);
	}
}
