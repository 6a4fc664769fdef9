/*
 * Records a video through CameraActivity for a Cordova page and reports the outcome to the page's
 * VRManager object. recordVideo asks for runtime permissions, and only on grant does
 * launchCameraActivity build the intent from a JSON array and start the activity for a result with
 * request code 10001. onActivityResult turns the outcome into VRWorkDone calls. sendVideoAsBase64
 * is a separate path that reads a saved file and sends it as Base64.
 */
package com.zenvotro.mtsplus.security;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.CameraActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoRecordPlugin extends CordovaPlugin {

	private Activity activity;

	private CordovaWebView webView = null;

	private CordovaInterface cordovaInterface = null;

	private PermissionHelper permissionHelper;

	public VideoRecordPlugin(Activity activity, CordovaWebView webView, CordovaInterface cordovaInterface) {
		this.activity = activity;
		this.webView = webView;
		this.cordovaInterface = cordovaInterface;
		this.permissionHelper = new PermissionHelper(activity);
	}

	/* 런타임 권한을 요청한 후 허용되면 녹화를 시작한다 */
	private void requestPermissionsThenRecord(final JSONArray videoRecordParams) {
		// The listener is replaced on each call. On grant, recording starts. On denial, only a
		// toast is shown and the page gets no VRWorkDone.
		permissionHelper.setPermissionListener(new PermissionHelper.PermissionListener() {
			@Override
			public void onPermissionGranted() {
				launchCameraActivity(videoRecordParams);
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
				Toast.makeText(activity, activity.getString(R.string.permission_vr_deniedToast), Toast.LENGTH_LONG).show();
			}
		});
		permissionHelper.setDenyTitle(activity.getString(R.string.permission_vr_deniedTitle));
		permissionHelper.setDenyMessage(activity.getString(R.string.permission_vr_deniedBody));

		// All four permissions are requested together before recording can start.
		permissionHelper.setPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		permissionHelper.requestPermissions();
	}

	public void sendVideoAsBase64(String videoPath) {
		String strBase64 = null;
		BufferedInputStream in = null;

		try {
			File videoFile = new File(videoPath);
			// The file length is converted to int, and the whole file is read into a single
			// buffer.
			int len = Long.valueOf(videoFile.length()).intValue();
			in = new BufferedInputStream(new FileInputStream(videoFile));
			byte[] buf = new byte[len];
			in.read(buf, 0, buf.length);
			// NO_WRAP keeps line breaks out of the text, which sits inside a single-quoted
			// JavaScript literal.
			strBase64 = android.util.Base64.encodeToString(buf, android.util.Base64.NO_WRAP);

			webView.sendJavascript("VRManager.getVideoDone('" + strBase64 + "');");
		} catch (final Exception e) {
			e.printStackTrace();
			// Any failure, such as a missing file, reports null to getVideoDone.
			webView.sendJavascript("VRManager.getVideoDone(null);");
		} finally {
			// Errors on close are ignored, including when the stream was never opened.
			try {
				in.close();
			} catch (final Exception e) {

			}
		}
	}

	public void recordVideo(final JSONArray videoRecordParams) {
		requestPermissionsThenRecord(videoRecordParams);
	}

	public void launchCameraActivity(JSONArray videoRecordParams) {
		// Expected array layout: 0 client name, 1 to 3 number parts, 4 timer as an int, 5 file
		// name, 6 quality.
		int quality;
		try {
			String clientName = videoRecordParams.getString(0);
			String socialNoFront = videoRecordParams.getString(1);
			String socialNoMiddle = videoRecordParams.getString(2);
			String socialNoBack = videoRecordParams.getString(3);
			String qualityStr = videoRecordParams.getString(6);
			// Quality maps "low" to 0 and "medium" to 1. Anything else, such as "HIGH" or "", maps
			// to 2.
			if (qualityStr.equalsIgnoreCase("low"))
				quality = 0;
			else if (qualityStr.equalsIgnoreCase("medium"))
				quality = 1;
			else
				quality = 2;
			int timer = videoRecordParams.getInt(4);
			String fileName = videoRecordParams.getString(5);
			// For example, "A", "1", "2" and "3" join to "A123".
			String number = clientName + socialNoFront + socialNoMiddle + socialNoBack;
			Intent intent = new Intent(activity, CameraActivity.class);
			intent.putExtra("recordingtime", timer);
			intent.putExtra("number", number);
			intent.putExtra("filename", fileName);
			intent.putExtra("quality", quality);
			// This plugin is registered before the start so the result reaches its
			// onActivityResult.
			cordovaInterface.setActivityResultCallback(this);
			activity.startActivityForResult(intent, 10001);
		} catch (JSONException e) {
			// A missing index or a non-int timer reports code 3 to the page.
			webView.sendJavascript("VRManager.VRWorkDone(3);");
			return;
		} catch (ActivityNotFoundException e) {
			webView.sendJavascript("VRManager.VRWorkDone(3);");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// RESULT_OK with an intent reports code 2 with the save path. RESULT_OK without an intent
		// sends nothing.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 10001) {
				if (intent != null) {
					String videoSavePath = intent.getStringExtra("videosavepath");
					LOG.i("DIOTEK", "Video file path : " + videoSavePath);
					// JSONObject.quote escapes the path for JavaScript. A missing path becomes the
					// quoted text "null".
					webView.sendJavascript("VRManager.VRWorkDone(2, " + JSONObject.quote(String.valueOf(videoSavePath)) + ");");
				}
			}
		} else {
			// Results for other request codes are ignored in both branches.
			if (requestCode == 10001) {
				if (intent == null) {
					webView.sendJavascript("VRManager.VRWorkDone(3);");
					return;
				}

				// 5: 녹화 상태가 전달되지 않음
				int recordState = intent.getIntExtra("recordstate", 5);
				// 5 is the default used when no state is given, and it reports code 0. Any other
				// state reports code 3 together with that state.
				if (recordState == 5)
					webView.sendJavascript("VRManager.VRWorkDone(0);");
				else
					webView.sendJavascript("VRManager.VRWorkDone(3, " + recordState + ");");
			}
		}
	}
}
