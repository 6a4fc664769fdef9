/*
 * Implements an on-screen keypad as a TableLayout whose key views mirror the key grid held by a
 * SecureKeypad. A subclass calls initialize, and updateKeypadView then builds the key views
 * (initKeys), assigns their images (initKeySkins) and lays out rows and the click sound
 * (initKeypadView). showKeypad binds a SecureKeypad and copies its grid into the views through
 * updateKeyLayout, which runs again whenever that keypad posts a layout-changed message. Touches
 * are routed by key type: letters through a drag-aware touch listener, backspace through a
 * repeat-on-hold path, and the remaining keys through the click listener. All of them end in
 * processKeyClick or processBackspaceLongClick, which consult the optional watcher before asking
 * SecureKeypad to press the key by row and column.
 */
package kr.co.zalvevik.eversafe.keypad.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.zalvevik.eversafe.keypad.Key;
import kr.co.zalvevik.eversafe.keypad.KeyCodeMap;
import kr.co.zalvevik.eversafe.keypad.R;
import kr.co.zalvevik.eversafe.keypad.SecureKeypad;
import kr.co.zalvevik.eversafe.keypad.params.ESDefaultParams;
import kr.co.zalvevik.eversafe.keypad.params.ESKeypadParams;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESDefaultKeypadMagAppearanceManager;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESDefaultQwertyKeypadAppearanceManager;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyTypes;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyViewInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadAppearanceManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadCellLayoutInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadLayoutInfo;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadLayoutManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeypadMagAppearanceManageable;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESSpecialKeyTypes;

public abstract class AbstractKeypadCore extends TableLayout implements ESDefaultParams{
	/**
	 * Callbacks that let the owner veto or observe input; when no watcher is set, every key press
	 * goes straight to SecureKeypad.
	 */
	public interface SecureKeypadWatcher {
		/**
		 * 문자입력이 가능한지 여부를 확인한다.
		 * @param keyVal
		 * @param keypad
		 * @return true : 문자를 입력할 수 있음, false : 입력 불가
		 */
		boolean onCharacterKeyClicking(char keyVal, AbstractKeypadCore keypad);

		/**
		 * 문자를 정상적으로 입력한 후, 처리할 작업이 있으면 구현한다.
		 * @param keyVal
		 * @param keypad
		 */
		void onCharacterKeyClicked(char keyVal, AbstractKeypadCore keypad);
		/**
		 * Called before a press with the current entered-character count; returning false stops
		 * the press, and the matching after-press callbacks are then not called either.
		 */
		boolean onStringLengthChanging(int length, AbstractKeypadCore keypad);
		void onStringLengthChanged(int length, AbstractKeypadCore keypad);
		/**
		 * Called after a Letter key press instead of onStringLengthChanged, with the pressed key's
		 * character and the new count.
		 */
		void onInputLetter(char keyValue, int length);
		/**
		 * Called for the Done key; processKeyClick returns right after it, so SecureKeypad is not
		 * pressed.
		 */
		void onInputComplete(AbstractKeypadCore keypad);
		void onInputCancel();
		
		/**
		 * Called when SecureKeypad posts MESSAGE_TEXT_CHANGED to the handler installed by
		 * showKeypad.
		 */
		void onStringChangedFromCoreHandler();
	}
	
	/**
	 * Values compared with msg.what in the handler that showKeypad passes to SecureKeypad.
	 */
	private static final int MESSAGE_LAYOUT_CHANGED = 0;
	private static final int MESSAGE_TEXT_CHANGED = 1;
	private AbstractKeypadCore.SecureKeypadWatcher keypadWatcher = null;
	
	private ESKeypadLayoutInfo layoutInfo = null;
	private ESKeypadAppearanceManageable appearanceManager = null;
	private ESKeypadMagAppearanceManageable magAppearanceMgr = null;
	private ESKeyView[][] keyArray = null;
	/**
	 * Filled by updateKeyLayout with {column, row} in SecureKeypad's grid for each special key
	 * type; processKeyClick and processBackspaceLongClick read from it, so they need showKeypad to
	 * have run.
	 */
	private HashMap<ESKeyTypes, int[]> specialKeyTypeMatrixMap = new HashMap<ESKeyTypes, int[]>();
	private HashMap<Integer, int[]> letterKeyTypeMatrixMap = new HashMap<Integer, int[]>();
	private FrameLayout keypadMagLayout = null;
	
	/**
	 * Rows and key views added by the last initKeypadView, kept so the next rebuild can remove
	 * them from this layout first.
	 */
	private ArrayList<TableRow> rows = new ArrayList<TableRow>();
	private ArrayList<ESKeyView> keys = new ArrayList<ESKeyView>();
	
	private SecureKeypad secureKeypad = null;
	/**
	 * Normal and pressed foreground images, indexed by the key-code slot that initKeySkins gets
	 * from KeyCodeMap; getDrawableFromKey reads them back by key code.
	 */
	private Drawable[] drawableMap = new Drawable[128];
	private Drawable[] drawableMap_ = new Drawable[128];

	/**
	 * Normal and pressed background images, using the same slot numbering as drawableMap.
	 */
	private Drawable[] bgDrawableMap = new Drawable[128];
	private Drawable[] bgDrawableMap_ = new Drawable[128];
	
	private Drawable drawableForNull; // KeyUp에서 null인 키들은 이 그림을 Draw
	private Timer backspaceTimer;
	private ESKeyView backspaceKeyView;
	
    /**
     * Cell of the Letter key currently shown pressed during a touch, in SecureKeypad grid
     * coordinates.
     */
    private int currPosX;
    private int currPosY;
    /**
     * Cell under the finger as computed by isChangeKeyView on the latest move event.
     */
    private int relPosX;
    private int relPosY;
    
	private boolean mHasPerformedLongPress;
	private Handler backspaceHandler = null;
	private Context context;
	
	/**
	 * Returns false for every event, so the view's own click handling still runs;
	 * keyViewClickListener ignores Letter and BackSpace keys so those are not handled twice.
	 */
	private View.OnTouchListener keyViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			ESKeyView keyView = (ESKeyView) v;
			
			ESKeyTypes keyType = ESKeyTypes.Letter;
			// Letter keys: the pressed look follows the finger across cells, and the key under the
			// finger on release is the one that is clicked.
			if(keyType == keyView.getKeyType()){
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					currPosX = keyView.getKeyX();
					currPosY = keyView.getKeyY();
					//Keypad Change
					updateKeyViewPoint(currPosX, currPosY, true);
					break;
				// The old key is released before the new cell is checked, so when the target cell
				// is rejected, no key stays highlighted while currPos still names the old cell.
				case MotionEvent.ACTION_MOVE: 
					//전체 KeyArray에서 위치가 변경되었을 때만 Key재설정
					if(!isChangeKeyView(keyView, (int)event.getRawX(), (int)event.getRawY()))
						return false;
					//Old : Components Set	
					updateKeyViewPoint(currPosX, currPosY, false);
					
					//Preparing New : Components Set
					if(isKeypadViewPoint(relPosX, relPosY)){
						currPosX = relPosX;
						currPosY = relPosY;
					}
					else
						return false; //해당위치의 값이 Null인 경우 바뀌지 않는다.
					//Keypad Change
					updateKeyViewPoint(currPosX, currPosY, true);
					break;
				case MotionEvent.ACTION_UP:
					// Releases the highlighted key and clicks it, which lets a drag end on a
					// different letter than the one first touched.
					ESKeyView clickKeyView = updateKeyViewPoint(currPosX, currPosY, false);
					//Keypad Key Click
					if(keyType == clickKeyView.getKeyType()){ //현재 Key View와 Click된 Key View의 Type이 같아야 한다.
						processKeyClick(clickKeyView);
					}
					break;
				// Any other action, such as ACTION_CANCEL, only clears the highlight without
				// clicking.
				default:
					updateKeyViewPoint(currPosX, currPosY, false);
					//Keypad Reset
					break;
				}
			}
			else if (ESKeyTypes.BackSpace == keyView.getKeyType()){
				backspaceKeyView = keyView;
				switch ((event.getAction())) {
				case MotionEvent.ACTION_DOWN:
					mHasPerformedLongPress = false;
					backspaceSingleClick();
					postCheckForLongClick(100);
					break;
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					// Once the long press has fired, the runnable has already run, so only the
					// repeat timer needs stopping.
					if(!mHasPerformedLongPress){
						 removeLongPressCallback();
					}
					if(backspaceTimer != null ){
						backspaceTimer.cancel();
						backspaceTimer = null;
					}
					break;
				}
			}
			return false;
		}
	};
	
    /**
     * The Timer thread cannot touch the view or keypad, so each tick sends a message here and the
     * deletion runs on the thread that created this view.
     */
    final Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            processBackspaceLongClick();
        }
    };
	
	
	/**
	 * <pre>
	 * 백스페이스 키에 대한 롱 클릭 이벤트를 처리한다.
	 * 100ms 간격으로 백스페이스 입력을 반복하는 타이머를 시작한다.
	 * </pre>
	 * 
	 * @return 항상 true를 리턴한다.
	 */
	private boolean backspaceLongClick() {
		Log.d("AbstractKeypadCore", "backspaceLongClick");
		
		// A new Timer is created on each long press; the touch listener cancels it on ACTION_UP or
		// ACTION_CANCEL and sets the field back to null.
		backspaceTimer = new Timer();
		backspaceTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				myHandler.sendEmptyMessage(0);
			}
		}, 0, 100);
		return true;
	}

	private void backspaceSingleClick() {
		Log.d("AbstractKeypadCore", "backspaceSingleClick");
		processKeyClick(backspaceKeyView);
	}
	
	/**
	 * Handles Shift, Shuffle, Toggle, Space, Done and Cancel; Null and Empty keys reach
	 * processKeyClick and return there without effect.
	 */
	private View.OnClickListener keyViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ESKeyView keyView = (ESKeyView) v;

			// Letter 키와 BackSpace 키인 경우에는 OnTouch에서
			// 이벤트 처리하므로 패스한다.
			if (keyView.getKeyType() != ESKeyTypes.Letter
					&& keyView.getKeyType() != ESKeyTypes.BackSpace) {
				processKeyClick(keyView);
			}
		}
	};
	
	/**
	 * Static, so every instance of this class shares one pool; initKeypadView releases and
	 * replaces it, and releaseSoundPool sets it to null.
	 */
	private static SoundPool soundPool;
	private boolean soundFlag = true;
	/**
	 * -1 selects the bundled keystroke sound; any other value is treated as a raw resource id.
	 */
	private int soundResId = -1;
	private float soundVolume = 1.0f;
	private int soundBeep;
	private ESKeypadParams.SoundType soundType = ESDefaultParams.DEFAULT_SOUND_TYPE;
	/**
	 * Id of the last played stream, kept so releaseSoundPool can stop it; 0 means nothing to stop.
	 */
	private int streamId = 0;
    
	public AbstractKeypadCore(Context context) {
		super(context);
		this.context = context;
	}
	
	public AbstractKeypadCore(Context context, AttributeSet attrs) {
		super(context, attrs);
        this.context = context;
    }
	
	/**
	 * Creates the default QWERTY appearance manager on first use when none was set.
	 */
	private ESKeypadAppearanceManageable getAppearanceManager () {
		
		if (this.appearanceManager == null) this.appearanceManager = new ESDefaultQwertyKeypadAppearanceManager(getContext());
		return this.appearanceManager;
	}

	/**
	 * Converts a column in SecureKeypad's grid into an index in keyArray's row by adding up key
	 * lengths, since a key view may span several grid columns. For lengths [2,1,1] and column 2,
	 * the running sums are 2 and then 3, so index 1 is returned.
	 */
	private int getKeyArrayIdxX(int keyArrayIdxX, int keyArrayIdxY) {
		int keyArrayIdxY_ = 0;
		for (int idxCol = 0; ; idxCol++) {
			keyArrayIdxY_ += keyArray[keyArrayIdxY][idxCol].getLength();
		
			if (keyArrayIdxX < keyArrayIdxY_) {
				return idxCol;
			}
		}
	}

	/**
	 * Returns null whenever no magnifier layout is set, discarding any manager given earlier;
	 * otherwise it creates the default manager on first use.
	 */
	private ESKeypadMagAppearanceManageable getMagAppearanceManager () {
		
		if (this.keypadMagLayout == null) {
			this.magAppearanceMgr = null;			
		} else if (this.magAppearanceMgr == null) {
			this.magAppearanceMgr = new ESDefaultKeypadMagAppearanceManager(getContext()); 
		}

		return this.magAppearanceMgr;
	}

	/**
	 * Returns null for Letter, Null and Empty, which have no special-key appearance.
	 */
	private ESSpecialKeyTypes getSpecialKeyTypeFromKeyType(ESKeyTypes keyType) {
		switch (keyType) {
		case Shift : return ESSpecialKeyTypes.Shift;
		case Shuffle : return ESSpecialKeyTypes.Shuffle;
		case Toggle : return ESSpecialKeyTypes.Toggle;
		case Space : return ESSpecialKeyTypes.Space;
		case BackSpace : return ESSpecialKeyTypes.BackSpace;
		case Done : return ESSpecialKeyTypes.Done;
		case Cancel : return ESSpecialKeyTypes.Cancel;
		}
		
		return null;
	}
	
	/**
	 * For each character known to KeyCodeMap, the appearance manager's custom images are stored in
	 * the four image arrays at the character's slot, with nulls where none are given. Special keys
	 * then get their backgrounds; their foregrounds were set in initKeys. Requires keyArray from
	 * initKeys.
	 */
	private void initKeySkins() {
		Set<Integer> keyCodeSet = KeyCodeMap.getKeySet();
		
		ESKeyViewInfo keyViewInfo = null;
		Drawable normalImg = null, pressImg = null;
		Drawable normalImgBg = null, pressImgBg = null;
		
    	for(Integer keyCode : keyCodeSet) {
    		char keyVal = (char)keyCode.intValue();
    		int keyPos = KeyCodeMap.getKeyCode(keyCode);
    		keyViewInfo = getAppearanceManager().getCustomForCharacter(keyVal);
    		
    		normalImg = null;
    		pressImg = null;
    		normalImgBg = null;
    		pressImgBg = null;
    		
    		if (keyViewInfo != null) {
        		normalImg = keyViewInfo.getForgroundNormal();
        		pressImg = keyViewInfo.getForgroundPressed();
        		normalImgBg = keyViewInfo.getBackgroundNormal();
        		pressImgBg = keyViewInfo.getBackgroundPressed();
    		}
			// The slot from KeyCodeMap must lie below 128, the size of each array.
			drawableMap[keyPos] = normalImg;
			drawableMap_[keyPos] = pressImg;
			bgDrawableMap[keyPos] = normalImgBg;
			bgDrawableMap_[keyPos] = pressImgBg;
    	}

		// KeyUp때 null인 경우의 그림을 설정한다.
		drawableForNull = getAppearanceManager().getCustomImageForNullKeys();

		int keyArrayRowCount = keyArray.length;
		int keyArrayColCount = 0;
		for (int idxRow = 0; idxRow < keyArrayRowCount; idxRow++) {
			keyArrayColCount = keyArray[idxRow].length;
			
			ESKeyView keyView = null;
			keyViewInfo = null;
			for (int idxCol = 0; idxCol < keyArrayColCount; idxCol++) {
				keyView = keyArray[idxRow][idxCol];

				switch (keyView.getKeyType()) {
				case Shift :
				case Shuffle :
				case Toggle :
				case Space :
				case BackSpace :
				case Done :
				case Cancel :
					keyViewInfo = getAppearanceManager().getCustomForSpecialKey(
									getSpecialKeyTypeFromKeyType(keyView.getKeyType())
					);
					if (keyViewInfo != null) {
						keyView.setBackgroundNormal(keyViewInfo.getBackgroundNormal());
						keyView.setBackgroundPressed(keyViewInfo.getBackgroundPressed());
					}
					break;
				}
				
				keyView.updateDrawables();
				keyArray[idxRow][idxCol] = keyView;
			}
		}	
	}

	/**
	 * Loads into the pool just built by initKeypadView; soundBeep is the sample id that
	 * playKeySound plays.
	 */
	private void initKeySound(){
        soundBeep = soundPool.load(context, soundResId == -1 ? R.raw.keystroke : soundResId, 1);
    }

    /**
	 * View를 초기화 한다.
	 */
    private void initKeypadView() {

		// The pool is rebuilt on every layout rebuild so it picks up the current soundType.
		if (soundPool != null) soundPool.release();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			int usage;
			// The system sound type maps to the sonification usage on Lollipop and later, or to
			// STREAM_SYSTEM on older versions; any other type uses the ringtone usage or
			// STREAM_RING.
			if (soundType == ESKeypadParams.SoundType.system) {
				usage = AudioAttributes.USAGE_ASSISTANCE_SONIFICATION;
			} else {
				usage = AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
			}
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
					.setUsage(usage)
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.build();
			soundPool = new SoundPool.Builder()
					.setMaxStreams(5)
					.setAudioAttributes(audioAttributes)
					.build();
		} else {

			int stream;
			if (soundType == ESKeypadParams.SoundType.system) {
				stream = AudioManager.STREAM_SYSTEM;
			} else {
				stream = AudioManager.STREAM_RING;
			}
			soundPool = new SoundPool(5, stream, 0);
		}

		// Views from the previous build are detached before new ones are added, so repeated calls
		// do not stack rows.
		for (TableRow row : rows) {
			for (ESKeyView keyView : keys) {
				row.removeView(keyView);
			}
			this.removeView(row);
		}
		rows.clear();
		keys.clear();

		initKeySound();

		int padding = ESEditText.getPixelFromDp(getContext(), getKeyPaddingInDp());
		this.setBackgroundDrawable(getAppearanceManager().getKeypadBackground());
		this.setPadding(padding, padding, padding, padding);

		TableRow tableRow = null;
		int idxKeyArrayX = 0;
		int keyArrayRowCount = keyArray.length;
		int keyArrayColCount = 0;

		for (int idxKeyArrayY = 0; idxKeyArrayY < keyArrayRowCount; idxKeyArrayY++) {
			tableRow = new TableRow(getContext());
			rows.add(tableRow);

			keyArrayColCount = keyArray[idxKeyArrayY].length;
			for (idxKeyArrayX = 0; idxKeyArrayX < keyArrayColCount; idxKeyArrayX++) {
				ESKeyView currentKeyView = keyArray[idxKeyArrayY][idxKeyArrayX];
				keys.add(currentKeyView);
				currentKeyView.setKeyPadding(padding);
				currentKeyView.updateDrawables();
				// Width 0 with the key's length as weight makes each key's width proportional to
				// its length within its row.
				tableRow.addView(currentKeyView,
						new TableRow.LayoutParams(0,
								LayoutParams.MATCH_PARENT, currentKeyView.getLength()));
			}
			// Height 0 with weight 1 gives every row an equal share of the keypad height.
			this.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}   
	}
	
	/**
	 * Builds one ESKeyView per cell of the layout matrix, giving special keys their foreground
	 * images and making Null and Empty cells transparent. Reads the appearanceManager field
	 * directly rather than through getAppearanceManager, so a manager must already be set when the
	 * layout has special keys.
	 */
	private void initKeys() {
		ESKeypadCellLayoutInfo[][] layoutCellInfoMatrix = layoutInfo.generateLayoutMatrix();
		int layoutCellRowCount = layoutCellInfoMatrix.length;
		int layoutCellColCount = 0;
		keyArray = new ESKeyView[layoutCellRowCount][];

		ESKeypadCellLayoutInfo layoutCellInfo = null;
		ESKeyView keyView = null;
		ESKeyViewInfo keyViewInfo = null;
		
		for (int idyRowKey = 0; idyRowKey < layoutCellRowCount; idyRowKey++) {

			layoutCellColCount = layoutCellInfoMatrix[idyRowKey].length;
			keyArray[idyRowKey] = new ESKeyView[layoutCellColCount];

			for (int idxColKey = 0; idxColKey < layoutCellColCount; idxColKey++) {

				layoutCellInfo = layoutCellInfoMatrix[idyRowKey][idxColKey];

				keyView = new ESKeyView(getContext());
				keyView.setLength(layoutCellInfo.len);
				keyView.setKeyType(layoutCellInfo.type);

				switch (layoutCellInfo.type) {
				case Shift :
				case Shuffle :
				case Toggle :
				case Space :
				case BackSpace :
				case Done :
				case Cancel :
					keyViewInfo = this.appearanceManager.getCustomForSpecialKey(
										getSpecialKeyTypeFromKeyType(layoutCellInfo.type));
					if (keyViewInfo != null) {
						keyView.setForegroundNormal(keyViewInfo.getForgroundNormal());
						keyView.setForegroundPressed(keyViewInfo.getForgroundPressed());
					}
					break;
					
				case Null :
				case Empty :
					keyView.setForegroundNormalColor(Color.TRANSPARENT);
					break;
				}
				
				keyArray[idyRowKey][idxColKey] = keyView;
				keyView.updateDrawables();

				keyView.setOnClickListener(keyViewClickListener);
				keyView.setOnTouchListener(keyViewTouchListener);
			}
		}


		// Used by postCheckForLongClick and removeLongPressCallback for the backspace long-press
		// check.
		backspaceHandler = new Handler();	
	}
	
	// 터치 좌표가 키 몇 칸만큼 벗어났는지 계산하여 relPosX/relPosY에 저장한다.
	private boolean isChangeKeyView(ESKeyView keyView, int keyX, int keyY){
		int[] locs = new int[2];
		keyView.getLocationOnScreen(locs);

		int keyLoc_x = locs[0];
		int keyLoc_y = locs[1];
		
		int keyWidth = keyView.getWidth();
		int keyHeight = keyView.getHeight();

		if(keyX >= keyLoc_x){
			keyX -= keyLoc_x;
	        keyX /= keyWidth;
		}
		else{
			keyX = keyLoc_x - keyX;
	        keyX /= keyWidth;
	        keyX *= -1;
	        keyX -= 1;
		}
		
		if(keyY >= keyLoc_y){
			keyY -= keyLoc_y;
			keyY /= keyHeight;
		}
		else{
			keyY = keyLoc_y - keyY;
			keyY /= keyHeight;
			keyY *= -1;
			keyY -= 1;
		}
		
	    this.relPosX = keyX + keyView.getKeyX();
	    this.relPosY = keyY + keyView.getKeyY();

		if(relPosX != currPosX || relPosY != currPosY)
			return true;
			
		return false;
	}
	
	/**
	 * Lets the subclass reject a grid cell as a drag target; the touch listener then stops moving
	 * the highlight.
	 */
	protected abstract boolean isKeypadViewPoint(int keyX, int keyY);
	
	private void playKeySound() {
		
		// Also requires the system setting "dtmf_tone" to be non-zero, treating a missing setting
		// as 1.
		if (this.soundFlag) {
			if (Settings.System.getInt(getContext().getContentResolver(), "dtmf_tone", 1) != 0) {
				streamId = soundPool.play(soundBeep, soundVolume, soundVolume, 0, 0, 1);
			}	
		}
	}
	
	/**
	 * The delay is the system long-press timeout shortened by the given number of milliseconds;
	 * the touch listener passes 100.
	 */
	private void postCheckForLongClick(int mode) {
		mHasPerformedLongPress = false;
        if(mPendingCheckForLongPress == null){
        	mPendingCheckForLongPress = new CheckForLongPress();
        }
        backspaceHandler.postDelayed(mPendingCheckForLongPress, ViewConfiguration.getLongPressTimeout() - mode);
	}
	
	/**
	 * 백스페이스 롱 클릭 이벤트를 처리한다.
	 */
	private void processBackspaceLongClick() {
		ESKeyTypes keyType = ESKeyTypes.BackSpace;
		// Throws if the current SecureKeypad layout has no BackSpace key, since updateKeyLayout
		// then never recorded one.
		int keyXFromMatrix = specialKeyTypeMatrixMap.get(keyType)[0];
		int keyYFromMatrix = specialKeyTypeMatrixMap.get(keyType)[1];

		boolean continueFlag = false;
		char keyValue = 0;
		if (keypadWatcher != null) {
			continueFlag = keypadWatcher.onCharacterKeyClicking(keyValue, this);
			if (continueFlag) {
				continueFlag = keypadWatcher.onStringLengthChanging(secureKeypad.getEnteredCharacters(), this);
			}
		}
		
		// Indexes are given as row, then column. A watcher that refuses the key stops the press.
		if (keypadWatcher == null || continueFlag)
			secureKeypad.pressKeyAtIndexes(keyYFromMatrix, keyXFromMatrix);
		
		if (this.keypadWatcher != null) {
			if (continueFlag) {
				this.keypadWatcher.onCharacterKeyClicked(keyValue, this);
				this.keypadWatcher.onStringLengthChanged(secureKeypad.getEnteredCharacters(), this);
			}
		}
	}

	/**
	 * <pre>
	 * 각 키 뷰에 대한 키클릭 이벤트를 처리한다.
	 * 각 컨트롤 키에 대한 좌표조회 후 SecureKeypad 클래스의 pressKeyAtIndexes() 메소드를 호출한다.
	 * </pre>
	 * 
	 * @param keyView keyUp된 키 뷰
	 */
	private void processKeyClick(ESKeyView keyView) {
		ESKeyTypes keyType = keyView.getKeyType();

		int keyXFromMatrix = 0;
		int keyYFromMatrix = 0;
		switch (keyType) {
		
		case Shift :
		case Shuffle :
		case Toggle :
			keyXFromMatrix = specialKeyTypeMatrixMap.get(keyType)[0];
			keyYFromMatrix = specialKeyTypeMatrixMap.get(keyType)[1];
			break;
		case Space :
		case BackSpace :
			keyXFromMatrix = specialKeyTypeMatrixMap.get(keyType)[0];
			keyYFromMatrix = specialKeyTypeMatrixMap.get(keyType)[1];
			break;
			
		case Letter :
			keyXFromMatrix = keyView.getKeyX();
			keyYFromMatrix = keyView.getKeyY(); 
			break;
			
		case Done :
			if (this.keypadWatcher != null) {
				this.keypadWatcher.onInputComplete(this);
			}
			break;
			
		case Cancel :
			if (this.keypadWatcher != null) {
				this.keypadWatcher.onInputCancel();
			}
			break;

		default :
			// Null, Empty and any other type produce no sound and no press.
			return;
		}
		
		if (soundPool != null) {
			playKeySound();
		}
		if(keyType == ESKeyTypes.Done || keyType == ESKeyTypes.Cancel) {
			return;
		}

		boolean continueFlag = false;
		// The watcher's onCharacterKeyClicking always receives 0 here, not the key's character.
		char keyValue = 0;
		if (keypadWatcher != null) {
			continueFlag = keypadWatcher.onCharacterKeyClicking(keyValue, this);
			if (continueFlag) {
				continueFlag = keypadWatcher.onStringLengthChanging(secureKeypad.getEnteredCharacters(), this);
			}
		}
		
		if (keypadWatcher == null || continueFlag)
			secureKeypad.pressKeyAtIndexes(keyYFromMatrix, keyXFromMatrix);
		
		if (this.keypadWatcher != null) {
			if (continueFlag) {
				this.keypadWatcher.onCharacterKeyClicked(keyValue, this);
				if(ESKeyTypes.Letter == keyType) {
					// Read after the press, so the reported character is whatever key sits at
					// those indexes at that moment.
					Key key = secureKeypad.getKeyAtIndexes(keyYFromMatrix, keyXFromMatrix);				
					this.keypadWatcher.onInputLetter(KeyCodeMap.getKeyValue(key.keycode), secureKeypad.getEnteredCharacters());
				} else {
					this.keypadWatcher.onStringLengthChanged(secureKeypad.getEnteredCharacters(), this);
				}
			}
		}
	}
	
	private void removeLongPressCallback(){
	   if (mPendingCheckForLongPress != null) {
           backspaceHandler.removeCallbacks(mPendingCheckForLongPress);
       }
	}
		
	/**
	 * <pre>
	 * Mag View의 특정 위치 키의 Drawable을 설정한다.
	 * </pre>
	 * 
	 * @param keyView	Mag View의 Layout 중 Inflation 된 View
	 * @param direction	Mag View 배열에서의 위치.<br><ul><li>1 : 왼쪽</li><li>2 : 중간</li><li>3 : 오른쪽</li></ul>
	 */
	private void setKeyMagView(ESKeyView keyView, int direction) {
		
		Key key = null;
		// MAG 표시
		int x = keyView.getKeyX();
		int y = keyView.getKeyY();
		
		key = this.secureKeypad.getKeyAtIndexes(y, x);
		char keyValue = KeyCodeMap.getKeyValue(key.keycode);
		Drawable imgForground = getMagAppearanceManager().getMagForgroundForCharacter(keyValue);
		Drawable imgBackground = getMagAppearanceManager().getMagBackground(direction);

		keyView.initMagView(keypadMagLayout, direction, imgForground, imgBackground);
	}
	
	/**
	 * Does nothing without a magnifier layout; otherwise it clears the layout and adds one
	 * magnifier view for each Letter key, using the character SecureKeypad currently has at that
	 * key.
	 */
	private void setKeyMagViewLayout(ESKeyView[][] keyArray) {

		if (this.keypadMagLayout != null) {
			keypadMagLayout.removeAllViews();

			for (int row = 0; row < keyArray.length; row++) {
				for (int col = 0; col < keyArray[row].length; col++) {

					ESKeyView keyView = keyArray[row][col];
					ESKeyTypes keyViewType = keyView.getKeyType();

					if (keyViewType == ESKeyTypes.Letter) {
						int magViewPosition = 1;
						if(col != 0){
							magViewPosition = (col == (keyArray[row].length-1) ? 3 : 2);
						}

						setKeyMagView(keyView, magViewPosition);
					}
				}
			}
		}
	}
	
	/**
	 * <pre>
	 * SecureKeypad 클래스를 통해 갱신된 정보를 가져와 실제 View를 갱신한다.
	 * View 갱신 후에는 별도의 FrameLayout에 MAG View에 대한 갱신도 함께 시행한다.
	 * </pre>
	 */
	private void updateKeyLayout() {
		Key[][] keys = this.secureKeypad.getKeyArray();

		int layoutCellRowCount = keys.length;
		int layoutCellColCount = 0;
		
		Key key = null;
		ESKeyInfo keyInfo = null;
		
		for (int currentY = 0; currentY < layoutCellRowCount; currentY++) {
			layoutCellColCount = keys[currentY].length;
			
			for (int currentX = 0; currentX < layoutCellColCount; currentX++) {
				key = keys[currentY][currentX];
				keyInfo = getDrawableFromKey(key, false, currentX, currentY);

				if (keyInfo.getKeyType() != ESKeyTypes.Letter && keyInfo.getKeyType() != ESKeyTypes.Null) {
					specialKeyTypeMatrixMap.put(keyInfo.getKeyType(), new int[] { keyInfo.getX(), keyInfo.getY() });
				} else {
					this.keyArray[currentY][currentX].setForegroundNormal(keyInfo.getNormalDrawable());
					this.keyArray[currentY][currentX].setForegroundPressed(keyInfo.getPressedDrawable());
					this.keyArray[currentY][currentX].setBackgroundNormal(keyInfo.getNormalDrawableBg());
					this.keyArray[currentY][currentX].setBackgroundPressed(keyInfo.getPressedDrawableBg());
					this.keyArray[currentY][currentX].setKeyXY(currentX, currentY);
					this.keyArray[currentY][currentX].setKeyType(keyInfo.getKeyType());
					this.keyArray[currentY][currentX].updateDrawables();
				}
			}
		}

		setKeyMagViewLayout(this.keyArray);
	}

    /**
     * Draw KeyView Touched
     * @param keyX
     * @param keyY
     * @param isPressed
     */
    private ESKeyView updateKeyViewPoint(int keyX, int keyY, boolean isPressed){
    	int keyArrayIdxX = getKeyArrayIdxX(keyX, keyY);
    	int keyArrayIdxY = keyY;
    	ESKeyView keyView = keyArray[keyArrayIdxY][keyArrayIdxX];
    	if(ESKeyTypes.Letter == keyView.getKeyType())
    	    keyView.changeKeyView(isPressed);
    	return keyView;
    }
    
	/**
	 * Detaches the handler from SecureKeypad, so later layout and text messages no longer reach
	 * this view.
	 */
	public void close() {
		if (this.secureKeypad != null) this.secureKeypad.removeHandler();
	}
	
	/**
	 * 주어진 좌표위치의 Key 정보를 이용하여 대응하는 정보를 반환한다.
	 * 
	 * @param key : 키 정보
	 * @param isDone : 사용되지 않음
	 * @param idxX : 배열에서의 X 위치
	 * @param idxY : 배열에서의 Y 위치
	 * @return keyInfo : Key에 대응한 ESKeyInfo 객채 반환
	 */
	public ESKeyInfo getDrawableFromKey(Key key, boolean isDone, int idxX, int idxY) {
		ESKeyInfo keyInfo = new ESKeyInfo();
		ESKeyTypes keyType = ESKeyTypes.Null;
		
		if(key.isControlKey) {
			switch(key.keycode) {

			case 0:
				keyInfo.setNormalDrawable(drawableForNull);
				keyInfo.setNormalDrawableBg(drawableForNull);
				break;
			case 1:
				keyType = ESKeyTypes.BackSpace;
				break;
			case 2:
				keyType = ESKeyTypes.Shuffle;
				break;
			case 3:
				keyType = ESKeyTypes.Shift;
				break;
			case 4:
				keyType = ESKeyTypes.Toggle;
				break;
			default :
				
				break;
			}
		} else {
			switch (key.keycode) {
			case 94:
				keyType = ESKeyTypes.Space;
				break;
				default:
					keyInfo.setNormalDrawable(drawableMap[key.keycode]);
					keyInfo.setPressedDrawable(drawableMap_[key.keycode]);
					keyInfo.setPressedDrawableBg(bgDrawableMap_[key.keycode]);
					keyInfo.setNormalDrawableBg(bgDrawableMap[key.keycode]);
					keyType = ESKeyTypes.Letter;
				}
		}
		keyInfo.setType(keyType);
		
		keyInfo.setX(idxX);
		keyInfo.setY(idxY);
		
		return keyInfo;
	}
	
	/**
	 * Padding around the keypad and around each key, converted to pixels in initKeypadView.
	 */
	protected abstract int getKeyPaddingInDp();

	/**
	 * The three getters return null until showKeypad has set a SecureKeypad.
	 */
	public byte[] getEncodedBytes() {
		return (this.secureKeypad == null) ? null : this.secureKeypad.getEncodedBytes();
	}
	
	public String getEncodedString() {
		return (this.secureKeypad == null) ? null : this.secureKeypad.getEncodedString();
	}
	
	public String getPlainString() {
		return (this.secureKeypad == null) ? null : this.secureKeypad.getPlainText();
	}

	/**
	 * The shorter overloads pass null for the arguments they lack; the subclass decides what to do
	 * with nulls.
	 */
	protected void initialize() {
		this.initialize(null, null, null);
	}
	
	protected void initialize(ESKeypadAppearanceManageable appearanceManager) {
		this.initialize(appearanceManager, null, null);
	}

	protected void initialize(ESKeypadAppearanceManageable appearanceManager, ESKeypadLayoutManageable layout) {
		this.initialize(appearanceManager, layout, null);
	}
	
	protected abstract void initialize(ESKeypadAppearanceManageable appearanceManager, ESKeypadLayoutManageable layout, ESKeypadMagAppearanceManageable magAppearanceMgr);

	public void releaseSoundPool(){
		if(soundPool != null){
			
			// Stops the last started stream before releasing; processKeyClick skips sound while
			// the pool is null.
			if(streamId > 0){
				soundPool.stop(streamId);
				streamId = 0;
			}

			soundPool.release();
			soundPool = null;
		}
	}
	
	public void setESKeypadAppearanceManager(ESKeypadAppearanceManageable appearanceMgr) {
		this.appearanceManager = appearanceMgr;
	}

	public void setESKeypadLayoutInfo(ESKeypadLayoutInfo esKeypadLayoutInfo) {
		this.layoutInfo = esKeypadLayoutInfo;
	}
	
	protected void setESKeypadMagAppearanceManager(ESKeypadMagAppearanceManageable magAppearanceMgr) {
		this.magAppearanceMgr = magAppearanceMgr;
	}
	
	public void setKeyClickSoundVolume (float soundVolume) {
		this.soundVolume = soundVolume;
	}
	
	/**
	 * Must be set before showKeypad for magnifier views to be built, because
	 * getMagAppearanceManager returns null without it.
	 */
	public void setKeyMagLayout(FrameLayout keypadMagLayout) {
		this.keypadMagLayout = keypadMagLayout;
	}
	
	public void setKeySound (boolean soundFlag) {
		this.soundFlag = soundFlag;
	}
	
	/**
	 * Loads into the current pool straight away, so a pool must exist; the id is also remembered
	 * for the load in the next initKeypadView.
	 */
	public void setKeySoundId (int soundResId) {
		this.soundResId = soundResId;
	    if(this.soundResId == -1){
			soundBeep = soundPool.load(context, R.raw.keystroke, 1);
	    }else{
			soundBeep = soundPool.load(context, this.soundResId, 1);
	    }
	}
	
	protected void setKeypadWatcher(AbstractKeypadCore.SecureKeypadWatcher keypadWatcher) {
		this.keypadWatcher = keypadWatcher;
	}

	public void setSoundType(ESKeypadParams.SoundType soundType) {
		this.soundType = soundType;
	}

	/**
	 * <pre>
	 * 키패드를 보여준다.
	 * </pre>
	 * 
	 * @param keypad 키패드 정보
	 */
	public void showKeypad(SecureKeypad keypad) {
		this.secureKeypad = keypad;
		// 현재 thread에서 생성한 handler을 secureKeypad에 넘겨주면,
		// secureKeypad가 해당 handler를 통해 메시지를 보낼 때
		// 이 클래스에서 핸들링한다.
		this.secureKeypad.setHandler(new Handler(
				new Handler.Callback() {
					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
						case MESSAGE_LAYOUT_CHANGED:
							updateKeyLayout();
							break;

						case MESSAGE_TEXT_CHANGED:
							if (keypadWatcher != null) keypadWatcher.onStringChangedFromCoreHandler();							
							break;
						}
						
						return true;
					}
				}));

		updateKeyLayout();
	}
	
	/**
	 * Order matters: initKeySkins reads the keyArray that initKeys creates, and initKeypadView
	 * adds those views to this layout.
	 */
	protected void updateKeypadView() {
		this.initKeys();
    	this.initKeySkins();
		this.initKeypadView();
	}

	/**
	 * Created once on the first touch-down of backspace and reused for later presses.
	 */
	private CheckForLongPress mPendingCheckForLongPress;
	
	/**
	 * Starts the repeat timer when the long-press delay expires and sets mHasPerformedLongPress,
	 * which tells the touch listener not to remove the already-run check on release.
	 */
	class CheckForLongPress implements Runnable{
		@Override
		public void run(){
	        if (backspaceLongClick()) {
	            mHasPerformedLongPress = true;
	        }
	    }
	}
}
