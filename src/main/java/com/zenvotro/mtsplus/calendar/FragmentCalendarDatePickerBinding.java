/*
 * Inflates fragment_calendar_date_picker and keeps its views as fields, found once by id in the
 * private constructor, so callers reach the pickers and buttons without lookups. inflate is the
 * only way to build one.
 */
package com.zenvotro.mtsplus.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hygood.mtsplus.R;
import com.shawnlin.numberpicker.NumberPicker;

/**
 * Views of fragment_calendar_date_picker: the header, the year, month and day pickers, and the
 * done and close buttons.
 */
public class FragmentCalendarDatePickerBinding {
    @NonNull
    private final View root;
    @NonNull
    public final ImageView closeButton;
    @NonNull
    public final TextView doneButton;
    @NonNull
    public final LayoutCalendarHeaderBinding calendarHeader;
    @NonNull
    public final NumberPicker yearPicker;
    @NonNull
    public final NumberPicker monthPicker;
    @NonNull
    public final NumberPicker dayPicker;

    private FragmentCalendarDatePickerBinding(@NonNull View root) {
        this.root = root;
        closeButton = root.findViewById(R.id.iv_close);
        doneButton = root.findViewById(R.id.tv_done);
        // The included header is wrapped the same way as on the month calendar: a
        // CalendarHeaderBinding built from its view, with no binding component.
        calendarHeader = new CalendarHeaderBinding(null, root.findViewById(R.id.calendar_header));
        yearPicker = root.findViewById(R.id.year_picker);
        monthPicker = root.findViewById(R.id.month_picker);
        dayPicker = root.findViewById(R.id.day_picker);
    }

    @NonNull
    public static FragmentCalendarDatePickerBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // Lookups run under the view LayoutInflater returns. With attachToParent true and a parent
        // given, that view is the parent, which getRoot then returns as well.
        return new FragmentCalendarDatePickerBinding(
                inflater.inflate(R.layout.fragment_calendar_date_picker, parent, attachToParent));
    }

    @NonNull
    public View getRoot() {
        return root;
    }
}
