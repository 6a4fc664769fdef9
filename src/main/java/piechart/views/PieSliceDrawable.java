/*
 * Draws one pie wedge and places a text label for it. Callers set the start angle, sweep fraction,
 * color and label. setSweepFraction and setBounds rebuild the inset arc rectangle and the two
 * radial edge lines, which draw paints after the filled arc. layoutLabel places a
 * TextLabelDrawable along the middle of a wedge measured from rotation, creating the drawable on
 * the first call and moving it afterwards.
 */
package piechart.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import common.ui.util.DimensionUtil;
import common.widget.text.TextSizeUtil;

public class PieSliceDrawable extends Drawable {

    /**
     * Rotation in degrees, used only for placing the label; setRotation reduces values of 360 or
     * more modulo 360.
     */
    private float rotation = 0.0F;
    /**
     * The drawable bounds inset by padding on each side, refreshed by updateEdges.
     */
    private RectF arcBounds = new RectF();
    private TextLabelDrawable labelDrawable = null;
    private float startAngle;
    /**
     * Share of the full circle, so 0.25 gives a 90 degree sweep.
     */
    private float sweepFraction;
    private String label;
    private Paint fillPaint;
    private Paint outlinePaint;
    /**
     * Radial line at the end angle, startAngle plus the sweep, built by updateEdges.
     */
    private Path startEdge;
    private Path endEdge;
    private Paint textPaint;
    private String value;
    private boolean adjustForPosition = false;
    private int padding;
    private String position;
    private Context context;

    public PieSliceDrawable(Callback callback, Context context) {
        new Paint();
        this.setCallback(callback);
        this.context = context;
        DimensionUtil.dpToPx(context, 0.0f);
        this.padding = 0;
        this.initPaints();
    }

    /**
     * Builds a line from the arc centre to the point offset by (left, top). close adds only the
     * segment back to the start, so the path stays a single radius.
     */
    private Path createEdge(float left, float top) {
        Path path = new Path();
        path.moveTo(this.arcBounds.centerX(), this.arcBounds.centerY());
        path.lineTo(this.arcBounds.centerX() + left, this.arcBounds.centerY() + top);
        path.close();
        return path;
    }

    private void initPaints() {
        // The outline and text paints copy the fill paint, so all three draw anti-aliased.
        this.fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.outlinePaint = new Paint(this.fillPaint);
        this.textPaint = new Paint(this.fillPaint);
        this.textPaint.setTypeface(Typeface.SANS_SERIF);
        this.textPaint.setStrokeWidth(DimensionUtil.dpToPx(this.context, 24.0f));
        this.textPaint.setTextSize(TextSizeUtil.scale(15.0f));
        this.textPaint.setColor(Color.WHITE);
    }

    /**
     * Example: bounds 0,0,200,200, startAngle 0 and fraction 0.25 give a 90 degree end angle, so
     * startEdge runs from (100,100) to (100,200) and endEdge runs to (200,100), because y grows
     * downward.
     */
    private void updateEdges() {
        this.arcBounds.left = this.getBounds().left + this.padding;
        this.arcBounds.top = this.getBounds().top + this.padding;
        this.arcBounds.right = this.getBounds().right - this.padding;
        this.arcBounds.bottom = this.getBounds().bottom - this.padding;
        double radians = Math.toRadians(this.startAngle + this.getSweepAngle());
        double radius = this.arcBounds.width() / 2.0f;
        double cos = Math.cos(radians);
        double sin = Math.sin(radians);
        this.startEdge = this.createEdge((float) (cos * radius), (float) (sin * radius));
        double radians2 = Math.toRadians(this.startAngle);
        double cos2 = Math.cos(radians2);
        double sin2 = Math.sin(radians2);
        this.endEdge = this.createEdge((float) (cos2 * radius), (float) (radius * sin2));
        this.invalidateSelf();
    }

    public float getSweepAngle() {
        return this.sweepFraction * 360.0f;
    }

    public String getLabel() {
        return this.label;
    }

    public float getSweepFraction() {
        return this.sweepFraction;
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawArc(this.arcBounds, this.startAngle, this.getSweepAngle(), true, this.fillPaint);
        canvas.drawPath(this.startEdge, this.outlinePaint);
        canvas.drawPath(this.endEdge, this.outlinePaint);
    }

    public String getValue() {
        return this.value;
    }

    public float getEndAngle() {
        return this.startAngle + this.getSweepAngle();
    }

    public int getColor() {
        return this.fillPaint.getColor();
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public TextLabelDrawable getLabelDrawable() {
        return this.labelDrawable;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * Only stores the angle: the edge lines pick it up at the next setSweepFraction or setBounds,
     * so set the angle before those calls.
     */
    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setSweepFraction(float fraction) {
        this.sweepFraction = fraction;
        this.updateEdges();
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setAdjustForPosition(boolean adjust) {
        this.adjustForPosition = adjust;
    }

    /**
     * Changes only the fill; the outline paint keeps the settings it copied in initPaints.
     */
    public void setColor(int color) {
        this.fillPaint.setColor(color);
        this.invalidateSelf();
    }

    public void layoutLabel(PieChartView pieChartView, Context context2) {
        // The label sits on the bisector of a wedge that starts at rotation, 35dp inside the
        // radius, shifted 16dp left and 10dp down. Example at 1px per dp, with a 0..300 square
        // arc, rotation 0 and sweep 90: the angle is 45 and the distance 115, so x = 150 + 81.3 -
        // 16 = 215.3 and y = 150 + 81.3 + 10 = 241.3.
        double degrees = this.rotation + (this.getSweepAngle() / 2.0f);
        // degrees to radians
        double radians = degrees * 0.017453292519943295;
        double cos = Math.cos(radians);
        double dpToPx = (this.arcBounds.right - this.arcBounds.left) / 2.0f - DimensionUtil.dpToPx(this.context, 35.0f);
        double centerX = this.arcBounds.centerX() + cos * dpToPx;
        double dpToPx2 = DimensionUtil.dpToPx(this.context, 16.0f);
        double d2 = centerX - dpToPx2;
        double sin = Math.sin(radians);
        double dpToPx3 = (this.arcBounds.right - this.arcBounds.left) / 2.0f - DimensionUtil.dpToPx(this.context, 35.0f);
        double centerY = this.arcBounds.centerY();
        double dpToPx4 = DimensionUtil.dpToPx(this.context, 10.0f);
        double d3 = (centerY + (sin * dpToPx3) + dpToPx4);
        // position must be non-null while adjustment is on, because equals is called on it. "B"
        // sets y to a quarter of the height below the centre plus 14dp. "R" and "RT" move x 30dp
        // further left, and other codes change nothing.
        if (this.adjustForPosition) {
            if (this.position.equals("B")) {
                d3 = this.arcBounds.centerY() + (this.arcBounds.bottom - this.arcBounds.top) / 4.0f + (int) DimensionUtil.dpToPx(this.context, 14.0f);
            } else {
                if (this.position.equals("R") || this.position.equals("RT")) {
                    double dpToPx5 = (int) DimensionUtil.dpToPx(this.context, 30.0f);
                    d2 -= dpToPx5;
                }
            }
        }
        // The label box is 14dp square. The first call creates the label drawable, and later calls
        // only move it; each call gives it the slice's label.
        Rect rect = new Rect((int) d2, (int) d3, (int) d2 + ((int) DimensionUtil.dpToPx(this.context, 14.0f)), (int) d3 + ((int) DimensionUtil.dpToPx(this.context, 14.0f)));
        if (this.labelDrawable == null) {
            this.labelDrawable = new TextLabelDrawable(pieChartView, context2, rect, DimensionUtil.dpToPx(this.context, 50.0f));
        } else {
            this.labelDrawable.updateBounds(rect);
        }
        this.labelDrawable.setText(this.label);

    }

    public void setRotation(float rotation) {
        // The equality check uses the unreduced value, and negative angles are stored unchanged;
        // 450 becomes 90.
        if (rotation == this.rotation) {
            return;
        }
        if (rotation >= 360.0f) {
            rotation %= 360.0f;
        }
        this.rotation = rotation;
    }

    @Override
    public void setAlpha(int alpha) {
        // The second call overrides the first, so the fill alpha ends as alpha * 50 / 255 in
        // integer math: 255 gives 50, and 100 gives 19.
        this.fillPaint.setAlpha(alpha);
        this.fillPaint.setAlpha((alpha * 50) / 255);
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        // Drawable.setBounds(Rect) also lands here, so every bounds change rebuilds the arc
        // rectangle and the edge lines.
        super.setBounds(left, top, right, bottom);
        this.updateEdges();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }
}
