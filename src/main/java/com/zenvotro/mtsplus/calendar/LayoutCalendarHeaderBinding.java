/*
 * Declares the header's views for a data-binding class. The fields are final and set only through
 * the protected constructor, so a subclass finds the views and passes them in, and the fields
 * never change after that.
 */
package com.zenvotro.mtsplus.calendar;

import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zenvotro.mtsplus.widget.calendar.view.NumberTextView;

/**
 * Views of layout_calendar_header: year and month step buttons around the year and month
 * labels. CalendarHeaderBinding fills them.
 */
public abstract class LayoutCalendarHeaderBinding extends ViewDataBinding {
    @NonNull
    public final ImageView afterMonthButton;
    @NonNull
    public final ImageView afterYearButton;
    @NonNull
    public final ImageView beforeMonthButton;
    @NonNull
    public final ImageView beforeYearButton;
    @NonNull
    public final NumberTextView headerMonth;
    @NonNull
    public final NumberTextView headerYear;

    protected LayoutCalendarHeaderBinding(@Nullable DataBindingComponent bindingComponent, View root,
            int localFieldCount, ImageView afterMonthButton, ImageView afterYearButton,
            ImageView beforeMonthButton, ImageView beforeYearButton, NumberTextView headerMonth,
            NumberTextView headerYear) {
        // root, the binding component (which may be null) and localFieldCount go unchanged to
        // ViewDataBinding before the views are stored.
        super(bindingComponent, root, localFieldCount);
        this.afterMonthButton = afterMonthButton;
        this.afterYearButton = afterYearButton;
        this.beforeMonthButton = beforeMonthButton;
        this.beforeYearButton = beforeYearButton;
        this.headerMonth = headerMonth;
        this.headerYear = headerYear;
    }
}
