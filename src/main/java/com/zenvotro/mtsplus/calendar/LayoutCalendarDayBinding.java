/*
 * Inflates one layout_calendar_day cell and keeps its day text view as a field, found once by id;
 * inflate is the only way to build one.
 */
package com.zenvotro.mtsplus.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hygood.mtsplus.R;

/**
 * Views of layout_calendar_day: one day cell of the month grid.
 */
public class LayoutCalendarDayBinding {
    @NonNull
    private final View root;
    @NonNull
    public final TextView dayText;

    private LayoutCalendarDayBinding(@NonNull View root) {
        this.root = root;
        dayText = root.findViewById(R.id.day_text);
    }

    @NonNull
    public static LayoutCalendarDayBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // With attachToParent true and a parent given, the inflater returns the parent, so the day
        // text is found inside it and getRoot returns the parent.
        return new LayoutCalendarDayBinding(
                inflater.inflate(R.layout.layout_calendar_day, parent, attachToParent));
    }

    @NonNull
    public View getRoot() {
        return root;
    }
}
