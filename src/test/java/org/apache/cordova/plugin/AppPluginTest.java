/*
 * Drives the AppPlugin actions the web page calls, through an AppHost launched in a fresh
 * temporary folder for each test, passing the action name and its JSON array of arguments. exec
 * returns the plugin's immediate answer as a string, and host.poll returns an answer that arrives
 * later, such as after a dialog button or a permission result. Effects are read back from
 * Robolectric shadows: started intents, dialogs, toasts, the vibrator, telephony, notifications
 * and window flags. Answers carry their value after an 's', so tests match on the suffix instead
 * of the whole string.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.media.AudioManager;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.AppHost;
import com.zenvotro.mtsplus.CordovaApp;
import com.zenvotro.mtsplus.security.PermissionActivity;
import com.zenvotro.mtsplus.widget.InWebActivity;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class AppPluginTest {
    /**
     * A new folder per test keeps each AppHost's files apart. The host is closed in tearDown,
     * before the rule removes the folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        host = AppHost.launch(folder.newFolder());
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Every action goes to the plugin registered as AppPlugin.
     */
    private String exec(String action, String args) {
        return host.exec("AppPlugin", action, args);
    }

    /**
     * Takes the oldest started-activity intent off the application shadow's queue, or null when
     * none is left. Each call consumes one start, so calls must follow the order in which
     * activities were started.
     */
    private Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void orientationFollowsThePagesCode() {
        // Code 0 maps to landscape and 9 to reverse portrait.
        exec("setOrientation", "[0]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.app.getRequestedOrientation());
        exec("setOrientation", "[9]");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, host.app.getRequestedOrientation());
    }

    @Test
    public void articleWebViewOpensOverThePageAndCloses() {
        // Four numbers then the URL. The article is whichever WebView in the window is not the
        // host's own page view.
        exec("loadWebView", "[0, 0.1, 1, 0.5, 0, \"https://news.example/a\"]");
        WebView article = null;
        for (WebView view : allWebViews(host.app.getWindow().getDecorView())) {
            if (view != host.webView()) article = view;
        }
        assertEquals("https://news.example/a", shadowOf(article).getLastLoadedUrl());
        exec("nativeGoBack", "[]");
        exec("bringToFront", "[\"1\"]");
        // Going back and bringing the page to front come first; destroyWebView must then detach
        // the article from its parent.
        exec("destroyWebView", "[]");
        assertNull(article.getParent());
    }

    /**
     * Collects WebViews depth-first; a WebView's own children are not searched.
     */
    private static ArrayList<WebView> allWebViews(View view) {
        ArrayList<WebView> found = new ArrayList<>();
        if (view instanceof WebView) found.add((WebView) view);
        else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) found.addAll(allWebViews(group.getChildAt(i)));
        }
        return found;
    }

    @Test
    public void filesAreWrittenUnderTheAppsFilesOnlyAndDeleted() throws Exception {
        File dir = new File(host.app.getFilesDir(), "memo");
        dir.mkdirs();
        // Arguments are content, folder and file name. The folder is resolved under the files
        // directory, where the test created it beforehand.
        exec("writeFile", "[\"첫 줄\", \"memo\", \"a.txt\"]");
        File file = new File(dir, "a.txt");
        assertEquals("첫 줄", new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // A folder of "../.." must not let a file land two levels above the files directory.
        exec("writeFile", "[\"x\", \"../..\", \"escaped.txt\"]");
        assertFalse(new File(host.app.getFilesDir().getParentFile().getParentFile(), "escaped.txt").exists());
        // deleteFile takes the full path rather than a folder and a name.
        exec("deleteFile", "[\"" + file.getPath() + "\"]");
        assertFalse(file.exists());
    }

    @Test
    public void screenShotIsSavedOnceStorageIsGrantedAndRefusedWithout() {
        // Storage is asked for first: the action starts PermissionActivity, and building that
        // activity lets the save go ahead.
        exec("screenShoot", "[\"chart\"]");
        Intent request = nextStarted();
        assertEquals(PermissionActivity.class.getName(), request.getComponent().getClassName());
        Robolectric.buildActivity(PermissionActivity.class, request).setup();
        String saved = host.poll();
        // The file name is the given prefix, an underscore and a 14-digit stamp, under MTS/009.
        assertTrue(saved, saved.matches("(?s).*s/.*/MTS/009/chart_\\d{14}\\.png$"));
        // The path starts after " s": indexOf(" s/") points at the space, so adding 2 lands on the
        // leading '/'.
        assertTrue(new File(saved.substring(saved.indexOf(" s/") + 2)).exists());

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        exec("screenShoot", "[null]");
        PermissionActivity activity = Robolectric.buildActivity(PermissionActivity.class, nextStarted()).setup().get();
        // -1 is PackageManager.PERMISSION_DENIED, given for request code 10. AppHost.idle lets the
        // toast be shown before it is read.
        activity.onRequestPermissionsResult(10, new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {-1});
        AppHost.idle();
        assertEquals(host.app.getString(R.string.permission_screenshot_deniedToast), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void progressDialogsShowAndHideAndThePatchViewGoes() {
        exec("progress", "[1]");
        Dialog plain = ShadowDialog.getLatestDialog();
        assertTrue(plain.isShowing());
        exec("progress", "[0]");
        assertFalse(plain.isShowing());
        exec("NFTFprogress", "[1]");
        Dialog animated = ShadowDialog.getLatestDialog();
        // NFTFprogress shows a second dialog whose layout holds the patchProgBar view.
        assertTrue(animated.findViewById(R.id.patchProgBar) != null && animated.isShowing());
        exec("NFTFprogress", "[0]");
        assertFalse(animated.isShowing());

        // CordovaApp.patchView is a static field that is set once the app is up and cleared by
        // hidePatchView.
        assertTrue(CordovaApp.patchView != null);
        exec("hidePatchView", "[]");
        assertNull(CordovaApp.patchView);
    }

    @Test
    public void textProgressShowsItsTextAndPercentAndHoldsBackTheOtherProgress() throws Exception {
        // The text is given as HTML and shown with its tags removed.
        exec("textProgress", "[1, \"<b>내려받는 중</b>\"]");
        DialogFragment fragment = (DialogFragment) host.app.getFragmentManager().findFragmentByTag("textProgress");
        assertEquals("내려받는 중", ((TextView) fragment.getView().findViewById(R.id.textProgText)).getText().toString());
        exec("setProgProg", "[40]");
        assertEquals(40, ((ProgressBar) fragment.getView().findViewById(R.id.lodingProgBar)).getProgress());
        Dialog latest = ShadowDialog.getLatestDialog();
        // While the text progress is up, a plain progress request opens no new dialog.
        exec("progress", "[1]");
        assertEquals(latest, ShadowDialog.getLatestDialog());
        exec("textProgress", "[0]");
        // Turning the text progress off dismisses the fragment's dialog.
        assertNull(fragment.getDialog());
    }

    @Test
    public void phoneInfoGivesCarrierCodeNameAndNumberWithThePhoneNumbersPermission() {
        TelephonyManager telephony = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperator("45008");
        shadowOf(telephony).setNetworkOperatorName("KT");
        shadowOf(telephony).setLine1Number("01012345678");
        // With the phone numbers permission, the answer ends with the operator name and the line
        // number. Without it, the name is left out too.
        assertTrue(exec("getPhoneInfo", "[]").endsWith("s2/KT/01012345678"));
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(android.Manifest.permission.READ_PHONE_NUMBERS);
        assertFalse(exec("getPhoneInfo", "[]").contains("KT"));
    }

    @Test
    public void intentsToOtherAppsCarryWhatThePageGave() {
        // Arguments are address, subject and body; the intent uses ACTION_SENDTO with a mailto
        // URI.
        exec("sendEmail", "[\"help@bank.example\", \"문의\", \"본문\"]");
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:help@bank.example", mail.getDataString());
        assertEquals("문의", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("본문", mail.getStringExtra(Intent.EXTRA_TEXT));
        exec("sendSMS", "[\"01012345678\", \"안녕\"]");
        Intent sms = nextStarted();
        assertEquals("smsto:01012345678", sms.getDataString());
        assertEquals("안녕", sms.getStringExtra("sms_body"));
        // Robolectric resolves every intent until checkActivities(true) is set, so the app link is
        // started directly here.
        exec("goDeepLink", "[\"app://open\", \"https://alt.example\"]");
        assertEquals("app://open", nextStarted().getDataString());
        exec("openPDFApp", "[\"https://docs.example/a.pdf\"]");
        assertEquals("https://docs.example/a.pdf", nextStarted().getDataString());
        // The package is not installed, so the market URL given as the second argument is started
        // instead.
        exec("callApp", "[\"not.installed.app\", \"market://details?id=not.installed.app\"]");
        assertEquals("market://details?id=not.installed.app", nextStarted().getDataString());
        exec("enableApp", "[false]");
        assertFalse(host.webView().isEnabled());
        // With "Close", opening the URL also finishes the app activity.
        exec("goUrl", "[\"https://www.example\", \"Close\"]");
        assertEquals("https://www.example", nextStarted().getDataString());
        assertTrue(host.app.isFinishing());
    }

    @Test
    public void callApplicationOpensTheDefaultPageAndEnds() {
        // With "undefined", the default page address is opened and the app finishes.
        exec("callApplication", "[\"undefined\"]");
        assertEquals("http://mobile.example/webmts/l.htm", nextStarted().getDataString());
        assertTrue(host.app.isFinishing());
    }

    @Test
    public void linksThatNoAppTakesFallBackOrFail() {
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser.example";
        browser.activityInfo.name = "Browser";
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://alt.example")), browser);
        // The app link has no handler, so the second argument is opened instead.
        exec("goDeepLink", "[\"app://open\", \"https://alt.example\"]");
        assertEquals("https://alt.example", nextStarted().getDataString());
        // No app takes this link, so a toast appears and the answer reports failure, ending with
        // "Invalid action" after the 's'.
        String answer = exec("goUrl", "[\"kakaolink://send\"]");
        assertEquals("카카오톡이 설치되어 있지 않습니다.", ShadowToast.getTextOfLatestToast());
        assertTrue(answer, answer.contains(" F07 ") && answer.endsWith("sInvalid action"));
    }

    @Test
    public void appAlertAnswersWithTheButtonPressed() {
        // Arguments are title, message and a button array. With two buttons, the first labels OK
        // and the second labels No.
        exec("appAlert", "[\"알림\", \"계속할까요?\", [\"예\", \"아니오\"]]");
        Dialog alert = ShadowDialog.getLatestDialog();
        assertEquals("계속할까요?", ((TextView) alert.findViewById(R.id.alert_message)).getText().toString());
        TextView no = alert.findViewById(R.id.alert_btn_no);
        assertEquals("아니오", no.getText().toString());
        assertEquals("예", ((TextView) alert.findViewById(R.id.alert_btn_ok)).getText().toString());
        no.performClick();
        // Pressing No answers n0, while the one-button alert's OK answers n1.
        assertTrue(host.poll().endsWith("n0"));
        exec("appAlert", "[\"알림\", \"확인\", [\"닫기\"]]");
        ShadowDialog.getLatestDialog().findViewById(R.id.alert_btn_ok).performClick();
        assertTrue(host.poll().endsWith("n1"));

        // closeAppAlert asks to confirm quitting, and its positive button finishes the app.
        // waitFor polls for that because finishing may happen after the click returns.
        exec("closeAppAlert", "[null]");
        AlertDialog close = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("앱을 종료하시겠습니까?", shadowOf(close).getMessage().toString());
        close.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(host.app::isFinishing);
    }

    @Test
    public void addLogAppendsToTodaysLogFile() throws Exception {
        exec("addLog", "[\"first\"]");
        exec("addLog", "[\"second\"]");
        // Each line is followed by CRLF in files/android/<yyyy_MM_dd>_log.txt, named by the
        // current date.
        File log = new File(host.app.getFilesDir(), "android/" + new SimpleDateFormat("yyyy_MM_dd").format(new Date()) + "_log.txt");
        assertEquals("first\r\nsecond\r\n", new String(Files.readAllBytes(log.toPath()), "UTF-8"));
    }

    @Test
    public void beepAndVibrationFollowTheRingerMode() {
        AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) host.app.getSystemService(Context.VIBRATOR_SERVICE));
        // In silent mode, neither vibrator nor beepnvib vibrates.
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        exec("vibrator", "[]");
        exec("beepnvib", "[]");
        assertFalse(vibrator.isVibrating());
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // In vibrate mode, beep turns into a 300 ms vibration.
        exec("beep", "[]");
        assertEquals(300, vibrator.getMilliseconds());
        audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        // In normal mode, after the reset, beep does not vibrate but vibrator still gives 300 ms.
        vibrator.reset();
        exec("beep", "[]");
        assertFalse(vibrator.isVibrating());
        exec("vibrator", "[]");
        assertEquals(300, vibrator.getMilliseconds());
    }

    @Test
    public void preferencesAreStoredReadClearedAndApplied() {
        // ATCLS_ONOFF set to OFF makes applyPref clear FLAG_KEEP_SCREEN_ON.
        exec("setPref", "[\"ATCLS_ONOFF\", \"OFF\"]");
        assertTrue(exec("getPref", "[\"ATCLS_ONOFF\"]").endsWith("sOFF"));
        exec("applyPref", "[]");
        int flags = host.app.getWindow().getAttributes().flags;
        assertEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        exec("clearPref", "[\"ATCLS_ONOFF\"]");
        // After clearPref the value is empty and the answer ends in " s". applyPref then sets the
        // flag again, so a missing value acts like on.
        assertTrue(exec("getPref", "[\"ATCLS_ONOFF\"]").endsWith(" s"));
        exec("applyPref", "[]");
        flags = host.app.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    @Test
    public void systemInfoNamesTheAppAndDevice() {
        String info = exec("getSystemInfo", "[]");
        // One JSON array holds code 009, the package, the model, version 1.0 and the app name, in
        // that order.
        assertTrue(info, info.contains("[\"009\",\"com.hygood.mtsplus\",\"" + android.os.Build.MODEL + "\",\"1.0\",\"MTS Plus\""));
        assertTrue(exec("getAppName", "[]").endsWith("sMTS Plus"));
        assertTrue(exec("getVersion", "[]").endsWith("s1.0"));
        assertTrue(exec("getModelName", "[]").endsWith("s" + android.os.Build.MODEL));
        assertTrue(exec("getAppId", "[]").endsWith("scom.hygood.mtsplus"));
    }

    @Test
    public void urlWebViewLoadsThePageAndHandsAppLinksOn() {
        exec("goUrlWebView", "[\"https://event.example/\"]");
        Intent intent = nextStarted();
        assertEquals(InWebActivity.class.getName(), intent.getComponent().getClassName());
        InWebActivity activity = Robolectric.buildActivity(InWebActivity.class, intent).setup().get();
        WebView web = activity.findViewById(R.id.webview);
        assertEquals("https://event.example/", shadowOf(web).getLastLoadedUrl());
        // The client takes an app-scheme link (it returns true) and starts it as a view intent.
        // That intent reorders the existing activity to the front and clears the activities above
        // it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "zenvotro://goPage?id=1"));
        Intent link = nextStarted();
        assertEquals("zenvotro://goPage?id=1", link.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_CLEAR_TOP, link.getFlags());

        // Started with no URL, the activity finishes at once with a toast.
        Activity empty = Robolectric.buildActivity(InWebActivity.class, new Intent(host.app, InWebActivity.class)).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals("유효하지 않은 URL입니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationIsPostedOnTheAppsChannel() {
        exec("showNotification", "[\"체결되었습니다\"]");
        NotificationManager manager = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is posted with id 111 and the given text, on a channel that exists in
        // the manager.
        Notification notification = shadowOf(manager).getNotification(111);
        assertEquals("체결되었습니다", notification.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(manager.getNotificationChannel(notification.getChannelId()) != null);
    }

    @Test
    public void voiceSearchSendsWhatWasSaidOrFalseAndNeedsARecognizer() {
        exec("voice", "[]");
        Intent speech = shadowOf(host.app).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        ArrayList<String> said = new ArrayList<>();
        said.add("삼성's");
        // The first spoken result is passed to the page with its apostrophe escaped inside the
        // single-quoted JS string.
        shadowOf(host.app).receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, said));
        assertTrue(host.poll().contains("VRManager.recognitionWorkDone('삼성\\'s')"));
        exec("voice", "[]");
        // A canceled result passes false.
        shadowOf(host.app).receiveResult(shadowOf(host.app).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(host.poll().contains("VRManager.recognitionWorkDone(false)"));
        // With no recognizer resolvable, voice shows a toast instead of starting anything.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        exec("voice", "[]");
        assertEquals("음성 검색을 지원하지 않는 기기입니다.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fdsRecordAndDeviceIdComeFromDeviceInfo() {
        // ANDROID_ID is set in secure settings; both the device id answer and the full record must
        // contain it.
        android.provider.Settings.Secure.putString(host.app.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        String id = exec("getFDSDeviceID", "[]");
        assertTrue(id, id.contains(" sa1b2c3d4e5f60718"));
        String record = exec("getFDSinfoAll", "[]");
        assertTrue(record, record.contains("a1b2c3d4e5f60718"));
    }

    @Test
    public void savedStateIsKeptForThePage() {
        // The page's string is stored as given and returned unchanged.
        exec("setSaveInstanceState", "[\"{\\\"tab\\\":2}\"]");
        assertTrue(exec("getSaveInstanceState", "[]").endsWith("s{\"tab\":2}"));
    }
}
