/*
 * Runs the app update sequence on a worker thread and reports progress to the UI through a
 * handler. First, if the stored app version differs from the built-in one, the library bundled in
 * the APK assets is unpacked again. Next, the version server returns the latest app version, a
 * master number and a patch list. A newer major or minor version sends the user to the store;
 * otherwise master data and patch zips are downloaded and unpacked under the files directory. The
 * thread only posts messages, and the handler updates progress, shows dialogs and finally marks
 * the patch completed. The handler's counters are set by a total-count message and then counted
 * through twice, once for downloads and once for unpacking. Persistent state lives in the "MS_009"
 * shared preferences.
 */
package com.zenvotro.mtsplus.socket;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.BankCodes;
import com.zenvotro.mtsplus.CordovaApp;
import com.zenvotro.mtsplus.support.AppUtils;
import com.zenvotro.mtsplus.support.ErrorDialog;
import com.zenvotro.mtsplus.support.Unzipper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.CRC32;

import org.apache.cordova.LOG;

/**
 * 업데이트 처리를 위한 별도의 쓰레드 객체
 */
public class UpdateChecker extends Thread {
    // 핸들러 메시지 종류
    private static final int TOTAL_FILE_COUNT = 1;
    private static final int FILE_DOWNLOAD_DONE = 2;
    private static final int FILE_UNZIP_DONE = 3;
    private static final int VERSION_UPDATE = 4;
    private static final int PATCH_UI = 5;
    /**
     * For this message, arg1 is the bytes received so far and arg2 is the expected file size, both
     * set by downloadFile.
     */
    private static final int FILE_DOWNLOAD_PROGRESS = 6;

    // PATCH_UI 메시지의 단계
    private static final int PATCH_MSG_1 = 1;
    /**
     * Stages 1 and 2 show the busy indicator, and stages 3 and 4 switch to the progress bar.
     */
    private static final int PATCH_MSG_2 = 2;
    private static final int PATCH_MSG_3 = 3;
    private static final int PATCH_MSG_4 = 4;

    protected CordovaApp app = null;
    /**
     * Scratch buffer that downloadPlist, fetchStoreUrl and fetchVersionInfo each reallocate before
     * reading, so it only holds data during a single call on the update thread.
     */
    private byte[] buffer;
    private String storeUrl = "";       // 스토어 URL
    private String baseDir = "";        // 앱 파일 작업기준 디렉터리
    /**
     * Kept as float so that doneCount / totalCount divides in floating point: 1 of 3 gives 0.333,
     * times 100 gives 33 after the int cast.
     */
    private float totalCount = 0;
    private float doneCount = 0;
    /**
     * Last unpacked patch number, loaded from VERSION_NUMBER in prepareLibrary and sent to the
     * version server as verNo.
     */
    private int versionNumber = 0;
    private String appNo = "";
    /**
     * Overwritten in the constructor; run() splits it on dots to compare major and minor parts
     * with the server's version.
     */
    private String appVersion = "1.0.0";

    /**
     * 업데이트 진행상황을 UI에 반영하는 핸들러
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case -1: {
                    // 패치 다운로드/압축풀기 오류
                    String[] parts = ((String) msg.obj).split("_");
                    final String detail;
                    if (parts[0].equals(app.getString(R.string.pref_downPatch)))
                        detail = "(Type 3-" + parts[1] + "-" + parts[2] + ")";
                    else
                        detail = "(Type 4-1-" + parts[1] + ")";

                    // The dialog is queued as a separate message on the same looper instead of
                    // being shown inside this handleMessage call.
                    UpdateChecker.this.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new ErrorDialog(app, app, R.string.title_err, R.string.err_downVerList, detail).show();
                        }
                    });
                    return;
                }
                // run() also sends this via obtainMessage(what, obj) on tolerated errors; that
                // overload leaves arg1 at 0, so the total is 0 and the switch breaks straight to
                // completion.
                case TOTAL_FILE_COUNT: {
                    LOG.d("UpdateChecker", "total count " + msg.arg1);
                    totalCount = msg.arg1;
                    doneCount = 0;
                    // 처리할 파일이 없으면 바로 완료처리한다
                    if (totalCount == 0)
                        break;
                    return;
                }
                // Sent from the finally block of each patch download, including a failed one. When
                // the count reaches the total, it is reset to 0 so the unzip phase counts from
                // zero again. With 3 patches, progress goes 33, 66, then 100.
                case FILE_DOWNLOAD_DONE: {
                    doneCount++;
                    LOG.d("UpdateChecker", "FILE_DOWNLOAD_DONE : " + doneCount);
                    if (totalCount == doneCount) {
                        doneCount = 0;
                        app.setPatchProgress(100);
                        LOG.d("UpdateChecker", "all recved ");
                        return;
                    }
                    // doneCount is at least 1 after the increment, so the fallback below is
                    // reached only when no total was set (totalCount is 0).
                    if (doneCount != 0 && totalCount != 0) {
                        app.setPatchProgress((int) (doneCount / totalCount * 100));
                        return;
                    }
                    app.setPatchProgress(100);
                    return;
                }
                // Each unpacked patch stores its number (arg1) as VERSION_NUMBER, so after an
                // unzip failure the stored number is the last patch that was unpacked. Completion
                // is reached only when every patch has been unpacked.
                case FILE_UNZIP_DONE: {
                    doneCount++;
                    LOG.d("UpdateChecker", "FILE_UNZIP_DONE : " + doneCount);
                    // commit() writes synchronously on the handler's thread, before progress is
                    // updated.
                    app.getSharedPreferences("MS_009", Context.MODE_PRIVATE).edit().putInt("VERSION_NUMBER", msg.arg1).commit();
                    if (totalCount == doneCount) {
                        LOG.d("UpdateChecker", "all unzip ");
                        break;
                    }
                    if (doneCount != 0 && totalCount != 0) {
                        app.setPatchProgress((int) (doneCount / totalCount * 100));
                        return;
                    }
                    app.setPatchProgress(100);
                    return;
                }
                // Uses the storeUrl field that run() sets before sending this message; the version
                // string in msg.obj is not read here.
                case VERSION_UPDATE: {
                    new UpdateDialog(app, app, app.getString(R.string.force_update_title),
                            "\uc0c8\ub85c\uc6b4 \ubc84\uc804\uc774 \uc5c5\ub370\uc774\ud2b8 \ub418\uc5c8\uc2b5\ub2c8\ub2e4.\n\n\ub9c8\ucf13\uc73c\ub85c \uc774\ub3d9\ud558\uc5ec \ub2e4\uc6b4\ubc1b\uc73c\uc138\uc694.",
                            storeUrl).show();
                    return;
                }
                case PATCH_UI: {
                    app.setPatchMessage((String) msg.obj);
                    int step = msg.arg1;
                    if (step == PATCH_MSG_1 || step == PATCH_MSG_2) {
                        app.setIndicatorVisibility(View.VISIBLE);
                        app.setProgressBarVisibility(View.INVISIBLE);
                        return;
                    }
                    if (step == PATCH_MSG_3 || step == PATCH_MSG_4) {
                        app.setIndicatorVisibility(View.GONE);
                        app.setProgressBarVisibility(View.VISIBLE);
                    }
                    return;
                }
                // Only downloadFile sends this, so progress here reflects master downloads, not
                // patch downloads.
                case FILE_DOWNLOAD_PROGRESS:
                    app.setIndicatorVisibility(View.GONE);
                    app.setProgressBarVisibility(View.VISIBLE);
                    // The long cast keeps arg1 * 100 from overflowing int on large files:
                    // 30,000,000 bytes times 100 exceeds Integer.MAX_VALUE. With 4096 of 8192
                    // bytes, the result is 50.
                    app.setPatchProgress((int) ((long) msg.arg1 * 100 / msg.arg2));
                    return;
                default:
                    return;
            }

            // 모든 처리가 끝났다
            app.setPatchProgress(100);
            // Reached only when the total count was zero or every patch was unpacked.
            app.setPatchCompleted(true);
        }
    };


    /**
     * 강제 업데이트 안내 다이얼로그
     */
    private static class UpdateDialog extends AlertDialog {
        /**
         * Full-screen store prompt with one action: the OK button opens the store URL and closes
         * the activity.
         */
        public CordovaApp app = null;
        public String title = null;
        public String message = null;
        public String url = null;

        protected UpdateDialog(Context context, CordovaApp app, String title, String message, String url) {
            // A translucent theme lets the custom layout, sized to the whole screen below, act as
            // the visible dialog.
            super(context, android.R.style.Theme_Translucent);
            this.app = app;
            this.title = title;
            this.message = message;
            this.url = url;
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            View layout = getLayoutInflater().inflate(R.layout.alertcustom, null);
            Typeface mFont = Typeface.createFromAsset(this.app.getResources().getAssets(), "fonts/ZENVOTROGothicNeo1Semibold.otf");
            TextView mTitle = (TextView) layout.findViewById(R.id.alert_title);
            TextView mMessage = (TextView) layout.findViewById(R.id.alert_message);
            Button mOk = (Button) layout.findViewById(R.id.alert_btn_ok);
            Button mNo = (Button) layout.findViewById(R.id.alert_btn_no);
            Button mClose = (Button) layout.findViewById(R.id.btnchartsettingclose);
            // The close button in the shared alert layout is hidden, so OK is the only action
            // wired up here.
            mClose.setVisibility(View.GONE);
            mTitle.setTypeface(mFont);
            mMessage.setTypeface(mFont);
            mOk.setTypeface(mFont);
            mNo.setTypeface(mFont);

            if (this.title != null) mTitle.setText(this.title);
            if (this.message != null) mMessage.setText(this.message);

            mOk.setText(R.string.force_update_ok);
            mOk.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After the URL is opened with ACTION_VIEW, the activity is finished, so the
                    // user cannot go on with the old version from this dialog.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    app.startActivity(intent);
                    app.finish();
                    dismiss();
                }
            });

            // The content is sized to the display's pixel width and height so the layout covers
            // the screen.
            setContentView(layout, new ActionBar.LayoutParams(getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels));
        }
    }


    // 버전/다운로드 서버 주소: 시스템 속성 mtsplus.versionServer, mtsplus.downloadServer 가 있으면 그 주소를 쓴다
    private static String versionServer() {
        // The property is read on every call, so a value set after construction still applies to
        // the next request.
        return System.getProperty("mtsplus.versionServer", "http://version.example");
    }

    private static String downloadServer() {
        return System.getProperty("mtsplus.downloadServer", "http://download.example");
    }

    /**
     * 생성자
     *
     * @param app
     */
    public UpdateChecker(CordovaApp app) {
        // Every "down" and "bin" path in this class is built on the app's internal files
        // directory.
        this.app = app;
        this.baseDir = app.getFilesDir().getPath();
        // This built-in version is compared with the stored APP_NO in prepareLibrary and sent to
        // the version server as AppNo.
        this.appVersion = "3.32.0";
    }


    /**
     * 주어진 파일의 CRC32 체크섬을 만든다 (4096블럭 단위로 blocking read 방식임)
     *
     * @param fullPath 파일이름 풀패스경로
     * @return 체크섬 16진수 문자열
     */
    private String fileChecksum(String fullPath) {
        // Any exception while opening or reading is swallowed, so the hex value covers only the
        // bytes read. A missing file gives the CRC of no data, which is "0". The hex has no
        // leading zeros, so 0x0000abcd becomes "abcd".
        CRC32 crc = new CRC32();
        InputStream i = null;
        byte[] b = new byte[4096];
        int r = 0;

        try {
            File f = new File(fullPath);
            i = new FileInputStream(f);

            while ((r = i.read(b)) != -1) {
                crc.update(b, 0, r);
            }
        } catch (Exception e) {
        } finally {
            try {
                if (i != null) i.close();
            } catch (Exception e) {
            }
        }

        return Long.toHexString(crc.getValue());
    }


    /**
     * 마스터 및 조회 리소스 파일이 모두 준비되어있는지 검사한다
     */
    private boolean isDataReady() {
        // Used in the failure paths: when this returns true, the error code is saved and the
        // update goes on with existing data; otherwise an error dialog is shown and the update
        // stops.
        boolean masterAll = new File(this.baseDir + app.getString(R.string.master_path)).exists();
        boolean masterStkOpt = true;
        boolean qryAll = new File(this.baseDir + app.getString(R.string.qry_path)).exists();

        // The stock-option master is required only when code "009" is in the supported set, and
        // also only when the main master exists.
        if (BankCodes.supportedCodes.contains("009")) {
            if (masterAll && new File(this.baseDir + app.getString(R.string.master_stkopt_path)).exists())
                masterStkOpt = true;
            else
                masterStkOpt = false;
        }

        if (masterAll && masterStkOpt && qryAll)
            return true;
        else
            return false;
    }


    /**
     * 주어진 폴더경로가 실제로 폴더인지 확인하고, 없으면 폴더를 만든다
     *
     * @param strPath 폴더경로
     * @return 주어진 폴더경로에 대한 File 개체
     */
    private File ensureDirectory(String strPath) {
        // The result of mkdirs is not checked; the caller gets the File whether or not it now
        // exists.
        File dir = new File(strPath);

        if (!dir.exists())
            dir.mkdirs();

        return dir;
    }


    /**
     * 주어진 InputStream을 닫는다
     *
     * @param c
     */
    public static void closeQuietly(InputStream c) {
        // IOException on close is swallowed so that cleanup in finally blocks never replaces the
        // original exception.
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * 주어진 OutputStream을 닫는다
     *
     * @param c
     */
    public static void closeQuietly(OutputStream c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
            }
        }
    }


    /**
     * 폴더와 그 내부를 전부 삭제한다 (Recursive)
     *
     * @param strPath
     */
    private void deleteRecursive(String strPath) {
        // Deletes depth-first, removing children before their folder, because File.delete removes
        // only empty directories.
        File path = new File(strPath);
        File[] deleteList = path.listFiles();

        if (path.exists()) {
            for (File f : deleteList) {
                if (f.isDirectory())
                    deleteRecursive(f.getAbsolutePath());
                else
                    f.delete();
            }
            path.delete();
        }
    }


    /**
     * 패치 plist 압축파일을 다운로드받는다
     *
     * @param apkVersion 전체앱버전
     * @param patchVersion 패치버전
     */
    public void downloadPlist(String apkVersion, String patchVersion) throws IOException {
        // Dots in the app version are replaced before this call, so apkVersion "3_32_0" and patch
        // "12" request /download/plistzip/3_32_0/12_plist.zip and save it as down/12_plist.zip.
        // Unzip and delete in run() rebuild the same name.
        InputStream in = null;
        FileOutputStream out = null;
        HttpURLConnection conn = null;
        String filePath;
        URL url;

        try {
            url = new URL(versionServer() + "/download/plistzip/" + apkVersion + "/" + patchVersion + "_plist.zip");
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            // The exception carries code 4, but run() only checks its type and reports every
            // HttpRetryException as code 2.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new HttpRetryException("4", 4);

            buffer = new byte[4096];
            in = conn.getInputStream();
            filePath = baseDir + "/down/" + patchVersion + "_plist.zip";
            // The path goes through AppUtils.urlEncode here; run() applies the same encoding when
            // it deletes the zip, and unzipPatch when it opens it, so all three refer to the same
            // file.
            out = new FileOutputStream(new File(AppUtils.urlEncode(filePath)));

            int byteRead = 0;
            while ((byteRead = in.read(buffer)) > 0)
                out.write(buffer, 0, byteRead);
        } finally {
            closeQuietly(in);
            closeQuietly(out);

            if (conn != null) conn.disconnect();
        }
    }


    /**
     * 마스터 데이터를 다운로드받아서 해당 위치에 저장한 뒤, 압축풀고 원본 압축파일은 지운다
     *
     * 마스터 데이터 파일은 upload/master 폴더에 위치하며 파일명은 master.zip(증권사 009는 master_stkopt.zip도)이다
     *
     * @return 성공여부
     */
    public boolean downloadMaster(String masterNo) {
        // The stock-option archive is fetched first with no preference update; master.zip comes
        // last, so MASTER_NO is recorded only after both succeed. On failure, a HttpRetryException
        // message of "2" (non-200 response) or "3" (unzip failure) gives "(Type1-2)" or
        // "(Type1-3)". Any other exception gives "(Type1-1)". Returning true with data ready lets
        // run() continue.
        try {
            if (BankCodes.supportedCodes.contains("009")) {
                downloadFile(masterNo, "master_stkopt.zip", false);
            }
            downloadFile(masterNo, "master.zip", true);
            return true;
        } catch (Exception e) {
            if (isDataReady()) {
                SharedPreferences pref = app.getSharedPreferences("MS_009", Context.MODE_PRIVATE);
                AppUtils.saveErrorCode(this.app, pref, R.string.pref_downMaster);
                return true;
            } else {
                String errorLocation = "(Type1-1)";

                if (e instanceof HttpRetryException)
                    errorLocation = "(Type1-" + e.getMessage() + ")";

                final String detail = errorLocation;

                //앱데이터 다운로드 리소스 다운로드 실패.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new ErrorDialog(app, app, R.string.title_err, R.string.err_downMaster, detail).show();
                    }
                });
            }
        }

        return false;
    }


    /**
     * 마스터 데이터 파일을 다운로드받아서 해당 위치에 저장한 뒤, 압축풀고 원본 압축파일은 지운다
     */
    public void downloadFile(String masterNo, String fileName, boolean shouldUpdateMasterData) throws IOException {
        // The file is saved under down/ with its server name, unpacked into bin/Assets, and then
        // removed.
        final String urlPath = "/upload/master/" + fileName;
        final String newPath = baseDir + "/down/" + fileName;

        InputStream in = null;
        BufferedOutputStream out = null;
        HttpURLConnection conn = null;
        String fileUrl = downloadServer() + urlPath;
        long fileSize = 0;
        URL url;

        try {
            url = new URL(fileUrl);
            conn = (HttpURLConnection) url.openConnection();
            // The read timeout is much longer than in the other requests, since master archives
            // are large downloads.
            conn.setReadTimeout(120 * 1000);     //다운로드 읽기 타임아웃을 120초로 설정한다
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new HttpRetryException("2", 2);

            // A missing Content-Length makes parseLong throw NumberFormatException, which
            // downloadMaster reports as "(Type1-1)".
            fileSize = Long.parseLong(conn.getHeaderField("Content-Length"));
            in = new BufferedInputStream(conn.getInputStream());
            out = new BufferedOutputStream(new FileOutputStream(new File(newPath)));

            final int BUFFER_SIZE = 8192;
            byte[] data = new byte[BUFFER_SIZE];
            int total = 0;
            int count;
            while ((count = in.read(data)) > 0) {
                out.write(data, 0, count);
                total += count;
                // A progress message is sent for every chunk read, with the running total and the
                // size cast to int.
                handler.sendMessage(handler.obtainMessage(FILE_DOWNLOAD_PROGRESS, total, (int) fileSize));
            }
        } finally {
            closeQuietly(in);
            closeQuietly(out);

            if (conn != null) conn.disconnect();
        }

        // Unzipping starts only after the streams are closed in finally, so the archive on disk is
        // complete.
        if (!unzipPatch(newPath, baseDir + "/bin/Assets"))
            throw new HttpRetryException("3", 3);

        // The zip is deleted only after a successful unpack; on failure the exception above leaves
        // it in down/.
        new File(newPath).delete();

        // The hash is taken from the unpacked master.sqlite, so it describes the data now on disk.
        // MASTER_NO uses commit() and the hash uses apply().
        if (shouldUpdateMasterData) {
            SharedPreferences pref = app.getSharedPreferences("MS_009", Context.MODE_PRIVATE);
            pref.edit().putString("MASTER_NO", masterNo).commit();
            pref.edit().putString("MASTER_HASH", fileChecksum(baseDir + "/bin/Assets/master.sqlite")).apply();
        }
    }


    /**
     * 지정된 경로로 압축된 패치를 풀어낸다
     *
     * @param zipPath
     * @param targetPath
     * @return 압축풀기 성공여부
     */
    public boolean unzipPatch(String zipPath, String targetPath) {
        try {
            // Any exception, including a missing zip, becomes false, and the callers turn it into
            // their own error codes.
            Unzipper.unzip(new FileInputStream(AppUtils.urlEncode(zipPath)), targetPath, false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }


    /**
     * 베이스 폴더 경로를 외부에서 획득할 수 있게 한다
     *
     * @return 베이스 폴더 경로
     */
    public String getBaseDir() {
        return this.baseDir;
    }


    /**
     * 서버에서 스토어 URL을 가져온다
     *
     * @return 스토어 URL
     */
    public String fetchStoreUrl() throws IOException {
        // Takes a single read of at most 4096 bytes and returns null when nothing is read. run()
        // then calls trim() on null, and the resulting NullPointerException is reported as a
        // non-HTTP error.
        String result = null;
        HttpURLConnection conn = null;
        InputStream in = null;
        URL url;

        try {
            url = new URL(downloadServer() + "/MtsAppDownload.jsp?appgubun=MTS&secuno=009&store=google");
            conn = (HttpURLConnection) url.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new HttpRetryException("HTTP Exception", 1);

            buffer = new byte[4096];
            in = conn.getInputStream();

            int nread = in.read(buffer);
            if (nread > 0) {
                // Decoded with the platform default charset.
                result = new String(buffer, 0, nread);
            }
        } finally {
            if (in != null) {
                in.close();
            }

            if (conn != null) {
                conn.disconnect();
            }
        }

        return result;
    }


    /**
     * 서버에서 버전정보를 가져온다
     */
    public String fetchVersionInfo(String versionCode, int osGubun, String secuNo, int masterNo) throws IOException {
        // The query sends the app version, the OS code, the firm code and the last patch number;
        // for example, "AppNo=3.32.0&OSgubun=0&secuno=009&verNo=12". The whole body is read into
        // one string.
        HttpURLConnection conn = null;
        InputStream in = null;
        String url = versionServer() + "/VersionControl.do?" +
                "AppNo=" + versionCode + "&" +
                "OSgubun=" + osGubun + "&" +
                "secuno=" + secuNo + "&" +
                "verNo=" + masterNo;
        String result = null;
        URL verCtrlUrl;

        try {
            verCtrlUrl = new URL(url);
            conn = (HttpURLConnection) verCtrlUrl.openConnection();
            conn.setReadTimeout(5000);
            conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.connect();

            // A non-200 response raises HttpRetryException, which run() reports as "(Type1-2)"
            // when the data is not ready.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new HttpRetryException("HTTP Exception", 1);

            StringBuilder sb = new StringBuilder();
            buffer = new byte[4096];
            in = conn.getInputStream();

            int nread;
            while ((nread = in.read(buffer)) > 0)
                sb.append(new String(buffer, 0, nread));

            result = sb.toString();
        } finally {
            if (in != null)
                in.close();

            if (conn != null)
                conn.disconnect();
        }
        return result;
    }


    /**
     * The steps run strictly in order: library, version info, store check, master data, patch
     * download, patch unzip. Any step that returns early skips the rest, and the completion flag
     * is set only through the handler's count messages.
     */
    @Override
    public void run() {
        // 1. 앱의 라이브러리를 최신화한다
        if (!prepareLibrary())
            return;

        int length;
        String data;
        String verCode;
        String strArray[];          // 버전정보와 데이터명, 향후 다른 추가항목 처리를 위한 배열

        /**
         * 2. 서버로부터 버전정보를 가져온다
         */

        try {
            // versionNumber must already be loaded, so prepareLibrary has to run first; it may
            // also reset the number to 0 after an app version change.
            data = this.fetchVersionInfo(this.appVersion, 0, "009", this.versionNumber);
        } catch (Exception e) {
            if (isDataReady()) {
                SharedPreferences pref = app.getSharedPreferences("MS_009", Context.MODE_PRIVATE);
                AppUtils.saveErrorCode(this.app, pref, R.string.pref_downVerList);
                Message msg = handler.obtainMessage(TOTAL_FILE_COUNT, Integer.valueOf(0));
                handler.sendMessage(msg);
            } else {
                // HttpRetryException means the server answered with a non-200 status; anything
                // else, such as a timeout or a connect error, is reported as "(Type1-1)".
                String errorLocation = (e instanceof HttpRetryException) ? "(Type1-2)" : "(Type1-1)";
                final String detail = errorLocation;

                //버전정보 다운로드 오류처리
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new ErrorDialog(app, app, R.string.title_err, R.string.err_downVerList, detail).show();
                    }
                });
            }
            return;
        }


        // An empty body is tolerated when local data is ready. The "unavailable version" reply
        // always ends with "(Type1-4)", even when data is ready.
        if (TextUtils.isEmpty(data) || data.equals(app.getString(R.string.err_unavailableVersionCode))) {
            if (TextUtils.isEmpty(data) && isDataReady()) {
                // - 데이터는 준비가 되어 있고, 서버 응답이 비어있는 경우
                SharedPreferences pref = app.getSharedPreferences("MS_009", Context.MODE_PRIVATE);
                AppUtils.saveErrorCode(this.app, pref, R.string.pref_downVerList);
                Message msg = handler.obtainMessage(TOTAL_FILE_COUNT, Integer.valueOf(0));
                handler.sendMessage(msg);
            } else {
                // - 서버에서 유효하지 않은 버전이라 알려준 경우
                String errorLocation = TextUtils.isEmpty(data) ? "(Type1-3)" : "(Type1-4)";
                final String detail = errorLocation;

                //버전정보 오류처리
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new ErrorDialog(app, app, R.string.title_err, R.string.err_downVerList, detail).show();
                    }
                });
            }
            return;
        }

        /**
         * 3. 서버의 앱 버전과 비교해서 주버전 또는 부버전이 더 높으면 스토어로 이동하게 한다
         *
         * 응답 형식 : '/' 구분자로 버전정보 / 마스터번호 / EverSafe 상태
         *           버전정보는 '|' 구분자로 앱버전|패치1|패치2...
         */

        data = data.trim();
        LOG.d("UpdateChecker", data);
        // Line breaks are removed after trimming, so a body split across lines still parses as one
        // record.
        data = data.replaceAll("\\r", "");
        data = data.replaceAll("\\n", "");

        // For example, "3.32.0|12|13/456" gives splitBySlash ["3.32.0|12|13", "456"] and then
        // verList ["3.32.0", "12", "13"].
        String[] splitBySlash = data.split("[/]");           // [/] - 슬래시 하나만 구분자로 인식한다

        /**
         * splitBySlash[0] : 버전정보
         * splitBySlash[1] : 마스터번호
         * splitBySlash[2] : EverSafe 상태
         */

        String[] verList = splitBySlash[0].split("[|]");    // [|] - 세로선 하나만 구분자로 인식한다

        // Only the first two parts of each version are compared, so at least "major.minor" is
        // expected on both sides.
        String[] nowVersion = appVersion.split("[.]");     // [.] - 도트를 구분자로 인식한다
        String[] serverVersion = verList[0].split("[.]");

        // The optional third field sets the app's emergency flag only when it equals the
        // configured marker string.
        if (splitBySlash.length == 3 && splitBySlash[2].equals(app.getString(R.string.everSafeEmergency)))
            app.eversafeEmergency = true;

        // A higher server major version such as "4.0.0" against "3.32.0" sends the user to the
        // store and skips all patching.
        if (Integer.parseInt(nowVersion[0]) < Integer.parseInt(serverVersion[0])) {
            try {
                this.storeUrl = this.fetchStoreUrl().trim();
                Message msg = handler.obtainMessage(VERSION_UPDATE, String.format("%s_%s", appVersion, verList[0]));
                handler.sendMessage(msg);
            } catch (Exception e) {
                String errorLocation = (e instanceof HttpRetryException) ? "(Type2-2)" : "(Type2-1)";
                final String detail = errorLocation;

                //버전업데이트 항목일 때의 오류처리.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new ErrorDialog(app, app, R.string.title_err, R.string.err_downVerList, detail).show();
                    }
                });
            }
            return;
        } else if (Integer.parseInt(nowVersion[0]) == Integer.parseInt(serverVersion[0]) &&
                Integer.parseInt(nowVersion[1]) < Integer.parseInt(serverVersion[1])) {
            try {
                this.storeUrl = this.fetchStoreUrl().trim();
                Message msg = handler.obtainMessage(VERSION_UPDATE, String.format("%s_%s", appVersion, verList[0]));
                handler.sendMessage(msg);
            } catch (Exception e) {
                String errorLocation = (e instanceof HttpRetryException) ? "(Type2-4)" : "(Type2-3)";
                final String detail = errorLocation;

                //버전업데이트 항목일 때의 오류처리.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new ErrorDialog(app, app, R.string.title_err, R.string.err_downVerList, detail).show();
                    }
                });
            }
            return;
        }

        // 4. 주어진 마스터번호가 로컬 마스터정보의 마스터번호와 다를 경우 마스터파일을 다운로드한다
        if (splitBySlash.length > 1) {
            // 서버에 마스터 번호와 마스터 파일 존재
            handler.sendMessage(handler.obtainMessage(PATCH_UI, PATCH_MSG_2, 0, app.getString(R.string.patch_msg_2)));

            // A master number from the server means the master data may need refreshing, for
            // example after prepareLibrary cleared MASTER_NO when the app version changed.
            SharedPreferences pref = app.getSharedPreferences("MS_009", Context.MODE_PRIVATE);
            String masterNum = AppUtils.getStringSafe(pref, "MASTER_NO", "");
            File masterData = new File(this.baseDir + "/bin/Assets/master.sqlite");
            File masterStkOptData = new File(this.baseDir + "/bin/Assets/master_stkopt.sqlite");

            if (!masterNum.equals(splitBySlash[1])) {
                // - 로컬 마스터번호와 서버 마스터번호가 다를 경우 마스터 다운로드
                if (!downloadMaster(splitBySlash[1])) {
                    return;
                }
            }
            // - 로컬 마스터번호와 서버 마스터번호가 같은 경우 파일유무 체크
            else if (!masterData.exists()) {
                 // 로컬 마스터번호와 서버 마스터번호는 같지만 파일이 없을 경우 다운로드
                 if (!downloadMaster(splitBySlash[1])) {
                    return;
                }
            } else if (BankCodes.supportedCodes.contains("009") && !masterStkOptData.exists()) {
                if (!downloadMaster(splitBySlash[1])) {
                    return;
                }
            }
            //파일도 있을 경우 master.zip 다운로드 하지 않는다.
        }

        /**
         * 5. 주어진 패치정보를 서버에서 준 순서대로 각각 plist.zip파일로 다운로드받는다
         * verList[0]는 앱버전이므로 패치 수는 verList.length - 1 이다.
         */

        //패치버전이 아예 없는 값을 전달받으면, 해당 플로우는 타지 않아야 한다.
        final int PATCH_BEGIN_INDEX = 1;                // 0은 버전명이므로 무시하고 실제 패치버전은 1부터 유효하다.
        // The count is sent even when it is zero, so a list with no patches ends at once through
        // the handler's completion path. For example, verList of length 3 gives 2 patches.
        handler.sendMessage(handler.obtainMessage(TOTAL_FILE_COUNT, verList.length - PATCH_BEGIN_INDEX, 0));
        LOG.d("UpdateChecker", "length : " + (verList.length - PATCH_BEGIN_INDEX));

        // 패치한다는 안내를 보여준다. 수량이 없으면 안내 없이 넘어간다.
        if (verList.length - PATCH_BEGIN_INDEX > 0) {
            handler.sendMessage(handler.obtainMessage(PATCH_UI, PATCH_MSG_3, 0, app.getString(R.string.patch_msg_3)));
        }

        // Patches are downloaded in the order the server listed them, and all downloads finish
        // before any unzip begins.
        for (int i = PATCH_BEGIN_INDEX; i < verList.length; i++) {
            LOG.d("UpdateChecker", verList[i]);
            try {
                downloadPlist(this.appVersion.replace(".", "_"), verList[i]);
            } catch (Exception e) {
                // The detail string is "<download key>_<code>_<patch>", which the handler's -1
                // case splits on underscores.
                String errorCode = (e instanceof HttpRetryException) ? "2" : "1";
                String detail = app.getString(R.string.pref_downPatch) + "_" + errorCode + "_" + verList[i];

                //다운로드 처리 오류
                Message msg = handler.obtainMessage(-1, detail);
                handler.sendMessage(msg);

                // The finally block still sends FILE_DOWNLOAD_DONE after the error message, and
                // then the run ends without unpacking.
                return;
            } finally {
                //파일 하나를 처리하고 나면, UI에 progress를 증가시킨다.
                handler.sendEmptyMessage(FILE_DOWNLOAD_DONE);
            }
        }

        /**
         * 6. 서버로부터 받은 patch버전들을 로컬에 압축을 풀고, 앱의 버전을 최신으로 높인다
         */
        // 패치 준비 안내멘트를 보여준다. 수량이 없으면 안내 없이 넘어간다.
        if (verList.length - PATCH_BEGIN_INDEX > 0) {
            handler.sendMessage(handler.obtainMessage(PATCH_UI, PATCH_MSG_4, 0, app.getString(R.string.patch_msg_4)));
        }

        // Patches are unpacked into bin in list order, so a later patch overwrites files from an
        // earlier one.
        for (int i = PATCH_BEGIN_INDEX; i < verList.length; i++) {
            String zipFile = this.baseDir + "/down/" + verList[i] + "_plist.zip";
            LOG.d("UpdateChecker", zipFile);

            // On failure the -1 message shows "(Type 4-1-<patch>)". break skips the remaining
            // patches, so the unzip count never reaches the total and completion is not signalled.
            if (!unzipPatch(zipFile, this.baseDir + "/bin")) {
                // - unzip 오류는 모두 [-1]로 처리한다
                String detail = app.getString(R.string.pref_unzipPatch) + "_" + verList[i];
                Message msg = handler.obtainMessage(-1, detail);
                handler.sendMessage(msg);
                break;
            }

            // 로컬 앱 버전패치 정보를 갱신한다
            Message msg = handler.obtainMessage(FILE_UNZIP_DONE, Integer.parseInt(verList[i]), 0);
            handler.sendMessage(msg);
            // The zip is removed only after it was unpacked, so a failed unzip leaves it in down/.
            new File(AppUtils.urlEncode(zipFile)).delete();
        }
    }


    /**
     * 업데이트 쓰레드를 시작한다
     */
    public void startUpdate() {
        // A Thread can be started only once; a second call throws IllegalThreadStateException.
        this.start();
    }


    /**
     * 로컬 앱 버전이 현재 앱 버전과 다르면 로컬파일을 다시 만들고 라이브러리를 최신화한다
     *
     * @return 진행가능여부
     */
    public boolean prepareLibrary() {
        // The loaded VERSION_NUMBER and APP_NO decide whether the library is rebuilt; they are
        // refreshed from preferences on each call.
        SharedPreferences pref = app.getSharedPreferences("MS_009", Context.MODE_PRIVATE);
        this.versionNumber = AppUtils.getIntSafe(pref, "VERSION_NUMBER", 0);

        this.appNo = AppUtils.getStringSafe(pref, "APP_NO", "");

        //로컬 앱 버전과 소스코드 내부에 명시된 앱 버전이 같은지 비교한다
        if (!this.appVersion.equals(this.appNo)) {
            // The bin folder holds the unpacked library and patches and is rebuilt whenever the
            // stored app version differs from the built-in one.
            String path = this.baseDir + "/bin";
            final File localDir = new File(path);

            // 로컬 라이브러리가 존재하지 않으면 다운로드 폴더를, 존재하면 기존 폴더를 지운 뒤 폴더를 만들어준다
            try {
                // On a first run, with no bin yet, the down folder is created; otherwise the old
                // bin is wiped. Either way bin is then recreated empty.
                if (!localDir.exists())
                    ensureDirectory(this.baseDir + "/down");
                else
                    deleteRecursive(path);
                ensureDirectory(path);
            } catch (final Exception err) {
                //"폴더생성오류" 관련 오류처리.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        new ErrorDialog(app, app, R.string.title_notice, R.string.err_fileCRUD, err).show();
                    }
                });
                return false;
            }


            // Stage 1 shows the busy indicator while the library is unpacked.
            handler.sendMessage(handler.obtainMessage(PATCH_UI, PATCH_MSG_1, 0, app.getString(R.string.patch_msg_1)));

            // APK에 포함된 라이브러리를 앱 내부 저장소에 풀고 버전정보를 초기화한다
            try {
                LOG.d("UpdateChecker", "libRAS unzip");
                // The asset is read as a zip archive and unpacked into bin.
                Unzipper.unzip(app.getAssets().open("libRAS.so"), path, false);
                // The new app version is recorded, the patch number is reset to 0 and the master
                // number is cleared. As a result, the server lists patches from the start and the
                // master data is downloaded again.
                pref.edit().putString("APP_NO", this.appVersion).commit();
                this.versionNumber = 0;
                pref.edit().putInt("VERSION_NUMBER", this.versionNumber).commit();
                pref.edit().putString("MASTER_NO", "").commit();
            } catch (final Exception err) {
                // If unpacking fails but master and query data already exist, the error code is
                // saved and true lets the update go on; otherwise a dialog is shown and false
                // stops run().
                if (isDataReady()) {
                    AppUtils.saveErrorCode(this.app, pref, R.string.pref_unzipLibRAS);
                    return true;
                } else {
                    //압축을 풀 수 없으면 오류 메시지를 보여주고 진행을 멈춘다.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            new ErrorDialog(app, app, R.string.title_err, R.string.err_unzipLibRAS, err).show();
                        }
                    });
                    return false;
                }
            }
        }

        return true;
    }

}
