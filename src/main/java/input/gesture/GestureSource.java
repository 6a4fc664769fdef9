/*
 * Abstract gesture input: subclasses consume timed points and report one float.
 */
package input.gesture;

public abstract class GestureSource {
    public abstract float getValue();

    public abstract void onPoint(float x, float y, long time);
}
