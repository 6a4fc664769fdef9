package com.zenvotro.mtsplus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.camera.VideoRecorder;

import java.io.File;

/**
 * Records the identity video that VideoRecordPlugin.launchCameraActivity asks for. The extras are
 * "recordingtime" (seconds), "number" (the text shown for the customer to read out), "filename"
 * and "quality" (0 low, 1 medium, 2 high). The record button records until the time runs out, into
 * files/zenvotro_video/&lt;filename&gt;.3gp, where VRPlugin reads it.
 * Results as VideoRecordPlugin.onActivityResult reads them: RESULT_OK with "videosavepath";
 * cancel gives RESULT_CANCELED without "recordstate"; a camera or recorder error gives it with the
 * error type as "recordstate" (1: no camera, 2: the recorder did not start).
 */
public class CameraActivity extends Activity implements VideoRecorder.RecorderCallback {

    private VideoRecorder videoRecorder;
    private View recordButton;
    private String savePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);
        ((TextView) findViewById(R.id.vrNumber)).setText(getIntent().getStringExtra("number"));
        recordButton = findViewById(R.id.vrRecord);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                record();
            }
        });
        findViewById(R.id.vrCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        videoRecorder = new VideoRecorder(this, (FrameLayout) findViewById(R.id.cameraPreview), this);
    }

    private void record() {
        File dir = new File(getFilesDir(), "zenvotro_video");
        dir.mkdirs();
        StringBuilder path = new StringBuilder(new File(dir, getIntent().getStringExtra("filename")).getPath());
        int duration = getIntent().getIntExtra("recordingtime", 0) * 1000;
        if (videoRecorder.start(duration, getIntent().getIntExtra("quality", 2), path)) {
            recordButton.setEnabled(false);
            savePath = path.toString();
        } else {
            onError(2);
        }
    }

    private void cancel() {
        videoRecorder.stop();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public void onError(int errorType) {
        setResult(RESULT_CANCELED, new Intent().putExtra("recordstate", errorType));
        finish();
    }

    @Override
    public void onMaxDurationReached() {
        setResult(RESULT_OK, new Intent().putExtra("videosavepath", savePath));
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        videoRecorder.restartPreview();
    }

    /** the camera is given back while the screen is away; a recording in progress is dropped */
    @Override
    protected void onPause() {
        super.onPause();
        videoRecorder.release();
        recordButton.setEnabled(true);
    }
}
