/*
 * A bottom dialog that picks a date with year, month and day wheels kept within a range. setRange
 * must run before the view is created, because onViewCreated builds the wheel ranges from minParts
 * and maxParts and then sets the wheels to the current date. Every wheel change and arrow tap ends
 * in updateUI. updateUI narrows the month range to the chosen year and the day range to the chosen
 * month, then refreshes the header and reports the year and month. Done sends the chosen day to
 * the CalendarCallback, and a header tap asks it for a range change.
 */
package com.zenvotro.mtsplus.widget.datepicker;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.calendar.FragmentCalendarDatePickerBinding;
import com.zenvotro.mtsplus.widget.calendar.adapter.CalendarCallback;
import com.zenvotro.mtsplus.widget.calendar.adapter.DateDefaults;
import com.zenvotro.mtsplus.widget.calendar.model.DayItem;
import com.zenvotro.mtsplus.widget.calendar.util.DateUtils;
import com.shawnlin.numberpicker.NumberPicker;

import java.util.Date;
import java.util.Locale;

public class CalendarPickerDialog extends DialogFragment implements
        DateDefaults, View.OnClickListener {

    private Date minDate;
    private Date maxDate;
    private Date selectedDate;
    /**
     * Year, month and day of each bound from DateUtils.toYmdArray. The range code treats months as
     * 1 to 12.
     */
    private Integer[] minParts;
    private Integer[] maxParts;

    private FragmentCalendarDatePickerBinding binding;
    private CalendarCallback listener;

    /**
     * The last scheduled updateUI, kept so that a newer wheel change can cancel it.
     */
    private Runnable pendingUpdate;

    /**
     * Labels for each integer from min to max inclusive. Min 3 and max 7 give the five strings 3
     * to 7.
     */
    private String[] prepareRange(int min, int max) {
        int size = max - min + 1;
        String[] values = new String[size];
        for (int i = 0; i < size; i++) {
            values[i] = String.valueOf(min + i);
        }

        return values;
    }

    /**
     * Narrows the month range to the chosen year, reads the current values, narrows the day range
     * to the chosen year and month, then refreshes the header and notifies the listener.
     */
    private void updateUI() {

        int year = binding.yearPicker.getValue();
        // The month bounds are set before the month is read, so the value read is the one the
        // wheel holds under the new bounds.
        updateMonthPicker(year);
        int month = binding.monthPicker.getValue();
        int day = binding.dayPicker.getValue();

        String date = formatDate(year, month);

        Integer[] parts = new Integer[]{year, month, day};

        updateDayPicker(parts);

        binding.calendarHeader.headerYear.setText(String.valueOf(year));
        binding.calendarHeader.headerMonth.setText(String.format(Locale.getDefault(), "%02d", month));

        // Null until setListener runs.
        if (listener != null) {
            listener.onTitleChanged(date);
        }
    }

    public static CalendarPickerDialog newInstance() {
        return new CalendarPickerDialog();
    }

    /**
     * Sets the wheels and header to the given parts. It is also the only place click listeners are
     * attached, so the buttons respond only when onViewCreated had a current date.
     */
    private void restoreSelection(Integer[] parts) {
        binding.yearPicker.setValue(parts[0]);
        binding.monthPicker.setValue(parts[1]);
        binding.dayPicker.setValue(parts[2]);
        binding.calendarHeader.headerYear.setText(String.valueOf(parts[0]));
        binding.calendarHeader.headerMonth.setText(String.valueOf(parts[1]));

        binding.doneButton.setOnClickListener(this);
        binding.closeButton.setOnClickListener(this);
        binding.calendarHeader.beforeMonthButton.setOnClickListener(this);
        binding.calendarHeader.afterMonthButton.setOnClickListener(this);
        binding.calendarHeader.beforeYearButton.setOnClickListener(this);
        binding.calendarHeader.afterYearButton.setOnClickListener(this);
        binding.calendarHeader.headerYear.setOnClickListener(this);
        binding.calendarHeader.headerMonth.setOnClickListener(this);
    }

    private void onDelayedUpdate() {
        updateUI();
    }

    /**
     * Debounces scrolling. Each change cancels the update pending on this wheel and posts a new
     * one, so updateUI runs once, 800 ms after the last change.
     */
    private void onPickerValueChanged(NumberPicker picker, int oldVal, int newVal) {
        picker.removeCallbacks(pendingUpdate);
        picker.postDelayed(pendingUpdate = this::onDelayedUpdate, 800L);
    }

    /**
     * Update day
     * @param parts year, month, day
     */
    private void updateDayPicker(Integer[] parts) {

        int selectedYear = parts[0];
        int selectedMonth = parts[1];

        int minYear = minParts[0];
        int minMonth = minParts[1];
        int minDay = minParts[2];

        int maxYear = maxParts[0];
        int maxMonth = maxParts[1];
        int maxDay = maxParts[2];

        int totalDays = DateUtils.getDaysInMonth(selectedYear, selectedMonth);

        int firstDay;
        // Days start at minDay only at or before the minimum year and month, and end at maxDay
        // only at or after the maximum. With max month 6 and day 20, month 6 of the max year
        // offers days 1 to 20. Month 5 offers the whole month from getDaysInMonth.
        if (selectedYear <= minYear && selectedMonth <= minMonth) {
            firstDay = minDay;
        } else {
            firstDay = 1;
        }

        int lastDay;
        if (selectedYear >= maxYear && selectedMonth >= maxMonth) {
            lastDay = maxDay;
        } else {
            lastDay = totalDays;
        }

        setupPicker(binding.dayPicker, firstDay, lastDay);
    }

    private void updateMonthPicker(int selectedYear) {

        int minYear = minParts[0];
        int minMonth = minParts[1];

        int maxYear = maxParts[0];
        int maxMonth = maxParts[1];

        int firstMonth;
        if (selectedYear <= minYear) {
            firstMonth = minMonth;
        } else {
            firstMonth = 1;
        }

        int lastMonth;
        if (selectedYear >= maxYear) {
            lastMonth = maxMonth;
        } else {
            lastMonth = 12;
        }

        setupPicker(binding.monthPicker, firstMonth, lastMonth);
    }

    private String[] setupPicker(NumberPicker picker, int min, int max) {
        String[] displayedValues = prepareRange(min, max);
        configurePicker(picker, min, max, displayedValues);
        return displayedValues;
    }

    /**
     * Returns early on null labels. Clearing the labels before moving the bounds keeps the old
     * array from being read against the new range. Wrapping is off, so wheels stop at their ends
     * and stepPicker handles month rollover.
     */
    private void configurePicker(NumberPicker picker, int min, int max, String[] displayedValues) {
        if (displayedValues == null) {
            return;
        }

        picker.setDisplayedValues(null);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setDisplayedValues(displayedValues);
        picker.setWrapSelectorWheel(false);

        picker.setOnValueChangedListener(this::onPickerValueChanged);
    }

    private void updateYearPicker() {
        int firstYear = minParts[0];
        int lastYear = maxParts[0];
        setupPicker(binding.yearPicker, firstYear, lastYear);
    }

    /**
     * Moves a wheel by step and refreshes. With restrict, passing the last month moves the year
     * forward and lands on the first month the new year allows. Stepping from month 1 to 0 moves
     * the year back and lands on its last allowed month. So month 12 plus 1 gives the next year's
     * first month.
     */
    public void stepPicker(NumberPicker picker, int step, boolean restrict) {
        int max = picker.getMaxValue();
        int value = picker.getValue() + step;
        if (restrict) {
            if (value > max) {
                stepPicker(binding.yearPicker, 1, false);
                value = picker.getMinValue();
            } else if (value == 0) {
                stepPicker(binding.yearPicker, -1, false);
                value = picker.getMaxValue();
            }
        }
        picker.setValue(value);
        updateUI();
    }

    /**
     * Title for onTitleChanged: the year, then the month padded to two digits, each followed by a
     * literal suffix.
     */
    public String formatDate(int year, int month) {
        return String.format(Locale.getDefault(), "%d년%02d월", year, month);
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }

    /**
     * Only stores the bounds. A null min falls back to the parts 1900, 1, 1, and a null max falls
     * back to currentDate. minDate and maxDate keep the values as given, nulls included, for
     * onRangeChanged.
     */
    public void setRange(Date min, Date max, Date currentDate) {
        minDate = min;
        maxDate = max;
        selectedDate = currentDate;

        if (min != null) {
            minParts = DateUtils.toYmdArray(minDate);
        } else {
            minParts = new Integer[]{1900, 1, 1};
        }

        maxParts = DateUtils.toYmdArray(maxDate == null ? selectedDate : maxDate);
    }

    public void setListener(CalendarCallback l) {
        listener = l;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_after_month:
                stepPicker(binding.monthPicker, 1, true);
                break;
            case R.id.btn_after_year:
                stepPicker(binding.yearPicker, 1, false);
                break;
            case R.id.btn_before_month:
                stepPicker(binding.monthPicker, -1, true);
                break;
            case R.id.btn_before_year:
                stepPicker(binding.yearPicker, -1, false);
                break;
            case R.id.tv_done:
                int y = binding.yearPicker.getValue();
                int m = binding.monthPicker.getValue();
                int d = binding.dayPicker.getValue();
                DayItem day = new DayItem(y, m, d);
                listener.onDaySelected(day);
            // After reporting the day, Done falls through to this case, so the dialog dismisses.
            case R.id.iv_close:
                dismiss();
                break;

            case R.id.ntv_header_year:
            case R.id.ntv_header_month:
                // Builds year-month-01 from the header texts and hands it to the listener with the
                // stored bounds.
                String headerFormat = String.format("%s-%s-01", binding.calendarHeader.headerYear.getText(), binding.calendarHeader.headerMonth.getText());
                listener.onRangeChanged(minDate, maxDate, headerFormat);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentCalendarDatePickerBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        requireDialog().getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        requireDialog().getWindow().setGravity(Gravity.BOTTOM);

        // Without a current date the wheels keep their defaults and no listeners are attached.
        // Ranges are set year, then month, then day, so each step uses the bounds chosen before
        // it.
        if (selectedDate != null) {
            Integer[] parts = DateUtils.toYmdArray(selectedDate);
            updateYearPicker();
            updateMonthPicker(parts[0]);
            updateDayPicker(parts);
            restoreSelection(parts);
        }
    }
}
