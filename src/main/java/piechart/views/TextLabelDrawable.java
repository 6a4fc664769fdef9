/*
 * Draws a single line of white text anchored at the corner recorded by AnchoredDrawable.
 * PieSliceDrawable creates it, moves it with updateBounds and sets its text, and both setText and
 * setAlpha request a redraw.
 */
package piechart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;

public class TextLabelDrawable extends AnchoredDrawable {
    private Paint textPaint;
    private String text = "";

    public TextLabelDrawable(PieChartView pieChartView, Context context, Rect rect, float radius) {
        super(pieChartView, context, rect, radius);
        new Rect();
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.textPaint.setColor(Color.WHITE);
        // Text size is 1.5 times the width at construction and is not recomputed later; a
        // 14px-wide box gives 21px text.
        this.textPaint.setTextSize(this.getBounds().width() * 1.5f);
    }

    public void setText(String text) {
        this.text = text;
        this.invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        super.setAlpha(alpha);
        this.textPaint.setAlpha(alpha);
        this.invalidateSelf();
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // drawText treats top as the baseline, so the glyphs rise above the top edge of the
        // bounds.
        canvas.drawText(this.text, this.left, this.top, this.textPaint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
