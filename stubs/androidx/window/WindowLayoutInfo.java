/*
 * Stand-in for the pre-1.0 androidx.window WindowLayoutInfo (not served): wraps androidx.window 1.0.0's
 * androidx.window.layout.WindowLayoutInfo.
 */
package androidx.window;

import java.util.ArrayList;
import java.util.List;

public class WindowLayoutInfo {
    private final List<DisplayFeature> displayFeatures = new ArrayList<>();

    WindowLayoutInfo(androidx.window.layout.WindowLayoutInfo info) {
        for (androidx.window.layout.DisplayFeature feature : info.getDisplayFeatures()) {
            displayFeatures.add(new DisplayFeature(feature));
        }
    }

    public List<DisplayFeature> getDisplayFeatures() {
        return displayFeatures;
    }
}
