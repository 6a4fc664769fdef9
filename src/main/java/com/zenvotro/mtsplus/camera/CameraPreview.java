/*
 * Shows a camera's live image on a SurfaceView and picks the picture and preview sizes for it.
 * setCamera hands a camera to the view, releasing any earlier one, and starts the preview at once
 * only if the surface already exists. surfaceCreated chooses the sizes and then starts the
 * preview. The previewing flag is set by surfaceCreated and cleared by surfaceDestroyed, and it is
 * the state these paths share, so setCamera can be called before or after the surface appears.
 */
package com.zenvotro.mtsplus.camera;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

@SuppressLint("ViewConstructor") class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

	private SurfaceHolder   holder;
	private Camera          camera;
	private boolean         previewing = false;
	private static String TAG = "CameraPreview";
 
	public CameraPreview(Context context) {
		super(context);
 
		holder = this.getHolder();
 
		if(holder != null) {
			holder.addCallback(this);
			// SURFACE_TYPE_PUSH_BUFFERS is the surface type that older Android versions need for a
			// camera preview; newer versions set it automatically.
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}
	}
 
	/**
	 * Picks, among sizes whose aspect ratio is within 0.05 of w/h, the one whose height is nearest
	 * h. If none pass the aspect test, it falls back to nearest height alone. It returns null when
	 * sizes is null or empty. Example: for a 1600x1200 target (1.333), given 1280x720 and 640x480,
	 * it picks 640x480, the only 4:3 entry.
	 */
	public Size chooseOptimalSize(List<Camera.Size> sizes, int w, int h) {
		final double ASPECT_TOLERANCE = 0.05;
		double targetRatio = (double) w / h;
 
		if(sizes == null) return null;
 
		Size optimalSize = null;
		double minDiff = Double.MAX_VALUE;
 
		int targetHeight = h;
 
		for(Size size : sizes) {
			double ratio = (double) size.width / size.height;
 
			if(Math.abs(ratio - targetRatio) > ASPECT_TOLERANCE) continue;
			// The strict < keeps the earliest of equally close heights.
			if(Math.abs(size.height - targetHeight) < minDiff) {
				optimalSize = size;
				minDiff = Math.abs(size.height - targetHeight);
			}
		}
 
		if(optimalSize == null) {
			minDiff = Double.MAX_VALUE;
			for (Size size : sizes) {
				if(Math.abs(size.height - targetHeight) < minDiff) {
					optimalSize = size;
					minDiff = Math.abs(size.height - targetHeight);
				}
			}
		}
 
		return optimalSize;
	}
 
	/**
	 * Any camera held before is released first, so the caller gives up ownership of the new camera
	 * to this view.
	 */
	public void setCamera(Camera camera, int displayOrientation) {
		if(this.camera != null) {
			this.camera.release();
		}
 
		this.camera = camera;
		this.camera.setDisplayOrientation(displayOrientation);
 
		List<String> focusModes = camera.getParameters().getSupportedFocusModes();
 
		if(focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			camera.setParameters(parameters);
		}
 
		// The preview restarts here only when the surface already exists; otherwise surfaceCreated
		// attaches the holder later.
		if(previewing == true) {
			try {
				camera.setPreviewDisplay(holder);
				camera.startPreview();
			}
			catch(IOException e) {
        		Log.d(TAG, "Error setting camera preview: " + e.getMessage());
			}
		}
	}
 
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

	}
 
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if(camera == null) return;
 
		DisplayMetrics displayMetrics = new DisplayMetrics();
 
		((Activity) this.getContext()).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int screenHeight = displayMetrics.heightPixels;
		int screenWidth  = displayMetrics.widthPixels;
 
		// Picks the picture size whose width/height ratio is closest to the screen's ratio.
		List<Size> sizes = camera.getParameters().getSupportedPictureSizes();
 
		if(sizes != null && sizes.size() > 0) {
			// Landscape uses width/height and portrait uses height/width, so a 1080x1920 portrait
			// screen gives 1.778.
			float preferredRatio = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) ?
					(float) screenWidth / screenHeight : (float) screenHeight / screenWidth;
				float minDiffRatio = Float.MAX_VALUE;
				Size chosenSize = null;
				int sizeIdxWithMinDiff = 0;
 
				// Walking from the end with <= means that a tie goes to the lowest index.
				for(int idx = (sizes.size() - 1); idx >= 0; idx--) {
					Size tmp = sizes.get(idx);
					float ratio = Math.abs(preferredRatio - ((float) tmp.width / tmp.height));
 
					if(ratio <= minDiffRatio) {
						minDiffRatio = ratio;
						sizeIdxWithMinDiff = idx;
					}
				}
 
				chosenSize = sizes.get(sizeIdxWithMinDiff);
 
				Camera.Parameters parameters = camera.getParameters();
 
			parameters.setPictureSize(chosenSize.width, chosenSize.height);
 
			// The preview size is matched to the chosen picture's aspect ratio, so preview and
			// capture frame the same area.
			Size optimalSize = chooseOptimalSize(parameters.getSupportedPreviewSizes(), chosenSize.width, chosenSize.height);
 
			parameters.setPreviewSize(optimalSize.width, optimalSize.height);
			camera.setParameters(parameters);
		}
 
		try {
			camera.setPreviewDisplay(holder);
			camera.startPreview();
		}
		catch(IOException e) {
			Log.d(TAG, "Error setting camera preview: " + e.getMessage());
		}
 
		// This is set even if starting the preview threw, so a later setCamera tries again.
		previewing = true;
	}
 
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// While this is false, setCamera only configures the camera and leaves the preview for the
		// next surfaceCreated.
		previewing = false;
	}

}
