package piechart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A pie chart: one PieSliceDrawable per slice, each sweeping its value's share of the total clockwise from twelve
 * o'clock, drawn with its label drawable in the largest square centred in the view.
 */
public class PieChartView extends View {
    private final List<PieSliceDrawable> slices = new ArrayList<>();

    public PieChartView(Context context) {
        super(context);
    }

    /** adds a slice; value is a number, as PieSliceDrawable keeps it */
    public PieSliceDrawable addSlice(String label, String value, int color) {
        PieSliceDrawable slice = new PieSliceDrawable(this, getContext());
        slice.setLabel(label);
        slice.setValue(value);
        slice.setColor(color);
        slices.add(slice);
        layoutSlices();
        return slice;
    }

    private void layoutSlices() {
        float total = 0;
        for (PieSliceDrawable slice : slices) {
            total += Float.parseFloat(slice.getValue());
        }
        int size = Math.min(getWidth(), getHeight());
        Rect square = new Rect((getWidth() - size) / 2, (getHeight() - size) / 2, (getWidth() + size) / 2,
                (getHeight() + size) / 2);
        float angle = -90;
        for (PieSliceDrawable slice : slices) {
            slice.setStartAngle(angle);
            slice.setRotation(angle);
            slice.setSweepFraction(total > 0 ? Float.parseFloat(slice.getValue()) / total : 0);
            slice.setBounds(square);
            slice.layoutLabel(this, getContext());
            angle = slice.getEndAngle();
        }
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutSlices();
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return slices.contains(who) || super.verifyDrawable(who);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (PieSliceDrawable slice : slices) {
            slice.draw(canvas);
            slice.getLabelDrawable().draw(canvas);
        }
    }
}
