/*
 * A frame that shows a number label above a divider line, styled from XML attributes. The
 * constructor only reads attribute values into fields. onFinishInflate builds the child views and
 * applies those values, so getText and every setText overload work only after inflation has
 * finished.
 */
package com.zenvotro.mtsplus.widget.calendar.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.ThemeAttributes;

public class NumberTextView extends FrameLayout {

    private TextView numberView;
    private View divider;

    private String text;
    private Integer textSize;
    private Integer dividerColor;
    private Integer dividerHeight;

    public NumberTextView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
        init();
    }

    /**
     * Reads slots 0, 2, 3 and 4 of ThemeAttributes.attributeIds as text, text size, divider color
     * and divider height. A missing size or height becomes 0 pixels.
     */
    private void readAttributes(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                ThemeAttributes.attributeIds, 0, 0);
        text = typedArray.getString(0);
        textSize = typedArray.getDimensionPixelSize(2, 0);
        dividerColor = typedArray.getColor(3, 0xFFB01030);
        dividerHeight = typedArray.getDimensionPixelSize(4, 0);
        typedArray.recycle();
    }

    private void init() {

    }

    public String getText() {
        return numberView.getText().toString();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Attaches the layout to this view. The divider's params are cast to ConstraintLayout's,
        // so v_line must sit directly inside a ConstraintLayout.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_calendar_number_textview, this, true);
        numberView = root.findViewById(R.id.tv_number);
        divider = root.findViewById(R.id.v_line);

        numberView.setText(text);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        divider.setBackgroundColor(dividerColor);
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) divider.getLayoutParams();
        params.height = dividerHeight;
        divider.setLayoutParams(params);
    }

    public void setText(@StringRes int res) {
        numberView.setText(res);
    }

    /**
     * A null value is ignored, and the current text stays.
     */
    public void setText(CharSequence text) {
        if (text != null) {
            setText(text.toString());
        }
    }

    public void setText(String text) {
        numberView.setText(text);
    }
}
