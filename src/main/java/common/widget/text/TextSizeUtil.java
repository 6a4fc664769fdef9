package common.widget.text;

import android.content.res.Resources;

/** Text sizes for the piechart drawables: a size in sp to pixels at the system's font scale. */
public class TextSizeUtil {
    public static float scale(float sp) {
        return sp * Resources.getSystem().getDisplayMetrics().scaledDensity;
    }
}
