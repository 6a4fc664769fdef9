/*
 * Opens CalendarPicker's month view in an activity and records every string the page's callback
 * receives. The minimum is three years back, and the tests expect the first page shown to be the
 * current month. Picking a day answers yyyy-MM-dd and closes the view, while back or close answers
 * cancel. Clicking the header opens a second dialog with pickers.
 */
package com.zenvotro.mtsplus.widget.datepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.widget.calendar.util.DateUtils;
import com.zenvotro.mtsplus.widget.calendar.view.NumberTextView;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** CalendarPicker opens the month view; the day picked, or "cancel", goes back to the page. */
@RunWith(RobolectricTestRunner.class)
public class CalendarPickerTest {

    private final List<String> answers = new ArrayList<>();
    private AppCompatActivity activity;
    private View root;
    private Dialog dialog;

    @Before
    public void openMonthView() {
        activity = Robolectric.setupActivity(AppCompatActivity.class);
        // Overrides sendPluginResult so each answer is collected as its string message, in order.
        CallbackContext page = new CallbackContext("1", null) {
            @Override
            public void sendPluginResult(PluginResult result) {
                answers.add(result.getStrMessage());
            }
        };
        Calendar min = Calendar.getInstance();
        min.add(Calendar.YEAR, -3);
        new CalendarPicker(activity, null, null, min.getTimeInMillis(), 0, page).showMonthDialog();
        idle();
        // The month view is the first fragment added; its dialog is kept so the tests can check
        // that it closes.
        dialog = ((DialogFragment) activity.getSupportFragmentManager().getFragments().get(0)).requireDialog();
        root = dialog.getWindow().getDecorView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String header() {
        return ((NumberTextView) root.findViewById(R.id.ntv_header_year)).getText() + "-"
                + ((NumberTextView) root.findViewById(R.id.ntv_header_month)).getText();
    }

    private void click(int id) {
        root.findViewById(id).performClick();
        idle();
    }

    @Test
    public void picksADayOfTheMonthShown() {
        ViewPager2 pager = root.findViewById(R.id.view_pager);
        ViewGroup grid = pager.findViewById(R.id.grid_view);
        // Clicks the cell showing 1 on the page the pager displays, which is the current month, so
        // the answer is this month's 01.
        for (int i = 0; i < grid.getChildCount(); i++) {
            View cell = grid.getChildAt(i);
            if (((TextView) cell.findViewById(R.id.day_text)).getText().toString().equals("1")) {
                cell.performClick();
            }
        }
        idle();
        assertEquals(List.of(DateUtils.formatNow("yyyy-MM") + "-01"), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void movesByMonthsAndYears() {
        Calendar month = Calendar.getInstance();
        // Going from month M of year Y: back a month, back a year, forward a month and forward a
        // year must return to M of Y, and the header is checked after each backward step.
        click(R.id.btn_before_month);
        month.add(Calendar.MONTH, -1);
        assertEquals(DateUtils.formatDate(month.getTime(), "yyyy-MM"), header());
        click(R.id.btn_before_year);
        month.add(Calendar.YEAR, -1);
        assertEquals(DateUtils.formatDate(month.getTime(), "yyyy-MM"), header());
        click(R.id.btn_after_month);
        click(R.id.btn_after_year);
        assertEquals(DateUtils.formatNow("yyyy-MM"), header());
        // The maximum is today: no page after it.
        click(R.id.btn_after_month);
        assertEquals(DateUtils.formatNow("yyyy-MM"), header());
    }

    @Test
    public void headerOpensTheDayPickersWhoseDayIsAnswered() {
        // The picker dialog is the second fragment; done there answers today's date and also
        // closes the month view.
        click(R.id.ntv_header_year);
        List<?> dialogs = activity.getSupportFragmentManager().getFragments();
        root = ((DialogFragment) dialogs.get(1)).requireDialog().getWindow().getDecorView();
        click(R.id.tv_done);
        assertEquals(List.of(DateUtils.formatNow("yyyy-MM-dd")), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backAnswersCancelOnce() {
        // Both key down and key up are dispatched, yet exactly one cancel must be sent.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        assertEquals(List.of("cancel"), answers);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void closeAnswersCancel() {
        click(R.id.iv_close);
        assertEquals(List.of("cancel"), answers);
    }
}
