/*
 * A drawable that draws nothing itself and records the top-left corner of its bounds in left and
 * top, which subclasses read as an anchor point. updateBounds moves the bounds and refreshes that
 * corner when it changes.
 */
package piechart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class AnchoredDrawable extends Drawable {
    /**
     * Top-left corner of the bounds, as last recorded by the constructor or by updateBounds.
     */
    protected int top = 0;
    protected int left = 0;

    public AnchoredDrawable(PieChartView pieChartView, Context context, Rect rect, float radius) {
        this.getClass().getSimpleName();
        this.setBounds(rect);
        this.left = rect.left;
        this.top = rect.top;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    public void updateBounds(Rect rect) {
        this.setBounds(rect);
        if (this.getBounds().left == this.left && this.getBounds().top == this.top) {
            return;
        }
        this.left = rect.left;
        this.top = rect.top;
    }

    @Override
    public void draw(Canvas canvas) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

}
