/*
 * Runs the start activity end to end through AppHost, which holds the activity, its controller and
 * a server whose answers each test can change: app version, everSafeState, or closing it outright.
 * A start passes the privilege dialog and then the permission request before the update runs;
 * startGranted answers both with yes. Each test then waits either for a loaded URL or for one of
 * the app's alert dialogs. Update results are read from the app's files/bin folder and the MS_009
 * preferences. A fresh root and host are made before each test, and the host is closed after it.
 */
package com.zenvotro.mtsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.support.ErrorDialog;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Folder given to AppHost, into which patch() writes.
     */
    private File root;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        root = folder.newFolder("update-root");
        host = new AppHost(root);
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Writes one text file as patch number no, e.g. patch(1, "patch.txt", "patch 1") makes
     * root/3_32_0/1/patch.txt, which the first test then finds as files/bin/patch.txt with
     * VERSION_NUMBER 1.
     */
    private void patch(int no, String name, String text) throws Exception {
        File file = new File(root, "3_32_0/" + no + "/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
    }

    /**
     * Answers the two gates in the order they appear; the activity returned is host.app at that
     * moment, and a later host.start() replaces it.
     */
    private CordovaApp startGranted() {
        host.start();
        host.answerPrivilegeDialog(true);
        host.answerPermissions(true);
        return host.app;
    }

    private void waitForPage() {
        AppHost.waitFor(() -> host.loadedUrl() != null);
    }

    /** the last of this app's alert dialogs (error, update) shown, once one shows */
    private Dialog latestAlert() {
        // A one-slot array because the lambda cannot assign a local; the loop overwrites it, so
        // the last matching dialog in shown order wins, and waitFor polls until there is one.
        Dialog[] found = new Dialog[1];
        AppHost.waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (ownedByTheApp(dialog) && dialog.findViewById(R.id.alert_message) != null) {
                    found[0] = dialog;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** a dialog of this test's app, not one a previous test's update thread put up late */
    private boolean ownedByTheApp(Dialog dialog) {
        Context context = dialog.getContext();
        // Unwraps wrappers such as a theme wrapper around the activity until it reaches this
        // test's activity or a context that wraps nothing.
        while (context instanceof ContextWrapper && context != host.app) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        return context == host.app;
    }

    private String latestDialogText() {
        return ((TextView) latestAlert().findViewById(R.id.alert_message)).getText().toString();
    }

    @Test
    public void firstStartUnzipsTheWebAppAppliesThePatchAndLoadsIndex() throws Exception {
        patch(1, "patch.txt", "patch 1");
        CordovaApp app = startGranted();
        waitForPage();

        File bin = new File(app.getFilesDir(), "bin");
        assertTrue(new File(bin, "index.html").exists());
        assertTrue(new File(bin, "cordova.js").exists());
        assertEquals("patch 1", new String(Files.readAllBytes(new File(bin, "patch.txt").toPath()), "UTF-8"));
        assertEquals(1, app.getSharedPreferences("MS_009", Context.MODE_PRIVATE).getInt("VERSION_NUMBER", 0));
        // The page is bin/index.html as a file URL with a density parameter, whose value is not
        // checked.
        assertTrue(host.loadedUrl(), host.loadedUrl().startsWith("file://" + bin.getPath() + "/index.html?density="));
        // patchView is static, so it is read off the class; 100 means the progress text finished.
        assertEquals("100", ((TextView) CordovaApp.patchView.findViewById(R.id.prgPer)).getText().toString());
    }

    @Test
    public void laterStartSkipsThePrivilegeDialogOnceGranted() {
        // An empty patch folder lets the start load the page without any patch.
        new File(root, "3_32_0").mkdirs();
        startGranted();
        waitForPage();
        // Ends the first activity fully, so host.start() makes a new one; no textProgress fragment
        // must show before the permissions are answered.
        host.controller.pause().stop().destroy();

        host.start();
        assertNull(host.app.getFragmentManager().findFragmentByTag("textProgress"));
        host.answerPermissions(true);
        waitForPage();
    }

    @Test
    public void deniedPermissionEndsTheActivity() {
        host.start();
        host.answerPrivilegeDialog(true);
        host.answerPermissions(false);
        assertTrue(host.app.isFinishing());
        assertNull(host.loadedUrl());
    }

    @Test
    public void cancelOnThePrivilegeDialogEndsTheActivity() {
        host.start();
        host.answerPrivilegeDialog(false);
        assertTrue(host.app.isFinishing());
    }

    @Test
    public void newerAppVersionShowsTheForceUpdateDialogWhichOpensTheStore() {
        // A server version above the 3_32_0 the patches are filed under.
        host.server.appVersion = "3.33.0";
        startGranted();
        Dialog dialog = latestAlert();
        assertEquals(host.app.getString(R.string.force_update_title),
                ((TextView) dialog.findViewById(R.id.alert_title)).getText().toString());

        // Clears earlier started activities so the one read next is the intent the OK button
        // fires, whose data must be storeUrl.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dialog.findViewById(R.id.alert_btn_ok).performClick();
        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Uri.parse(host.server.storeUrl), store.getData());
        assertTrue(host.app.isFinishing());
        assertNull(host.loadedUrl());
    }

    @Test
    public void updateErrorsShowTheErrorDialogWithTheirType() throws Exception {
        // no patches known for this app version: the server answers the unavailable-version code
        startGranted();
        // Only the trailing type code is compared, not the message before it.
        assertTrue(latestDialogText().endsWith("(Type1-4)"));
        assertTrue(latestAlert() instanceof ErrorDialog);
        assertNull(host.loadedUrl());
    }

    @Test
    public void unreachableServerShowsTheErrorDialog() {
        // With the server closed before the start, the error carries a different type code than
        // the unavailable-version answer.
        host.server.close();
        startGranted();
        assertTrue(latestDialogText().endsWith("(Type1-1)"));
    }

    @Test
    public void missingPatchZipShowsThePatchError() throws Exception {
        // Patch folder 2 exists but holds no file, so the start ends on the patch error without a
        // page.
        new File(root, "3_32_0/2").mkdirs();
        startGranted();
        assertTrue(latestDialogText().endsWith("(Type 3-2-2)"));
        assertNull(host.loadedUrl());
    }

    @Test
    public void everSafeEmergencyAnswerSkipsItsInitAndStillLoads() throws Exception {
        // Master 7 with two database files; even with the EMERGENCY answer, MASTER_NO 7 is stored
        // and master_stkopt.sqlite reaches bin/Assets.
        File master = new File(root, "master/7");
        master.mkdirs();
        Files.write(new File(master, "master.sqlite").toPath(), new byte[] {1, 2, 3});
        Files.write(new File(master, "master_stkopt.sqlite").toPath(), new byte[] {4, 5});
        patch(1, "patch.txt", "patch 1");
        host.server.everSafeState = "EMERGENCY";
        CordovaApp app = startGranted();
        waitForPage();

        assertTrue(app.isEversafeEmergency());
        assertEquals("7", app.getSharedPreferences("MS_009", Context.MODE_PRIVATE).getString("MASTER_NO", ""));
        assertTrue(new File(app.getFilesDir(), "bin/Assets/master_stkopt.sqlite").exists());
    }

    @Test
    public void deepLinksAreStoredAndLoginResultsSentToThePage() throws Exception {
        patch(1, "patch.txt", "patch 1");
        // The code value of a deep link used to start is stored as PREF_NAVERCODE before any
        // bridge is open.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("koscomli://search?code=005930")));
        host.answerPrivilegeDialog(true);
        host.answerPermissions(true);
        waitForPage();
        assertEquals("005930", host.app.getSharedPreferences("MS_009", Context.MODE_PRIVATE).getString("PREF_NAVERCODE", ""));

        // Later links arrive as new intents to the running activity; the bridge is opened first so
        // that messages to the page can be polled.
        host.openBridge();
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("koscomli://search?code=000660")));
        assertEquals("000660", host.app.getSharedPreferences("MS_009", Context.MODE_PRIVATE).getString("PREF_NAVERCODE", ""));
        host.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("koscomli://login?div=k&code=it's")));
        // The apostrophe in it's must arrive escaped as \' inside the single-quoted script
        // argument.
        assertTrue(host.poll().contains("SNSManager.loginResult('k','it\\'s')"));
    }

    @Test
    public void keyboardShowAndHideAreSentToThePage() throws Exception {
        patch(1, "patch.txt", "patch 1");
        startGranted();
        waitForPage();
        host.openBridge();
        // The first dispatch runs at the original size; growing the root by 800 pixels must give
        // the show message, and restoring it the hide message, each polled right after its layout.
        View root = host.webView().getRootView();
        int width = root.getWidth();
        int height = root.getHeight();
        host.webView().getViewTreeObserver().dispatchOnGlobalLayout();
        root.layout(0, 0, width, height + 800);
        host.webView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(host.poll().contains("KeyboardManager.onKeyBoardShow("));
        root.layout(0, 0, width, height);
        host.webView().getViewTreeObserver().dispatchOnGlobalLayout();
        assertTrue(host.poll().contains("KeyboardManager.onKeyBoardHide();"));
    }

    @Test
    public void screenIsSecuredWhileInTheBackground() {
        startGranted();
        // FLAG_SECURE is on while paused and off again after resume.
        host.controller.pause();
        assertTrue((host.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        host.controller.resume();
        assertFalse((host.app.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void pageStateSurvivesSaveAndRestore() {
        startGranted();
        // The second start makes a new activity, and its data is cleared so the value asserted can
        // come only from the saved Bundle.
        host.app.setSavedStateData("page=3");
        Bundle saved = new Bundle();
        host.controller.saveInstanceState(saved);
        host.start();
        host.controller.get().setSavedStateData(null);
        host.controller.restoreInstanceState(saved);
        assertEquals("page=3", host.controller.get().getSavedStateData());
    }
}
