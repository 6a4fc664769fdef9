/*
 * Stacks a camera preview and a guide overlay on a black background and keeps both children the
 * same size and position. The preview reports camera events to internalCallback, which on a ready
 * camera runs chooseSizes to pick a picture size and a matching preview size, then passes each
 * event on to the caller's CameraViewCallback. Size changes and onLayout both go through
 * layoutViews, which fits the video aspect into the view, centres both children and gives the
 * overlay a scale from video to view coordinates. After detach the children are dropped and the
 * getters return null.
 */
package com.zenvotro.mtsplus.selvyocr;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import java.util.Collections;
import java.util.List;

public class CameraView extends RelativeLayout {

	public interface CameraViewCallback {
		/**
		 * Called when camera is opened and ready to use
		 */
		void onCameraReady();

		/**
		 * Called when camera is closed
		 */
		void onCameraClosed();

		/**
		 * Called when the preview size changes
		 */
		void onPreviewSizeChanged(int width, int height);

		/**
		 * Called when camera is failed to open for some reason.
		 */
		void onCameraError();
	}

	private final CameraViewCallback internalCallback = new CameraViewCallback() {
		@Override
		public void onCameraReady() {
			// A failed pick leaves pictureSizeSet false, so the next ready event retries. After a
			// success, one more ready event picks again, and because pictureSizeIndex excludes the
			// earlier index, that pick can land on a different picture size. Once both flags are
			// true, ready events no longer change sizes.
			if (!pictureSizeSet) {
				pictureSizeSet = chooseSizes();

			} else if (!previewSizeSet) {
				previewSizeSet = chooseSizes();
			}

            if (callback != null)
                callback.onCameraReady();
		}

		@Override
		public void onCameraClosed() {
			if (callback != null)
				callback.onCameraClosed();
		}

		@Override
		public void onPreviewSizeChanged(int width, int height) {
			if (callback != null)
				callback.onPreviewSizeChanged(width, height);
		}

		@Override
		public void onCameraError() {
			if (callback != null)
				callback.onCameraError();
		}

	};

	private CameraViewCallback callback;
	private CameraPreview preview;
	private OverlayView overlay;
    private boolean pictureSizeSet = false;
	/**
	 * -1 means nothing is chosen yet; afterwards it holds the last chosen index, which the next
	 * chooseSizes run skips.
	 */
	private int pictureSizeIndex = -1;
    private boolean previewSizeSet = false;

	public CameraView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	private boolean chooseSizes() {
        // The view's context must be an Activity, or this cast throws.
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay()
                .getMetrics(metrics);

        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

		float pixelSelected = Float.MAX_VALUE;
		int pictureSelectedIdx = 0;
		boolean isPictureSizeValid = false;

		List<Camera.Size> pictureSizes = getSupportedPictureSizes();
		if (pictureSizes != null && pictureSizes.size() > 0) {
			float cameraRatio;

            // Landscape uses width over height and portrait height over width, so the screen's
            // long side over its short side is what each size's width over height is compared
            // with.
            int orientation = getResources().getConfiguration().orientation;

			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				cameraRatio = (float) screenWidth / screenHeight;
			} else {
				cameraRatio = (float) screenHeight / screenWidth;
			}

			// make the default resolution to be the largest amongs available
			// sizes.
            if ((pictureSizes.get(0).width * pictureSizes.get(0).height) < (pictureSizes
					.get(pictureSizes.size() - 1).width * pictureSizes.get(
					pictureSizes.size() - 1).height)) {
				Collections.reverse(pictureSizes);
			}

			float bestRatioDiff = Float.MAX_VALUE;

			// Example: a 1920x1080 landscape screen (ratio 1.78) with sizes 4000x3000, 3840x2160,
			// 1920x1080 and 1280x720. The first three pass the 2 MP floor and are picked in turn,
			// since each diff (0.44, 0, 0) is at most the best so far, so 1920x1080 wins. 1280x720
			// is under the floor.
			for (int i = 0; i < pictureSizes.size(); i++) {
                float pixels = pictureSizes.get(i).width
                        * pictureSizes.get(i).height;

                // pixelSelected becomes each considered size's count, so only strictly smaller
                // sizes are looked at next and repeated counts are skipped. The <= lets a smaller
                // size win a tie. If nothing passes, index 0 is used.
                if (pixels > 2000000 && pixels < pixelSelected) {
					float ratio = (float) pictureSizes.get(i).width
							/ pictureSizes.get(i).height;
					float ratioDiff = Math.abs(cameraRatio - ratio);

					if ((ratioDiff <= bestRatioDiff)
							&& (pictureSizeIndex != i)) {
						bestRatioDiff = ratioDiff;
						pictureSelectedIdx = i;
					}

					pixelSelected = pixels;
				}
			}
			pictureSizeIndex = pictureSelectedIdx;

			isPictureSizeValid = isPictureSizeValid(pictureSizes
					.get(pictureSizeIndex));

			// The picture size is applied first, then the preview size the preview finds nearest
			// to it; a false from either makes the whole pick fail.
			if (isPictureSizeValid) {
				// preview size
				List<Camera.Size> previewSizes = getSupportedPreviewSizes();

				Camera.Size pictureSize = pictureSizes.get(pictureSizeIndex);
				Camera.Size previewSize = findPreviewSize(previewSizes,
						pictureSize.width, pictureSize.height);

				isPictureSizeValid = applyPreviewSize(previewSize);
			}
		}

        return isPictureSizeValid;
	}

	private void init(Context context) {
		// preview
		preview = new CameraPreview(context);
		addView(preview);
		preview.setListener(internalCallback);

		// overlay
		overlay = new OverlayView(context);
		addView(overlay);

		// background
		setBackgroundColor(Color.BLACK);
	}

	private void layoutViews(int fullWidth, int fullHeight, int videoWidth,
			int videoHeight) {
		int windowRotation = Surface.ROTATION_0;

		if (getContext() != null) {
			windowRotation = ((WindowManager) getContext().getSystemService(
					Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		}

		boolean useWidth = true;

		// In each of the four rotations, useWidth ends up false exactly when the view is taller
		// than wide, and then the video's width and height are swapped to match the portrait view.
		switch (windowRotation) {
		case Surface.ROTATION_0:
		case Surface.ROTATION_180:
			if (fullWidth < fullHeight) {
				useWidth = false;
			} else {
				useWidth = true;
			}
			break;
		case Surface.ROTATION_90:
		case Surface.ROTATION_270:
			if (fullWidth < fullHeight) {
				useWidth = false;
			} else {
				useWidth = true;
			}
			break;
		default:
			break;
		}

		if (!useWidth) {
			int checkNum = videoHeight;
			videoHeight = videoWidth;
			videoWidth = checkNum;
		}

		// Fall back to the view size when the video size is unknown
		if (videoWidth == 0) {
			videoWidth = fullWidth;
		}

		if (videoHeight == 0) {
			videoHeight = fullHeight;
		}

		// Example: a 1080x1920 view with a 1280x960 video, swapped to 960x1280, gives ratio 0.75,
		// which is above 0.5625. The video then fills the width at 1080x1440, leaving 480 px split
		// into 240 above and 240 below.
		float ratio = (float) videoWidth / (float) videoHeight;
		int actualVidWidth = fullWidth;
		int actualVidHeight = fullHeight;

		if (ratio > (float) fullWidth / (float) fullHeight) {
			actualVidHeight = (int) (fullWidth / ratio);
			actualVidWidth = fullWidth;
		} else {
			actualVidWidth = (int) (fullHeight * ratio);
			actualVidHeight = fullHeight;
		}

		int unUsedWidth = fullWidth - actualVidWidth;
		int unUsedHeight = fullHeight - actualVidHeight;

		int left = unUsedWidth / 2;
		int top = unUsedHeight / 2;

		// The overlay is laid out before setMatrix because layout creates its bitmap and canvas on
		// a size change, and setMatrix does nothing without a canvas.
		overlay.layout(left, top, left + actualVidWidth, top + actualVidHeight);

		// Preview 화면과 맞춤
		Matrix matrix = new Matrix(overlay.getMatrix());
		// Maps video pixels onto view pixels; in the example above, both scales are 1080/960 =
		// 1.125.
		matrix.setScale((float) actualVidWidth / videoWidth,
				(float) actualVidHeight / videoHeight);
		overlay.setMatrix(matrix);

		preview.layout(left, top, left + actualVidWidth, top + actualVidHeight);
	}

	public String getFocusMode() {
		return preview == null ? null : preview.getFocusMode();
	}

	/**
	 * The canvas carries the overlay matrix, so drawing on it uses video coordinates.
	 */
	public Canvas getOvelayCanvas() {
		return overlay == null ? null : overlay.getCanvas();
	}

	/**
	 * Null until the overlay has accepted a matrix, that is, before its first layout with a
	 * non-zero size.
	 */
	public PointF getOverlayCanvasScaleValue() {
		Matrix matrix = overlay.getOverlayMatrix();
		if (matrix != null) {
			float values[] = new float[9];
			matrix.getValues(values);

			// x축과 y축 배율을 각각 리턴
			return new PointF(values[Matrix.MSCALE_X], values[Matrix.MSCALE_Y]);
		} else {
			return null;
		}
	}

	public Size getPictureSize() {
		return preview == null ? null : preview.getPictureSize();
	}

	public Size getPreviewSize() {
		return preview == null ? null : preview.getPreviewSize();
	}

	public List<String> getSupportedFocusModes() {
		return preview == null ? null : preview.getSupportedFocusModes();
	}

	public List<Size> getSupportedPictureSizes() {
		return preview == null ? null : preview.getSupportedPictureSizes();
	}

	public List<Size> getSupportedPreviewSizes() {
		return preview == null ? null : preview.getSupportedPreviewSizes();
	}

	public Size findPreviewSize(List<Size> previewSizes, int width, int height) {
        return preview == null
                ? null
                : preview.chooseOptimalSize(previewSizes, width, height);
	}

	/**
	 * chooseSizes takes the boolean from the preview's setPictureSize as success.
	 */
	public boolean isPictureSizeValid(Size size) {
		return preview != null && preview.setPictureSize(size);
	}

	public boolean applyPreviewSize(Size size) {
		if (preview == null) {
			return false;
		} else {
			// The children are laid out for the new size first, so the overlay scale matches it
			// when the preview switches.
			layoutViews(getWidth(), getHeight(), size.width, size.height);

			return preview.setPreviewSize(size);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		// The listener and preview callback are cleared so no camera events reach this view after
		// detach. Once the children are nulled, the getters return null and applyPreviewSize
		// returns false.
		preview.setListener(null);
		preview.setPreviewCallback(null);

		removeView(preview);
		removeView(overlay);

		preview = null;
		overlay = null;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		if (changed) {
			// With no preview size yet, 0,0 is passed; layoutViews turns that into the view's own
			// size, so both children fill the view at scale 1.
			Size previewSize = preview.getPreviewSize();

			int fullWidth = right - left;
			int fullHeight = bottom - top;

			if (previewSize != null) {
				layoutViews(fullWidth, fullHeight, previewSize.width,
						previewSize.height);
			} else {
				layoutViews(fullWidth, fullHeight, 0, 0);
			}
		}
	}

	public void setCameraViewCallback(CameraViewCallback callback) {
		this.callback = callback;
	}

    /**
     * 가이드 영역 채우기 모드로 설정
     * @param isFill true(채우기 모드: 초록색), false(기본 모드)
     */
    public void setGuideFillMode(boolean isFill) {
        if (overlay != null) {
            overlay.setGuideFilled(isFill);
        }
    }

}
