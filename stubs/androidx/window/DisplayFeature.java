/*
 * Stand-in for the pre-1.0 androidx.window DisplayFeature (not served): wraps androidx.window 1.0.0's
 * androidx.window.layout.DisplayFeature.
 */
package androidx.window;

import android.graphics.Rect;

public class DisplayFeature {
    private final androidx.window.layout.DisplayFeature feature;

    DisplayFeature(androidx.window.layout.DisplayFeature feature) {
        this.feature = feature;
    }

    public Rect getBounds() {
        return feature.getBounds();
    }
}
