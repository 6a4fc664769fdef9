/*
 * Builds a vertical stack of key rows from one of three row templates (numbers, letters, symbols),
 * with key height scaled to the keypad width against a 360 dp reference. Each template slot >= 0
 * becomes a character key, and reArrangeKey then gives those keys their codes, shuffled or not, as
 * indexes into the type's encoded table and sets every label. The public constructors pass the
 * type, margins and cancel option to the package constructor. Each key's touch listener drives the
 * IKeypadActionListener: a press locates the key and asks for a preview, a release reports the
 * key.
 */
package com.quarira.transkey;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The keys of one keypad type: 4 numbers, 5/6 letters (lower/upper), 7/8 letters in alphabetical order
 * (lower/upper), 9 symbols. A character key's code is its index in the type's table, whose entries decode through
 * TransKeyCipher.DEC_WORD to the key's character; in table 5, index 36 is the space that the controllers encrypt for
 * the space key. A press of a character key asks the listener to draw its preview, a release hands the key on.
 * When the rearrange setting is on (Utils.getReArrangeKeypad), the character keys are shuffled.
 */
public class KeypadView extends LinearLayout {
    /**
     * Every table starts with these ten digits, so indexes 0 to 9 are always the digits.
     */
    private static final String DIGITS = "1234567890";
    /**
     * Each table holds the unscrambleWord value of every character in its string's order; the
     * index into it is the character key's code.
     */
    static final int[] encodedKeysType4 = encode(DIGITS);
    static final int[] encodedKeysType5 = encode(DIGITS + "qwertyuiopasdfghjklzxcvbnm ");
    static final int[] encodedKeysType6 = encode(DIGITS + "QWERTYUIOPASDFGHJKLZXCVBNM");
    static final int[] encodedKeysType7 = encode(DIGITS + "abcdefghijklmnopqrstuvwxyz");
    static final int[] encodedKeysType8 = encode(DIGITS + "ABCDEFGHIJKLMNOPQRSTUVWXYZ");
    static final int[] encodedKeysType9 = encode(DIGITS + "!@#$%^&*()-_=+[]{}\\|;:'\",.<>/?`~");
    /**
     * The row, number, qwerty, second and symbol names below refer to the same six arrays, not
     * copies.
     */
    static final int[] row4KeyCodes = encodedKeysType4;
    static final int[] row5KeyCodes = encodedKeysType5;
    static final int[] row6KeyCodes = encodedKeysType6;
    static final int[] row7KeyCodes = encodedKeysType7;
    static final int[] row8KeyCodes = encodedKeysType8;
    static final int[] row9KeyCodes = encodedKeysType9;
    static final int[] numberKeyCodes = encodedKeysType4;
    static final int[] qwertyKeyCodes = encodedKeysType5;
    static final int[] qwertyShiftKeyCodes = encodedKeysType6;
    static final int[] secondKeyCodes = encodedKeysType7;
    static final int[] secondShiftKeyCodes = encodedKeysType8;
    static final int[] symbolKeyCodes = encodedKeysType9;

    // rows of a layout: a code >= 0 stands for the next character key, in table order
    private static final int[][] NUMBER_ROWS = { { 0, 0, 0 }, { 0, 0, 0 }, { 0, 0, 0 }, { -8, 0, -5 } };
    /**
     * 36 character slots: exactly the 36 entries of tables 6 to 8, and all of table 5 but its
     * space at index 36, which gets no character key here.
     */
    private static final int[][] LETTER_ROWS = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -8 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, -5 }, { -2, -1, -6, 0, 0, 0, 0, 0, 0, 0 },
            { -4 } };
    /**
     * 42 character slots, one for each entry of table 9: ten digits and 32 symbols.
     */
    private static final int[][] SYMBOL_ROWS = { { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -8 },
            { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
            { -3, -4, -5 } };

    /**
     * Filled by onSizeChanged with the keypad's height in pixels; 0 until the first layout.
     */
    static class Size {
        int height;
    }

    /**
     * Chooses the table in table(); any type other than 4, 6, 7, 8 or 9 reads table 5.
     */
    int keypadType;
    /**
     * Every key in row order, left to right, with the cancel key last when present.
     */
    KeyButton[] keys;
    Object keyLayout;
    View keypadContainer;
    final Size sizeInfo = new Size();
    private IKeypadActionListener listener;
    /**
     * Width divided by 360 dp; a 1080 px keypad at density 3 gives 1.0.
     */
    private final float scaleRate;
    private final boolean buttonEffect;

    // letters and symbols
    public KeypadView(Context context, int type, int variant, int inputLength, boolean sequentialKey, int keypadMargin,
            int topMargin, int highestTopMargin, boolean disableSymbol, boolean playResSound,
            int buttonEventListenerType, int leftRightMargin, boolean useTalkBack, boolean supportSpeakPassword,
            boolean shiftToggled, int language, boolean shiftPressed, boolean animationSuppressed,
            boolean numpadCancelEnabled, boolean disableButtonEffect) {
        // Width 0 makes the package constructor use the screen width less both side margins, each
        // keypadMargin plus leftRightMargin.
        this(context, type, 0, keypadMargin + leftRightMargin, topMargin, false, disableButtonEffect);
    }

    // numbers
    public KeypadView(Context context, int type, int variant, int inputLength, boolean sequentialKey,
            boolean playResSound, int buttonEventListenerType, int topMargin, int highestTopMargin, boolean useTalkBack,
            boolean supportSpeakPassword, int language, boolean shiftToggled, boolean shiftPressed,
            boolean animationSuppressed, boolean numpadCancelEnabled, boolean disableButtonEffect) {
        // No side margin, so the number keypad spans the full screen width.
        this(context, type, 0, 0, topMargin, numpadCancelEnabled, disableButtonEffect);
    }

    KeypadView(Context context, int type, int width, int sideMargin, int topMargin, boolean cancelKey,
            boolean disableButtonEffect) {
        super(context);
        setOrientation(VERTICAL);
        setBackgroundColor(Color.DKGRAY);
        setPadding(sideMargin, topMargin, sideMargin, 0);
        keypadType = type;
        buttonEffect = !disableButtonEffect;
        float density = context.getResources().getDisplayMetrics().density;
        if (width <= 0) {
            // Screen width minus the padding applied on both sides above.
            width = context.getResources().getDisplayMetrics().widthPixels - 2 * sideMargin;
        }
        scaleRate = width / (360 * density);
        float factor = type == 4 ? TransKeyActivity.numberHeight : TransKeyActivity.qwertyHeight;
        // A height factor of 0 or less counts as 1; for example density 2 and width 900 px give
        // scaleRate 900 / 720 = 1.25 and a key 48 * 2 * 1.25 = 120 px high before the factor.
        int keyHeight = (int) (48 * density * scaleRate * (factor > 0 ? factor : 1));

        // Type 4 takes the number rows, 9 the symbol rows, any other type the letter rows.
        int[][] rows = type == 4 ? NUMBER_ROWS : type == 9 ? SYMBOL_ROWS : LETTER_ROWS;
        List<KeyButton> all = new ArrayList<KeyButton>();
        // Numbers the character slots 0, 1, 2 and so on in row order; reArrangeKey later replaces
        // these codes.
        int next = 0;
        for (int[] row : rows) {
            LinearLayout line = new LinearLayout(context);
            for (int code : row) {
                KeyButton key = new KeyButton(context, code >= 0 ? next++ : code);
                // Special keys keep their negative code; character keys are type 0, the space key
                // type 10 and the other special keys type 1.
                key.keyType = code >= 0 ? 0 : code == -4 ? 10 : 1;
                setUpKey(key);
                // Weight 1 per key shares a row evenly while space weighs 5: alone in the letter
                // row it fills it, in the symbol row it takes 5/7 of the width.
                line.addView(key, new LayoutParams(0, keyHeight, code == -4 ? 5 : 1));
                all.add(key);
            }
            addView(line, new LayoutParams(width, keyHeight));
        }
        // The cancel key is added as one more full-width row below the template rows.
        if (cancelKey) {
            KeyButton key = new KeyButton(context, -10);
            key.keyType = 1;
            setUpKey(key);
            addView(key, new LayoutParams(width, keyHeight));
            all.add(key);
        }
        // keys must be set before reArrangeKey, which walks it to assign every code and label.
        keys = all.toArray(new KeyButton[0]);
        keyLayout = rows;
        keypadContainer = this;
        reArrangeKey(type);
    }

    /**
     * A character's position in chars becomes its key code, and the value stored is its
     * unscrambleWord result.
     */
    private static int[] encode(String chars) {
        int[] codes = new int[chars.length()];
        for (int i = 0; i < codes.length; i++) {
            codes[i] = TransKeyCipher.unscrambleWord(chars.charAt(i));
        }
        return codes;
    }

    /**
     * Labels of the special keys; any other code gets an empty label.
     */
    private static String labelOf(int code) {
        switch (code) {
        case -8: return "Del";
        case -6: return "Shift";
        case -5: return "Done";
        case -10: return "Cancel";
        case -1: return "a/b";
        case -2: return "#+=";
        case -3: return "ABC";
        case -4: return "Space";
        default: return "";
        }
    }

    int[] table() {
        switch (keypadType) {
        case 4: return encodedKeysType4;
        case 6: return encodedKeysType6;
        case 7: return encodedKeysType7;
        case 8: return encodedKeysType8;
        case 9: return encodedKeysType9;
        default: return encodedKeysType5;
        }
    }

    /**
     * The listener returns true for every event, so the view's own click handling never runs and
     * keys are reported only from here.
     */
    private void setUpKey(final KeyButton key) {
        key.setClickable(true);
        key.setBackgroundDrawable(keyBackground(key.keyType == 0 ? Color.WHITE : Color.LTGRAY));
        key.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    key.setPressed(true);
                    // locate runs before the preview so the listener sees the key's current window
                    // position.
                    key.locate();
                    // Only character keys, whose codes are >= 0, ask for a preview.
                    if (key.keyCode >= 0 && listener != null) {
                        listener.onDrawPopup(key);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    key.setPressed(false);
                    // A key set unclickable still shows its pressed look but is not reported on
                    // release.
                    if (listener != null && key.isClickable()) {
                        listener.onKey(key);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture clears the pressed look without reporting the key.
                    key.setPressed(false);
                }
                return true;
            }
        });
    }

    /**
     * The pressed state is added first because a StateListDrawable picks the first matching state,
     * and the empty state set matches any state.
     */
    private Drawable keyBackground(int color) {
        StateListDrawable states = new StateListDrawable();
        if (buttonEffect) {
            states.addState(new int[] { android.R.attr.state_pressed }, new ColorDrawable(0xFF64B5F6));
        }
        states.addState(new int[0], new ColorDrawable(color));
        return states;
    }

    public void setKeypadActionListener(IKeypadActionListener listener) {
        this.listener = listener;
    }

    public float getScaleRate() {
        return scaleRate;
    }

    /**
     * Same width-based rate as getScaleRate.
     */
    public float getEditCharScaleRate() {
        return scaleRate;
    }

    // the keypad can be drawn on any device
    public boolean isSupported() {
        return true;
    }

    /**
     * Returns the first key with code -4, or null on the number keypad, whose rows hold none.
     */
    public ImageView getSpaceKey() {
        for (KeyButton key : keys) {
            if (key.keyCode == -4) {
                return key;
            }
        }
        return null;
    }

    // shuffles the character keys when the rearrange setting is on, else puts them in table order
    public void reArrangeKey(int type) {
        int[] table = table();
        // Fills codes with 0 to n-1 for n character keys, e.g. 0 to 9 on the number keypad.
        List<Integer> codes = new ArrayList<Integer>();
        for (KeyButton key : keys) {
            if (key.keyType == 0) {
                codes.add(codes.size());
            }
        }
        // With the setting off the codes stay in order, so the keys show the table in row order.
        if (Utils.getReArrangeKeypad(getContext())) {
            Collections.shuffle(codes);
        }
        int i = 0;
        for (KeyButton key : keys) {
            if (key.keyType == 0) {
                key.setCode(codes.get(i++));
                // The label is the key's table entry decoded by DEC_WORD; on table 4, code 0 shows
                // the digit 1.
                key.label = String.valueOf((char) TransKeyCipher.DEC_WORD(table[key.keyCode]));
            } else {
                key.label = labelOf(key.keyCode);
            }
            // The content description is set from the label, so it follows any shuffle.
            key.setContentDescription(key.label);
            key.invalidate();
        }
    }

    // key images by drawable name, pressed and normal; a name the app does not hold leaves the label
    public void setKeyImage(KeyButton key, String imageName, String pressedImageName) {
        String packageName = getContext().getPackageName();
        int normal = getResources().getIdentifier(imageName, "drawable", packageName);
        int pressed = getResources().getIdentifier(pressedImageName, "drawable", packageName);
        if (normal == 0) {
            return;
        }
        StateListDrawable states = new StateListDrawable();
        // Without a pressed image the normal image is shown in every state.
        if (pressed != 0) {
            states.addState(new int[] { android.R.attr.state_pressed }, getResources().getDrawable(pressed));
        }
        states.addState(new int[0], getResources().getDrawable(normal));
        // Once a drawable is set, KeyButton.onDraw no longer draws the label.
        key.setImageDrawable(states);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Updated on every size change, so it holds the latest height.
        sizeInfo.height = h;
    }
}
