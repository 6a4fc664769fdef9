/*
 * Checks what PieChartView draws for two slices by handing draw a Canvas whose drawArc and
 * drawText only record their arguments: each arc's oval, start, sweep and colour, and each label
 * in order.
 */
package piechart.views;

import static org.junit.Assert.assertEquals;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PieChartViewTest {
    @Test
    public void drawsEachSliceByItsShareInTheCentredSquare() {
        List<String> arcs = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                arcs.add(oval.toShortString() + " " + start + " " + sweep + " " + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                labels.add(text);
            }
        };
        PieChartView view = new PieChartView(RuntimeEnvironment.getApplication());
        view.addSlice("stocks", "3", Color.RED);
        view.addSlice("bonds", "1", Color.BLUE);
        view.layout(0, 0, 300, 200);
        view.draw(canvas);
        // A 300 by 200 layout gives a 200 square centred across, with left (300 - 200) / 2 = 50.
        // Of the total 3 + 1 = 4, stocks sweeps 3/4 of 360 = 270 from -90, and bonds sweeps 90
        // from -90 + 270 = 180.
        assertEquals("[[50.0,0.0][250.0,200.0] -90.0 270.0 ffff0000, [50.0,0.0][250.0,200.0] 180.0 90.0 ff0000ff]",
                arcs.toString());
        assertEquals("[stocks, bonds]", labels.toString());
    }
}
