/*
 * A bottom dialog that pages through months with a ViewPager2 driven by CalendarMonthAdapter,
 * between minDate and maxDate. The setters store the title, bounds, listener and selected date
 * before the view exists. onViewCreated then calls setupPager, which fills in defaults, builds the
 * adapter, opens on the current month and wires the header controls. Page changes rewrite the
 * header and report the month title. The arrows move one or twelve pages, a header tap asks the
 * listener for a range change, and close or back sends onReset.
 */
package com.zenvotro.mtsplus.widget.datepicker;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager2.widget.ViewPager2;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.calendar.FragmentCalendarBinding;
import com.zenvotro.mtsplus.support.AppUtils;
import com.zenvotro.mtsplus.widget.calendar.adapter.CalendarCallback;
import com.zenvotro.mtsplus.widget.calendar.adapter.CalendarMonthAdapter;
import com.zenvotro.mtsplus.widget.calendar.adapter.DateDefaults;
import com.zenvotro.mtsplus.widget.calendar.util.DateUtils;

import java.util.Calendar;
import java.util.Date;

public class MonthCalendarDialog extends DialogFragment
        implements View.OnClickListener, DateDefaults {

    private Date maxDate;
    private Date minDate;
    private String title;
    private String headerFormat;
    /**
     * Captured once when the dialog is built. setupPager uses it as the default upper bound.
     */
    private Calendar today = Calendar.getInstance();

    /**
     * Jumps without animation unless true is passed as the optional second argument.
     */
    private void setPage(int page, boolean... smooth) {
        boolean s = smooth.length > 0 ? smooth[0] : false;
        binding.viewPager.setCurrentItem(page, s);
    }

    private CalendarCallback listener;

    private CalendarMonthAdapter adapter;
    private FragmentCalendarBinding binding;

    public static MonthCalendarDialog newInstance() {
        return new MonthCalendarDialog();
    }

    /**
     * Parses DateUtils.now() for the current year and month and asks the adapter's monthsBetween
     * for that page. So the first page follows the clock, not headerFormat.
     */
    private int initialPage() {
        String todayString = DateUtils.now();
        Date date = DateUtils.parseDate(todayString, "yyyy-MM-dd HH:mm:ss");
        int year = DateUtils.getYear(date);
        int month = DateUtils.getMonth(date);
        return adapter.monthsBetween(year, month);
    }

    /**
     * Needs binding, so it runs from onViewCreated. A null or empty title, null minDate and null
     * maxDate become the picker title resource, DateDefaults.defaultDate and today. The header is
     * written directly for the starting page, and the page callback is registered before setPage.
     */
    public void setupPager() {

        if (title == null || title.equals("")) {
            this.title = AppUtils.getStringRes(getActivity(), R.string.calendar_date_picker_title);
        }

        if (minDate == null) {
            minDate = DateUtils.parseDate(defaultDate, "yyyy-MM-dd");
        }

        if (maxDate == null) {
            maxDate = today.getTime();
        }

        adapter = new CalendarMonthAdapter(minDate, maxDate);
        adapter.setSelectedDate(headerFormat);
        adapter.setListener(listener);

        int page = initialPage();

        String[] monthLabels = adapter.getYearMonth(page);
        binding.calendarHeader.headerYear.setText(monthLabels[0]);
        binding.calendarHeader.headerMonth.setText(monthLabels[1]);

        binding.viewPager.setAdapter(adapter);
        // Keeps the header year and month in step with the page shown and reports the adapter's
        // title for it.
        binding.viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @SuppressLint("NotifyDataSetChanged")
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                CharSequence title = adapter.getMonthTitle(position);
                String[] monthLabels = adapter.getYearMonth(position);
                binding.calendarHeader.headerYear.setText(monthLabels[0]);
                binding.calendarHeader.headerMonth.setText(monthLabels[1]);
                if (listener != null) {
                    listener.onTitleChanged(title.toString());
                }
            }
        });

        binding.closeButton.setOnClickListener(this);

        binding.calendarHeader.headerYear.setOnClickListener(this);
        binding.calendarHeader.headerMonth.setOnClickListener(this);
        binding.calendarHeader.beforeMonthButton.setOnClickListener(this);
        binding.calendarHeader.afterMonthButton.setOnClickListener(this);
        binding.calendarHeader.beforeYearButton.setOnClickListener(this);
        binding.calendarHeader.afterYearButton.setOnClickListener(this);

        setPage(page);
    }

    @Override
    public int getTheme() {
        return R.style.DialogTheme;
    }

    public void setAnimated(boolean boo) {

    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Before setupPager there is no adapter, and setupPager later passes the stored listener on.
     * After that, the adapter is updated directly.
     */
    public void setListener(CalendarCallback l) {
        listener = l;
        if (adapter != null) {
            adapter.setListener(l);
        }
    }

    /**
     * A null bound is ignored, so the stored value, or setupPager's default, stays.
     */
    public void setMaxDate(Date max) {
        if (max != null) {
            maxDate = max;
        }
    }

    public void setMinDate(Date min) {
        if (min != null) {
            minDate = min;
        }
    }

    /**
     * Stores the selected date for setupPager. Once the adapter exists, it also marks the date
     * there and redraws every page.
     */
    @SuppressLint("NotifyDataSetChanged")
    public void setHeaderFormat(String headerFormat) {
        if (adapter != null) {
            adapter.setSelectedDate(headerFormat);
            adapter.notifyDataSetChanged();
        }

        this.headerFormat = headerFormat;
    }

    @Override
    @SuppressLint("NonConstantResourceId")
    public void onClick(View v) {
        switch (v.getId()) {
            // Pages are months, so twelve pages make a year. ViewPager2 clamps the target to the
            // adapter's page range.
            case R.id.btn_after_month:
                setPage(binding.viewPager.getCurrentItem() + 1);
                break;
            case R.id.btn_after_year:
                setPage(binding.viewPager.getCurrentItem() + 12);
                break;
            case R.id.btn_before_month:
                setPage(binding.viewPager.getCurrentItem() - 1);
                break;
            case R.id.btn_before_year:
                setPage(binding.viewPager.getCurrentItem() - 12);
                break;
            case R.id.iv_close:
                listener.onReset();
                dismiss();
                break;
            case R.id.ntv_header_year:
            case R.id.ntv_header_month:
                // Builds year-month-01 from the header labels and hands it over with the bounds.
                // CalendarPicker answers by opening the day dialog.
                String headerFormat = String.format("%s-%s-01", binding.calendarHeader.headerYear.getText(), binding.calendarHeader.headerMonth.getText());
                listener.onRangeChanged(minDate, maxDate, headerFormat);
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        binding = FragmentCalendarBinding.inflate(inflater, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        requireDialog().getWindow().setWindowAnimations(R.style.DialogAnimation);
        // Returning false keeps the default back handling, which dismisses the dialog after
        // onReset. The key comes down and up: only the release answers.
        requireDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    listener.onReset();
                }
                return false;
            }
        });

        requireDialog().getWindow()
                .setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        requireDialog().getWindow().setGravity(Gravity.BOTTOM);
        // Runs after the window is set up. The values stored by setters called before show are all
        // in place by now.
        setupPager();
    }
}
