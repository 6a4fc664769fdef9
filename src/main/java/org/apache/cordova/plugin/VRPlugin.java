/*
 * Bridges JavaScript to video recording and replay. startVR records through a helper and remembers
 * the file name. showRP opens a floating dialog that plays that file at a position given as
 * fractions of the web view. getVideoFile and deleteVideoFile act on a path that must lie inside
 * the app's private video folder. Default paths are videoPath plus fileName plus ".3gp", so the
 * fileName set by startVR is state that the dialog and both file actions share. The page learns
 * the outcome of getVideoFile and of the back key through VRManager calls sent with
 * sendJavascript.
 */
package org.apache.cordova.plugin;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.VideoView;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.CordovaApp;
import com.zenvotro.mtsplus.security.VideoRecordPlugin;

import java.io.File;
import java.io.IOException;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;

public class VRPlugin extends CordovaPlugin {

    private VideoRecordPlugin vrManager;
    private String            videoPath;
    /**
     * Set only by startVR. Every default path and the replay dialog read it.
     */
    private String            fileName;
    private CordovaWebView    cordovaWebView;
    private CordovaApp        cordovaAct;

    /**
     * Created on the first showRP and reused afterwards. endRP only dismisses it.
     */
    private VideoViewActivity mVideoView;


    /**
     * Reads args 0 to 3 as x, y, width and height fractions of the web view and writes them into
     * params as pixels. The top-left gravity makes x and y offsets from the top-left corner. For a
     * 1080 by 1920 view and [0.1, 0.2, 0.8, 0.5], it sets x 108, y 384, width 864 and height 960.
     * A missing value gives NaN from optDouble, and the int cast turns NaN into 0.
     */
    private WindowManager.LayoutParams CGRectMakeFromHtmlRates(JSONArray args, WindowManager.LayoutParams params){

        Double webX = args.optDouble(0);
        Double webY = args.optDouble(1);
        Double webW = args.optDouble(2);
        Double webH = args.optDouble(3);

        // x, y, width, height
        int xIndex = (int)(cordovaWebView.getView().getWidth() * webX);
        double yRate = webY;
        int yIndex = (int)(cordovaWebView.getView().getHeight() * yRate);

        int width = (int)(cordovaWebView.getView().getWidth() * webW);
        int height = (int)(cordovaWebView.getView().getHeight() * webH);

        Point screenSize = new Point();
        cordovaAct.getWindowManager().getDefaultDisplay().getSize(screenSize);

        params.gravity = Gravity.LEFT | Gravity.TOP;
        params.width = width;
        params.height = height;
        params.x = xIndex;
        params.y = yIndex;

        return params;
    }

    /**
     * Canonical paths resolve ".." and symbolic links before the prefix test. The trailing
     * separator stops a sibling such as "zenvotro_video2" from matching. An IOException counts as
     * outside.
     */
    private boolean isInVideoDir(String filePath) {
        try {
            String base = new File(videoPath).getCanonicalPath() + File.separator;
            return new File(filePath).getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * The window attributes are copied, given the new geometry and written back, so the dialog's
     * other window attributes are kept.
     */
    private void initVideoView(JSONArray args)
    {
        if (mVideoView == null) mVideoView = new VideoViewActivity( cordovaAct );

        mVideoView.showRP();
        WindowManager.LayoutParams dlgParam = new WindowManager.LayoutParams();
        dlgParam.copyFrom(mVideoView.getWindow().getAttributes());

        CGRectMakeFromHtmlRates(args, dlgParam);


        mVideoView.getWindow().setAttributes(dlgParam);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException
    {
        if(action.equals("startVR")) {

            try {
                // Falls back to "VRTest" when reading index 5 throws, for example when the index
                // is absent.
                fileName = args.getString(5);
            } catch (JSONException e) {
                fileName = "VRTest";
            }

            // The whole args array goes to the recorder. Only index 5 is read here.
            vrManager.recordVideo(args);
        }
        else if(action.equals("showRP"))
        {
            initVideoView(args);
        }
        else if(action.equals("endRP"))
        {
            if (mVideoView != null) mVideoView.endRP();
        }
        else if (action.equals("getVideoFile"))
        {
            String filePath = null;
            if(args.length() > 0) filePath = args.getString(0);
            // An absent, empty or literal "null" argument, in any letter case, selects the default
            // path built from fileName.
            if(filePath == null || filePath.isEmpty() || filePath.equalsIgnoreCase("null"))
            {
                if(fileName != null) filePath = videoPath + fileName + ".3gp";
                else {
                    Log.e("VRPlugin", "execute: filepath is null");
                    webView.sendJavascript("VRManager.getVideoDone(null);");
                    return true;
                }
            }
            // The check runs after the default is filled in, so supplied paths and default paths
            // must both resolve inside videoPath.
            if(!isInVideoDir(filePath))
            {
                Log.e("VRPlugin", "execute: filepath is outside of video directory");
                webView.sendJavascript("VRManager.getVideoDone(null);");
                return true;
            }
            vrManager.sendVideoAsBase64(filePath);

        }
        else if (action.equals("deleteVideoFile"))
        {

            String filePath = null;
            if(args.length() > 0) filePath = args.getString(0);
            if(filePath == null || filePath.isEmpty() || filePath.equalsIgnoreCase("null"))
            {
                if(fileName != null) filePath = videoPath + fileName + ".3gp";
                else {
                    Log.e("VRPlugin", "delete video: filepath is null");
                    return true;
                }
            }
            if(!isInVideoDir(filePath))
            {
                Log.e("VRPlugin", "delete video: filepath is outside of video directory");
                return true;
            }

            LOG.d("VRPlugin", "\nfilePath >> " + filePath + "\ndirPath >> " + videoPath);
            File dirPath = new File(videoPath);
            File file = new File(filePath);

            // Nothing is deleted if either the folder or the file is missing. The file is deleted
            // first, and File.delete on the folder then succeeds only if the folder is left empty.
            // Both boolean results are ignored.
            if(dirPath.exists() && file.exists())
            {

                try
                {
                    file.delete();
                    dirPath.delete();

                } catch(SecurityException e)
                {
                    LOG.d("VRPlugin", "Security Exception Occured : " + e.toString());
                }
            }
        }

        return true;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        cordovaWebView = webView;
        cordovaAct = (CordovaApp)cordova.getActivity();

        // videoPath ends with "/", so names are appended directly, e.g.
        // "<files>/zenvotro_video/VRTest.3gp".
        videoPath = cordovaAct.getFilesDir().getPath() + "/zenvotro_video/";


        if(vrManager == null) {
            vrManager = new VideoRecordPlugin(cordovaAct, webView, cordova);
        }
    }

    /**
     * Converts density-independent pixels to pixels with the current display metrics. At a density
     * of 2.0, an input of 10 gives 20.0.
     */
    public float getPixel(int dips)
    {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dips, cordovaAct.getResources().getDisplayMetrics());
    }

    /**
     * A non-modal AlertDialog that serves as a floating player. The plugin reaches it through
     * showRP and endRP.
     */
    private class VideoViewActivity extends AlertDialog {

        private VideoView videoView    = null;
        private ImageButton playButton = null;
        private ImageButton pauseButton = null;
        /**
         * Set for 100 ms after each handled touch on the video, so that further touch events
         * within that time are ignored.
         */
        private boolean isTouched = false;

        protected VideoViewActivity(Context context) {
            super(context, AlertDialog.THEME_TRADITIONAL);
        }

        public void endRP() {
            VRPlugin.this.mVideoView.dismiss();
            videoView.stopPlayback();
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View view = View.inflate(getContext(), R.layout.activity_replay_view, null);

            videoView = (VideoView) view.findViewById(R.id.videoView);
            playButton = (ImageButton) view.findViewById(R.id.playButton);
            pauseButton = (ImageButton) view.findViewById(R.id.pauseButton);


            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
            // The play button starts playback and clears the thumbnail background that showRP set.
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoView.start();
                    videoView.setBackgroundDrawable(null);
                    playButton.setVisibility(View.GONE);
                }
            });

            pauseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    videoView.start();
                    pauseButton.setVisibility(View.GONE);
                }
            });

            videoView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {

                    if(VideoViewActivity.this.isTouched) return true;

                    VideoViewActivity.this.isTouched = true;

                    // A touch pauses a playing video that can pause and shows the pause button,
                    // which resumes playback when clicked. A touch on a stopped video starts it
                    // and hides both buttons. A playing video that cannot pause is left as it is.
                    if (videoView.isPlaying() && videoView.canPause()) {
                        videoView.pause();
                        playButton.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.VISIBLE);
                    } else if (!videoView.isPlaying()) {
                        videoView.start();
                        videoView.setBackgroundDrawable(null);
                        playButton.setVisibility(View.GONE);
                        pauseButton.setVisibility(View.GONE);
                    }

                    videoView.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VideoViewActivity.this.isTouched = false;
                        }
                    }, 100);

                    return true;
                }
            });

            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setVisibility(View.VISIBLE);
                }
            });

            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the page behind it, and
            // clearing FLAG_DIM_BEHIND keeps that page undimmed.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

            setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back closes the player and tells the page through VRManager.onMyBackPressed(1).
            // Other keys return false so their default handling runs.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                VRPlugin.this.mVideoView.dismiss();
                VRPlugin.this.webView.sendJavascript("VRManager.onMyBackPressed(1);");
                return true;
            }

            return false;
        }

        @Override
        protected void onStart() {
            super.onStart();

            // The source is set again on every start, using the current fileName.
            videoView.setVideoURI(Uri.fromFile(new File(videoPath + fileName + ".3gp")));

        }

        public void showRP() {

            String filePath = videoPath + fileName + ".3gp";
            // show comes before the views are used, because on the first call it runs onCreate,
            // which creates videoView and the buttons.
            VRPlugin.this.mVideoView.show();
            videoView.setVideoURI(Uri.fromFile(new File(filePath)));

            // The MINI_KIND frame becomes the video's background, acting as a thumbnail until the
            // play handler or the touch handler clears it.
            Bitmap thumb = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
            BitmapDrawable ob = new BitmapDrawable(thumb);
            videoView.setBackgroundDrawable(ob);

            playButton.setVisibility(View.VISIBLE);
            pauseButton.setVisibility(View.GONE);
        }
    }

}
