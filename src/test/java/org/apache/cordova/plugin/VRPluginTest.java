/*
 * Drives the VR recording plugin the way the web page would, through AppHost.exec and poll, with
 * Robolectric's camera and media recorder shadows playing the device. startVR makes the page call,
 * grants the permissions and builds the camera screen from the intent the app started for a
 * result. resultToPage later hands that screen's result back through the same cameraIntent, so it
 * must come after a startVR. record chains both and leaves a recorded file that the Base64, replay
 * and delete tests then act on.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Base64;
import android.widget.VideoView;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.AppHost;
import com.zenvotro.mtsplus.CameraActivity;
import com.zenvotro.mtsplus.camera.VideoRecorder;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** VRPlugin's jobs from the page's call; Robolectric's camera and recorder shadows are the device. */
@RunWith(RobolectricTestRunner.class)
public class VRPluginTest {
    /**
     * The startVR arguments. startVRRecordsToTheEndOfTheTimer expects the first four strings
     * joined into the number extra, 5 to become a 5000 ms limit, "medium" a 500000 bit rate, and
     * "id1" the file name id1.3gp.
     */
    private static final String START = "[\"Hong\",\"900101\",\"1\",\"234567\",5,\"id1\",\"medium\"]";
    /**
     * The bytes the test writes as the finished recording; getVideoFile's answer is compared with
     * their NO_WRAP Base64 form.
     */
    private static final byte[] VIDEO = {0, 0, 0, 24, 'f', 't', 'y', 'p', '3', 'g', 'p', '4'};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;
    private Intent cameraIntent;

    @Before
    public void setUp() throws Exception {
        host = AppHost.launch(folder.newFolder("update-root"));
        // Two cameras, one per facing: back as id 0 turned 90, front as id 1 turned 270.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * A later call with the same id, as in previewIsTurnedForTheFrontCamera, replaces the info
     * registered for it.
     */
    private static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
    }

    /** startVR from the page with camera and microphone allowed: the camera screen the app starts */
    private CameraActivity startVR() {
        call("startVR", START);
        // The camera screen starts only after this grant, so the started-activity queue is read
        // after it.
        host.answerPermissions(true);
        cameraIntent = shadowOf(host.app).getNextStartedActivityForResult().intent;
        // setup runs create, start and resume, so the record and cancel buttons exist before a
        // test clicks them.
        return Robolectric.buildActivity(CameraActivity.class, cameraIntent).setup().get();
    }

    private static MediaRecorder recorderOf(CameraActivity camera) {
        // Both fields are read by name through reflection, so renaming either in the app breaks
        // these tests.
        VideoRecorder videoRecorder = ReflectionHelpers.getField(camera, "videoRecorder");
        return ReflectionHelpers.getField(videoRecorder, "recorder");
    }

    /** hands the camera screen's result back to the app; returns what the app sent to the page */
    private String resultToPage(CameraActivity camera) {
        // receiveResult delivers the finished screen's code and intent to the app as the answer to
        // cameraIntent.
        assertTrue(camera.isFinishing());
        shadowOf(host.app).receiveResult(cameraIntent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        return host.poll();
    }

    /** records to the end of the timer, the device writing VIDEO; returns the page's answer */
    private String record() throws Exception {
        CameraActivity camera = startVR();
        camera.findViewById(R.id.vrRecord).performClick();
        MediaRecorder recorder = recorderOf(camera);
        // Robolectric's recorder writes no file, so the bytes go to its output path before the
        // end-of-timer event.
        Files.write(new File(shadowOf(recorder).getOutputPath()).toPath(), VIDEO);
        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        return resultToPage(camera);
    }

    /** one call from the page; returns what the app sends back, at once or later */
    private String call(String action, String args) {
        // A null immediate answer becomes the text null here, which the contains checks pass over.
        return host.exec("VRPlugin", action, args) + host.poll();
    }

    private File videoFile() {
        // The recording folder under the app's files directory, plus the id from START and .3gp.
        return new File(host.app.getFilesDir(), "zenvotro_video/id1.3gp");
    }

    @Test
    public void startVRRecordsToTheEndOfTheTimer() throws Exception {
        CameraActivity camera = startVR();
        assertEquals("Hong9001011234567", cameraIntent.getStringExtra("number"));
        camera.findViewById(R.id.vrRecord).performClick();
        MediaRecorder recorder = recorderOf(camera);
        assertEquals(videoFile().getPath(), shadowOf(recorder).getOutputPath());
        assertEquals(5000, shadowOf(recorder).getMaxDuration());
        assertEquals(500000, shadowOf(recorder).getVideoEncodingBitRate());
        // Pressing record alone does not end the screen; it stays open until the timer event
        // below.
        assertFalse(camera.isFinishing());

        shadowOf(recorder).getInfoListener().onInfo(recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        // Result 2 carries the path as a JSON string; quote escapes it the same way the app does,
        // slashes included.
        assertTrue(resultToPage(camera).contains("VRManager.VRWorkDone(2, " + JSONObject.quote(videoFile().getPath()) + ");"));
    }

    @Test
    public void previewIsTurnedForTheFrontCamera() {
        // Turning id 0 to 270 as well takes away the back camera's 90, so the expected 90 has to
        // come from the front camera's setup.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 270);
        VideoRecorder videoRecorder = ReflectionHelpers.getField(startVR(), "videoRecorder");
        Camera front = ReflectionHelpers.getField(videoRecorder, "camera");
        assertEquals(90, shadowOf(front).getDisplayOrientation());
    }

    @Test
    public void cancelWhileRecordingTellsThePage() {
        CameraActivity camera = startVR();
        camera.findViewById(R.id.vrRecord).performClick();
        camera.findViewById(R.id.vrCancel).performClick();
        assertTrue(resultToPage(camera).contains("VRManager.VRWorkDone(0);"));
    }

    @Test
    public void getVideoFileSendsTheRecordingAsBase64() throws Exception {
        record();
        assertTrue(call("getVideoFile", "[]").contains("VRManager.getVideoDone('" + Base64.encodeToString(VIDEO, Base64.NO_WRAP) + "');"));

        // A path that starts in the recording folder, but whose .. climbs out of it; the plugin
        // answers null rather than sending that file.
        String outside = new JSONArray().put(videoFile().getParent() + "/../shared_prefs/MS_009.xml").toString();
        assertTrue(call("getVideoFile", outside).contains("VRManager.getVideoDone(null);"));
    }

    @Test
    public void showRPReplaysTheRecordingOverThePageUntilEndRP() throws Exception {
        record();
        call("showRP", "[0.25,0.5,0.5,0.25]");
        Dialog replay = ShadowDialog.getLatestDialog();
        assertTrue(replay.isShowing());
        assertEquals(Uri.fromFile(videoFile()).toString(), shadowOf((VideoView) replay.findViewById(R.id.videoView)).getVideoURIString());

        call("endRP", "[]");
        assertFalse(replay.isShowing());
    }

    @Test
    public void deleteVideoFileRemovesTheRecording() throws Exception {
        record();
        assertTrue(videoFile().exists());
        call("deleteVideoFile", "[]");
        assertFalse(videoFile().exists());
    }

    @Test
    public void deniedCameraShowsTheToastAndRecordsNothing() {
        call("startVR", START);
        host.answerPermissions(false);
        assertEquals(host.app.getString(R.string.permission_vr_deniedToast), ShadowToast.getTextOfLatestToast());
        // Reads until the queue is empty, so a camera screen started after the permission request
        // would also be caught.
        for (Intent started; (started = shadowOf(host.app).getNextStartedActivity()) != null; ) {
            assertNull(started.getComponent()); // only the system permission dialog, no camera screen
        }
    }
}
