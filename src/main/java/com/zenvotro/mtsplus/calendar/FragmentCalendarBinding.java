/*
 * Inflates fragment_calendar and keeps its views as fields, each found once by id in the private
 * constructor, so inflate is the only way to get one. getRoot gives back the view the inflater
 * returned.
 */
package com.zenvotro.mtsplus.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager2.widget.ViewPager2;

import com.hygood.mtsplus.R;

/**
 * Views of fragment_calendar: the close button, the month header and one pager page per month.
 */
public class FragmentCalendarBinding {
    @NonNull
    private final View root;
    @NonNull
    public final ImageView closeButton;
    @NonNull
    public final LayoutCalendarHeaderBinding calendarHeader;
    @NonNull
    public final ViewPager2 viewPager;

    private FragmentCalendarBinding(@NonNull View root) {
        this.root = root;
        closeButton = root.findViewById(R.id.iv_close);
        // The included header is wrapped in a CalendarHeaderBinding built from its view, with no
        // data-binding component.
        calendarHeader = new CalendarHeaderBinding(null, root.findViewById(R.id.calendar_header));
        viewPager = root.findViewById(R.id.view_pager);
    }

    @NonNull
    public static FragmentCalendarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        return new FragmentCalendarBinding(
                inflater.inflate(R.layout.fragment_calendar, parent, attachToParent));
    }

    @NonNull
    public View getRoot() {
        return root;
    }
}
