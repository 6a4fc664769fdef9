/*
 * Hosts a Cordova web app in one activity and holds back its start until a runtime-permission flow
 * and an update screen have finished. onCreate fetches an advertising id in the background, and
 * its callback stores a dash-free device id and calls checkPermission. checkPermission either
 * shows PrivilegeDialogFragment or goes straight to requestPermissions, and a grant leads to
 * initWebView. initWebView builds the patch overlay and progress views, sets up the WebView client
 * and keyboard listener, starts UpdateChecker and the integrity monitor, and saves deep-link
 * parameters to preferences. When the update reports completion through setPatchCompleted, loadApp
 * loads index.html from the downloaded root once. Static fields share the activity, context, patch
 * view and progress dialog with other classes.
 */
package com.zenvotro.mtsplus;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ClientCertRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dinuscxj.progressbar.CircleProgressBar;
import com.hygood.mtsplus.R;
import com.melnorel.deviceauth.zenvotro.DeviceInfo;
import com.zenvotro.mtsplus.fold.FoldLayoutHelper;
import com.zenvotro.mtsplus.security.AdvertisingIdTask;
import com.zenvotro.mtsplus.security.DeviceIntegrityMonitor;
import com.zenvotro.mtsplus.security.MyPassBridge;
import com.zenvotro.mtsplus.security.PermissionHelper;
import com.zenvotro.mtsplus.socket.UpdateChecker;
import com.zenvotro.mtsplus.support.Callback;
import com.zenvotro.mtsplus.support.PermissionPrefs;
import com.zenvotro.mtsplus.support.PrefStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import app.cert.CertManager;
import kr.co.zalvevik.eversafe.EversafeHelper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.LOG;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.apache.cordova.plugin.fcm.FCMPlugin;
import org.apache.cordova.plugin.fcm.GAManager;

public class CordovaApp extends CordovaActivity {
  /**
   * Set true when the user accepts the privilege dialog and false once permissions are granted;
   * while true, onWindowFocusChanged leaves appExiting untouched.
   */
  public static boolean permissionRequestActive = false;
  /**
   * Set true by the privilege dialog's cancel button and by the first focus change that happens
   * with no permission request active; onDestroy resets it to false.
   */
  public static boolean appExiting = false;
  private static String logTag = "chiron-" + CordovaApp.class.getSimpleName();
  private final List<Pair<ClientCertRequest, String>> queue = new ArrayList<Pair<ClientCertRequest, String>>();
  public RelativeLayout progressLayout = null;
  private UpdateChecker configLoader = null;
  private DeviceIntegrityMonitor securityMonitor = null;
  private PatchProgressBar progressBar = null;
  private ProgressBar tempProgressBar = null;
  private TextView progressPercentText = null;
  private TextView infoText = null;
  /**
   * Stays null until initWebView runs, and loadApp and the keyboard listener dereference it, so
   * both depend on permissions having been granted first.
   */
  public WebView webView = null;
  public boolean eversafeEmergency = false;
  private Timer timer = null;
  private String appRootPath = null;
  private String savedStateData = null;
  public String deviceUuid = "";
  private PermissionHelper permissionManager;
  private FoldLayoutHelper foldManager;
  /**
   * Guards setPatchCompleted so that loadApp(true) runs at most once per activity instance,
   * however many times completion is reported.
   */
  private boolean patchCompleted = false;

  /**
   * True only above API 25 (N_MR1); onPause and onResume toggle FLAG_SECURE only when it is set.
   */
  private Boolean highApiLevel = false;

  GAManager analytics;

  /**
   * Assigned in onCreate; the static progress-dialog helpers and the permission callbacks go
   * through it, so they need onCreate to have run.
   */
  public static CordovaActivity activityInstance = null;
  public static Context appContext = null;
  public static RelativeLayout patchView = null;
  /**
   * Holds at most one dialog at a time: the show methods create one only when this is null, and
   * dismissProgress clears it so that a later show can create a new one.
   */
  private static PatchProgressDialog progressDialog = null;


  /* to manage the CERT module (MyPass) */
  public MyPassBridge sessionManager;

  // get saved state data
  public String getSavedStateData() {
    return savedStateData;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // foldManager is created in onCreate, so this forwarding relies on onCreate having completed.
    foldManager.onConfigurationChanged(newConfig);
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Registration here is paired with unregistration in onStop, so the fold callback is active
    // only while the activity is started.
    foldManager.registerCallback();
  }

  @Override
  protected void onStop() {
    foldManager.unregisterCallback();
    super.onStop();
  }

  /*
   * CreateActivity -> [restoreState] -> onStart -> onResume -> ... -> onPause ->
   * onResume -> ... -> onPause [backgrounding] -> onStop -> (other application
   * onforegrounding) -> (onNewIntent) -> onRestart -> onStart -> [restoreState]
   * -> onResume
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // init() builds Cordova's appView, and the FoldLayoutHelper on the next line reads
    // appView.getView(), so it has to come after this call.
    super.init();
    activityInstance = this;
    foldManager = new FoldLayoutHelper(this, appView.getView());
    sessionManager = new MyPassBridge(this);
    // for the secure flag in onPause/onResume
    int currentapiVersion = android.os.Build.VERSION.SDK_INT;
    // N_MR1 is API 25, so the secure-flag toggling applies from API 26 upward.
    if (currentapiVersion > android.os.Build.VERSION_CODES.N_MR1) {
      highApiLevel = true;
    }
    // start ad-id task
    new AdvertisingIdTask(this, new Callback() {
      @Override
      public void invoke(Object... params) {
        // A null id becomes the empty string; otherwise dashes are stripped, e.g. "ab-cd-12"
        // becomes "abcd12". The permission manager is created only here, so requestPermissions
        // can't run before this callback fires.
        deviceUuid = params[0] == null ? "" : ((String) params[0]).replaceAll("-", "");
        // Cordova Activity permission request
        permissionManager = new PermissionHelper(activityInstance);
        checkPermission();
      }
    }).execute2();
  }

  // get the font-size scale for the android device
  private float getScaledDensity() {
    // Divides densityDpi by the ratio of the screen width to a 640-pixel reference; e.g. a width
    // of 1080 gives 1.6875, and with densityDpi 420 the result is about 248.89.
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    System.out.println("display width : " + display.getWidth());
    float scaleWidth = display.getWidth() / 640f;
    return metrics.densityDpi / scaleWidth;
  }

  // get the screen scale for android device
  private float getWidthScale() {
    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    // Ratio of the display width to 640 pixels, e.g. 1280 pixels gives 2.0; the keyboard listener
    // uses it to turn pixel heights into 640-wide units for the script.
    return display.getWidth() / 640f;
  }

  public static void dismissProgress() {
    // Does nothing when there is no dialog. A dialog that exists but isn't showing keeps its
    // reference, so showProgress won't create a new one.
    if (progressDialog != null && progressDialog.isShowing()) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  @Override
  public void onDestroy() {
    // The exit flag is cleared before Cordova teardown, and the Eversafe instance is destroyed
    // only after super.onDestroy has returned.
    appExiting = false;
    super.onDestroy();

    EversafeHelper.getInstance().destroy();
  }

  /**
   * Full-screen panel dialog for progress. A styleId of 2 picks the animated layout, and any other
   * value, including the default of 1, picks the plain progress layout.
   */
  private static class PatchProgressDialog extends AlertDialog {

    private int styleId = 1;

    protected PatchProgressDialog(Context context) {
      super(context, android.R.style.Theme_DeviceDefault_Light_Panel);
    }

    protected PatchProgressDialog(Context context, int styleId) {
      super(context, android.R.style.Theme_DeviceDefault_Light_Panel);
      this.styleId = styleId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      View view;

      if (styleId != 2) {

        view = View.inflate(getContext(), R.layout.dialog_progress, null);
      } else {

        view = View.inflate(getContext(), R.layout.nftf_dialog_progress, null);
        ImageView pb = (ImageView) view.findViewById(R.id.patchProgBar);
        // The image's drawable must be an AnimationDrawable or this cast throws; it is started so
        // that the frames play.
        AnimationDrawable animation = (AnimationDrawable) pb.getDrawable();
        animation.start();
      }
      // Sizes the content to the full display width and height in pixels, so the dialog covers the
      // screen.
      this.setContentView(view, new ActionBar.LayoutParams(getContext().getResources().getDisplayMetrics().widthPixels, getContext().getResources().getDisplayMetrics().heightPixels));
    }
  }

  public static void showProgress() {
    if (progressDialog == null) {
      // Uses the static activityInstance as the context, so it has to be called after onCreate.
      // Being non-cancelable, the dialog can't be closed with back and stays up until
      // dismissProgress.
      progressDialog = new PatchProgressDialog(CordovaApp.activityInstance);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }

  public static void showProgressStyled(int style) {
    if (progressDialog == null) {
      // If a dialog already exists, the call does nothing, so the requested style is ignored until
      // that dialog is dismissed.
      progressDialog = new PatchProgressDialog(CordovaApp.activityInstance, style);
      progressDialog.setCancelable(false);
      progressDialog.show();
    }
  }

  /**
   * Detects the soft keyboard by comparing the root view height with the visible window frame on
   * every global layout pass.
   */
  private void addKeyboardListener() {
    webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      private int previousOffset = 0;
      private int baseOffset = -1;
      private Rect r = new Rect();

      @Override
      public void onGlobalLayout() {
        webView.getWindowVisibleDisplayFrame(r);

        int screenHeight = webView.getRootView().getHeight();
        final int visibleHeight = r.height();
        int heightDiff = screenHeight - visibleHeight;

        // The first pass records the difference caused by the system bars as the baseline, so that
        // later only the amount above it counts as keyboard height.
        if (baseOffset == -1) {
          baseOffset = heightDiff;
          previousOffset = heightDiff;
        }

        // Reports to the script only when the difference changes, so repeated layouts with the
        // same frame don't send duplicate events.
        if (heightDiff != previousOffset) {

          final float wd = getWidthScale();
          // Example: root 2400, visible 1400, baseline 100, width 1080 (scale 1.6875); a
          // difference of 1000 is above the baseline, so the script receives
          // onKeyBoardShow(829.63, 533.33).
          if (heightDiff > baseOffset) {
            appView.sendJavascript("KeyboardManager.onKeyBoardShow(" + (visibleHeight / wd) + "," + ((heightDiff - baseOffset) / wd) + ");");
          } else {
            appView.sendJavascript("KeyboardManager.onKeyBoardHide();");
          }

          previousOffset = heightDiff;
        }
      }
    });
  }

  private String buildIndexUrl() {
    // Relies on appRootPath, which initConfig sets; %f writes the density with six decimal places
    // after "?density=".
    return String.format("%s/index.html?density=%f", "file://" + appRootPath + "/bin", getScaledDensity());
  }

  /**
   * A ProgressBar subclass that only routes setProgress to the horizontal or circular bar inside
   * the static patchView, so it must be built after patchView is inflated.
   */
  public static class PatchProgressBar extends ProgressBar {

    private ProgressBar horizontalBar = null;
    private CircleProgressBar circleBar = null;

    public PatchProgressBar(Context context) {
      super(context);
      horizontalBar = (ProgressBar) patchView.findViewById(R.id.hPrgBar);
      circleBar = (CircleProgressBar) patchView.findViewById(R.id.cPrgBar);
    }

    @Override
    public void setProgress(int progress) {
      // The horizontal bar is used when either bank code equals "009" and the bar exists; every
      // other case falls back to the circular bar, if present.
      if ("009".equals(BankCodes.Bank.BK.code) || "009".equals(BankCodes.Bank.CHK.code)) {
        if (horizontalBar != null) {
          horizontalBar.setProgress(progress);
          return;
        }
      }
      if (circleBar != null) {
        circleBar.setProgress(progress);
      }
    }
  }

  public void loadApp(boolean init) {
    // Cancels any previously scheduled timer before the web app is loaded.
    if (timer != null) {
      timer.cancel();
    }

    // eversafe init
    if (!eversafeEmergency) {
      Map<String, Object> options = new HashMap<String, Object>();
      options.put("connectTimeout", 5000);
      options.put("readTimeout", 10000);
      options.put("autoLaunch", true);
      options.put("autoStart", true);
      EversafeHelper.getInstance().setBackgroundMaintenanceSec(180);
      EversafeHelper.getInstance().initialize("https://api.eversafe.co.kr:443/eversafe", "YOUR_EVERSAFE_APP_ID", options);
    }

    // long-click은 입력 필드에서만 허용
    webView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View view) {
        // Returning true consumes the long-click and blocks the default selection behaviour; on
        // editable text it returns false so the long-click proceeds.
        return ((WebView) view).getHitTestResult().getType() != WebView.HitTestResult.EDIT_TEXT_TYPE;
      }
    });

    // 캐쉬를 초기화해야만 수정된 웹앱이 실행된다. 그렇지 않으면 이전 웹캐쉬를 가져와서 반영이 안된다.
    if (init) {
      // The only caller, setPatchCompleted, always passes true, so the cache is cleared on every
      // load.
      webView.clearCache(true);
    }

    WebSettings webSettings = webView.getSettings();
    webSettings.setUseWideViewPort(true);
    webSettings.setTextSize(WebSettings.TextSize.NORMAL);
    webSettings.setAllowContentAccess(true);
    webSettings.setAllowFileAccess(true);

    loadUrl(buildIndexUrl());
  }

  // called by UpdateChecker when the update has ended: the web app is loaded once
  public void setPatchCompleted(boolean completed) {
    // Example: the first call with true loads the app; later calls with true, and any call with
    // false, do nothing.
    if (completed && !patchCompleted) {
      patchCompleted = true;
      loadApp(true);
    }
  }

  /**
   * These four setters dereference views that initWebView creates, so calling them earlier throws
   * a NullPointerException.
   */
  public final void setIndicatorVisibility(int visibility) {
    tempProgressBar.setVisibility(visibility);
  }

  public final void setProgressBarVisibility(int visibility) {
    progressLayout.setVisibility(visibility);
  }

  public final void setPatchMessage(String info) {
    infoText.setText(info);
  }

  public final void setPatchProgress(int progress) {
    // Shows the number as text, e.g. 42 as "42", and passes it to PatchProgressBar, which picks
    // the visible bar.
    progressPercentText.setText("" + progress);
    progressBar.setProgress(progress);
  }

  /**
   * Kept between checkPermission calls so the same fragment instance is shown again.
   */
  private PrivilegeDialogFragment privilegeDialog;

  /**
   * Pre-permission explanation screen: OK marks a request as active, stores the acceptance and
   * asks for the permissions, while Cancel closes the activity.
   */
  public static class PrivilegeDialogFragment extends DialogFragment {
    CordovaApp owner;

    public static PrivilegeDialogFragment newInstance() {
      return new PrivilegeDialogFragment();
    }

    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);
      // The cast assumes the host activity is always a CordovaApp.
      owner = (CordovaApp) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // For this bank code the fragment uses the full AppTheme style, and onResume then makes its
      // window fill the screen.
      if ("009".equals(BankCodes.Bank.BNK.code)) {
        setStyle(STYLE_NORMAL, R.style.AppTheme);
      }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.previlege_popup, container, false);
      View preOK = v.findViewById(R.id.preOK);
      View preCancel = v.findViewById(R.id.preCancel);

      getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

      preOK.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              permissionRequestActive = true;
              // Storing this flag lets later checkPermission calls skip the dialog and go straight
              // to the system request.
              PermissionPrefs.getInstance(owner).putBoolean("permissionGranted", true);
              owner.requestPermissions();
            }
          });

          getDialog().dismiss();
        }
      });

      preCancel.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          getDialog().dismiss();
          owner.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              owner.finish();
              // The flag is set right after finish() so that the focus handler treats the activity
              // as exiting.
              appExiting = true;
            }
          });
        }
      });

      // Non-cancelable, so back and outside touches can't close the dialog; the user has to pick
      // OK or Cancel.
      setCancelable(false);

      return v;
    }

    @Override
    public void onResume() {
      super.onResume();
      if ("009".equals(BankCodes.Bank.BNK.code)) {
        getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
      } else {
        WindowManager.LayoutParams wl = getDialog().getWindow().getAttributes();
        // Other codes get 80% width by 45% height, e.g. 1080×2400 pixels gives an 864×1080 window.
        wl.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.80);
        wl.height = (int) (getResources().getDisplayMetrics().heightPixels * 0.45);

        getDialog().getWindow().setAttributes(wl);
      }
    }
  }

  // 권한 승인과 함께 필요한 권한 가입 요청
  public void requestPermissions() {

    // On a grant, the active-request flag is cleared and web view setup starts; on a denial, a
    // toast is shown and the activity is finished.
    permissionManager.setPermissionListener(new PermissionHelper.PermissionListener() {
      @Override
      public void onPermissionGranted() {
        //cordova 초기화 처리
        permissionRequestActive = false;
        initWebView();
      }

      @Override
      public void onPermissionDenied(List<String> permissions) {
        Toast.makeText(activityInstance, getString(R.string.permission_intro_deniedToast), Toast.LENGTH_LONG).show();
        activityInstance.finish();
      }
    });
    permissionManager.setDenyTitle(getString(R.string.permission_intro_deniedTitle));
    permissionManager.setDenyMessage(getString(R.string.permission_intro_deniedBody));
    // On API 30 (R) and above, READ_PHONE_NUMBERS is requested instead of READ_PHONE_STATE; both
    // storage permissions are requested in either case.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      permissionManager.setPermissions(
              Manifest.permission.READ_PHONE_NUMBERS,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE
      );
    } else {
      permissionManager.setPermissions(
              Manifest.permission.READ_PHONE_STATE,
              Manifest.permission.WRITE_EXTERNAL_STORAGE,
              Manifest.permission.READ_EXTERNAL_STORAGE
      );
    }
    permissionManager.requestPermissions();

  }
  public void checkPermission() {

    // True only after the user has once accepted the privilege dialog; absent or false shows the
    // dialog instead.
    boolean isGranted = PermissionPrefs.getInstance(this).getBoolean("permissionGranted");
    if (isGranted) {
      requestPermissions();  // 이전에 권한을 얻은 경우
    } else {
      if (privilegeDialog == null) {
        privilegeDialog = PrivilegeDialogFragment.newInstance();
      }
      privilegeDialog.show(getFragmentManager(), "textProgress");
    }
  }

  // called once the permissions are granted
  public void initWebView() {
    // Order matters here. patchView is inflated before PatchProgressBar is built. The progress
    // views are found before setPatchProgress(0). initConfig sets appRootPath, which buildIndexUrl
    // needs.
    LOG.d(logTag, "<-------------------------- onCreate ------------------------>");

    // set background
    webView = ((WebView) appView.getView());
    // Transparent, so that the white root background and the patch overlay show through until the
    // page draws.
    webView.setBackgroundColor(Color.TRANSPARENT);

    // root view default color
    webView.getRootView().setBackgroundColor(Color.WHITE);

    appContext = this;

    Typeface face = Typeface.createFromAsset( getResources().getAssets(), "fonts/ZENVOTROGothicNeo1Semibold.otf");

    // layout inflation
    patchView = (RelativeLayout)getLayoutInflater().inflate(R.layout.patch_view, null);
    // The overlay is added on top of the web view and fills the window, and it is also handed to
    // the fold helper for layout changes.
    addContentView(patchView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    patchView.setVisibility(View.VISIBLE);
    this.foldManager.addView(patchView);

    // Must come after patchView is inflated, because the constructor looks up both bars inside it.
    progressBar = new PatchProgressBar(this);

    tempProgressBar = (ProgressBar) patchView.findViewById(R.id.tempPrg);

    progressPercentText = (TextView) patchView.findViewById(R.id.prgPer);

    progressLayout = (RelativeLayout) patchView.findViewById(R.id.prgLay);

    // Ver 정보 반영
    String bankFileVer = "VER 3.32.0";
    ((TextView) patchView.findViewById(R.id.verTxt)).setText(bankFileVer);
    ((TextView) patchView.findViewById(R.id.verTxt)).setTypeface(face);
    ((TextView) patchView.findViewById(R.id.copyTxt)).setTypeface(face);
    infoText = ((TextView) patchView.findViewById(R.id.infoTxt));
    infoText.setTypeface(face);
    progressPercentText.setTypeface(face);
    // Only safe here, after progressBar and progressPercentText have been assigned above.
    setPatchProgress(0);

    // firebase analytics
    analytics = new GAManager(activityInstance);
    // User properties are set before the first event, so that event carries them.
    analytics.setUserProperty("FNO", "009");
    analytics.setUserProperty("APPINFO", "RELEASE");
    analytics.logEvent("initFIRAnalytics", null);

    // setting web-view client
    webView.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {

      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true for every URL stops the WebView from following link navigations and
        // bypasses the Cordova client's own URL handling; loadUrl calls don't go through this
        // method.
        return true;
      }

      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
      }

      @Override
      public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
        String message;

        // Maps the primary error code to a Korean message; codes not listed get the generic
        // message.
        switch (error.getPrimaryError()) {
          case SslError.SSL_EXPIRED:
            message = "SSL 인증서가 만료되었습니다.";
            break;
          case SslError.SSL_IDMISMATCH:
            message = "SSL 호스트 이름이 불일치합니다.";
            break;
          case SslError.SSL_NOTYETVALID:
            message = "SSL 인증서가 아직 유효하지 않습니다.";
            break;
          case SslError.SSL_UNTRUSTED:
            message = "신뢰할수 없는 SSL 인증서 입니다.";
            break;
          case SslError.SSL_INVALID:
            message = "SSL 일반 오류가 발생했습니다.";
            break;
          case SslError.SSL_DATE_INVALID:
            message = "SSL 인증서의 날짜가 유효하지 않습니다.";
            break;
          default:
            message = "SSL 오류가 발생했습니다.";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(appView.getContext());

        builder.setTitle("알림");
        builder.setMessage(message);
        // The dialog's only button cancels the request, so the page that raised the error is not
        // loaded.
        builder.setPositiveButton("취소", new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            handler.cancel();
          }
        });

        // Non-cancelable, so the dialog can only be closed through that button, which settles the
        // handler.
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();
      }
    });

    // request soft-keyboard manager
    addKeyboardListener();

    // 화면 켜짐 유지 설정
    refreshSecureFlag();

    // Starts the MyPass certificate module before the configuration and security steps.
    sessionManager.initializeMyPass();

    // initConfig must run before anything calls buildIndexUrl, since it sets appRootPath and
    // starts the update that later triggers loadApp.
    initConfig();
    initSecurity("y".equals(DeviceInfo.isRooted()));

    // Software rendering applies to the web view only on API 21, but always to the patch overlay.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
      webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
      LOG.d("mtsplus", "#### LOLLIPOP HARDWARE_ACCELERATED DISABLED####");
    }
    patchView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

    // apk 설치 후 최초 실행시 scheme 값을 처리 하도록 한다
    Uri data = getIntent().getData();
    String sScheme = getResources().getString(R.string.scheme);
    if (data != null) {
      // The scheme resource decides which query parameters are read and stored.
      if (sScheme.equals("koscomli")) {
        if ("search".equals(data.getHost())) {
          String sCode = data.getQueryParameter("code");
          if (sCode != null) {
            sCode = sCode.trim();
            if (sCode.length() <= 0) {
              // Since this block is the last step of initWebView, returning early only skips
              // storing the code.
              return;
            }
            PrefStore.getInstance(this, "MS_009").putString("PREF_NAVERCODE", sCode);
          }
        }
      } else if (sScheme.equals("koscombn")) {
        if ("goPage".equals(data.getHost())) {
          String pageId = data.getQueryParameter("pageId");
          if (pageId != null) {
            pageId = pageId.trim();
            if (pageId.length() > 0) {
              // pageId and param are stored independently, and each only when it is non-empty
              // after trimming.
              PrefStore.getInstance(this, "MS_009").putString("PREF_PAGEID", pageId);
            }
          }
          String param = data.getQueryParameter("param");
          if (param == null) {
            return;
          }
          param = param.trim();
          if (param.length() <= 0) {
            return;
          }
          PrefStore.getInstance(this, "MS_009").putString("PREF_PARAM", param);
        }
      } else {
        return;
      }
    }
  }

  public boolean isEversafeEmergency() {
    return eversafeEmergency;
  }

  public void setSavedStateData(String savedStateData) {
    this.savedStateData = savedStateData;
  }

  // initialise config - check config files and updates
  public void initConfig() {
    // The base directory is read before startUpdate, so appRootPath is ready by the time the
    // update calls setPatchCompleted.
    configLoader = new UpdateChecker(this);
    appRootPath = configLoader.getBaseDir();
    configLoader.startUpdate();
  }

  // initialise security
  public void initSecurity(boolean isRooted) {

    securityMonitor = new DeviceIntegrityMonitor(this);
    securityMonitor.startMonitoring();
  }

  public void refreshSecureFlag() {
    applySecureFlag();
  }

  public void applySecureFlag() {
    // Defaults to "ON" when the key is missing, so the screen stays on unless "OFF" or another
    // value has been stored.
    String isSecure = PrefStore.getInstance(this, "MS_009").getString("ATCLS_ONOFF", "ON");
    if (isSecure.equals("ON")) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    } else {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
  }

  public CordovaPlugin getPlugin(String pluginName) {
    // Looks the plugin up by name in appView's plugin manager, so it needs init() to have run.
    return appView.getPluginManager().getPlugin(pluginName);
  }

  @Override
  protected void onPause() {
    super.onPause();
    if (highApiLevel) {
      // Setting FLAG_SECURE on pause hides the content from screenshots and the recent-apps
      // thumbnail; onResume clears it again.
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (highApiLevel) {
      getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Only the first focus change with no permission request active sets the flag; after that it
    // stays true until onDestroy or the cancel path.
    if (!appExiting && !permissionRequestActive) {
      appExiting = true;
    }
    super.onWindowFocusChanged(hasFocus);
  }

  @Override
  protected void onRestoreInstanceState(Bundle inState) {
    super.onRestoreInstanceState(inState);
    LOG.d("MYPASS", "Restore mypass session => ", sessionManager.getInitCode());
    // Closes the certificate session with the static license; a non-zero result is recorded as the
    // session's init code.
    int res = CertManager.closeCert(this, MyPassBridge.licenseText, MyPassBridge.licenseMode);
    if (res != 0) {
      sessionManager.setInitCode(res);
    }
    // Restores the value written by onSaveInstanceState; it becomes null if nothing was saved.
    savedStateData = inState.getString("savedState");
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only a non-null value is saved, so a restore with nothing saved gives null.
    if (savedStateData != null) {
      outState.putString("savedState", savedStateData);
    }
  }

  // escape a value placed inside a single-quoted script string
  private static String escapeScript(String value) {
    if (value == null) {
      return null;
    }
    // Backslashes are escaped first so the escapes added afterwards aren't doubled; e.g. O'Re\
    // becomes O\'Re\\.
    return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // a tapped push notification reaches the page
    FCMPlugin.touchNotification(intent);
    Uri data = intent.getData();
    if (data != null) {

      String sScheme = getResources().getString(R.string.scheme);
      String div=null;
      String code=null;
      if(sScheme!=null) {
        // Naver Search
        if (sScheme.equals("koscomli")) {
          if ("search".equals(data.getHost())) {
            String sCode = data.getQueryParameter("code");
            if (sCode != null) {
              sCode = sCode.trim();
              if (sCode.length() > 0) {
                PrefStore.getInstance(this, "MS_009").putString("PREF_NAVERCODE", sCode);
              }
            }
            // A search link returns here, so it never reaches the login-result handling below.
            return;
          }
        } else if (sScheme.equals("koscombn")) {
          if ("goPage".equals(data.getHost())) {
            String pageId = data.getQueryParameter("pageId");
            if (pageId != null) {
              pageId = pageId.trim();
              if (pageId.length() > 0) {
                PrefStore.getInstance(this, "MS_009").putString("PREF_PAGEID", pageId);
              }
            }
            String param = data.getQueryParameter("param");
            if (param != null) {
              param = param.trim();
              if (param.length() > 0) {
                PrefStore.getInstance(this, "MS_009").putString("PREF_PARAM", param);
              }
            }
          }
        }
      }

      // SNS Login Result
      div = data.getQueryParameter("div");
      if ("k".equals(div)) {
        code = data.getQueryParameter("code");
        System.out.println("= send result to script => '" + div + "' ["	+ code + "]");
        // div is one of the fixed literals at this point, so only the code needs escaping before
        // it goes into the quoted script string.
        String loginInfo = "SNSManager.loginResult('"+div+"','"+escapeScript(code)+"')";
        appView.sendJavascript(loginInfo);
      } else if ("t".equals(div)) {
        String token = data.getQueryParameter("oauth_token");
        String verifier = data.getQueryParameter("oauth_verifier");
        // For "t", the whole raw query string is sent, e.g.
        // "oauth_token=a&oauth_verifier=b&div=t", rather than a single parameter.
        code = data.getQuery();
        System.out.println("= send result to script => '" + div + "' ["	+ code + "]");
        String loginInfo = "SNSManager.loginResult('"+div+"','"+escapeScript(code)+"')";
        appView.sendJavascript(loginInfo);
      } else if ("f".equals(div)) {
        code = data.getQueryParameter("code");
        // A code of "n" sends nothing to the script.
        if ("n".equals(code)) {
          return;
        }
        System.out.println("= send result to script => '" + div + "' ["	+ code + "]");
        String loginInfo = "SNSManager.loginResult('"+div+"','"+escapeScript(code)+"')";
        appView.sendJavascript(loginInfo);
      }
    }
  }
}
