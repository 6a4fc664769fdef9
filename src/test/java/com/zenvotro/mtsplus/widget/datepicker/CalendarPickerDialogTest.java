/*
 * Shows CalendarPickerDialog in an activity with a minimum, maximum and current date, then clicks
 * its buttons and reads the number pickers. The day handed to the listener when done is pressed is
 * kept in picked.
 */
package com.zenvotro.mtsplus.widget.datepicker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.hygood.mtsplus.R;
import com.shawnlin.numberpicker.NumberPicker;
import com.zenvotro.mtsplus.widget.calendar.adapter.CalendarCallback;
import com.zenvotro.mtsplus.widget.calendar.model.DayItem;
import com.zenvotro.mtsplus.widget.calendar.util.DateUtils;
import com.zenvotro.mtsplus.widget.calendar.view.NumberTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The year/month/day picker dialog that the month view's header opens. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPickerDialogTest {

    private DayItem picked;
    private CalendarPickerDialog dialog;

    private View show(String min, String max, String current) {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        dialog = CalendarPickerDialog.newInstance();
        dialog.setRange(DateUtils.parseDate(min, "yyyy-MM-dd"), DateUtils.parseDate(max, "yyyy-MM-dd"),
                DateUtils.parseDate(current, "yyyy-MM-dd"));
        dialog.setListener(new CalendarCallback() {
            @Override
            public void onDaySelected(DayItem day) {
                picked = day;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), null);
        // Idling the main looper lets the dialog fragment show before its decor view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.requireDialog().getWindow().getDecorView();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void stepsMonthPastDecemberIntoNextYearAndPicksTheDay() {
        View root = show("2020-03-15", "2024-02-10", "2023-12-05");
        // From 2023-12-05 the next month is January 2024 with day 5 kept; done hands it over and
        // dismisses the dialog.
        click(root, R.id.btn_after_month);
        click(root, R.id.tv_done);

        assertEquals(2024, picked.year);
        assertEquals(1, picked.month);
        assertEquals(5, picked.day);
        assertEquals(false, dialog.isAdded());
    }

    @Test
    public void keepsPickersInsideMinAndMax() {
        View root = show("2023-05-20", "2024-02-10", "2023-05-25");
        NumberPicker month = root.findViewById(R.id.month_picker);
        NumberPicker day = root.findViewById(R.id.day_picker);
        // In the minimum month, May 2023, months start at 5 and days at 20, and stepping to the
        // previous month stays at 5.
        assertEquals(5, month.getMinValue());
        assertEquals(20, day.getMinValue());

        click(root, R.id.btn_before_month);
        assertEquals(5, month.getValue());

        // One year on is 2024, whose limit is February 10: months end at 2 and days at 10, so day
        // 25 is clamped and done answers 2024-02-10.
        click(root, R.id.btn_after_year);
        assertEquals(2, month.getMaxValue());
        assertEquals(2, month.getValue());
        assertEquals(10, day.getMaxValue());
        click(root, R.id.tv_done);
        assertEquals("2024-02-10", DateUtils.format(picked.year, picked.month, picked.day, "%d-%02d-%02d"));
    }

    @Test
    public void yearStepIntoTheMinimumYearShowsTheClampedMonth() {
        View root = show("2023-05-20", "2024-02-10", "2024-02-05");
        // Stepping back from February 2024 into 2023 puts month 2 below the minimum 5, so the
        // month moves to 5 and the header shows 05; May's days then run from the minimum day 20 to
        // 31.
        click(root, R.id.btn_before_year);
        NumberPicker day = root.findViewById(R.id.day_picker);
        assertEquals(5, ((NumberPicker) root.findViewById(R.id.month_picker)).getValue());
        assertEquals("05", ((NumberTextView) root.findViewById(R.id.ntv_header_month)).getText());
        assertEquals(20, day.getMinValue());
        assertEquals(31, day.getMaxValue());
    }
}
