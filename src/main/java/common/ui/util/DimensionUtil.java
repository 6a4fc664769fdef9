/*
 * Converts dp to pixels with the context's display metrics; for example, 10 dp at density 2.0
 * gives 20 px.
 */
package common.ui.util;

import android.content.Context;
import android.util.TypedValue;

/** Density conversions for the piechart drawables. */
public class DimensionUtil {
    public static float dpToPx(Context context, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
