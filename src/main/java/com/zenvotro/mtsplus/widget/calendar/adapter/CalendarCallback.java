/*
 * Calendar event callback whose methods all do nothing by default, so a subclass overrides only
 * the events it handles.
 */
package com.zenvotro.mtsplus.widget.calendar.adapter;

import com.zenvotro.mtsplus.widget.calendar.model.DayItem;

import java.util.Date;

public abstract class CalendarCallback {
    /**
     * 날짜를 클릭하면 보내주는 날짜 정보
     */
    public  void onDaySelected(DayItem date){}

    public void onRangeChanged(Date startDate, Date endDate, String term){}

    public void onReset() {}

    public void onTitleChanged(String title) {}
}
