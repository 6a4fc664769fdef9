/*
 * Mutable model for one calendar cell: the no-argument constructor makes a blank padding cell, and
 * the three-argument one makes a real date whose flags stay false until the caller sets them.
 */
package com.zenvotro.mtsplus.widget.calendar.model;

public class DayItem {
    public int year;
    public int month;
    public int day;
    public boolean isWeekend;
    public boolean isBlank;
    public boolean isToday;
    public boolean isEnabled;
    public boolean isSelected;


    public DayItem() {
        isBlank = true;
    }

    public DayItem(int year, int month, int day) {
        this.year = year;
        this.month = month;
        this.day = day;
    }

}
