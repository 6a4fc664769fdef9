/*
 * Shares a constant default date string, 1900-01-01, with the classes that implement it.
 */
package com.zenvotro.mtsplus.widget.calendar.adapter;

public interface DateDefaults {
    String defaultDate = createDefaultDate();
    public static String createDefaultDate() {
        return String.format("%d-%02d-%02d", 1900, 1, 1);
    }
}
