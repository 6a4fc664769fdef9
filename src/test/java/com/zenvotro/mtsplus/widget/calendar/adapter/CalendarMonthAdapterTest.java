/*
 * Checks that CalendarMonthAdapter has one page per month from the start date to the end date, and
 * that a day is enabled only when it is not after today.
 */
package com.zenvotro.mtsplus.widget.calendar.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.widget.calendar.util.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

/** Month pages of the calendar: days up to today are enabled, later ones are not. */
@RunWith(RobolectricTestRunner.class)
public class CalendarMonthAdapterTest {

    /** Whether the cell of the 1st of the page's month is enabled. */
    private static boolean firstDayEnabled(CalendarMonthAdapter adapter, int position) {
        // Creates and binds the page holder, then goes through the page's day-grid adapter,
        // creating and binding cells until it finds one showing 1; the first match wins.
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        CalendarMonthAdapter.PageViewHolder page = adapter.createViewHolder(parent, 0);
        adapter.bindViewHolder(page, position);
        RecyclerView grid = page.itemView.findViewById(R.id.grid_view);
        RecyclerView.Adapter days = grid.getAdapter();
        for (int i = 0; i < days.getItemCount(); i++) {
            RecyclerView.ViewHolder cell = days.createViewHolder(grid, 0);
            days.bindViewHolder(cell, i);
            if (cell.itemView.<android.widget.TextView>findViewById(R.id.day_text).getText().toString().equals("1")) {
                return cell.itemView.isEnabled();
            }
        }
        throw new AssertionError("no day 1");
    }

    @Test
    public void disablesDaysAfterTodayInALaterYear() {
        Date now = new Date();
        int year = DateUtils.getYear(now);
        int month = DateUtils.getMonth(now);
        CalendarMonthAdapter adapter = new CalendarMonthAdapter(
                DateUtils.parseDate((year - 1) + "-01-01", "yyyy-MM-dd"),
                DateUtils.parseDate((year + 1) + "-12-31", "yyyy-MM-dd"));
        // January of last year through December of next year is three full years, so 36 pages.
        assertEquals(36, adapter.getItemCount());

        // monthsBetween gives the page index for a year and month; the 1st of this month is today
        // or earlier, while the same month next year lies wholly after today.
        assertTrue(firstDayEnabled(adapter, adapter.monthsBetween(year, month)));
        assertFalse(firstDayEnabled(adapter, adapter.monthsBetween(year + 1, month)));
    }
}
