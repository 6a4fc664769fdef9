/*
 * Runs a two-step date picker for a Cordova call and reports the result through its
 * CallbackContext. showMonthDialog opens a month pager, and tapping its year or month header makes
 * callbackListener open a wheel-based day dialog. Confirming a day there dismisses both dialogs
 * and returns the formatted date. Closing the month dialog returns "cancel". Tapping the visible
 * day dialog's header returns that header's first-of-month string. Both dialogs share the single
 * listener and the range fields set in the constructor.
 */
package com.zenvotro.mtsplus.widget.datepicker;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.support.AppUtils;
import com.zenvotro.mtsplus.support.LogKt;
import com.zenvotro.mtsplus.widget.calendar.adapter.CalendarCallback;
import com.zenvotro.mtsplus.widget.calendar.adapter.DateDefaults;
import com.zenvotro.mtsplus.widget.calendar.model.DayItem;
import com.zenvotro.mtsplus.widget.calendar.util.DateUtils;

import java.util.Date;

import org.apache.cordova.CallbackContext;

public class CalendarPicker {

    private Date now;
    private Date minDate;
    private Date maxDate;
    private String title;
    private String selectedDate;

    private AppCompatActivity activity;
    private MonthCalendarDialog monthDialog;
    private CalendarPickerDialog dayDialog;

    private CallbackContext callback;

    /**
     * A non-positive minDate or maxDate picks a default: DateDefaults.defaultDate for the lower
     * bound and the current moment for the upper. A null title uses the picker title resource.
     */
    public CalendarPicker(AppCompatActivity activity, String date,
                          String title, long minDate, long maxDate, CallbackContext cc) {
        this.activity = activity;
        now = new Date();
        this.title = title == null ? AppUtils.getStringRes(activity, R.string.calendar_date_picker_title) : title;
        this.minDate = minDate > 0 ? new Date(minDate) : DateUtils.parseDate(DateDefaults.defaultDate, "yyyy-MM-dd");
        this.maxDate = maxDate > 0 ? new Date(maxDate) : now;
        selectedDate = date;
        callback = cc;
    }

    /**
     * One listener serves both dialogs. Each callback first runs the CalendarCallback base
     * behavior.
     */
    CalendarCallback callbackListener = new CalendarCallback() {
        @Override
        public void onReset() {
            super.onReset();
            callback.success("cancel");
        }

        @Override
        public void onTitleChanged(String date) {
            super.onTitleChanged(date);
            LogKt.logInfo("change : " + date);
        }

        @Override
        public void onDaySelected(DayItem day) {
            super.onDaySelected(day);
            // Year-month-day with month and day padded to two digits. The month dialog's header
            // marks it before both dialogs close.
            selectedDate = DateUtils.format(day.year, day.month, day.day, "%d-%02d-%02d");
            monthDialog.setHeaderFormat(selectedDate);

            dismissDialogs();
            callback.success(selectedDate);

            LogKt.logInfo("day : " + selectedDate);
        }

        @Override
        public void onRangeChanged(Date min, Date max, String selectedDate) {
            super.onRangeChanged(min, max, selectedDate);
            // The visibility check tells the two header taps apart. A tap from the open day dialog
            // ends the call with the tapped first-of-month string. A tap from the month dialog
            // opens the day dialog.
            if (dayDialog != null && dayDialog.isVisible()) {
                dismissDialogs();
                callback.success(selectedDate);
            } else {
                showDayDialog(min, max);
            }
        }
    };

    /**
     * Removes an earlier fragment with the same tag and puts the transaction on the back stack,
     * then returns the manager that show uses.
     */
    private FragmentManager prepareTransaction(String tag) {
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(tag);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        return fm;
    }

    public void dismissDialogs() {

        if (monthDialog != null && monthDialog.isCancelable()) {
            monthDialog.dismiss();
        }

        if (dayDialog != null && dayDialog.isCancelable()) {
            dayDialog.dismiss();
        }
    }

    public void showMonthDialog() {
        monthDialog = MonthCalendarDialog.newInstance();

        String tag = monthDialog.getTag();
        FragmentManager fm = prepareTransaction(tag);

        monthDialog.setAnimated(true);
        monthDialog.setTitle(title);
        monthDialog.setMinDate(minDate);
        monthDialog.setMaxDate(maxDate);
        monthDialog.setHeaderFormat(selectedDate);
        monthDialog.setListener(callbackListener);
        monthDialog.show(fm, tag);
    }

    /**
     * The day dialog's wheels start at the moment this picker was built, not at selectedDate.
     */
    public void showDayDialog(Date min, Date max) {
        dayDialog = CalendarPickerDialog.newInstance();

        String tag = dayDialog.getTag();
        FragmentManager fm = prepareTransaction(tag);

        dayDialog.setRange(min, max, now);
        dayDialog.setListener(callbackListener);
        dayDialog.show(fm, tag);
    }
}
