/*
 * Places CameraView on a plain activity, with one back camera registered in Robolectric's camera
 * shadow, and starts and stops the camera by calling the preview's surface callbacks by hand. The
 * callback given to the view records ready, closed, size and error in the order they arrive. The
 * overlay checks read the shadow canvas to find the card-shaped guide and its dimming.
 */
package com.zenvotro.mtsplus.selvyocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The OCR camera view on an activity, Robolectric's camera shadow as the device. */
@RunWith(RobolectricTestRunner.class)
public class CameraViewTest {

    private final List<String> events = new ArrayList<>();
    private CameraView view;
    private CameraPreview preview;

    @Before
    public void putOnActivity() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Orientation 90 is what the preview must pass on as its display orientation.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(0, info);
        Activity activity = Robolectric.setupActivity(Activity.class);
        view = new CameraView(activity, null);
        view.setCameraViewCallback(new CameraView.CameraViewCallback() {
            public void onCameraReady() { events.add("ready"); }
            public void onCameraClosed() { events.add("closed"); }
            public void onPreviewSizeChanged(int width, int height) { events.add("size"); }
            public void onCameraError() { events.add("error"); }
        });
        activity.setContentView(view);
        // Idling the main looper lets the view add its children; the preview is taken from index
        // 0.
        shadowOf(Looper.getMainLooper()).idle();
        preview = (CameraPreview) view.getChildAt(0);
    }

    private void surface(boolean created) {
        SurfaceHolder holder = preview.getHolder();
        // Iterates a copy, so a callback that adds or removes callbacks cannot disturb the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks())) {
            if (created) {
                callback.surfaceCreated(holder);
            } else {
                callback.surfaceDestroyed(holder);
            }
        }
    }

    @Test
    public void startsAndStopsThePreview() {
        surface(true);
        Camera camera = ReflectionHelpers.getField(preview, "camera");
        assertTrue(shadowOf(camera).isPreviewing());
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(List.of("ready"), events);
        assertTrue(view.getSupportedPreviewSizes().contains(view.getPreviewSize()));

        surface(false);
        assertFalse(shadowOf(camera).isPreviewing());
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(List.of("ready", "closed"), events);
    }

    @Test
    public void dimsAroundACentredCardGuide() {
        surface(true);
        ShadowCanvas canvas = shadowOf(view.getOvelayCanvas());
        RectF frame = canvas.getDrawnRect(0).rect;
        // The first rect drawn is the guide: width over height must match a card's 85.6 by 54,
        // about 1.585, within 0.02, and left plus right must equal the scaled canvas width, which
        // holds only when it is centred, e.g. width 1000 gives left 100 and right 900.
        assertEquals(85.6f / 54f, frame.width() / frame.height(), 0.02f);
        assertEquals(view.getOvelayCanvas().getWidth() / view.getOverlayCanvasScaleValue().x,
                frame.left + frame.right, 2f);

        int drawn = canvas.getRectPaintHistoryCount();
        OverlayView overlay = ReflectionHelpers.getField(view, "overlay");
        shadowOf(overlay).clearWasInvalidated();
        view.setGuideFillMode(true);
        // Fill mode draws three more rects and invalidates the overlay.
        assertEquals(drawn + 3, canvas.getRectPaintHistoryCount());
        assertTrue(shadowOf(overlay).wasInvalidated());

        // A zero-size layout leaves the overlay with no canvas.
        overlay.layout(0, 0, 0, 0);
        assertNull(overlay.getCanvas());
    }
}
