/*
 * Static helpers with no shared state apart from the hex digit table: number and hex formatting, a
 * per-character URL filter, UTF-8 conversion, a dated append-only log file, package and preference
 * reads. urlEncode passes each character to encodeChar, which hands every non-alphanumeric one to
 * escapeChar.
 */
package com.zenvotro.mtsplus.support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.ColorRes;
import androidx.core.content.ContextCompat;

import com.zenvotro.mtsplus.CordovaApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class AppUtils {
    public static String formatWithCommas(String value) {
        String floatingPoint = "";
        if(value.contains(".")) {
            // Splits off the fractional part with its dot so only the integer part gets grouped,
            // e.g. "1234567.89" gives value "1234567" and floatingPoint ".89".
            floatingPoint = "." + value.split("\\.")[1];
            value = value.split("\\.")[0];
        }

        StringBuffer sb = new StringBuffer(value);
        StringBuffer last = new StringBuffer();
        sb = sb.reverse();

        // Works on the reversed digits and puts a comma before every third one, then reverses
        // back: "7654321" becomes "765,432,1", then "1,234,567".
        for (int i = 0; i < value.length(); i++) {
            if (i > 0 && (i % 3) == 0) {
                last.append(",");
            }
            last.append(sb.substring(i, i+1));
        }

        return last.reverse().toString() + floatingPoint;
    }

    // 날짜별 로그 파일(yyyy_MM_dd_log.txt)에 한 줄 추가
    public static void appendLog(CordovaApp app, String msg){
        // mkdirs runs on every call and leaves an existing folder untouched.
        String filePath = app.getFilesDir().getPath() + "/android/";
        new File(filePath).mkdirs();

        msg += "\r\n";
        Date today = new Date();
        SimpleDateFormat formatter 	= new SimpleDateFormat("yyyy_MM_dd");
        String dateStr 				= formatter.format(today);
        // The name comes from the device's current date, so entries roll over to a new file each
        // day.
        File file = new File(filePath + dateStr + "_log.txt");
        FileOutputStream fos = null;

        try {
            // Append mode keeps earlier lines of the same day; write errors are printed and
            // swallowed, so logging never throws to the caller.
            fos = new FileOutputStream(file,true);
            fos.write(msg.getBytes());

        } catch (IOException e) {
            e.printStackTrace();
        }finally{
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e){}
        }
    }

    // byte -> 2글자 16진수 대문자 문자열로 변환
    protected final static char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String toHex(byte[] bytes, int numBytes)
    {
        // A numBytes below 1 means the whole array; one above bytes.length makes the loop run past
        // the end and throw.
        if (numBytes < 1) numBytes = bytes.length;

        char[] chars = new char[numBytes * 2];

        for (int j = 0; j < numBytes; j++)
        {
            // Masking turns the signed byte into 0..255, so byte -1 becomes 255 and prints "FF";
            // the high nibble gives the first digit, the low nibble the second.
            int v = bytes[j] & 0xFF;
            chars[j * 2]     = HEX_DIGITS[v >>> 4];
            chars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
        }

        return new String(chars);
    }


    /**
     * URL Encoder
     * @param url 인코딩할 URL
     * @return encoded url
     */
    public static String urlEncode(String url)
    {
        if (url == null) {
            return null;
        }

        String encodeUrl = "";

        // Each input char maps to exactly one output char, so "a b?c" becomes "a b%c": the space
        // is kept and '?' turns into '%'.
        for (int i=0; i<url.length(); i++) {
            encodeUrl += encodeChar(url.charAt(i));
        }

        return encodeUrl;
    }

    public static byte[] toUtf8Bytes(char[] chars)
    {
        // Null and empty input both give null rather than an empty array.
        if (chars == null || chars.length == 0) return null;

        CharBuffer charBuffer = CharBuffer.wrap(chars);
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        // The encoder's backing array can be longer than its content, so only position to limit is
        // copied out.
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear sensitive data

        return bytes;
    }

    // 영문자와 숫자는 그대로 돌려준다.
    private static char encodeChar(char ch)
    {

        // 숫자로 변환한다.
        int asciiValue = (int)ch;

        // 10진수 48 ~ 57 [숫자]
        for(int i = 48; i < 58; i++) if(asciiValue == i)  return (char)i;
        // 10진수 65 ~ 90 [대문자]
        for(int i = 65; i < 91;i++) if(asciiValue == i) return (char)i;
        // 10진수 97 ~ 122 [소문자]
        for(int i = 97; i < 123; i++)	if(asciiValue == i)  return (char)i;

        // 그 외 문자는 escapeChar에서 처리한다.
        char escapeCh = escapeChar(ch);

        return escapeCh;
    }


    // ' & : _ - . /' 는 그대로, 그 외 문자는 '%'로 바꾼다.
    private static char escapeChar(char ch)
    {

        int asciiValue = (int)ch;

        switch(asciiValue)
        {
            case '/':
            case '-':  // dash
            case ':':
            case '_':
            case '.':
            case ' ':
            case '&':	return (char)asciiValue;
        }

        // 나머지 문자는 '%'로 돌려준다.
        return '%';
    }


    public static boolean isAppEnabled(String pkgName, PackageManager pm)
    {
        boolean appStatus = false;

        try
        {
            // A package that is not installed yields false instead of an exception.
            ApplicationInfo ai = pm.getApplicationInfo(pkgName, 0);
            appStatus = ai.enabled;
        }
        catch (PackageManager.NameNotFoundException e) { }

        return appStatus;
    }

    /**
     * Keeps the smallest numeric error code: stored "20" and new "15" stores "15", while new "30"
     * returns without writing.
     */
    public static void saveErrorCode(Context context, SharedPreferences prefs, int msgId){
        String currentMsg = context.getResources().getString(msgId);

        String prefTime = prefs.getString("PREF_ERROR_CODE", "null");

        SharedPreferences.Editor editor;

        // "null" is the default when nothing is stored, so the first code is written
        // unconditionally.
        if(prefTime.compareTo("null") == 0)
        {
            editor = prefs.edit();
        }
        else
        {
            // Both strings go through parseInt, so non-numeric text throws NumberFormatException
            // here.
            int currentErrorCode = Integer.parseInt(currentMsg);
            int prevErrorCode = Integer.parseInt(prefTime);

            if(currentErrorCode < prevErrorCode)
            {
                editor = prefs.edit();
                editor.remove("PREF_ERROR_CODE");
            }
            else
            {
                return;
            }
        }

        editor.putString("PREF_ERROR_CODE", currentMsg);
        editor.commit();
    }

    public static Drawable getColorDrawable(Context context, @ColorRes int id) {
        return new ColorDrawable(ContextCompat.getColor(context, id));
    }

    /**
     * 리소스 아이디를 받아서 id에 해당하는 리소스 값을 return
     * @return 현재 activity 리소스의 id에 해당하는 값 return
     */
    public static String getStringRes(Activity activity, int id) {
        return activity.getResources().getString(id);
    }

    /**
     * Gives defValue both for a missing key and for a stored value that is not an int.
     */
    public static int getIntSafe(SharedPreferences prefs, String key, int defValue){

        try{
            return prefs.getInt(key, defValue);
        }catch (ClassCastException e){
            return defValue;
        }
    }

    /**
     * A value stored under key with another type yields defValue instead of throwing.
     */
    public static String getStringSafe(SharedPreferences prefs, String key, String defValue){

        try{
            return prefs.getString(key, defValue);
        }catch (ClassCastException e){
            return defValue;
        }
    }
}
