/*
 * Stand-in for the pre-1.0 androidx.window WindowManager (not served). It hands on to androidx.window
 * 1.0.0: window metrics from WindowMetricsCalculator, layout changes collected from WindowInfoTracker's
 * flow and passed to the callback on the given executor.
 */
package androidx.window;

import android.app.Activity;
import android.content.Context;

import androidx.core.util.Consumer;
import androidx.window.layout.WindowInfoTracker;
import androidx.window.layout.WindowMetrics;
import androidx.window.layout.WindowMetricsCalculator;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import kotlin.Unit;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.flow.FlowKt;

public class WindowManager {
    private final Activity activity;
    private final Map<Consumer<WindowLayoutInfo>, Job> jobs = new HashMap<>();

    public WindowManager(Context context) {
        // A Context that is not itself an Activity fails here with ClassCastException; the
        // library's WindowManager unwrapped a ContextWrapper around an Activity and threw
        // IllegalArgumentException for a non-visual Context.
        this.activity = (Activity) context;
    }

    public WindowMetrics getCurrentWindowMetrics() {
        return WindowMetricsCalculator.getOrCreate().computeCurrentWindowMetrics(activity);
    }

    public void registerLayoutChangeCallback(Executor executor, Consumer<WindowLayoutInfo> callback) {
        unregisterLayoutChangeCallback(callback);
        jobs.put(callback, FlowKt.launchIn(
                FlowKt.onEach(WindowInfoTracker.getOrCreate(activity).windowLayoutInfo(activity), (info, continuation) -> {
                    executor.execute(() -> callback.accept(new WindowLayoutInfo(info)));
                    return Unit.INSTANCE;
                }),
                CoroutineScopeKt.MainScope()));
    }

    public void unregisterLayoutChangeCallback(Consumer<WindowLayoutInfo> callback) {
        Job job = jobs.remove(callback);
        if (job != null) {
            job.cancel(null);
        }
    }
}
