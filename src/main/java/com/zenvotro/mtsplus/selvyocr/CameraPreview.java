/*
 * Wraps a hardware camera in a SurfaceView whose surface callbacks drive the camera's life. When
 * the surface is created, it opens the camera, tells the listener the camera is ready and starts
 * the preview. When the surface is destroyed, it stops and releases the camera. Parameters read at
 * release are applied again on the next open, so sizes survive a surface restart. Preview frames
 * always go to the fixed frameCallback, which forwards them to whichever callback is set at that
 * moment. Size setters accept only sizes the camera reports as supported.
 */
package com.zenvotro.mtsplus.selvyocr;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.io.IOException;
import java.util.List;

/** A basic Camera preview class */
class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * True only after camera.startPreview succeeded, and reset by stopPreview; it guards against
	 * starting or opening twice.
	 */
	private boolean previewing = false;
	private SurfaceHolder holder;
	private Camera camera;
	/**
	 * Snapshot taken in releaseCamera and pushed back in openCamera; null until the first release.
	 */
	private Camera.Parameters parameters;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed; openCamera refuses to run without a
	 * surface to draw on.
	 */
	private boolean surfaceReady = false;
	private boolean suspended = false;
	private CameraView.CameraViewCallback listener;
	/**
	 * Client frame consumer, read on every frame by frameCallback; it may be null, and then frames
	 * are dropped.
	 */
	private Camera.PreviewCallback previewCallback;

	public CameraPreview(Context context) {
		super(context);
		init();
	}

	/**
	 * Removes, in place, each picture size whose aspect ratio is not within 0.05 of some preview
	 * ratio; with no camera it leaves the list untouched. For example, with only 16:9 previews
	 * (1.778), a 4:3 picture (1.333) differs by 0.444 and is dropped.
	 */
	private void filterPictureSizes(List<Size> picture_sizes) {
		List<Size> preview_sizes = getSupportedPreviewSizes();
		if (preview_sizes == null) {
			return;
		}

		// Walks backward so that remove(pi) shifts only entries already checked.
		for (int pi = picture_sizes.size() - 1; pi >= 0; pi--) {
			Size ps = picture_sizes.get(pi);
			double ratio = (double) ps.width / ps.height;

			boolean filter = false;
			{
				for (int vi = preview_sizes.size() - 1; vi >= 0; vi--) {
					Size vs = preview_sizes.get(vi);
					double vr = (double) vs.width / vs.height;
					if (Math.abs(ratio - vr) < 0.05) {
						filter = true;
						break;
					}
				}
			}

			if (!filter) {
				picture_sizes.remove(pi);
			}
		}
	}

	/**
	 * Turns screen rotation into the degrees for setDisplayOrientation. Back camera with sensor at
	 * 90 and screen at 90 gives 90-90+360=360, which is 0 after %360. A front camera at 270 with
	 * screen at 90 gives 360, also 0.
	 */
	private int getDisplayOrientation(WindowManager wnd_mgr) {
		// 사용자 기기의 API 레벨 정보 확인한다.
		int nAPILevel = Build.VERSION.SDK_INT;

		Display display = wnd_mgr.getDefaultDisplay();

		int nDegrees = 0;
		if (nAPILevel >= 8) {
			switch (display.getRotation()) {
			case Surface.ROTATION_0:
				nDegrees = 0;
				break;
			case Surface.ROTATION_90:
				nDegrees = 90;
				break;
			case Surface.ROTATION_180:
				nDegrees = 180;
				break;
			case Surface.ROTATION_270:
				nDegrees = 270;
				break;
			}
		} else {
			switch (display.getOrientation()) {
			case Surface.ROTATION_0:
				nDegrees = 0;
				break;
			case Surface.ROTATION_90:
				nDegrees = 90;
				break;
			case Surface.ROTATION_180:
				nDegrees = 180;
				break;
			case Surface.ROTATION_270:
				nDegrees = 270;
				break;
			}
		}

		int nDisplayOrientation = 0;

		Camera.CameraInfo info = new Camera.CameraInfo();

		// Below API 9 there is no camera info, so a back camera with sensor mounted at 90 is
		// assumed.
		if (nAPILevel >= 9) {
			Camera.getCameraInfo(0, info);
		} else {
			info.facing = 0;
			info.orientation = 90;
		}

		if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
			nDisplayOrientation = info.orientation + nDegrees;
		} else {
			nDisplayOrientation = info.orientation - nDegrees + 360;
		}

		nDisplayOrientation %= 360;

		return nDisplayOrientation;
	}

	private void init() {
		setupHolder();
	}

	public void openCamera() {
		if (!surfaceReady || previewing) {
			return;
		}

		try {
			this.camera = Camera.open();
		} catch (final RuntimeException e) {
			throw new RuntimeException();
		}
		if (this.camera == null) {
			throw new RuntimeException();
		}

		// Any failure after open releases the camera, so it is never left held by a half set-up
		// preview.
		try {
			this.camera.setPreviewDisplay(this.holder);
			if (this.parameters != null) {
				this.camera.setParameters(this.parameters);
			}

			// Reading the parameters back makes a camera that rejected them fail here, inside the
			// catch that releases it.
			this.camera.getParameters();
		} catch (final Exception e) {
			releaseCamera();
			throw new RuntimeException();
		}

		this.holder.addCallback(this);
	}

	/**
	 * Saves the current parameters for the next openCamera. The release sits in finally, so the
	 * camera is freed even when the read throws.
	 */
	public void releaseCamera() {
		if (this.camera != null) {
			try {
				this.parameters = this.camera.getParameters();
			} catch (final RuntimeException e) {
				e.printStackTrace();
			} finally {
				this.camera.release();
				this.camera = null;
			}
		}
	}

	public void startPreview() {
		if (this.camera == null || previewing || suspended) {
			return;
		}

		// Assumes the view's context is an Activity, and the cast throws otherwise. Orientation is
		// set before the preview starts.
		Activity act = (Activity) getContext();
		WindowManager wm = act.getWindowManager();

		updateDisplayOrientation(wm);

		try {
			this.camera.startPreview();
			this.camera.setPreviewCallback(frameCallback);
			// Reached only if startPreview did not throw, so a failed start leaves previewing
			// false and a later call can retry.
			previewing = true;
		} catch (final RuntimeException e) {
			e.printStackTrace();
		}
	}

	public void stopPreview() {
		if (this.camera == null) {
			return;
		}

		if (!this.previewing) {
			return;
		}

		try {
			// The callback is cleared before stopping so that no frame arrives during shutdown;
			// previewing is reset even if either call throws.
			this.camera.setPreviewCallback(null);
			this.camera.stopPreview();
		} catch (final RuntimeException e) {
			e.printStackTrace();
		}
		this.previewing = false;
	}


	public String getFocusMode() {
		if (this.camera == null) {
			return null;
		}

		try {
			return this.camera.getParameters().getFocusMode();
		} catch (final RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Among sizes within 0.05 of width/height, picks the one whose height is nearest the target.
	 * If none match the ratio, it picks the nearest height outright. For 1920x1080 (1.778),
	 * 640x480 is skipped, and 1920x1080 (difference 0) beats 1280x720 (difference 360). On ties
	 * the first size wins because of the strict less-than.
	 */
	public Size chooseOptimalSize(final List<Camera.Size> preview_size_list, final int width, final int height) {
		final double ASPECT_TOLERANCE = 0.05;
		final double targetRatio = (double) width / height;

		if (preview_size_list == null) {
			return null;
		}

		Camera.Size optimalSize = null;
		double minDiffs = Double.MAX_VALUE;

		for (Camera.Size size : preview_size_list) {
			final double ratio = (double) size.width / size.height;

			if (Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) {
				continue;
			}

			if (Math.abs(size.height - height) < minDiffs) {
				optimalSize = size;
				minDiffs = Math.abs(size.height - height);
			}
		}

		if (optimalSize == null) {
			minDiffs = Double.MAX_VALUE;
			for (Camera.Size size : preview_size_list) {
				if (Math.abs(size.height - height) < minDiffs) {
					optimalSize = size;
					minDiffs = Math.abs(size.height - height);
				}
			}
		}
		return optimalSize;
	}

	public Size getPictureSize() {
		if (this.camera == null) {
			return null;
		}

		try {
			return this.camera.getParameters().getPictureSize();
		} catch (final RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	public Size getPreviewSize() {
		if (this.camera == null) {
			return null;
		}

		try {
			return this.camera.getParameters().getPreviewSize();
		} catch (final RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	public List<String> getSupportedFocusModes() {
		if (this.camera == null) {
			return null;
		}

		try {
			return this.camera.getParameters().getSupportedFocusModes();
		} catch (final RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns the camera's picture sizes narrowed to those matching a preview aspect ratio. It
	 * returns null without a camera or if the parameters cannot be read.
	 */
	public List<Size> getSupportedPictureSizes() {
		if (this.camera == null) {
			return null;
		}

		try {
			List<Size> picture_sizes = this.camera.getParameters().getSupportedPictureSizes();
			filterPictureSizes(picture_sizes);
			return picture_sizes;
		} catch (final RuntimeException e) {
			e.printStackTrace();
		}

		return null;
	}

	public List<Size> getSupportedPreviewSizes() {
		if (this.camera == null) {
			return null;
		}

		try {
			return this.camera.getParameters().getSupportedPreviewSizes();
		} catch (final RuntimeException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		stopPreview();

		// The surface is detached before release, and failures are only logged so that release
		// still runs.
		if (this.camera != null) {
			try {
				this.camera.setPreviewDisplay(null);
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final RuntimeException e) {
				e.printStackTrace();
			}
		}
		releaseCamera();
	}

	/**
	 * Registered on the camera once per preview; swapping previewCallback changes who receives
	 * frames without registering again.
	 */
	private Camera.PreviewCallback frameCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(final byte[] data, final Camera camera) {
			if (previewCallback != null) {
				previewCallback.onPreviewFrame(data, camera);
			}
		}
	};

	/**
	 * Registers for surface events only while no surface exists yet; push buffers is the surface
	 * type the camera preview writes to.
	 */
	public void setupHolder() {
		if (!this.surfaceReady) {
			this.holder = getHolder();
			this.holder.addCallback(this);
			this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}

	public boolean updateDisplayOrientation(WindowManager wnd_mgr) {
		if (this.camera == null || wnd_mgr == null) {
			return false;
		}

		int orientation = getDisplayOrientation(wnd_mgr);
		this.camera.setDisplayOrientation(orientation);
		return true;
	}

	public void setListener(CameraView.CameraViewCallback listener) {
		this.listener = listener;
	}

	/**
	 * Size equality means same width and height, so only an exact supported, aspect-filtered size
	 * is applied.
	 */
	public boolean setPictureSize(final Size size) {
		if (this.camera == null) {
			return false;
		}

		List<Size> pictureSizes = getSupportedPictureSizes();
		if (!pictureSizes.contains(size)) {
			return false;
		}

		try {
			final Camera.Parameters params = this.camera.getParameters();
			params.setPictureSize(size.width, size.height);
			this.camera.setParameters(params);
		} catch (final RuntimeException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	@Override
	public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
		if (this.listener != null) {
			this.listener.onPreviewSizeChanged(width, height);
		}
	}

	/**
	 * onCameraReady fires before startPreview, so the listener can set sizes before frames flow. A
	 * RuntimeException from openCamera is reported as onCameraError.
	 */
	@Override
	public void surfaceCreated(final SurfaceHolder holder) {
		this.surfaceReady = true;

		try {
			openCamera();
			if (this.listener != null) {
				this.listener.onCameraReady();
			}
			startPreview();
		} catch (final RuntimeException e) {
			if (this.listener != null) {
				this.listener.onCameraError();
			}
		}
	}

	/**
	 * Marks the surface gone first, so openCamera refuses until a new surface is created, then
	 * unregisters and notifies.
	 */
	@Override
	public void surfaceDestroyed(final SurfaceHolder holder) {
		this.surfaceReady = false;
		stopPreview();

		releaseCamera();

		if (holder != null) {
			holder.removeCallback(this);
		}

		if (this.listener != null) {
			this.listener.onCameraClosed();
		}
	}

	/**
	 * Without a camera, the callback is not stored and false is returned. When not previewing, it
	 * is only stored, and startPreview registers frameCallback later.
	 */
	public boolean setPreviewCallback(final Camera.PreviewCallback callback) {
		if (this.camera == null) {
			return false;
		}

		this.previewCallback = callback;
		try {
			if (this.previewing) {
				this.camera.setPreviewCallback(this.frameCallback);
			}
		} catch (final RuntimeException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * Checked against the supported preview list by width and height; parameters are read fresh so
	 * other settings are kept.
	 */
	public boolean setPreviewSize(final Size size) {
		if (this.camera == null) {
			return false;
		}

		List<Size> previewSizes = getSupportedPreviewSizes();

		if (!previewSizes.contains(size)) {
			return false;
		}

		try {
			final Camera.Parameters params = this.camera.getParameters();
			params.setPreviewSize(size.width, size.height);
			this.camera.setParameters(params);
		} catch (final RuntimeException e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

}
