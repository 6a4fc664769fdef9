/*
 * Static helpers for the keypad code: hex conversion of byte arrays, dp/pixel conversion from the
 * display density, and SharedPreferences storage for a keypad rearrangement flag and three integer
 * index lists. The list loaders and savers all go through readIntArrayPrefs and saveIntListPrefs.
 * Those two use the same preference file name call and the same delimiter call. File names, keys
 * and delimiters are produced at runtime by the decodeString helpers.
 */
package com.quarira.transkey;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.quarira.transkey.crypto.Pbkdf2;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Utils {

    
    /**
     * byte array to hex string
     * 
     * @param bytes
     * @return
     */
    public static String byteArrayToHex(byte[] bytes)
    {
        // Null and empty input both give null rather than an empty string, so callers must
        // null-check the result.
        if(bytes == null || bytes.length == 0) {
            return null;
        }
        
        // Each byte becomes two hex digits, so the capacity is exact: 16 bytes give a 32-character
        // string.
        StringBuffer sb2 = new StringBuffer(bytes.length * 2);
        for (int i = 0; i < bytes.length; i++) {
            // pad with the decoded prefix and keep the last two hex digits
            String s = decodeString("") + Integer.toHexString(0xff & bytes[i]);
            // Masking with 0xff stops negative bytes from sign-extending, so byte -1 gives "ff"
            // rather than "ffffffff". Only the last two characters are kept.
            sb2.append(s.substring(s.length() - 2));
        }
        return sb2.toString();
    }

    /**
     * hex to byte arraay
     * 
     * @param hex
     * @return
     */
    public static byte[] hexToByteArray(String hex)
    {
      if(hex == null || hex.length() == 0){
          return null;
      }
      
      // Integer division drops an odd trailing character, so "abc" yields one byte, 0xab.
      byte[] ba = new byte[hex.length() / 2];
      for (int i = 0; i < ba.length; i++) {
        // Each pair is parsed in base 16, in either case, and a non-hex pair throws
        // NumberFormatException. Values above 127 wrap to negative bytes, so "ff" becomes -1.
        ba[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
      }
      return ba;
    }
    
    /**  
     * Utils class and methods  
     * Put your helper methods below  
     * if they are generic enough to be used by multiple activities  
     */   

    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // At 160 dpi one dp equals one pixel. At densityDpi 480 the factor is 3, so 10dp becomes
        // 30px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // This is the inverse of convertDpToPixel: at densityDpi 320, 40px becomes 20dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
    
    //get ReArrangeKeypad flag from preferences
    public static boolean getReArrangeKeypad(Context context){
        SharedPreferences srp;
        srp = context.getSharedPreferences(Pbkdf2.decodeString(""), Activity.MODE_PRIVATE);
        boolean reArrangeKeypad;
        try {
            // A missing key defaults to true. Any exception while reading, such as a value of
            // another type stored under the key, also falls back to true.
            reArrangeKeypad = srp.getBoolean(decodeString(""), true);
        }catch (Exception e) {
            reArrangeKeypad = true;
        }
        return reArrangeKeypad;
    }

    //save ReArrangeKeypad flag into preferences
    public static void setReArrangeKeypad(Context context, boolean flag_re_arrange_keypad){
        SharedPreferences srp;
        srp = context.getSharedPreferences(decodeString(""), Activity.MODE_PRIVATE);
        SharedPreferences.Editor ed;
        ed = srp.edit();
        ed.putBoolean(Pbkdf2.decodeString(""), flag_re_arrange_keypad);
        ed.commit();
    }
    
    public static byte[] copyOfRange(byte[] original, int from, int to)
    {
        // There are no bounds checks: to < from throws NegativeArraySizeException, and a range
        // past the end makes arraycopy throw. For example, (64-byte array, 32, 64) returns the
        // last 32 bytes.
        byte[] result = new byte[to - from];
        System.arraycopy(original, from, result, 0, to - from);
        return result;
    }
    
    public static ArrayList<Integer> loadDummyNumberIndexList(Context context)
    {
        // readIntArrayPrefs returns an empty list when nothing is stored, so callers get a list
        // either way.
        ArrayList<Integer> list = readIntArrayPrefs(Pbkdf2.decodeString(""), context);
        if (list == null)
        {
            list = new ArrayList<Integer>();
        }
        return list;
    }

    public static ArrayList<Integer> loadDummySymbolIndexList(Context context)
    {
        ArrayList<Integer> list = readIntArrayPrefs(Pbkdf2.decodeString(""), context);
        if (list == null)
        {
            list = new ArrayList<Integer>();
        }
        return list;
    }

    public static ArrayList<Integer> loadDummyTextIndexList(Context context)
    {
        ArrayList<Integer> list = readIntArrayPrefs(Pbkdf2.decodeString(""), context);
        if (list == null)
        {
            list = new ArrayList<Integer>();
        }
        return list;
    }

    public static ArrayList<Integer> readIntArrayPrefs(String arrayName, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(decodeString(""), 0);
        String value = prefs.getString(arrayName, "");
        StringTokenizer st = new StringTokenizer(value, Pbkdf2.decodeString(""));
        ArrayList<Integer> list = new ArrayList<Integer>();
        while(st.hasMoreTokens()) {
            // Every token must be a decimal int; any other token throws NumberFormatException and
            // aborts the whole read.
            list.add(Integer.parseInt(st.nextToken()));
        }
        return list;
    }

    public static void saveDummyNumberIndexList(Context context, List<Integer> list)
    {
        saveIntListPrefs(decodeString(""), context, list);
    }

    public static void saveDummySymbolIndexList(Context context, List<Integer> list)
    {
        saveIntListPrefs(decodeString(""), context, list);
    }

    public static void saveDummyTextIndexList(Context context, List<Integer> list)
    {
        saveIntListPrefs(decodeString(""), context, list);
    }

    public static void saveIntListPrefs(String key, Context context, List<Integer> list) {
        SharedPreferences prefs = context.getSharedPreferences(decodeString(""), 0);
        String token = "";
        // Each value is followed by the delimiter, so [3, 7] is stored as 3, delimiter, 7,
        // delimiter, and StringTokenizer ignores the trailing delimiter on read. An empty list
        // stores an empty string.
        for (Integer i : list) {
            token = token + i + Pbkdf2.decodeString("");
        }
        prefs.edit();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, token);
        editor.commit();
    }
    
    // Decodes an obfuscated string by XOR-ing alternating characters with fixed keys
    public static String decodeString(String encoded) {
        // Works backward from the last character: that character and every second one before it
        // are XORed with 0x35, and those in between with 0x1e. The key a position gets therefore
        // depends on the string's length; for length 3, indices 2 and 0 use 0x35 and index 1 uses
        // 0x1e. The output has the same length as the input, and running it on its own output
        // restores the input.
        int length = encoded.length();
        char[] chars = new char[length];
        int index = length - 1;
        while(index >= 0) {
            int prevIndex = index - 1;
            char current = encoded.charAt(index);
            chars[index] = ((char)(current ^ 0x35));
            if(prevIndex < 0) {
                break;
            }

            index = prevIndex - 1;
            chars[prevIndex] = ((char)(encoded.charAt(prevIndex) ^ 0x1e));
        }

        return new String(chars);
    }
        
    
}
