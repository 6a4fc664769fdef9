/*
 * Static date helpers built on Calendar and SimpleDateFormat. The API uses one-based months and
 * converts to Calendar's zero-based months internally. Formatting and parsing errors are
 * swallowed: formatDate returns an empty string, parseDate null and getDayOfWeekOf 0. A new
 * formatter is created on every call, so no formatter instance is shared between callers.
 */
package com.zenvotro.mtsplus.widget.calendar.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date d, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        String s = "";

        try {
            s = sdf.format(d);
        } catch (Exception e) {}

        return s;

    }

    @SuppressLint("SimpleDateFormat")
    public static Date parseDate(String src, String pattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        Date d = null;

        try {
            // Strict parsing rejects impossible dates: "2024-02-30" returns null instead of
            // rolling into March.
            sdf.setLenient(false);
            d = sdf.parse(src);
        } catch (Exception e) {}

        return d;

    }

    public static Integer[] toYmdArray(Date date) {
        Integer[] dateArr = new Integer[3];

        dateArr[0] = getYear(date);
        dateArr[1] = getMonth(date);
        dateArr[2] = getDayOfMonth(date);

        return dateArr;
    }

    public static String format(int year, int month, int day, String pattern) {
        return String.format(Locale.getDefault(), pattern, year, month, day);
    }

    public static int getYear(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.YEAR);
    }

    public static int getMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // Calendar.MONTH is zero-based, so one is added and a January date returns 1.
        return c.get(Calendar.MONTH)+1;
    }

    public static int getDayOfMonth(Date date) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        return c.get(Calendar.DAY_OF_MONTH);
    }

    public static String now() {
        Calendar c = Calendar.getInstance();
        return formatDate(c.getTime(), "yyyy-MM-dd HH:mm:ss");
    }

    public static String formatNow(String format) {
        return formatDate(new Date(), format);
    }

    public static int getDaysInMonth(int year, int month) {
        Calendar cal = Calendar.getInstance();
        // The day is fixed to 1 so the current day of the month cannot overflow, for example the
        // 31st rolling February into March; getDaysInMonth(2024, 2) then returns 29.
        cal.set(year, month - 1, 1);
        return cal.getActualMaximum(Calendar.DATE);
    }

    public static int getDayOfWeek(int year, int month, int day) {
        // Builds a yyyyMMdd string and parses it back to read the weekday: 2024, 1, 1 gives
        // "20240101", a Monday, so 2.
        return getDayOfWeekOf(String.format(Locale.getDefault(), "%d%02d%02d", year, month, day));
    }

    public static int getDayOfWeekOf(String yyyymmdd) {

        int opNo = 0;
        try {

            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            Calendar date = Calendar.getInstance();
            date.setTime(sdf.parse(yyyymmdd));
            opNo = date.get(Calendar.DAY_OF_WEEK);


        } catch (ParseException e) {}

        return opNo; // 일요일이 1, 토요일이 7
    }

}
