/*
 * Shows a secure keypad input in its own activity and passes its setup in and its result out
 * through the Intent. makeIntent parks the ESEditTextParams in a static map and puts only a long
 * handle in the Intent. onCreate takes the params back out of that map, builds the title, label,
 * ESEditText and keypad container in code, and opens the keypad. On done, the keypad result is
 * parked in a second static map, and its handle is returned through setResult for getResult to
 * read once. Cancel, back or a tap on the empty area close the activity.
 */
package kr.co.zalvevik.eversafe.keypad.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

import kr.co.zalvevik.eversafe.keypad.params.ESDefaultParams;
import kr.co.zalvevik.eversafe.keypad.params.ESEditTextParams;
import kr.co.zalvevik.eversafe.keypad.widget.ESEditText;
import kr.co.zalvevik.eversafe.keypad.widget.ESKeypadException;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESSecureKeypadResult;

/**
 * 별도 액티비티에서 보안키패드 사용 가능
 * @see #makeIntent(Context)  <br>
 */
@SuppressWarnings("unused")
public class ESSecureKeypadActivity extends Activity implements ESDefaultParams{
	
	private static final String TAG = ESSecureKeypadActivity.class.getSimpleName().toUpperCase();

	private static final String plainTextTag = "plainText";
	private static final String encryptedStringTag = "encryptedString";
	private static final String enteredCharactersTag = "enteredCharacters";
	private static final String encryptedStringForThirdPartyTag = "encryptedStringForThirdParty";
	private static final String enctyptedDataTag = "enctyptedData";
	
	// initialize parameter
	private FrameLayout layout = null; // root layout
	private FrameLayout magLayout = null; // key magnifier layer
	private LinearLayout viewLayout = null; // title, input area and keypad
	private TextView title = null; // ESSecureKeypadActivity title
	private LinearLayout etLayout = null;
	private TextView label = null;
	private ESEditText editText = null; // input field using the secure keypad
	private LinearLayout keypad = null; // keypad container
	
	// ESSecureKeypadActivity ESSecureKeypadActivityBtnClickListener
	private ESSecureKeypadActivityBtnClickListener activityKeypadListener = null;
	private ESEditTextParams etParams = null;
	
	/**
	 * Percentages of the display height given to the keypad. onCreate replaces these defaults of
	 * 50 with the values from the params.
	 */
	private int keypadLayoutLandHeightRate = 50;
	private int keypadLayoutPortHeightRate = 50;

	/**
	 * Result code sent on the done path. It stays RESULT_CANCELED until onCreate copies
	 * params.getResultCode().
	 */
	private int result = RESULT_CANCELED;

	/**
	 * A missing extra falls back to Long.MIN_VALUE, which getHandle never hands out, so the lookup
	 * misses and returns null. A second call with the same Intent also returns null, because the
	 * lookup removes the entry.
	 */
	public static ESSecureKeypadResult getResult(Intent nIntent) {
		if (nIntent != null) {
			long handle = nIntent.getLongExtra("kr.co.zalvevik.eversafe.keypad.result_es", Long.MIN_VALUE);
			return ResultHandler.getESSecureKeypadParams(handle);
		}
		return null;
	}
	
	/**
	 * @param nContext Context
	 * @return Intent
	 */
	public static Intent makeIntent(Context nContext) {
		return makeIntent(nContext, new ESEditTextParams.Builder().build());
	}

	/**
	 * @param nContext Context
	 * @param nParams
	 * 인자값<br/>
	 * Context 호출자 Context(일반적으로 this)<br/>
	 * @see #getResult(android.content.Intent)<br/>
	 */
	public static Intent makeIntent(Context nContext, ESEditTextParams nParams) {
		// The params are not serialized into the Intent. They stay in a process-wide static map
		// and only the handle travels, so the launch must happen in the same process that called
		// makeIntent.
		long handle = ParamsHandler.addESSecureKeypadParams(nParams);
		Intent intent = new Intent(nContext, ESSecureKeypadActivity.class);
		intent.putExtra("kr.co.zalvevik.eversafe.keypad.handle_es", handle);
		return intent;
	}
	
	/**
	 * 완료/취소 버튼 리스너
	 * @see #onCancelBtnClick
	 * @see #onDoneBtnClick
	 */
	public interface ESSecureKeypadActivityBtnClickListener{
		/**
		 * 완료 버튼 인터페이스<br/>
		 * 해당 인터페이스 메소드가 false를 반환할 경우 보안키패드가 닫히지 않게됩니다.<br/>
		 *   
		 * @param onClick ESSecureKeypadResult
		 * @return false를 반환할 경우 보안 키패드는 닫히지 않음.
		 */
		public boolean onDoneBtnClick(ESSecureKeypadResult onClick);
		public void onCancelBtnClick();
	}

	public void closeKeypad() {
		editText.closeSecureKeypad();
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity, and overridePendingTransition(0,0) suppresses
		// its exit animation. The done, cancel and empty-area paths all end here, so the sound
		// pool is released and the keypad closed on every exit.
		super.onBackPressed();
	    overridePendingTransition(0,0);
		editText.releaseSoundPool();
		closeKeypad();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The keypad is removed and re-added with new layout params, because only the height
		// changes with orientation.
		viewLayout.removeView(keypad);
		
		// Clears magnifier popups left from the old orientation.
		if(magLayout != null && etParams != null && etParams.isKeyMagnifier())
			magLayout.removeAllViews();
		
		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		int heightRatio = 1;
		switch (newConfig.orientation){
			case Configuration.ORIENTATION_LANDSCAPE :
				heightRatio = keypadLayoutLandHeightRate; break;
			case Configuration.ORIENTATION_PORTRAIT :
				heightRatio = keypadLayoutPortHeightRate; break;
			default :
				// For an undefined orientation, the wider side decides which rate applies.
				heightRatio = ( displayWidth > displayHeight ) ? keypadLayoutLandHeightRate : keypadLayoutPortHeightRate; break;
		}
		// Example: display height 1920 with a portrait rate of 50 gives (1920*50)/100 = 960 px.
		int ratioedHeight = (displayHeight * heightRatio)/100;
		
		LinearLayout.LayoutParams keypadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ratioedHeight);
		
		viewLayout.addView(keypad,keypadParams);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= 11){
			// FLAG_SECURE keeps the window content out of screenshots and non-secure displays.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}
		
		// get parameter from Intent or saved state
		long handle = Long.MIN_VALUE;
		// A fresh launch reads the handle from the Intent. A recreated activity must read the
		// handle that onSaveInstanceState stored, because the Intent's handle was already
		// consumed.
		if(savedInstanceState == null) {
			handle = getIntent().getLongExtra("kr.co.zalvevik.eversafe.keypad.handle_es",Long.MIN_VALUE);
		} else {
			handle = savedInstanceState.getLong("kr.co.zalvevik.eversafe.keypad.handle_es",Long.MIN_VALUE);
		}
		
		layout = new FrameLayout(this);
		magLayout = new FrameLayout(this);
		viewLayout = new LinearLayout(this);
		title = new TextView(this);
		etLayout = new LinearLayout(this);
		label = new TextView(this);
		editText = new ESEditText(this);
		keypad = new LinearLayout(this);
		
		viewLayout.setBackgroundColor(Color.TRANSPARENT);
		viewLayout.setOrientation(LinearLayout.VERTICAL);
		keypad.setOrientation(LinearLayout.VERTICAL);
		
		// get EditText Parameter
		ESEditTextParams params = ParamsHandler.getESSecureKeypadParams(handle);
		// Null means the handle was missing, unknown or already used, so there is nothing to build
		// the keypad from.
		if(params == null) {
			Log.e(TAG, "Get ESEditTextParams failed.");
			finish();
			return;
		}
		etParams = params;
		// 매개 변수 EditText 복사
		activityKeypadListener = params.getOnKeypadActivityListener();
		// The first non-null of the two listener getters is used.
		if (activityKeypadListener == null) activityKeypadListener = params.getOnKeypadBtnActivityListener();
		result = params.getResultCode();

		// layout parameter
		keypadLayoutLandHeightRate = params.getKeypadLayoutLandHeightRate();
		keypadLayoutPortHeightRate = params.getKeypadLayoutPortHeightRate();

		int displayWidth = getWindowManager().getDefaultDisplay().getWidth();
		int displayHeight = getWindowManager().getDefaultDisplay().getHeight();
		
		// Unlike onConfigurationChanged, this step picks the orientation only by comparing width
		// and height.
		int heightRatio = ( displayWidth > displayHeight ) ? keypadLayoutLandHeightRate : keypadLayoutPortHeightRate;
		int ratioedHeight = (displayHeight * heightRatio)/100;
		
		LinearLayout.LayoutParams keypadParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ratioedHeight);
		keypad.setLayoutParams(keypadParams);
		keypad.setBackgroundColor(Color.WHITE); 

		// EditText 작업시작
		// title
		String titleText = params.getTitle();
		if (titleText != null && titleText.length() > 0) {
			title.setText(params.getTitle());
			// Title and label use 80% of the params text size, for example 20 becomes 16 in the
			// same unit.
			title.setTextSize(params.getTextSizeUnit(), (params.getTextSize() * 0.8f));
			title.setTypeface(Typeface.DEFAULT_BOLD);
			title.setTextColor(Color.WHITE);
			title.setBackgroundColor(Color.DKGRAY);
			title.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			title.setPadding(ESEditText.getPixelFromDp(this, 0), ESEditText.getPixelFromDp(this, 10),
					ESEditText.getPixelFromDp(this, 0), ESEditText.getPixelFromDp(this, 10));
		}
		
		// label
		label.setText(params.getDescription());
		label.setTextColor(Color.GRAY);
		label.setTextSize(params.getTextSizeUnit(), (params.getTextSize() * 0.8f));
		label.setPadding(ESEditText.getPixelFromDp(this, 10), ESEditText.getPixelFromDp(this, 0),
				ESEditText.getPixelFromDp(this, 10), ESEditText.getPixelFromDp(this, 0));
		label.setGravity(Gravity.CENTER_HORIZONTAL);

		// EditText
		ESEditTextParams.Builder esEditTextParamsBuilder = new ESEditTextParams.Builder(params);
		// The copy keeps the caller's settings but renders the keys into this activity's keypad
		// container and routes done and cancel events to keypadListener.
		esEditTextParamsBuilder.setTargetLayout(keypad);
		esEditTextParamsBuilder.setOnKeypadListener(keypadListener);
		esEditTextParamsBuilder.setKeypadActivity(true);
		if(params.isKeyMagnifier())
			esEditTextParamsBuilder.setKeyMagLayout(magLayout);
		// 키패드 생성
		try {
			editText.init(esEditTextParamsBuilder.build());
		} catch (ESKeypadException keypadException) {
			keypadException.printStackTrace();
			finish();
		}
		
		// add Components to Layout
		LinearLayout.LayoutParams tlParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// Weight 1 lets the input area take all height that the keypad leaves above it.
		LinearLayout.LayoutParams elParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		
		tlParams.gravity = Gravity.BOTTOM;
		// The opaque mode shows the title, label and field on white. The transparent mode wraps
		// the field in a colored frame and lets a tap on the surrounding area cancel.
		if(!params.isTransparent()){
			etLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
			etLayout.setOrientation(LinearLayout.VERTICAL);
			
			viewLayout.addView(title);
			etLayout.addView(label);
			
			tlParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			
			viewLayout.setBackgroundColor(Color.WHITE);
			// These margins go on elParams, so they surround the whole input area, not only the
			// field.
			elParams.setMargins(ESEditText.getPixelFromDp(this, 50), ESEditText.getPixelFromDp(this, 5),
					ESEditText.getPixelFromDp(this, 50), ESEditText.getPixelFromDp(this, 5));
			etLayout.addView(editText, tlParams);
		}else{
			FrameLayout transparentEtLayout = new FrameLayout(this);
			
			int magin = ESEditText.getPixelFromDp(this, 5);
			editText.setPadding(magin, magin, magin, magin);
			
			transparentEtLayout.setBackgroundColor(params.getTransParentViewBackgroundColor());
			etLayout.setOnClickListener(inVisibleLayoutClicked);
			etLayout.setBackgroundColor(Color.TRANSPARENT);
			transparentEtLayout.addView(editText,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.WRAP_CONTENT));
			etLayout.addView(transparentEtLayout, tlParams);
		}
		
		viewLayout.addView(etLayout,elParams);

		// Added last, so the keypad sits at the bottom. Its height comes from the layout params
		// set earlier.
		viewLayout.addView(keypad);

		layout.addView(viewLayout,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		
		//Key magnifier 작업용
		layout.addView(magLayout,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,FrameLayout.LayoutParams.MATCH_PARENT));
		setContentView(layout);

		// background Color
		int backgroundColor = getIntent().getIntExtra("backgroundColor", Color.TRANSPARENT);
		if(backgroundColor < 0)
			viewLayout.setBackgroundColor(backgroundColor);

		editText.showSecureKeypad();
	}
	
	/**
	 * Field initializers run at construction, so this listener already exists when onCreate hands
	 * it to the builder.
	 */
	private ESEditText.OnKeypadListener keypadListener = new ESEditText.OnKeypadListener() {
		
		@Override
		public void secureKeypadCancel() {
			if(activityKeypadListener != null){
				activityKeypadListener.onCancelBtnClick();
			}
			// The caller's listener is told first, then the activity closes with RESULT_CANCELED.
			setResult(RESULT_CANCELED);
			onBackPressed();
		}
		
		@Override
		public void secureKeypadDone(ESEditText edit) {
			// ESEditText 컨트롤뷰의 OnKeypadListener 인터페이스 사용자 지정 검증
			boolean validPassCustom = true;
			// The result is read before custom validation. If the listener returns false, nothing
			// is registered and the keypad stays open for another attempt.
			ESSecureKeypadResult nBuffer = edit.getSecureKeypadResult();
			if(activityKeypadListener != null)
				validPassCustom = activityKeypadListener.onDoneBtnClick(nBuffer);
			// 사용자 지정 검증을 통과한 경우에만 결과를 등록하고 종료합니다
			if(validPassCustom) {
				// The result object stays in memory. Only its handle crosses to the caller through
				// the result Intent.
				long handle = ResultHandler.addESSecureKeypadParams(nBuffer);
				
				Intent data = new Intent();
				data.putExtra("kr.co.zalvevik.eversafe.keypad.result_es", handle);
				setResult(result,data);
				onBackPressed();
			}
		}

		@Override
		public void secureKeypadTextLengthChanged(ESEditText edit) { }

		};
		
	/**
	 * 빈 영역 클릭 시 취소 후 종료
	 * 
	 */
	private View.OnClickListener inVisibleLayoutClicked = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Cancels like the keypad cancel path, but activityKeypadListener is not notified.
			setResult(RESULT_CANCELED);
			onBackPressed();
		}
	};

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The params are registered under a new handle each time, because the earlier handle was
		// removed when onCreate read it. If onCreate ended early, etParams is null and a recreated
		// activity finishes again.
		long handle = ParamsHandler.addESSecureKeypadParams(etParams);
		outState.putLong("kr.co.zalvevik.eversafe.keypad.handle_es",handle);
	}

	/**
	 * Each handle resolves once: a lookup removes its entry, and the next lookup on the same
	 * handle gets null.
	 */
	private static class ParamsHandler {
		private static final HashMap<Long, ESEditTextParams> paramsMap = new HashMap<Long, ESEditTextParams>();

		private static long handle = 0;

		public synchronized static long addESSecureKeypadParams(ESEditTextParams params) {
			long handle = getHandle();
			paramsMap.put(handle,params);
			return handle;
		}

		public synchronized static ESEditTextParams getESSecureKeypadParams(long handle) {
			ESEditTextParams params = paramsMap.get(handle);
			paramsMap.remove(handle);
			return params;
		}

		/**
		 * The method is not synchronized itself and relies on the synchronized add. The counter
		 * starts at 0, so the first handle is 1. After Long.MAX_VALUE it wraps to Long.MIN_VALUE+1
		 * and skips Long.MIN_VALUE, the value callers use for "absent".
		 */
		public static long getHandle() {
			if(handle == Long.MAX_VALUE)
				handle = Long.MIN_VALUE+1;
			else
				handle++;
			return handle;
		}

		public static HashMap<Long, ESEditTextParams> getParamsMap() {
			return paramsMap;
		}
	}

	/**
	 * Works like ParamsHandler but keeps its own map and counter, so a result handle may share a
	 * number with a params handle without clashing.
	 */
	private static class ResultHandler {
		private static final HashMap<Long, ESSecureKeypadResult> resultMap = new HashMap<Long, ESSecureKeypadResult>();

		private static long handle = 0;

		public synchronized static long addESSecureKeypadParams(ESSecureKeypadResult result) {
			long handle = getHandle();
			resultMap.put(handle,result);
			return handle;
		}

		/**
		 * Removal on read means the caller gets each result once, through getResult.
		 */
		public synchronized static ESSecureKeypadResult getESSecureKeypadParams(long handle) {
			ESSecureKeypadResult result = resultMap.get(handle);
			resultMap.remove(handle);
			return result;
		}

		public static long getHandle() {
			if(handle == Long.MAX_VALUE)
				handle = Long.MIN_VALUE+1;
			else
				handle++;
			return handle;
		}

		public static HashMap<Long, ESSecureKeypadResult> getParamsMap() {
			return resultMap;
		}
	}
}
