/*
 * Pages through consecutive months from the start date to the end date, one RecyclerView item per
 * month, and maps each position to a year and month through yearOf and monthOf. Each bound page
 * builds that month's DayItem grid and hands it to a new DayAdapter together with the current
 * listener. setListener and setSelectedDate therefore take effect only on pages bound after they
 * are called. Days up to today are enabled and later days disabled, and the selected string is
 * matched against each day's zero-padded year-month-day form.
 */
package com.zenvotro.mtsplus.widget.calendar.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.widget.calendar.model.DayItem;
import com.zenvotro.mtsplus.widget.calendar.util.DateUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class CalendarMonthAdapter extends RecyclerView.Adapter<CalendarMonthAdapter.PageViewHolder>
        implements DateDefaults {
    private Date startDate;
    private Date endDate;
    private int startYear, endYear;
    /**
     * startMonth is stored zero-based (0 is January) while endMonth stays one-based; the count and
     * position arithmetic below depend on that mix.
     */
    private int startMonth = 0, endMonth = 0;
    DayAdapter dayAdapter;
    CalendarCallback listener;
    private String selectedDate = "";

    public void setListener(CalendarCallback listener) {
        this.listener = listener;
    }

    public CalendarMonthAdapter(Date startDate, Date endDate) {
        this.endDate = endDate;
        this.startDate = startDate;

        if (this.endDate != null) {
            this.endYear = DateUtils.getYear(endDate);
            this.endMonth = DateUtils.getMonth(endDate);
        }

        if (this.startDate != null) {
            this.startYear = DateUtils.getYear(startDate);
            this.startMonth = DateUtils.getMonth(startDate) - 1; // 0~11
        }

    }

    @Override
    public int getItemCount() {
        // Counts whole years from startYear through endYear, then drops the months before the
        // start and after the end. A start of 2023-03 and an end of 2024-05 give 2*12 = 24, minus
        // startMonth 2, minus 12-5 = 7, which is 15 pages.
        int size = monthsBetween(endYear, 0);
        if (this.startMonth > 0) size -= this.startMonth;

        if (this.endMonth > 0) size -= (12 - this.endMonth);
        return size;
    }

    /**
     * With m of 0, as used here, only the first term counts: 12 months for each year from
     * startYear through y, or 0 when y is 0.
     */
    public int monthsBetween(int y, int m) {
        return (y > 0 ? (y - this.startYear + 1) * 12 : 0) +
                (m > 0 ? m - this.startMonth - 12 - 1 : 0);
    }

    private int yearOf(int position) {
        int startMonth = monthIndex(position);

        // monthIndex can reach 22, so dividing by 12 carries into the next year. With a start of
        // March 2023 (startMonth 2), position 10 gives index 12 and one year of carry, so 2024;
        // monthOf then gives 12 % 12 + 1, which is January.
        int yearDelta = (startMonth / 12);
        int y = this.startYear + (position / 12) + yearDelta;

        return y;
    }

    private int monthIndex(int position) {
        int month = this.startMonth + (position % 12);
        return month;
    }

    private int monthOf(int position) {
        int month = monthIndex(position) % 12 + 1;
        return month;
    }

    public CharSequence getMonthTitle(int position) {
        int year = yearOf(position);
        int month = monthOf(position);
        // Produces a Korean year-month title such as "2024년01월".
        return String.format(Locale.getDefault(), "%d년%02d월", year, month);
    }

    public String[] getYearMonth(int position) {
        int y = yearOf(position);
        int m = monthOf(position);

        // Returns the year and the zero-padded month, for example {"2024", "01"}.
        String[] delta = new String[2];

        delta[0] = String.valueOf(y);
        delta[1] = String.format(Locale.getDefault(), "%02d", m);
        return delta;
    }

    @Override
    public void onBindViewHolder(@NonNull PageViewHolder holder, int position) {
        holder.bind(position);
    }

    @NonNull
    @Override
    public PageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_calendar_page_month_day, parent, false);
        return new PageViewHolder(view);
    }

    public void setSelectedDate(String d) {
        // A null leaves the previous selection in place; nothing is refreshed here, so the value
        // shows only on pages bound afterwards.
        if (d != null)
            this.selectedDate = d;
    }


    class PageViewHolder extends RecyclerView.ViewHolder {


        public PageViewHolder(View itemView) {
            super(itemView);

        }

        private List<DayItem> buildDays(int year, int month) {

            List<DayItem> items = new ArrayList<>();
            // Days of the week run from 1 (Sunday) to 7 (Saturday), so one less is the number of
            // blank leading cells: a month that starts on a Wednesday (4) gets three.
            int firstDayOfMonth = DateUtils.getDayOfWeek(year, month, 1);
            firstDayOfMonth--; // 일요일이 1
            int lastDayOfMonth = DateUtils.getDaysInMonth(year, month);
            String today = DateUtils.formatNow("yyyy-MM-dd");
            // Today is parsed back from its formatted string so that arr holds today's year,
            // one-based month and day for the enabled check.
            Date ydt = DateUtils.parseDate(today, "yyyy-MM-dd");
            Integer[] arr = DateUtils.toYmdArray(ydt);

            for (int i = 0; i < firstDayOfMonth; i++) {
                items.add(new DayItem());
            }

            for (int i = 1; i <= lastDayOfMonth; i++) {
                DayItem item = new DayItem(year, month, i);
                int dayOfWeek = DateUtils.getDayOfWeek(year, month, i);
                String dt = DateUtils.format(item.year, item.month, item.day, "%d-%02d-%02d");

                item.isWeekend = dayOfWeek == 1 || dayOfWeek == 7;
                // Both strings are zero-padded year-month-day, so plain string equality finds
                // today and the selected date.
                item.isToday = today.equals(dt);
                item.isSelected = dt.equals(selectedDate);
                // A day is enabled only if it is on or before today, comparing the year first,
                // then the month, then the day.
                item.isEnabled = item.year < arr[0] || item.year == arr[0] && item.month < arr[1] ||
                        item.year == arr[0] && item.month == arr[1] && item.day <= arr[2];
                items.add(item);
            }
            return items;
        }

        public void bind(int position) {
            int year = yearOf(position);
            int month = monthOf(position);
            List<DayItem> days = buildDays(year, month);


            // A new DayAdapter on each bind picks up the current listener; the dayAdapter field
            // keeps only the adapter of the most recently bound page.
            dayAdapter = new DayAdapter(listener);
            dayAdapter.setItems(days);
            RecyclerView rvDay = itemView.findViewById(R.id.grid_view);
            rvDay.setAdapter(dayAdapter);

        }
    }
}
