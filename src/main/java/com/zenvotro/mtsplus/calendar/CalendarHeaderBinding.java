/*
 * Binds a calendar header layout whose root is a LinearLayout holding six views. mapBindings walks
 * the root and fills a seven-slot array: slot 0 is the root, and slots 1 to 6 are the views that
 * sIncludes/sViewsWithIds map to those indices. The private constructor passes those slots to the
 * superclass. mDirtyFlags is the only state. invalidateAll sets it, executeBindings clears it, and
 * hasPendingBindings reads it under the same lock. No variables or observed fields are handled.
 */
package com.zenvotro.mtsplus.calendar;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hygood.mtsplus.R;

public class CalendarHeaderBinding extends LayoutCalendarHeaderBinding  {

    @Nullable
    private static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Each entry maps a view id to its slot in the array mapBindings returns. The constructor
        // reads slots 1 to 6 by these numbers, so an index changed here must change there too. The
        // 7 in the public constructor must stay one more than the largest index.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.btn_before_year, 1);
        sViewsWithIds.put(R.id.btn_before_month, 2);
        sViewsWithIds.put(R.id.ntv_header_year, 3);
        sViewsWithIds.put(R.id.ntv_header_month, 4);
        sViewsWithIds.put(R.id.btn_after_month, 5);
        sViewsWithIds.put(R.id.btn_after_year, 6);
    }
    @NonNull
    private final android.widget.LinearLayout rootLayout;

    public CalendarHeaderBinding(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private CalendarHeaderBinding(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 0 is the count of observable local fields, matching onFieldChange observing none.
        // The view arguments follow the superclass parameter order, not slot order: slots 5, 6, 2
        // and 1 come first, then the two NumberTextViews from slots 4 and 3.
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[5]
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[2]
            , (android.widget.ImageView) bindings[1]
            , (com.zenvotro.mtsplus.widget.calendar.view.NumberTextView) bindings[4]
            , (com.zenvotro.mtsplus.widget.calendar.view.NumberTextView) bindings[3]
            );
        this.rootLayout = (android.widget.LinearLayout) bindings[0];
        // The root's own tag is cleared first, then setRootTag ties root to this binding so the
        // binding can be found from the view.
        this.rootLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Any non-zero value is what hasPendingBindings reports as pending work, and
                // requestRebind below schedules executeBindings to clear it.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing under the same lock as hasPendingBindings is all this pass does, since no
            // views are bound to values.
            mDirtyFlags = 0;
        }
    }
}
