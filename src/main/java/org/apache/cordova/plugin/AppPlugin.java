/*
 * A Cordova plugin that maps action names sent from the page's script to Android features: screen
 * orientation, an overlay WebView, progress dialogs, file writes, phone and app info, stored
 * preferences, sound and vibration, intents to other apps, notifications, voice recognition and a
 * custom alert dialog. initialize captures the host activity and main web view, and execute routes
 * each action by name, moving view work onto the UI thread with runOnUiThread or post. State lives
 * across calls. The overlay pair noticeLayout/noticeWebview is built by loadWebView and then used
 * by bringToFront, destroyWebView, nativeGoBack and nativeGoFront. The text progress dialog and
 * its flag are shared by textProgress, setProgProg and progress. The voice action registers this
 * plugin for activity results, which come back through onActivityResult, and screenShoot reaches
 * doScreenShot only through the permission listener.
 */
package org.apache.cordova.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.speech.RecognizerIntent;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.hygood.mtsplus.R;
import com.zenvotro.mtsplus.CordovaApp;
import com.zenvotro.mtsplus.support.PrefStore;
import com.zenvotro.mtsplus.support.AppUtils;
import com.zenvotro.mtsplus.security.PermissionHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * 앱 관련 Plugin Class
 */
public class AppPlugin extends CordovaPlugin 
{
	/**
	 * Host activity, cast to CordovaApp in initialize; nearly every action goes through it, so
	 * initialize must run before execute.
	 */
	private CordovaApp cordovaAct = null;
	/**
	 * Codes accepted from the script side by setOrientation; each one is translated in the switch
	 * to the matching ActivityInfo constant.
	 */
	private final int SCREEN_ORIENTATION_LANDSCAPE = 0;			// 가로
	private final int SCREEN_ORIENTATION_PORTRAIT = 1;			// 세로
	private final int SCREEN_ORIENTATION_REVERSE_LANDSCAPE = 8;	// 가로로 뒤집기
	private final int SCREEN_ORIENTATION_REVERSE_PORTRAIT = 9;	// 세로로 뒤집기

	/**
	 * Created on the first textProgress call and then kept and reused; it stays null until then,
	 * which setProgProg and the "off" path check for.
	 */
	private MyDialogFragment2 mTextPrgDlg = null;			// 부분 프로그레스 인스턴스
	private CordovaWebView cordovaWebView = null;
	/**
	 * Full-screen container added over the activity content by loadWebView; each load replaces it
	 * with a new one.
	 */
	private RelativeLayout noticeLayout = null;
	/**
	 * Overlay WebView inside noticeLayout; each loadWebView destroys the previous one and creates
	 * a new one.
	 */
	private WebView noticeWebview = null;

	// 음성검색 결과값 가져오기
	private static final int CODE_VOICE_SEARCH = 1000;
	
	// 권한
	private PermissionHelper permissionsHelper;
	
	/**
	 * True while the script has asked for the text progress; while it is set, the plain progress
	 * action will not open its spinner.
	 */
	private boolean isTextProgressOn = false;

	/**
	 * Calls super first so the inherited webView/cordova fields are set, then keeps the activity
	 * and builds the permission helper bound to it.
	 */
	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) 
	{
		super.initialize(cordova, webView);
		this.cordovaWebView = webView;
		this.cordovaAct = (CordovaApp) (cordova.getActivity());
		this.permissionsHelper = new PermissionHelper(this.cordovaAct);

		this.cordova = cordova;
	}

	/**
	 * Returns true for every recognised action and false for unknown names; goUrl and goUrlWebView
	 * also return false when the launch throws. Most actions never call callbackContext; only the
	 * getters, appAlert and screenShoot answer it.
	 */
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException 
	{
		// Used to choose between old and new APIs for vibration and for the phone-number
		// permission.
		final int apiLevel = Build.VERSION.SDK_INT;
		if (action.equals("setOrientation")) 
		{
			// optInt gives 0 when the argument is missing or not a number, so a bare call selects
			// landscape. Codes outside the four cases leave the orientation unchanged.
			int defaultRequestedOrientation = args.optInt(0);
			switch (defaultRequestedOrientation) 
			{
				case SCREEN_ORIENTATION_LANDSCAPE:
					this.cordovaAct.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
				case SCREEN_ORIENTATION_PORTRAIT:
					this.cordovaAct.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
				case SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
					this.cordovaAct.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				case SCREEN_ORIENTATION_REVERSE_PORTRAIT:
					this.cordovaAct.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
			}
		} 
		
		else if(action.equals("loadWebView"))	// 종목현재가 상세 - 종목별 관련기사 용 WebView Dialog
		{
			// Arguments 0 to 3 are position and size as fractions of the main web view, and
			// argument 5 is the URL; getString throws JSONException when index 5 is absent, which
			// ends execute.
			final RelativeLayout.LayoutParams params = CGRectMakeFromHtmlRates(args);
			final String webUrl = args.getString(5);
			this.cordovaAct.runOnUiThread
			(
					new Runnable()
					{
						@SuppressLint("SetJavaScriptEnabled")
						public void run()
						{
							// Detaching the old container and destroying the old WebView first
							// keeps only one overlay on screen and frees the previous page before
							// the fields are overwritten.
							if (noticeLayout != null && noticeLayout.getParent() instanceof ViewGroup)
							{
								((ViewGroup) noticeLayout.getParent()).removeView(noticeLayout);
							}
							if (noticeWebview != null)
							{
								noticeWebview.destroy();
							}
							noticeWebview = new WebView(cordovaAct);
							WebSettings settings = noticeWebview.getSettings();

							settings.setDomStorageEnabled(true);		// 로컬 스토리지 사용 사용
							settings.setJavaScriptEnabled(true);		// 스크립트 사용
							settings.setBuiltInZoomControls(true);  	// 줌 관련 설정
							settings.setSupportZoom(true);        		// 줌 관련 설정
							settings.setUseWideViewPort(true); 			// html 반응형태 대응
							settings.setCacheMode(WebSettings.LOAD_NO_CACHE);	// 캐시 설정
							settings.setAllowContentAccess(true);
							settings.setAllowFileAccess(true);
							noticeWebview.setLayoutParams(params);

							// Navigates on back-key release: it steps back through the overlay's
							// history, or, with no history, detaches the WebView and asks the
							// page's script to handle the back key. The empty container stays
							// attached.
							noticeWebview.setOnKeyListener(new View.OnKeyListener()
							{
								@Override
								public boolean onKey(View view, int keyCode, KeyEvent keyEvent)
								{
									// Key-down and repeat events are consumed too, so the back
									// press never reaches the activity while the overlay has
									// focus.
									if (keyEvent.getAction() != KeyEvent.ACTION_UP)
									{
										return true;
									}
									else
									{
										if (keyCode == KeyEvent.KEYCODE_BACK)
										{
											if (noticeWebview.canGoBack() == true)
											{
												noticeWebview.goBack();
											}
											else
											{
												noticeLayout.removeView(noticeWebview);
												webView.sendJavascript("AppManager.onBackKeyManage();");
											}
										}
									}
									return true;
								}
							});

							// Because a WebViewClient is installed and the default override
							// returns false, links clicked in the overlay load inside it instead
							// of opening another app.
							noticeWebview.setWebViewClient(
								new WebViewClient()
								{
									@Override
									public boolean shouldOverrideUrlLoading(WebView view, String url)
									{
										return super.shouldOverrideUrlLoading(view, url);
									}
								}
							);
							
							noticeWebview.loadUrl(webUrl);	// 알림 Url을 로딩한다.
							
							// The overlay gets a match-parent RelativeLayout on top of the
							// activity content; the WebView is placed inside it by the margins
							// computed from the rates.
							noticeLayout = new RelativeLayout(cordovaAct);
							noticeLayout.addView(noticeWebview);
							cordovaAct.addContentView(noticeLayout, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
						}
					}
			);
		} 
		else if(action.equals("bringToFront"))	// 종목현재가 상세 - 종목별 관련기사 용 WebView Dialog
		{
			// "1" or "true" in any case (for example "TRUE") raises the main web view; any other
			// value, such as "0", raises the overlay if it exists.
			String tmpFrontPipeStr = args.getString(0);
			final boolean isFront = (tmpFrontPipeStr.equals("1") || tmpFrontPipeStr.toLowerCase().equals("true"))?				true: false;
			this.cordovaAct.runOnUiThread
			(
				new Runnable() 
				{
					public void run() 
					{
						if(isFront)
						{
							// Invalidating and asking the parent to lay out again makes the
							// changed child order take effect on screen.
							webView.getView().bringToFront();
							webView.getView().invalidate();
							webView.getView().getParent().requestLayout();
						}
						else
						{
							if(noticeLayout != null && noticeWebview != null)
							{
								noticeLayout.bringToFront();		// 선언된 noticeLayout 을 전면으로.....
								noticeLayout.invalidate();
								noticeLayout.getParent().requestLayout();
							}
						}
					}
				}
			);
		} 
		
		else if(action.equals("destroyWebView"))	// 종목현재가 상세 - 종목별 관련기사 용 WebView Dialog
		{
			// Checked on the calling thread; the fields keep their references afterwards, and a
			// later loadWebView replaces them.
			if(noticeLayout != null && noticeWebview != null)
			{
				this.cordovaAct.runOnUiThread
				(
					new Runnable() 
					{
						public void run() 
						{
							noticeLayout.removeView(noticeWebview);
							noticeWebview.destroy();
						}
					}
				);
			}
		} 
		else if(action.equals("deleteFile"))		// 파일 삭제 
		{
			// The path is used exactly as given; a missing file is ignored, the delete result is
			// not checked, and no callback is sent.
			String filename = args.optString(0);
			File downDir = new File(filename);
			if (downDir.exists()) 
			{
				downDir.delete();
			}
		} 
		
		else if (action.equals("screenShoot")) 
		{
			// The screenshot is saved only after the storage permission is granted; the listener
			// then runs doScreenShot. On denial only a toast is shown.
			PermissionHelper h = this.permissionsHelper;
			h.setPermissionListener(new screenPListener(args, callbackContext));
			h.setPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			h.requestPermissions();
		} 
		else if(action.equals("progress") || action.equals("NFTFprogress"))						// 프로그레스 처리
		{
			// Style 1 is used for "progress" and 2 for "NFTFprogress". With on==1 the spinner
			// opens only while no text progress is active; on==0 dismisses it in every case.
			int on = args.optInt(0);
			final int progStyle = (action.equals("progress"))?	1: 2;
			
			if((on == 1) && (!isTextProgressOn))	CordovaApp.showProgressStyled(progStyle);
			else if(on == 0)		CordovaApp.dismissProgress();
			
			if(isTextProgressOn) return true;
		} 
		else if(action.equals("textProgress"))						// 프로그레스 처리
		{
			// Records the request before branching so that progress sees it. On 1 the dialog is
			// shown or reused, argument 1 becomes its HTML text and the bar is reset to 0.
			int on = args.optInt(0);
			isTextProgressOn = (on == 1);
			if(on == 1)
			{
				// There are three reuse cases. With no fragment, one is created and shown. If the
				// dialog exists but is hidden, it is shown again. With no dialog, the fragment is
				// shown again, under a second tag when it is still added.
				if(mTextPrgDlg == null)
				{
					mTextPrgDlg = MyDialogFragment2.newInstance();
					mTextPrgDlg.show(this.cordovaAct.getFragmentManager(), "textProgress");

				}else
				{
					Dialog dlg = mTextPrgDlg.getDialog();
					if(dlg != null )
					{
						if(!dlg.isShowing()) dlg.show(); // 아래 방법인 아래것은 Dismiss 를 하지 않고 Hide한경우만 대응.
					}
					else
					{
						if(mTextPrgDlg.isAdded())
						{
							mTextPrgDlg.show(this.cordovaAct.getFragmentManager(), "textProgress2");
						}
						else
						{
							mTextPrgDlg.show(this.cordovaAct.getFragmentManager(), "textProgress");
						}
					}
				}

				this.cordovaAct.runOnUiThread
				(
					new Runnable() 
					{
						public void run() 
						{
							mTextPrgDlg.setText(args.optString(1));
							mTextPrgDlg.setProgress(0);
						}
					}
				);
					
				return true;
			}
			else
			{
				// An "off" request before any dialog exists has nothing to close. Otherwise the
				// dialog is dismissed only while it is showing, and the fragment is kept for the
				// next "on".
				if(mTextPrgDlg == null)	return true;
				Dialog pdlg = mTextPrgDlg.getDialog();
				if(pdlg != null && pdlg.isShowing())
				{
					pdlg.dismiss();
				}
			}
		}
		else if(action.equals("setProgProg"))			
		{
			// Argument 0 is a percentage on the bar's 0–100 scale; it is applied only while the
			// text progress dialog is actually showing.
			if(mTextPrgDlg == null)	return true;
			Dialog pdlg = mTextPrgDlg.getDialog();
			if(pdlg != null && pdlg.isShowing())
			{
				this.cordovaAct.runOnUiThread
				(
					new Runnable() 
					{
						public void run() 
						{
							mTextPrgDlg.setProgress(args.optInt(0));
						}
					}
				);
			}
		}
		else if(action.equals("writeFile"))		// 파일에 쓰기
		{
			// The arguments are content, subdirectory and file name; an IOException from writeFile
			// is swallowed, and this action sends no callback.
			String str = args.optString(0);
			String outDir = args.optString(1);
			String filename = args.optString(2);
			try 
			{
				writeFile(str, outDir, filename);
			} catch (IOException e) 
			{
			}	
		}
		else if(action.equals("getPhoneInfo"))				// 휴대번호정보 exception 처리
		{
			// The result is "code/operatorName/number"; the two operator values come from
			// TelephonyManager before any permission check.
			TelephonyManager teleMgr =(TelephonyManager)this.cordovaAct.getSystemService(Context.TELEPHONY_SERVICE);
			String networkOperator = teleMgr.getNetworkOperator();
			String networkOperatorName = teleMgr.getNetworkOperatorName();
			// CordovaApp asks for READ_PHONE_NUMBERS in place of READ_PHONE_STATE from API 30 on
			int permissionCheck = ContextCompat.checkSelfPermission(cordovaAct, apiLevel >= 30 ? Manifest.permission.READ_PHONE_NUMBERS : Manifest.permission.READ_PHONE_STATE);
			// From API level 30 the READ_PHONE_NUMBERS permission is checked instead. When it is
			// denied, success() is sent with no payload and getLine1Number is not reached.
			if(permissionCheck == PackageManager.PERMISSION_DENIED)
			{
				callbackContext.success();
				return true;
			}
			// getLine1Number can return null (for example with no SIM number stored); it is turned
			// into "" so the joined string never contains "null".
			String mobileNumber = teleMgr.getLine1Number();
			
			if(mobileNumber == null)  {mobileNumber = "";}
			// Three exact operator codes map to "1", "2" and "3", and every other value, including
			// an empty one, maps to "4". An unmatched code with no stored number yields "4/" +
			// name + "/".
			if(networkOperator.equals("45005"))
			{
				networkOperator = "1";
			}else if(networkOperator.equals("45008"))
			{
				networkOperator = "2";
			}else if(networkOperator.equals("45006"))
			{
				networkOperator = "3";	
			}else
			{
				networkOperator = "4";
			}
			String rtval = networkOperator + "/" + networkOperatorName + "/" + mobileNumber;
			callbackContext.success(rtval);
		}
		else if(action.equals("sendEmail")) 			// 이멜날리게 해당 수신장에 이멜을 보내며 처리할 수 있는 데까지 한다.
		{
			// Arguments are recipient, subject and body. SENDTO with a mailto: URI limits the
			// chooser to mail apps; with none installed, startActivity throws
			// ActivityNotFoundException out of execute.
			String receiver = args.optString(0);
			String subject = args.optString(1);
			String desc = args.optString(2);
			
			Intent i = new Intent(Intent.ACTION_SENDTO);
			i.setType("text/plain");
			i.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
			i.putExtra(android.content.Intent.EXTRA_TEXT, desc);
			i.setData(Uri.parse("mailto:" + receiver));
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			this.cordovaAct.startActivity(i);

		}
		else if(action.equals("appAlert"))
		{
			// Arguments are title, message and a button-label array; the callback is answered
			// later, when a button is pressed. Because the dialog cannot be cancelled, the user
			// must press one.
			AppAlertDialog chartDialog = new AppAlertDialog( cordovaAct, cordovaAct, args, callbackContext);
			chartDialog.setCancelable(false);
			chartDialog.show();
		}
		else if(action.equals("addLog"))
		{
			// Appends argument 0 to the app log through AppUtils; no callback is sent.
			String logString = args.optString(0);
			AppUtils.appendLog(cordovaAct, logString);
		}
		else if(action.equals("beepnvib"))
		{

			// Behaviour follows the ringer mode. Silent does nothing, vibrate mode vibrates for
			// 300 ms, and normal mode plays the default notification tone and also vibrates.
			// VibrationEffect is used only above API level 26, so level 26 itself takes the older
			// call.
			AudioManager am = (AudioManager) this.cordovaAct.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(this.cordovaAct.getApplicationContext(), notification);
			Vibrator v =(Vibrator) this.cordovaAct.getSystemService(Context.VIBRATOR_SERVICE);
			switch (am.getRingerMode()) 
			{
				case AudioManager.RINGER_MODE_SILENT:
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					if(apiLevel > 26)
					{
						v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
					}else
					{
						v.vibrate(300);
					}
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					r.play();
					if(apiLevel > 26)
					{
						v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
					}else
					{
						v.vibrate(300);
					}
					break;
			}
		}
		else if(action.equals("beep"))
		{
			// Differs from beepnvib only in normal mode, which plays the tone without vibrating;
			// vibrate mode still gives the 300 ms vibration.
			AudioManager am = (AudioManager) this.cordovaAct.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			Ringtone r = RingtoneManager.getRingtone(this.cordovaAct.getApplicationContext(), notification);
			Vibrator v =(Vibrator) this.cordovaAct.getSystemService(Context.VIBRATOR_SERVICE);
			switch (am.getRingerMode()) 
			{
				case AudioManager.RINGER_MODE_SILENT:
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					if(apiLevel > 26)
					{
						v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
					}else
					{
						v.vibrate(300);
					}
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					r.play();
					break;
			}
		}
		else if(action.equals("vibrator"))
		{
			// Vibrates for 300 ms in both vibrate and normal modes and stays still in silent mode;
			// no tone is played.
			AudioManager am = (AudioManager) this.cordovaAct.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			Vibrator v =(Vibrator) this.cordovaAct.getSystemService(Context.VIBRATOR_SERVICE);
			switch (am.getRingerMode()) 
			{
				case AudioManager.RINGER_MODE_SILENT:
					break;
				case AudioManager.RINGER_MODE_VIBRATE:
					if(apiLevel > 26)
					{
						v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
					}else
					{
						v.vibrate(300);
					}
					break;
				case AudioManager.RINGER_MODE_NORMAL:
					if(apiLevel > 26)
					{
						v.vibrate(VibrationEffect.createOneShot(300, VibrationEffect.DEFAULT_AMPLITUDE));
					}else
					{
						v.vibrate(300);
					}
					break;
			}
		}
		else if(action.equals("applyPref"))		// APP Preference 설정값 적용
		{
			// The activity's applySecureFlag changes its window, so the call is moved onto the UI
			// thread.
			cordovaAct.runOnUiThread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						cordovaAct.applySecureFlag();
					}
				}
			);
		}
		else if(action.equals("closeAppAlert"))		// App 을 종료하는 창을 띄워준다.
		{
			// Android's optString returns the literal text "null" for a JSON null, hence that
			// comparison. A missing argument gives "", which is kept and shows an empty message.
			String chkmsg = args.optString(0);
			if(chkmsg == null || chkmsg.equals("null"))
			{
				chkmsg = "앱을 종료하시겠습니까?";
			}
			AlertDialog.Builder ad = new AlertDialog.Builder(this.cordovaAct);
			ad.setTitle("알림");
			ad.setMessage(chkmsg);
			ad.setPositiveButton
			(
				"예",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// "Yes" closes the activity and "No" only cancels the dialog; the script
						// is not told which was chosen.
						cordovaAct.finish();
					}
				}
			).setNegativeButton
			(
				"아니오",
				new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				}
			).show();
		}
		else if(action.equals("hidePatchView"))
		{
			// The static patch view is removed from its parent and its reference cleared; if it
			// has no parent, the reference is left in place.
			cordovaAct.runOnUiThread
			(
				new Runnable()
				{
					@Override
					public void run()
					{
						if(CordovaApp.patchView != null)
						{
							ViewGroup patchParent = (ViewGroup) CordovaApp.patchView.getParent();
							if (patchParent != null)
							{
								patchParent.removeView(CordovaApp.patchView);
								CordovaApp.patchView = null;
							}
						}
					}
				}
			);
		}
		else if(action.equals("setPref"))		// APP Preference 에 값을 넣는다.
		{
			// setPref, getPref and clearPref all use the same PrefStore name, so values written
			// here are the ones read and removed by the other two.
			String key = args.optString(0);
			String val = args.optString(1);
			PrefStore.getInstance(this.cordovaAct, "MS_009").putString(key, val);
		}
		else if(action.equals("getPref"))		// APP Preference 에서 값을 가져온다.
		{
			String key = args.optString(0);
			// A key that was never set, or was cleared, comes back as "".
			String rtval = PrefStore.getInstance(this.cordovaAct, "MS_009").getString(key, "");
			
			callbackContext.success(rtval);
		}else if(action.equals("clearPref"))		// APP Preference 에서 값을 삭제한다.
		{
			String key = args.optString(0);
			PrefStore.getInstance(this.cordovaAct, "MS_009").remove(key);
		}
		
		else if(action.equals("getSystemInfo"))	// 시스템 정보를 가져온다.
		{
			// Returns a nine-element JSON array whose positions are fixed by the index comments
			// below; the script reads it by position, so the order must not change.
			String strVersion;
			
			JSONArray rtval = new JSONArray();
			rtval.put("009");							// [0] 매체ID
			rtval.put(this.cordovaAct.getApplicationContext().getPackageName());	// [1] 패키지명
			rtval.put(android.os.Build.MODEL);			// [2] 모델명
			
			// [3] AppVersion
			strVersion = "";
			
			try 
			{
			    // If the package lookup fails, the version entry is left as "" while the array
			    // keeps its length.
			    PackageInfo info = this.cordovaAct.getPackageManager().getPackageInfo(this.cordovaAct.getPackageName(), 0);
			    strVersion = info.versionName;	   
			} catch( android.content.pm.PackageManager.NameNotFoundException e )
			{
			    ;	
			}
			rtval.put(strVersion);
			rtval.put(this.cordovaAct.getResources().getString(R.string.app_name));		// [4] 앱 명칭
			PrefStore pref = PrefStore.getInstance(this.cordovaAct, "MS_009");
			rtval.put(pref.getInt("VERSION_NUMBER"));	// [5] 버전 번호
			rtval.put(pref.getString("MASTER_NO", ""));	// [6] 마스터 번호
			rtval.put("http://version-server.example");	// [7] 관리서버URL
			rtval.put(pref.getString("MASTER_HASH", ""));			// [8] 마스터 해시
			callbackContext.success(rtval);
		}
		else if(action.equals("getAppName"))	// 앱 이름을 가져온다.
		{
			String rtval = this.cordovaAct.getResources().getString(R.string.app_name);
			
			callbackContext.success(rtval);
		}
		else if(action.equals("getVersion"))	// 앱 버전 정보를 가져온다.
		{
			// Same lookup as getSystemInfo; the script receives "" when the package cannot be
			// found.
			String strVersion = "";
			
			try 
			{
			    PackageInfo info = this.cordovaAct.getPackageManager().getPackageInfo(this.cordovaAct.getPackageName(), 0);
			    strVersion = info.versionName;
			} catch( android.content.pm.PackageManager.NameNotFoundException e )
			{
			    ;	
			}
			
			callbackContext.success(strVersion);
		}
		
		else if(action.equals("getModelName"))	// 모델명을 가져온다.
		{
			callbackContext.success(android.os.Build.MODEL);
		}
		
		
		else if(action.equals("getAppId"))	// 앱 패킷명을 넘긴다.
		{
			String rtval = this.cordovaAct.getApplicationContext().getPackageName();
			
			callbackContext.success(rtval);
		}
		else if(action.equals("goDeepLink"))
		{
			// Opens argument 0. On any exception, for example when no app handles the link,
			// argument 1 is opened instead; an exception from that second launch leaves execute.
			String url = args.optString(0);
			String altUrl = args.optString(1);
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				this.cordovaAct.startActivity(intent);
			}
			catch (Exception e)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(altUrl));
				this.cordovaAct.startActivity(intent);
			}
		}
		
		else if(action.equals("goUrl"))				// URL 이동. 
		{
			// When argument 1 is "Close", the activity finishes right after the launch. On
			// failure, a URL containing one particular keyword gets a toast saying the app is not
			// installed, and false is returned.
			String url = args.optString(0);
			
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(url));
				this.cordovaAct.startActivity(intent);
				if(args.optString(1).equals("Close"))
				{
					this.cordovaAct.finish();
				}
			}
			catch (Exception e)
			{
				if(url.contains("kakao"))
				{
					Toast.makeText(this.cordovaAct, "카카오톡이 설치되어 있지 않습니다.", Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}
		else if(action.equals("callApp"))		// 외부 앱 호출.
		{
			// getLaunchIntentForPackage returns null for a package that is not installed or has no
			// launcher entry, and startActivity(null) then throws, so control falls through to the
			// fallback URL.
			String packName = args.optString(0);
			String altUrl = args.optString(1);
			
			try
			{
				// 1. 외부 앱을 호출 -> 해당 앱을 실행함.
				PackageManager pkm = this.cordovaAct.getPackageManager();
				Intent intent = pkm.getLaunchIntentForPackage(packName);
				this.cordovaAct.startActivity(intent);
			}
			catch (Exception e)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(altUrl));
				this.cordovaAct.startActivity(intent);
			}
		}
		
		else if(action.equals("goUrlWebView"))		// URL 이동.
		{
			String url = args.optString(0);
			
			try
			{
				// Opens the URL inside the app's own InWebActivity, which receives it through the
				// "URL" extra.
				Intent intent = new Intent( this.cordovaAct , com.zenvotro.mtsplus.widget.InWebActivity.class );
			    intent.putExtra("URL", url ); 
			    
			    this.cordovaAct.startActivity( intent );
				
			}
			catch (Exception e)
			{
				return false;
			}
		}
		
		
		
		else if(action.equals("showNotification"))		// 푸쉬 메시지를 알려준다.
		{
			// Argument 0 becomes both the ticker and the body. The fixed id 111 means each new
			// notification replaces the previous one, and tapping it opens CordovaApp and removes
			// it.
			String msgStr = args.optString(0);
			
			NotificationManager nManager = (NotificationManager)this.cordovaAct.getSystemService(Context.NOTIFICATION_SERVICE);
			// FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
			// FLAG_UPDATE_CURRENT refreshes an existing one with request code 0.
			PendingIntent intent = PendingIntent.getActivity(this.cordovaAct, 0, new Intent(this.cordovaAct, com.zenvotro.mtsplus.CordovaApp.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			String channelId = this.cordovaAct.getString(R.string.notification_channel_id);
			// Channels exist only from API level 26. Creating one with an existing id does
			// nothing, so repeating this on every call is harmless.
			if(apiLevel >= 26)
			{
				nManager.createNotificationChannel(new NotificationChannel(channelId, this.cordovaAct.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
			}
			NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(this.cordovaAct, channelId);
			compatBuilder.setSmallIcon(R.mipmap.icon);
			compatBuilder.setTicker(msgStr);
			compatBuilder.setWhen(System.currentTimeMillis());
			compatBuilder.setNumber(10);
			compatBuilder.setContentTitle(this.cordovaAct.getResources().getString(R.string.app_name));
			compatBuilder.setContentText(msgStr);
			compatBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
			compatBuilder.setContentIntent(intent);
			compatBuilder.setAutoCancel(true);
			nManager.notify(111, compatBuilder.build());
		}
		else if(action.equals("sendSMS"))	// 문자 보내기.
		{
			// Argument 0 is the phone number inside the smsto: URI and argument 1 fills the
			// "sms_body" extra; the SMS app sends nothing until the user confirms.
			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+args.optString(0)));
			intent.putExtra("sms_body", args.optString(1));
			this.cordovaAct.startActivity(intent);
		}
		
		else if(action.equals("voice"))	// 음성인식 기능으로 동작된다.
		{
			try
			{
				// Asks for free-form Korean recognition. setActivityResultCallback must come
				// before the launch so the result reaches this plugin's onActivityResult. A device
				// without a recognizer throws, and the user gets a toast.
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, this.cordovaAct.getPackageName()); 
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ko-KR");
				intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "종목을 말하세요.");
				
		        this.cordova.setActivityResultCallback(this);
				this.cordovaAct.startActivityForResult(intent, CODE_VOICE_SEARCH);
			}
			catch(Exception e)
			{
				Toast.makeText(this.cordovaAct, "음성 검색을 지원하지 않는 기기입니다.", Toast.LENGTH_SHORT).show();
			}
		}
		
		else if(action.equals("enableApp"))		// App 의 활성 상태를 설정한다.
		{
			// optBoolean gives false when the argument is missing, so a bare call disables the
			// main web view.
			boolean on = args.optBoolean(0);
			this.webView.getView().setEnabled(on);
		}
		
		else if(action.equals("callApplication"))
		{
			// A missing, empty or "undefined" URL falls back to the built-in default. The activity
			// finishes right after the launch, so this action also closes the app.
			String strUrl = args.optString(0);
			if(strUrl == null || strUrl.isEmpty() || strUrl.equalsIgnoreCase("undefined"))
			{
				strUrl = "http://mobile.example/webmts/l.htm";
			}
			Intent in = new Intent(Intent.ACTION_VIEW);
			in.setData(Uri.parse(strUrl));
			this.cordovaAct.startActivity(in);
			cordovaAct.finish();
		}
		// FDS Device 정보 가져오기
		else if(action.equals("getFDSinfoAll"))				// FDS Device 정보 수집
		{
			// Both FDS actions return strings built by the DeviceInfo helper from the application
			// context, unchanged.
			String rtval =com.melnorel.deviceauth.zenvotro.DeviceInfo.collectDeviceInfo(this.cordovaAct.getApplicationContext());
			callbackContext.success(rtval);
		}
		else if(action.equals("getFDSDeviceID"))				// FDS Device ID
		{
			String rtval =com.melnorel.deviceauth.zenvotro.DeviceInfo.deviceUniqueId(this.cordovaAct.getApplicationContext());
			callbackContext.success(rtval);
		}else if(action.equals("getSaveInstanceState"))	// WebView 의 저장된 내용을 알려준다.
		{
			// getSaveInstanceState and setSaveInstanceState read and write the same string held by
			// the activity.
			String rtval = this.cordovaAct.getSavedStateData();
			callbackContext.success(rtval);
		}else if(action.equals("setSaveInstanceState"))	// WebView 의 저장된 내용을 설정한다.
		{
			this.cordovaAct.setSavedStateData(args.optString(0));
		}
		// 공지사항 WebView 뒤로 / 앞으로 이동
		else if(action.equals("nativeGoBack"))
		{
			// noticeWebview must already exist from loadWebView, otherwise this call throws. post
			// runs the history check on the WebView's own thread.
			noticeWebview.post(new Runnable()
			{
				public void run()
				{
					if(noticeWebview.canGoBack()) noticeWebview.goBack();
				}
			});
		}
		else if(action.equals("nativeGoFront"))
		{
			noticeWebview.post(new Runnable()
			{
				public void run()
				{
					if(noticeWebview.canGoForward()) noticeWebview.goForward();
				}
			});
		}
		
		else if(action.equals("openPDFApp"))				// PDF 열기 전용.
		{
			// getString throws JSONException when argument 0 is missing, and that exception leaves
			// execute; the URL is handed to whatever app can view it.
			String PDF_URL = args.getString(0);
		    Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(PDF_URL));
		    this.cordovaAct.startActivity(it);
		}
		else return false;
		return true;
	}
	
	/*
	 * 음성검색 후에 기존 WebView 로 결과값을 돌려주기 위함.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intentResult)
	{
		// Only the voice-search request code is handled; any other result passes through after the
		// super call.
		super.onActivityResult(requestCode, resultCode, intentResult);
		
		System.out.println(requestCode+"//"+resultCode+"★★★★★★★★★★★★");
		if(requestCode == CODE_VOICE_SEARCH)
		{
			if(resultCode == Activity.RESULT_OK)
			{
				// Assumes a non-null result holding at least one match and takes the first,
				// highest-ranked one.
				ArrayList<String> info = intentResult.getStringArrayListExtra("android.speech.extra.RESULTS");
				// 스크립트 문자열 안에 들어가므로 역슬래시와 작은따옴표를 이스케이프한다.
				String spoken = info.get(0).replace("\\", "\\\\").replace("'", "\\'");
				this.webView.sendJavascript("VRManager.recognitionWorkDone('"+spoken+"')");
			}else
			{
				// Cancellation or failure reports false instead of a string, which lets the script
				// tell the two cases apart.
				this.webView.sendJavascript("VRManager.recognitionWorkDone(false)");
			}
		}		
	}
	/**
	 * Streams the body of a GET request into outFile in 1024-byte chunks. On any exception, the
	 * partial file is deleted. The finally block closes the streams and disconnects in every case;
	 * closing the already-closed file stream a second time has no effect.
	 */
	public static void DownloadFile(String fileUrl, File outFile)
	{
		FileOutputStream fos = null;
		HttpURLConnection conn = null;
		InputStream is = null;
		try
		{
			fos = new FileOutputStream(outFile);
			conn = (HttpURLConnection) new URL(fileUrl).openConnection();
			conn.setRequestMethod("GET");
			conn.setDoOutput(false);
			conn.connect();
			is = conn.getInputStream();
			byte[] buffer = new byte[1024];
			int len;
			while ((len = is.read(buffer)) > 0)
			{
				fos.write(buffer, 0, len);
			}
			fos.close();
		} catch (Exception e)
		{
			e.printStackTrace();
			outFile.delete();
		} finally
		{
			try { if (is != null) is.close(); } catch (IOException ignored) {}
			try { if (fos != null) fos.close(); } catch (IOException ignored) {}
			if (conn != null) conn.disconnect();
		}
	}
	/**
	 * An empty file name does nothing. The target is files/<name>, or files/<dir>/<name> when a
	 * directory is given. Subdirectories are not created, so a missing one makes the
	 * FileOutputStream throw; that exception is printed inside the method.
	 */
	private void writeFile(String str, String outDir, String filename) throws IOException 
	{

		if (filename.equals("")) 
		{
			return;
		}
		String filepath = this.cordovaAct.getFilesDir().getPath();
		File writePath = null;
		if (outDir.equals("")) 
		{
			writePath = new File(filepath + File.separator + filename);
		} else 
		{
			writePath = new File(filepath + File.separator + outDir + File.separator + filename);
		}
		// Both paths are made canonical and compared with a trailing separator. That rejects ".."
		// escapes such as outDir ".." and a sibling folder like "files2" that merely shares the
		// prefix; a rejected path returns silently.
		String basePath = new File(filepath).getCanonicalPath();
		if (!writePath.getCanonicalPath().startsWith(basePath + File.separator))
		{
			return;
		}

		OutputStreamWriter outputStreamWriter = null;
		InputStreamReader inputStreamReader = null;
		try 
		{
			// OutputStreamWriter without a charset uses the platform default, which is UTF-8 on
			// Android.
			outputStreamWriter = new OutputStreamWriter(new FileOutputStream(
					writePath));

			outputStreamWriter.write(str);

		} catch (Exception e) 
		{
			e.printStackTrace();
		} finally 
		{
			if (outputStreamWriter != null) outputStreamWriter.close();
		}

		char[] input = new char[128];
		StringBuffer sf = new StringBuffer();

		try 
		{
			inputStreamReader = new InputStreamReader(new FileInputStream(writePath));
			int l;
			while ((l = inputStreamReader.read(input)) > 0) 
			{
				sf.append(input, 0, l);
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		} finally {
			if (inputStreamReader != null) inputStreamReader.close();
		}
	}
	/**
	 * Saves a PNG of the whole window under files/MTS/009 and answers with its path. Any failure,
	 * including an Error, answers success(""), so the script must treat an empty string as
	 * failure.
	 */
	public void doScreenShot(JSONArray args, CallbackContext callbackContext)
	{
		try
		{
	        Bitmap target = null;
	        File tempFile = null;
	        
	        //저장 경로를 지정한다.
	        String folderStr = String.valueOf(this.cordovaAct.getFilesDir().getPath().toString()) + "/MTS/009";
	        File dirs = new File(folderStr);
			if (!dirs.exists()) 
			{
				dirs.mkdirs();
			}
			
	        String fileName = "";
	        String tmpFileName = args.optString(0);
	        // A JSON null arrives as "null" and gets no prefix. A missing argument arrives as "",
	        // which gives the prefix "_" and a file name starting with an underscore.
	        if(!(tmpFileName == null || tmpFileName.equals("null")))
	        {
	        	fileName = tmpFileName + "_";
	        }
	        // "hh" in DateFormat is the 12-hour clock, so 14:05:09 is written as 020509; two shots
	        // taken twelve hours apart in the same minute and second share a name.
	        String saveFile = String.valueOf(this.cordovaAct.getFilesDir().getPath().toString()) + "/MTS/009/" + fileName + DateFormat.format("yyyyMMddhhmmss",(new Date())) + ".png";	// 파일 이름은 현재 일시로 정한다.

			View view = this.cordovaAct.getWindow().getDecorView().getRootView();
			// The drawing cache is enabled only long enough to copy it with createBitmap; the copy
			// survives disabling the cache, which releases the cached bitmap.
			view.setDrawingCacheEnabled(true);

			target = Bitmap.createBitmap(view.getDrawingCache());
			view.setDrawingCacheEnabled(false);

		    tempFile =new File(saveFile);
		    FileOutputStream fos = new FileOutputStream(tempFile);
		    try
		    {
		    	target.compress(Bitmap.CompressFormat.PNG, 100, fos);
		    	fos.flush();
		    } finally
		    {
		    	fos.close();
		    }
		   
			callbackContext.success(saveFile);
		} catch (Throwable e)
	    {
			callbackContext.success("");
	        e.printStackTrace();
	    }
	}

	/**
	 * Holds the screenShoot arguments and callback until the permission result arrives, then hands
	 * them on unchanged to doScreenShot.
	 */
	class screenPListener implements PermissionHelper.PermissionListener {

		private final JSONArray args;
		private final CallbackContext callback;

		public screenPListener(JSONArray args, CallbackContext callback) {
			this.args = args;
			this.callback = callback;
		}

		@Override
		public void onPermissionGranted() {
			doScreenShot(args, callback);
		}

		@Override
		public void onPermissionDenied(List<String> deniedPermissions) {
			// On denial only a toast is shown; the script's callback is not answered.
			Toast.makeText(cordovaAct,
					cordovaAct.getString(R.string.permission_screenshot_deniedToast),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Turns fractional rates into pixel layout params relative to the main web view's current
	 * size. For example, with a 1080×1920 view at density 3 and rates 0.1, 0.2, 0.5, 0.25: margins
	 * 108 and 384, width 540+3+10=553, height 480+6+10=496.
	 */
	private RelativeLayout.LayoutParams CGRectMakeFromHtmlRates(JSONArray rates)
	{
	    // optDouble gives NaN for a missing rate, and casting NaN to int gives 0, so a missing
	    // value collapses to zero before the fixed padding is added.
	    Double x		= rates.optDouble(0);
	    Double y		= rates.optDouble(1);
	    Double width	= rates.optDouble(2);
	    Double height	= rates.optDouble(3);

	    int x1		= (int)(webView.getView().getWidth()	* x);
	    int y1		= (int)(webView.getView().getHeight()	* y);
	    int width1	= (int)(webView.getView().getWidth()	* width ) + (int)getPixel(1)+ 10;
	    int height1	= (int)(webView.getView().getHeight()	* height) + (int)getPixel(2)+ 10;

	    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width1, height1);
	    
	    params.topMargin = y1;
	    params.leftMargin = x1;
	    // CENTER_HORIZONTAL is applied with leftMargin still set, so the horizontal position
	    // depends on how RelativeLayout combines the two.
	    params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

	    return params;
	}
	/**
	 * Turns a dp count into pixels using the screen density: at density 2, 2 dp gives 4.0.
	 */
	public float getPixel(int dps){
		// 인자 값을 dp 단위로 변환한다.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dps, cordovaAct.getResources().getDisplayMetrics());
	}
	// dialogFragmentClass
	public static class MyDialogFragment2 extends DialogFragment
	{
		/**
		 * Both views are bound in onCreateView, so setProgress and setText may only be called
		 * after the dialog's view has been created.
		 */
		private ProgressBar progressBar = null;
		private TextView textView = null;
	    static MyDialogFragment2 newInstance()	// New Instance
	    {
	    	MyDialogFragment2 f = new MyDialogFragment2();
	        return f;
	    }

	    /**
	     * Inflates the layout, starts the frame animation, makes the window background transparent
	     * and sets the bar to a 0–100 scale. setCancelable(false) stops back presses and outside
	     * taps from closing the dialog.
	     */
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	    {
	    	View parentLayout = inflater.inflate(R.layout.text_progress, container,false);
	    	
	        AnimationDrawable animationDrawable = (AnimationDrawable) (((ImageView) parentLayout.findViewById(R.id.textPrgBar)).getDrawable());
	        animationDrawable.start();
	        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
	        progressBar = (ProgressBar)parentLayout.findViewById(R.id.lodingProgBar);
	        textView = (TextView)parentLayout.findViewById(R.id.textProgText);
	        progressBar.setMax(100);
	        progressBar.setProgress(0);
	        textView.setGravity(Gravity.CENTER_HORIZONTAL);
	        setCancelable(false);
	        return parentLayout;
	    }
	    @Override
	    public void onResume() 
	    {
	    	// Stretches the dialog window to full screen on every resume; a window size set
	    	// earlier can be lost when the dialog is shown again.
	    	WindowManager.LayoutParams params = getDialog().getWindow().getAttributes(); 
	    	params.width = WindowManager.LayoutParams.MATCH_PARENT; 
	    	params.height = WindowManager.LayoutParams.MATCH_PARENT; 
	    	getDialog().getWindow().setAttributes(params);
    		super.onResume();
	    }
	    
	    public void setProgress( int percent)
	    {
	    	progressBar.setProgress(percent);
	    }
	    /**
	     * Text is parsed as HTML; FROM_HTML_MODE_COMPACT exists only from API level N, so older
	     * levels use the single-argument fromHtml.
	     */
	    public void setText( String text)
	    {
	    	if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N))	    
	    	{
	    		textView.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_COMPACT));
	    	}else
	    	{
	    		textView.setText(Html.fromHtml(text));
	    	}
	    }
	}
	
	// App Alert Dialog - android theme 방식
	private static class AppAlertDialog  extends AlertDialog 
	{
		public int dlgAction = 0;
		public CordovaApp cordovaAct = null;
		public JSONArray args = null;
		public CallbackContext callbackContext;
		
		/**
		 * The translucent theme gives a full-screen transparent backdrop behind the custom layout.
		 */
		protected AppAlertDialog(Context context, CordovaApp cordovaAct, JSONArray args, CallbackContext callback)
		{
			super(context, android.R.style.Theme_Translucent);
			this.cordovaAct = cordovaAct;
			this.args = args;
			this.callbackContext = callback;
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) 
		{
			// Arguments are title, message and a JSON array of button labels; missing strings
			// become "", so the matching view shows empty text.
			super.onCreate(savedInstanceState);
			// Title, Message, Buttons
			String titlestr = args.optString(0);
			String messagestr = args.optString(1);
			JSONArray buttons = args.optJSONArray(2);
							
			// Set top layout
			LayoutInflater inflate = getLayoutInflater();
			View appAlertLayout = inflate.inflate(R.layout.alertcustom, null);
			Typeface NotoSansCJKkrRegular = Typeface.createFromAsset(cordovaAct.getResources().getAssets(), "fonts/ZENVOTROGothicNeo1Semibold.otf");
			TextView alert_title = (TextView) appAlertLayout.findViewById(R.id.alert_title);
			TextView alert_message = (TextView) appAlertLayout.findViewById(R.id.alert_message);
			Button alert_btn_ok = (Button)appAlertLayout.findViewById(R.id.alert_btn_ok);
			Button alert_btn_no = (Button)appAlertLayout.findViewById(R.id.alert_btn_no);
			Button btnchartsettingclose = (Button)appAlertLayout.findViewById(R.id.btnchartsettingclose);
			alert_title.setTypeface(NotoSansCJKkrRegular);
			alert_message.setTypeface(NotoSansCJKkrRegular);
			alert_btn_ok.setTypeface(NotoSansCJKkrRegular);
			alert_btn_no.setTypeface(NotoSansCJKkrRegular);
			
			if(titlestr != null) alert_title.setText(titlestr);
			if(messagestr != null) alert_message.setText(messagestr);
			// With exactly two labels, the second button is made visible and both are labelled.
			// With any other count, only the first is labelled from index 0, and the second button
			// keeps the layout's visibility.
			if(buttons != null )
			{
				if(buttons.length() == 2)
				{
					alert_btn_no.setVisibility(View.VISIBLE);
					alert_btn_ok.setText(buttons.optString(0));
					alert_btn_no.setText(buttons.optString(1));
				}else
				{
					alert_btn_ok.setText(buttons.optString(0));
				}
			}
			
			alert_btn_ok.setOnClickListener
			(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v)
					{
						// The first button answers 1, and both the second button and the close
						// button answer 0; each dismisses the dialog right after its answer.
						callbackContext.success(1);
						dismiss();
					}
				}
			);
			alert_btn_no.setOnClickListener
			(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						callbackContext.success(0);
						dismiss();
					}
				}
			);
			btnchartsettingclose.setOnClickListener
			(
				new View.OnClickListener() 
				{
					@Override
					public void onClick(View v) 
					{
						callbackContext.success(0);
						dismiss();
					}
				}
			);
			// The content is sized to the full screen in pixels so the translucent backdrop covers
			// everything behind the alert.
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(this.getContext().getResources().getDisplayMetrics().widthPixels, this.getContext().getResources().getDisplayMetrics().heightPixels);
			setContentView(appAlertLayout, params);
		}
	}

}
