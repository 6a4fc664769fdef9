/*
 * Keeps no state: the constructor, the setters and updateTime discard what they create or receive,
 * and newInstance returns a fresh instance whatever its two values.
 */
package piechart.views;

import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

public class SliceAnimator {

    public SliceAnimator() {
        new AccelerateDecelerateInterpolator();
    }

    public static SliceAnimator newInstance(float f, float f2) {
        return new SliceAnimator();
    }

    public void addListener(AnimationListener animationListener) {
    }

    public void setDuration(long j) {
    }

    public void setInterpolator(Interpolator interpolator2) {
    }

    public void updateTime() {
        AnimationUtils.currentAnimationTimeMillis();
    }

    /**
     * Declares no methods, so any class can implement it and be passed to addListener.
     */
    public interface AnimationListener {
    }
}
