/*
 * Records video with audio from the front-facing camera to a .3gp file while a live preview is
 * shown. The constructor opens the camera, computes the preview rotation and adds a CameraPreview
 * to the given layout. start builds and prepares a MediaRecorder on that camera and starts it.
 * stop, or the max-duration event, ends the recording. The camera is unlocked for the recorder and
 * locked again in releaseRecorder. release frees both the recorder and the camera, and
 * restartPreview reopens the camera with the parameters saved when it was released.
 */
package com.zenvotro.mtsplus.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.media.MediaRecorder;
import android.media.MediaRecorder.OnInfoListener;
import android.os.Build;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.IOException;
import java.util.List;

public class VideoRecorder {
	private Camera          camera          = null;
	private CameraPreview   preview         = null;
	private MediaRecorder   recorder        = null;
	private RecorderCallback callback       = null;
	/**
	 * Saved by releaseCamera and reapplied by restartPreview; it stays null until a camera has
	 * been released.
	 */
	private Parameters      cameraParams    = null;
	private int             displayOrientation;
	private boolean         recording       = false;
	
	public interface RecorderCallback {
		public void onError(int errorType);
		public void onMaxDurationReached();
	}
	
	/**
	 * When context or layout is null the constructor returns with camera null, and
	 * prepareRecorder's null check then makes start return false. The context is cast to Activity,
	 * so it has to be one.
	 */
	@SuppressWarnings("deprecation")
	public VideoRecorder(Context context, FrameLayout frameLayout, RecorderCallback callback) {
		
		if(context == null || frameLayout == null)
			return;
		
		camera = openCamera();
		
		if(camera == null) {
			callback.onError(1);
			return;
		}
		
		this.callback = callback;
		
		displayOrientation = computeDisplayOrientation(((Activity)context).getWindowManager());
		
		preview = new CameraPreview(context);
		preview.setCamera(camera, displayOrientation);
		frameLayout.addView(preview);
	}
	
	@SuppressWarnings("deprecation")
    private int computeDisplayOrientation(WindowManager windowMgr) {
		int sdk           = Build.VERSION.SDK_INT;
		int displayAngle  = 0;
		int rotation      = 0;

		Display display = windowMgr.getDefaultDisplay();

		// Versions from API 8 read getRotation, and earlier ones use the deprecated
		// getOrientation.
		if(sdk >= 8){
			rotation = display.getRotation();
		}else{
			rotation = display.getOrientation();
		}

		switch(rotation){
			case Surface.ROTATION_0:      displayAngle = 0;    break;
			case Surface.ROTATION_90:     displayAngle = 90;   break;
			case Surface.ROTATION_180:    displayAngle = 180;  break;
			case Surface.ROTATION_270:    displayAngle = 270;  break;
			default:                      displayAngle = 0;    break;
		}

		// The front camera's info is read; on versions before Gingerbread a back camera mounted at
		// 90 degrees is assumed.
		CameraInfo cameraInfo = new CameraInfo();

		if(sdk >= Build.VERSION_CODES.GINGERBREAD){
			Camera.getCameraInfo(findFrontCameraId(), cameraInfo);
		}else{
			cameraInfo.facing       = CameraInfo.CAMERA_FACING_BACK;
			cameraInfo.orientation  = 90;
		}

		// Example: a camera at 90 degrees with the display at 270 gives (90 - 270 + 360) % 360 =
		// 180. A front camera at 270 with the display at 0 gives (360 - 270) % 360 = 90, undoing
		// its mirror. Adding 360 keeps the result non-negative.
		int align = 0;

		if(cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT){
			align = (360 - (cameraInfo.orientation + displayAngle) % 360) % 360;
		}else{
			align = ((cameraInfo.orientation - displayAngle) + 360) % 360;
		}

		return align;
	}
	
	@SuppressWarnings("deprecation")
	private static int findFrontCameraId() {
		int count = Camera.getNumberOfCameras();
 
		CameraInfo cameraInfo = new CameraInfo();
 
		for(int idx = 0; idx < count; idx++) {
			Camera.getCameraInfo(idx, cameraInfo);
 
			if(cameraInfo.facing == CameraInfo.CAMERA_FACING_FRONT)
				return idx;
		}
 
		return -1;
	}
	
	@SuppressWarnings("deprecation")
	private static Camera openCamera() {
		Camera camera = null;
 
		try {
			camera = Camera.open(findFrontCameraId());
		}
		catch(Exception ex) {
			ex.printStackTrace();
		}
 
		return camera;
	}

	/**
	 * Chooses a video size, sets up a MediaRecorder on the unlocked camera and prepares it,
	 * returning false after releasing the recorder if prepare throws. The setters follow the order
	 * MediaRecorder requires: sources, then output format, then encoders, sizes and output file.
	 */
	@SuppressWarnings("deprecation")
	private boolean prepareRecorder(int duration, int quality, StringBuilder filePath) {
		if(camera == null || filePath == null)
			return false;
 
		Size camSize = camera.getParameters().getPreviewSize();
 
		List<Size> videoSizeList = camera.getParameters().getSupportedVideoSizes();
 
		Point point = null;
 
		// When there is no list of video sizes, the current preview size is used.
		if(videoSizeList == null || videoSizeList.size() < 1) {
			point = new Point(camSize.width, camSize.height);
		}
		else {
			// Only sizes with the same orientation as the preview are considered, and among those
			// the one whose pixel count is nearest the quality's target wins. Example: quality 1
			// targets 307200 pixels, so 640x480 (gap 0) beats 720x480 (gap 38400). If no size
			// matches the orientation, index 0 is used.
			boolean isLandscape = camSize.width > camSize.height;
 
			int targetPixel = 25344;
 
			if(quality == 1)
				targetPixel = (640 * 480);
			else if(quality == 2)
				targetPixel = (1280 * 720);
 
			int chosenIndex = 0;
			int minimumGap  = Integer.MAX_VALUE;
 
			for(int idx = 0; idx < videoSizeList.size(); idx++) {
				Size itemSize = videoSizeList.get(idx);
 
				if((isLandscape && itemSize.width <= itemSize.height)
						|| (!isLandscape && itemSize.width > itemSize.height)) {
					continue;
				}
 
				int pixelCount = itemSize.width * itemSize.height;
				int gap        = Math.abs(targetPixel - pixelCount);
 
				if(minimumGap > gap) {
					minimumGap   = gap;
					chosenIndex  = idx;
				}
			}
 
			point = new Point(videoSizeList.get(chosenIndex).width, videoSizeList.get(chosenIndex).height);
		}
 
		recorder = new MediaRecorder();
 
		// MediaRecorder can only take the camera after unlock; releaseRecorder locks it again.
		camera.unlock();
		recorder.setCamera(camera);
 
		// The hint is the preview angle plus 180, so 90 gives 270.
		int realOrientation = (displayOrientation + 180) % 360;
 
		recorder.setOrientationHint(realOrientation);
		recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
		recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
 
		if(quality == 2)
			recorder.setVideoEncodingBitRate(2000000);
		else if(quality == 1)
			recorder.setVideoEncodingBitRate(500000);
		else
			recorder.setVideoEncodingBitRate(56000);
 
		recorder.setVideoSize(point.x, point.y);
		// The duration is in milliseconds.
		recorder.setMaxDuration(duration);
 
		recorder.setOnInfoListener(new OnInfoListener() {
			@Override
			public void onInfo(MediaRecorder mr, int what, int extra) {
				// The recording is stopped and released before the callback hears of the limit.
				if(what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
					stop();
					callback.onMaxDurationReached();
				}
			}
 
		});
 
		// The extension is appended to the caller's builder, so after the call it holds the full
		// output path.
		filePath.append(".3gp");
 
		recorder.setOutputFile(filePath.toString());
		recorder.setPreviewDisplay(preview.getHolder().getSurface());
 
		boolean isPreparationSuccess = false;
 
		try {
			recorder.prepare();
			isPreparationSuccess = true;
		}
		catch(IllegalStateException ex) {
			ex.printStackTrace();
		}
		catch(IOException ex) {
			ex.printStackTrace();
		}
 
		if(isPreparationSuccess == false) {
			releaseRecorder();
			return false;
		}
 
		return true;
	}

	/**
	 * The parameters are saved before release so that restartPreview can restore them.
	 */
	private void releaseCamera() {
		if(camera != null) {
			cameraParams = camera.getParameters();
 
			camera.release();
			camera = null;
		}
	}
 
	/**
	 * Resets and frees any recorder, then relocks the camera so this process can use it again. The
	 * relock also happens when no recorder exists.
	 */
	private void releaseRecorder() {
		if(recorder != null) {
			recorder.reset();
			recorder.release();
			recorder = null;
		}
 
		if (camera != null)
			camera.lock();
	}
	
	@SuppressWarnings("deprecation")
	public void restartPreview() {
		if(cameraParams == null)
			return;
 
		if(camera == null)
			camera = openCamera();
 
		if(camera == null)
			return;
 
		camera.setParameters(cameraParams);
		preview.setCamera(camera, displayOrientation);
	}
	
	/**
	 * The recorder goes first, because releaseRecorder relocks the camera that releaseCamera then
	 * frees.
	 */
	public void release() {
		releaseRecorder();
		releaseCamera();
	}
	
	/**
	 * duration is in milliseconds. Quality 2 or 1 selects larger sizes and bit rates, and any
	 * other value the smallest. If preparing or starting fails, the recorder is released,
	 * recording stays false and false is returned.
	 */
	public boolean start(int duration, int quality, StringBuilder filePath) {
		boolean isSuccess = prepareRecorder(duration, quality, filePath);
 
		if(isSuccess == true) {
			try {
				recorder.start();
			}
			catch(Exception ex) {
				ex.printStackTrace();
				releaseRecorder();
				isSuccess = false;
			}
		}
		else {
			releaseRecorder();
		}
 
		recording = isSuccess;
 
		return isSuccess;
	}

	/**
	 * Without a recorder or camera this only clears the flag. A failing recorder.stop is printed,
	 * and the recorder is still released.
	 */
	public void stop() {
		if(recorder == null || camera == null) {
			recording = false;
			return;
		}
 
		if(recording == true) {
			try {
				recorder.stop();
			}
			catch(Exception ex) {
				ex.printStackTrace();
			}
 
			releaseRecorder();
			recording = false;
		}
	}
}
