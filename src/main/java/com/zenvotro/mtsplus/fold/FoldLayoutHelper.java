/*
 * Narrows a list of views to a centered width when the device matches one of a few listed models
 * and the window is judged folded; otherwise it restores MATCH_PARENT. The constructor detects the
 * model from Build.MODEL and creates a WindowManager. After registerCallback, each window layout
 * change arrives on the main thread through mainThreadExecutor, records the current bounds and
 * WindowLayoutInfo, and calls updateWidth. FOLD_5G is judged by window width, the other models by
 * whether the layout reports any display feature. The computed width is cached in screenSizeInfo
 * until onConfigurationChanged clears it. unregisterCallback pairs with registerCallback.
 */
package com.zenvotro.mtsplus.fold;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.util.Consumer;
import androidx.window.DisplayFeature;
import androidx.window.WindowLayoutInfo;
import androidx.window.WindowManager;

import com.zenvotro.mtsplus.support.LogKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

public class FoldLayoutHelper {

    /**
     * Each constant pairs a display label with a regular expression for Build.MODEL. Only name,
     * pattern and width are kept, and width is the threshold isFolded compares window width
     * against for FOLD_5G.
     */
    enum DeviceModel {

        FOLD_5G("Galaxy Fold 5G", "SM-F907N", 840, 1680, 1536, 2152),
        FOLD_DUAL_SIM("Galaxy Fold 5G", "SM-F900F", 840, 1680, 1536, 2152),
        Z_FOLD2("Galaxy Z Fold 2", "SM-F916.*", 816, 2260, 1768, 2208),
        Z_FOLD3("Galaxy Z Fold 3", "SM-F926.*", 816, 2260, 1768, 2208);

        public final String name;
        public final String modelPattern;
        public final int width;


        DeviceModel(String name, String modelPattern, int width, int height, int screenWidth, int screenHeight) {
            this.name = name;
            this.modelPattern = modelPattern;
            this.width = width;
        }

        /**
         * String.matches needs the whole model string to match, so patterns ending in .* accept
         * any suffix after the prefix, while the others need an exact model.
         */
        public boolean matchesDevice() {
            return (Build.MODEL.matches(modelPattern));
        }

    }

    /**
     * Posts each callback to the main looper, so onWindowLayoutChanged and the layout-param
     * changes it triggers run on the UI thread.
     */
    Executor mainThreadExecutor = new Executor() {

        final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable r) {
            handler.post(r);
        }
    };

    private final Consumer<WindowLayoutInfo> layoutChangeCallback = newLayoutInfo ->
            onWindowLayoutChanged(newLayoutInfo);

    private DeviceModel deviceModel;
    private WindowLayoutInfo layoutInfo;
    private Rect windowBounds;
    private final Context context;
    private WindowManager windowManager;
    private ScreenSizeInfo screenSizeInfo;
    private ArrayList<View> views;
    private boolean isPortrait;

    public FoldLayoutHelper(Context context, View view) {
        this.context = context;
        views = new ArrayList<>();
        views.add(view);

        isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        setupWindow();
    }

    private void onWindowLayoutChanged(WindowLayoutInfo newLayoutInfo) {
        // Bounds are refreshed on every change, before isFolded reads them.
        windowBounds = windowManager.getCurrentWindowMetrics().getBounds();
        layoutInfo = newLayoutInfo;
        updateWidth(isFolded());
    }

    /**
     * Returns the first constant, in declaration order, whose pattern matches, or null when none
     * does.
     */
    private DeviceModel detectDeviceModel() {
        for (DeviceModel foldDevice : DeviceModel.values()) {
            if (foldDevice.matchesDevice()) {
                LogKt.logInfo("Device Type : " + foldDevice.name);
                return foldDevice;
            }
        }
        return null;
    }

    private int heightForWidth(int n) {
        // Integer division runs first, so the input is cut down to a multiple of 16: 2208 gives
        // 2208 / 16 = 138, then 138 * 9 = 1242; 100 gives 6 * 9 = 54.
        return n / 16 * 9;
    }

    private void setupWindow() {
        deviceModel = detectDeviceModel();

        windowManager = new WindowManager(context);
    }

    private boolean isFolded() {
        // For FOLD_5G the answer rests only on window width against the model's width once bounds
        // are known, e.g. 1536 > 840 gives true. Until the first callback, windowBounds is null
        // and the display-feature test below applies.
        if (windowBounds != null && deviceModel != null && deviceModel.equals(DeviceModel.FOLD_5G))
            return windowBounds.width() > deviceModel.width;

        // With no layout info yet, the views are treated as not folded.
        if (layoutInfo == null || layoutInfo.getDisplayFeatures() == null)
            return false;

        return layoutInfo.getDisplayFeatures().size() > 0;
    }

    private void applyWidthForBounds(Rect bounds, boolean folded) {
        int width;
        // Any missing piece (unknown device, no bounds, not folded) falls back to MATCH_PARENT.
        if (deviceModel != null && bounds != null && folded) {
            // The width is fixed from the first bounds seen. Later bound changes don't alter it
            // until onConfigurationChanged sets screenSizeInfo to null.
            if (screenSizeInfo == null) {
                screenSizeInfo = new ScreenSizeInfo(bounds, isPortrait);
            }
            width = screenSizeInfo.width;
        } else {
            // -1: MATCH_PARENT
            width = -1;
        }

        for (View view : views)
            setViewWidth(view, width);

        LogKt.logWarn(String.format("폴더블 메인화면 해상도 조정! width : %s", width));
    }

    private void applyWidthForLayout(WindowLayoutInfo foldFeature, boolean folded) {
        int width;
        // Same rule as the bounds path, but the cached width comes from the first display
        // feature's rectangle.
        if (deviceModel != null && foldFeature != null && folded) {
            if (screenSizeInfo == null) {
                screenSizeInfo = new ScreenSizeInfo(foldFeature, isPortrait);
            }
            width = screenSizeInfo.width;
        } else {
            // -1: MATCH_PARENT
            width = -1;
        }

        for (View view : views)
            setViewWidth(view, width);

        LogKt.logWarn(String.format("폴더블 메인화면 해상도 조정! width : %s", width));
    }

    private void setViewWidth(View view, int width) {
        // The cast needs each registered view to have FrameLayout.LayoutParams, i.e. to sit in a
        // FrameLayout parent.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        params.width = width;
        params.gravity = Gravity.CENTER_HORIZONTAL;
        view.setLayoutParams(params);
    }

    /**
     * Applies the current state to the new view and re-applies it to all earlier ones.
     */
    public void addView(View view) {
        views.add(view);
        updateWidth(isFolded());
    }

    /**
     * Runs detection again instead of reading deviceModel; for the same Build.MODEL it gives the
     * same answer.
     */
    public boolean isSupported() {
        return detectDeviceModel() != null;
    }

    public void registerCallback() {
        windowManager.registerLayoutChangeCallback(mainThreadExecutor, layoutChangeCallback);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        LogKt.logWarn("orientation : " + newConfig.orientation + " p : " + Configuration.ORIENTATION_PORTRAIT);
        isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        // Clearing the cache and bounds makes the next layout callback recompute the width for the
        // new orientation. No width is applied here.
        screenSizeInfo = null;
        windowBounds = null;
    }

    public void unregisterCallback() {
        windowManager.unregisterLayoutChangeCallback(layoutChangeCallback);
    }

    public void updateWidth(boolean folded) {
        // FOLD_5G takes the bounds path. Every other case, including an unknown device, takes the
        // layout path, which yields MATCH_PARENT when deviceModel is null.
        if (deviceModel != null && deviceModel.equals(DeviceModel.FOLD_5G)) {
            applyWidthForBounds(windowBounds, folded);
        } else {
            applyWidthForLayout(layoutInfo, folded);
        }
    }

    class ScreenSizeInfo
    {
        public int width;
        public int bottom;

        public ScreenSizeInfo(Rect bounds, boolean portrait) {
            computeWidth(bounds, portrait);
        }

        /**
         * With no display features, computeWidth is never called and width stays 0.
         */
        public ScreenSizeInfo(WindowLayoutInfo foldFeature, boolean portrait) {
            if (foldFeature != null) {
                List<DisplayFeature> featureList = foldFeature.getDisplayFeatures();
                if (featureList.size() > 0)
                    computeWidth(featureList.get(0).getBounds(), portrait);
            }
        }

        /**
         * Takes the rectangle's bottom edge, doubles it in landscape, subtracts 96, then applies
         * heightForWidth. Portrait bottom 2208 gives 2112 and a width of 2112 / 16 * 9 = 1188;
         * landscape bottom 1104 gives 2208 - 96 = 2112 and the same width.
         */
        private void computeWidth(Rect bounds, boolean portrait) {

            int bottom = bounds.bottom;
            if (!portrait) bottom *= 2;
            this.bottom = bottom - 96;
            this.width = FoldLayoutHelper.this.heightForWidth(this.bottom);
            
        }
    }
}
