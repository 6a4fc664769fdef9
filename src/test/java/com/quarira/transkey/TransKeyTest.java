/*
 * Exercises a secure keypad library in Robolectric. TransKeyPopOver, TransKeyDialog and
 * TransKeyCtrl take their settings as Intent extras, and keys are fed in as KeyButtons through
 * onKey. The entered text reaches the caller only as cipher data in the Intent passed to the done
 * or cancel listener, which a receiving TransKeyCipher with the same key decrypts and checks.
 * Other tests compare the PBKDF2 and SEED primitives with fixed outputs, round-trip three
 * Parcelable classes, decode the keypad code tables, and record which display paths end in an
 * exception.
 */
package com.quarira.transkey;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Parcel;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.quarira.transkey.crypto.Pbkdf2;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransKeyTest {
    // no byte of the blocks of "q1 " under this key, nor of their keyed hash, is under 0x10, where the hidden hex pad
    // of TransKeyCipher.asHexString would drop a zero
    private static final byte[] KEY = TransKeyCipher.toByteArray("708639b88c2c84bb98f54f391e1a6f3c");

    private Activity activity;
    /**
     * Listener results in order; done Intents carry the cipher data and data length, and cancel
     * Intents carry the length too.
     */
    private final List<Intent> done = new ArrayList<Intent>();
    private final List<Intent> cancelled = new ArrayList<Intent>();
    /**
     * Values passed to input() by the extended listener, in call order.
     */
    private final List<Integer> inputs = new ArrayList<Integer>();
    private final ITransKeyActionListener listener = new ITransKeyActionListener() {
        @Override
        public void done(Intent data) {
            done.add(data);
        }

        @Override
        public void cancel(Intent data) {
            cancelled.add(data);
        }
    };
    private final ITransKeyActionListenerEx listenerEx = new ITransKeyActionListenerEx() {
        @Override
        public void input(int what) {
            inputs.add(what);
        }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * cryptType 1 with the fixed KEY and SameKeyEncrypt off; maxLength caps the input, and
     * maxLengthMessage is the toast text shown when a key would pass it.
     */
    private Intent options(int inputType, int maxLength) {
        return new Intent().putExtra("mTK_cryptType", 1).putExtra("mTK_secureKey", KEY)
                .putExtra("mTK_SameKeyEncrypt", false).putExtra("mTK_inputType", inputType)
                .putExtra("mTK_maxLength", maxLength).putExtra("mTK_maxLengthMessage", "too long");
    }

    /**
     * As the tests show, code 0 gives "1" and 10 gives "q"; -3 opens the keypad, -4 is space, -5
     * completes, -8 deletes the last character and -10 cancels.
     */
    private KeyButton key(int code) {
        return new KeyButton(activity, code);
    }

    // the caller's input row; the keypad opens through its ABC key (showKeypad stops at the hidden window service)
    private TransKeyPopOver popOver(Intent options, ImageButton clearButton) {
        TransKeyPopOver popOver = new TransKeyPopOver(activity);
        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        LinearLayout row = new LinearLayout(activity);
        scrollView.addView(row);
        // The caller's EditText, scroll view and row are handed over, with a clear button that may
        // be null.
        popOver.init(options, new EditText(activity), scrollView, row, clearButton);
        popOver.setTransKeyListener(listener);
        popOver.setTransKeyListenerEx(listenerEx);
        popOver.onKey(key(-3));
        return popOver;
    }

    /**
     * getDecryptCipherData fills exactly the given length and returns true on success; the bytes
     * are read as ASCII.
     */
    private static String decrypt(TransKeyCipher receiver, String cipherData, int length) {
        byte[] out = new byte[length];
        assertTrue(receiver.getDecryptCipherData(cipherData, out));
        return new String(out, StandardCharsets.US_ASCII);
    }

    @Test
    public void keysGiveCipherDataThatTheReceiverDecryptsAndVerifies() throws Exception {
        // maxLength 3 fits "q1 " exactly, so no key is refused.
        TransKeyPopOver popOver = popOver(options(1, 3), null);
        popOver.onKey(key(10));
        popOver.onKey(key(0));
        popOver.onKey(key(-4));
        popOver.onKey(key(-5));

        Intent result = done.get(0);
        assertEquals(3, result.getIntExtra("mTK_dataLength", 0));
        // The dummy text has one character per entered character.
        assertEquals(3, result.getStringExtra("mTK_dummyData").length());
        TransKeyCipher receiver = new TransKeyCipher("SEED");
        // The receiver uses the key that comes back in the result Intent.
        receiver.setSecureKey(result.getByteArrayExtra("mTK_secureKey"));
        assertEquals("q1 ", decrypt(receiver, result.getStringExtra("mTK_cipherData"), 3));

        // A second cipher built from the receiver's state has to decrypt the Ex form too.
        TransKeyCipher restored = new TransKeyCipher(receiver.state);
        String cipherDataEx = result.getStringExtra("mTK_cipherDataEx");
        byte[] out = new byte[3];
        assertTrue(restored.getDecryptCipherDataEx(cipherDataEx, out));
        assertEquals("q1 ", new String(out, StandardCharsets.US_ASCII));
        // Switching the hex digit at index 50 between 'e' and 'f' changes one nibble. The check
        // then fails, so Ex decryption returns false and the PBKDF2 re-encryption returns null.
        String tampered = cipherDataEx.substring(0, 50) + (cipherDataEx.charAt(50) == 'f' ? 'e' : 'f')
                + cipherDataEx.substring(51);
        assertFalse(restored.getDecryptCipherDataEx(tampered, new byte[3]));
        assertEquals(null, restored.getPBKDF2DataEncryptCipherDataEx(tampered));

        // the plain characters again, encrypted as one block
        byte[] block = TransKeyCipher.toByteArray(restored.getPBKDF2DataEncryptCipherDataEx(cipherDataEx));
        byte[] plain = new byte[16];
        restored.engine.decrypt(null, block, 16, plain);
        assertEquals("q1 ", new String(plain, 0, 3, StandardCharsets.US_ASCII));
    }

    @Test
    public void editKeysAndLengthLimits() {
        ImageButton clearButton = new ImageButton(activity);
        TransKeyPopOver popOver = popOver(options(1, 2).putExtra("mTK_minLength", 2), clearButton);
        // 10 then -8 leaves nothing. Of 10, 11 and 12, the third would pass maxLength 2, so it is
        // dropped and raises the toast.
        popOver.onKey(key(10));
        popOver.onKey(key(-8));
        assertEquals(0, popOver.getInputLength());
        popOver.onKey(key(10));
        popOver.onKey(key(11));
        popOver.onKey(key(12));
        assertEquals(2, popOver.getInputLength());
        assertEquals("too long", ShadowToast.getTextOfLatestToast());
        // The clear button empties the input.
        popOver.onClick(clearButton);
        assertEquals(0, popOver.getInputLength());
        // The input() values for this sequence, in order.
        assertEquals(Arrays.asList(0, 1, 0, 0, 2), inputs);
        inputs.clear();

        popOver.onKey(key(10));
        // With one character under mTK_minLength 2, -5 does not complete: there is no done call,
        // and an alert dialog shows instead.
        popOver.onKey(key(-5));
        assertTrue(done.isEmpty());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        popOver.onKey(key(11));
        // Cancel still reports the length entered, 2.
        popOver.onKey(key(-10));
        assertEquals(2, cancelled.get(0).getIntExtra("mTK_dataLength", 0));
    }

    @Test
    public void dialogKeyReachesTheCipherAndItsImageStopsAtTheHiddenName() {
        TransKeyDialog dialog = new TransKeyDialog(activity);
        dialog.init(options(0, 1));
        dialog.setTransKeyListener(listener);
        // After -3 opens the keypad, the next key throws Resources.NotFoundException. The input
        // length is 1 afterwards, so the character was stored before the throw.
        dialog.onKey(key(-3));
        try {
            dialog.onKey(key(10));
            fail();
        } catch (Resources.NotFoundException expected) {
        }
        assertEquals(1, dialog.getInputLength());
        // finishTransKey(true) delivers done, and the cipher data decrypt with the original KEY to
        // "q".
        dialog.finishTransKey(true);
        TransKeyCipher receiver = new TransKeyCipher("SEED");
        receiver.setSecureKey(KEY);
        assertEquals("q", decrypt(receiver, done.get(0).getStringExtra("mTK_cipherData"), 1));
    }

    @Test
    public void dialogTakesHintSizeAndCaptureBlockBeforeItIsShown() {
        TransKeyDialog dialog = new TransKeyDialog(activity);
        dialog.init(options(0, 1).putExtra("mTK_setHintTextSize", 12).putExtra("mTK_Prevent_Capture", true));
        // mTK_Prevent_Capture sets FLAG_SECURE on the window during init, before show is ever
        // called.
        assertTrue((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
    }

    @Test
    public void displayPathsStopAtTheirHiddenNames() {
        TransKeyCtrl ctrl = new TransKeyCtrl(activity);
        HorizontalScrollView scrollView = new HorizontalScrollView(activity);
        scrollView.setLayoutParams(new FrameLayout.LayoutParams(10, 10));
        ctrl.init(options(1, 4), new FrameLayout(activity), new EditText(activity), scrollView,
                new LinearLayout(activity), new ImageButton(activity), new RelativeLayout(activity));
        ctrl.setTransKeyListener(listener);
        // showKeypad throws, yet onKey(-5) still completes with nothing entered and an empty
        // cipher data string.
        assertStops(Resources.NotFoundException.class, () -> ctrl.showKeypad(5));
        ctrl.onKey(key(-5));
        assertEquals("", done.get(0).getStringExtra("mTK_cipherData"));

        TransKeyDialog dialog = new TransKeyDialog(activity);
        dialog.init(options(0, 4));
        // The dialog's two display calls throw NullPointerException and
        // Resources.NotFoundException; the popover paths below are checked the same way.
        assertStops(NullPointerException.class, () -> dialog.showKeypad(5, 0));
        assertStops(Resources.NotFoundException.class, dialog::show);

        TransKeyPopOver popOver = new TransKeyPopOver(activity);
        popOver.init(options(0, 4), new EditText(activity), scrollView, new LinearLayout(activity), null);
        assertStops(NullPointerException.class, () -> popOver.showKeypad(5, 0, scrollView, 0, 0, true));
        popOver.onKey(key(-3));
        assertStops(Resources.NotFoundException.class, () -> popOver.onKey(key(10)));
        TransKeyPopOver withCursor = popOver(options(1, 4).putExtra("mTK_showCursor", true), null);
        assertStops(Resources.NotFoundException.class, () -> withCursor.onKey(key(10)));
        assertStops(NullPointerException.class, () -> ITranskeyCommon.deviceHash(activity));
    }

    /**
     * fail() throws AssertionError, an Error that escapes the catch, so a call that returns
     * normally fails the test; assertSame rejects subclasses and other types.
     */
    private static void assertStops(Class<? extends Exception> expected, Runnable call) {
        try {
            call.run();
            fail();
        } catch (Exception e) {
            assertSame(expected, e.getClass());
        }
    }

    @Test
    public void pbkdf2() throws Exception {
        // HmacSHA1 over "password" and "salt", with 2 iterations and a 20-byte output, has to give
        // the expected bytes.
        byte[] key = Pbkdf2.deriveKey("HmacSHA1", "password".getBytes(StandardCharsets.US_ASCII),
                "salt".getBytes(StandardCharsets.US_ASCII), 2, 20);
        assertArrayEquals(TransKeyCipher.toByteArray("ea6c014dc72d6f8ccd1ed92ace1d41f0d8de8957"), key);
        try {
            // generateKey with a one-byte input throws NoSuchAlgorithmException, which the test
            // expects.
            new TransKeyPopOver(activity).generateKey(new byte[] { 1 });
            fail();
        } catch (NoSuchAlgorithmException hiddenPrfName) {
        }
    }

    @Test
    public void seedBlockCipher() {
        BlockCipher cipher = new BlockCipher();
        // A zero 16-byte key and the block 00 01 ... 0f have to encrypt to the expected block; the
        // first argument is passed as null.
        cipher.setKey(new byte[16]);
        byte[] out = new byte[16];
        cipher.encrypt(null, TransKeyCipher.toByteArray("000102030405060708090a0b0c0d0e0f"), 16, out);
        assertArrayEquals(TransKeyCipher.toByteArray("5ebac6e0054e166819aff1cc6d346cdb"), out);
    }

    @Test
    public void parcelRoundTrips() {
        TranskeyParams params = new TranskeyParams();
        // Only some fields are set; disableSymbol, left at false, has to come back false.
        params.keypadType = 4;
        params.inputType = 2;
        params.disableSpace = true;
        params.hint = "hint";
        params.popupTitle = "title";
        params.completeBtnOption = 3;
        TranskeyParams paramsBack = roundTrip(params, TranskeyParams.CREATOR);
        assertEquals(4, paramsBack.keypadType);
        assertEquals(2, paramsBack.inputType);
        assertFalse(paramsBack.disableSymbol);
        assertTrue(paramsBack.disableSpace);
        assertEquals("hint", paramsBack.hint);
        assertEquals("title", paramsBack.popupTitle);
        assertEquals(3, paramsBack.completeBtnOption);

        TranskeyResultData result = new TranskeyResultData();
        result.cipherDataPBKDF = "pbkdf";
        result.secureKey = KEY;
        result.dataLength = 7;
        result.secureDataEx = "ex";
        result.resultCode = -1;
        TranskeyResultData resultBack = roundTrip(result, TranskeyResultData.CREATOR);
        assertEquals("pbkdf", resultBack.cipherDataPBKDF);
        assertArrayEquals(KEY, resultBack.secureKey);
        assertEquals(7, resultBack.dataLength);
        assertEquals("ex", resultBack.secureDataEx);
        assertEquals(-1, resultBack.resultCode);

        TransKeyViewDataParcel view = new TransKeyViewDataParcel();
        view.buttonLabels = new String[] { "ok", "no" };
        view.encryptedKey = KEY;
        view.showPreview = true;
        view.optionEnabled = true;
        view.secureMode = true;
        view.sessionId = 9;
        view.maskText = "*";
        TransKeyViewDataParcel viewBack = roundTrip(view, TransKeyViewDataParcel.CREATOR);
        assertArrayEquals(new String[] { "ok", "no" }, viewBack.buttonLabels);
        assertArrayEquals(KEY, viewBack.encryptedKey);
        // Exactly three of the ten booleans are set, so a flag written or read in the wrong slot
        // would move a true and break the list.
        assertEquals(Arrays.asList(false, true, false, false, true, false, false, false, true, false),
                Arrays.asList(viewBack.useVibration, viewBack.showPreview, viewBack.shuffled, viewBack.allowSpace,
                        viewBack.optionEnabled, viewBack.disableSymbol, viewBack.useCustomFont, viewBack.darkTheme,
                        viewBack.secureMode, viewBack.flagged));
        assertEquals(9, viewBack.sessionId);
        assertEquals("*", viewBack.maskText);
    }

    /**
     * Writes the value, rewinds to 0 and rebuilds it through the CREATOR. It then requires the
     * read to end exactly where the written data end, so writer and reader agree on every field,
     * and recycles the parcel afterwards.
     */
    private static <T extends android.os.Parcelable> T roundTrip(T value, android.os.Parcelable.Creator<T> creator) {
        Parcel parcel = Parcel.obtain();
        value.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        T back = creator.createFromParcel(parcel);
        assertEquals(parcel.dataSize(), parcel.dataPosition());
        parcel.recycle();
        return back;
    }

    @Test
    public void keyTablesDecodeToTheirCharacters() {
        String[] layouts = { "1234567890", "1234567890qwertyuiopasdfghjklzxcvbnm ",
                "1234567890QWERTYUIOPASDFGHJKLZXCVBNM", "1234567890abcdefghijklmnopqrstuvwxyz",
                "1234567890ABCDEFGHIJKLMNOPQRSTUVWXYZ", "1234567890!@#$%^&*()-_=+[]{}\\|;:'\",.<>/?`~" };
        // DEC_WORD turns each table code into the character at the same place in its layout; row5
        // ends in a space.
        int[][] tables = { KeypadView.row4KeyCodes, KeypadView.row5KeyCodes, KeypadView.row6KeyCodes,
                KeypadView.row7KeyCodes, KeypadView.row8KeyCodes, KeypadView.row9KeyCodes };
        for (int t = 0; t < tables.length; t++) {
            StringBuilder chars = new StringBuilder();
            for (int code : tables[t]) {
                chars.append((char) TransKeyCipher.DEC_WORD(code));
            }
            assertEquals(layouts[t], chars.toString());
        }
        // The dialog and popover keypads share these very arrays, not copies.
        assertSame(KeypadView.row7KeyCodes, KeypadViewDialog.altKeyCodes);
        assertSame(KeypadView.row9KeyCodes, KeypadViewPopover.codesType9);
    }

    @Test
    public void keypadViewHandsPressedKeysOn() {
        Utils.setReArrangeKeypad(activity, false);
        KeypadView keypad = new KeypadViewPopover(activity, 9, 5, 0, false, 0, 0, 0, false, 300, false, 0, false,
                false, true, 0);
        final List<String> seen = new ArrayList<String>();
        keypad.setKeypadActionListener(new IKeypadActionListener() {
            @Override
            public void onKey(KeyButton button) {
                seen.add("key " + button.keyCode + " " + button.label);
            }

            @Override
            public void onDrawPopup(KeyButton button) {
                seen.add("popup " + button.keyCode);
            }
        });
        // keys[11] here has code 10 and label "!", the eleventh character of the row9 layout.
        KeyButton symbol = keypad.keys[11];
        // A press calls onDrawPopup and a release calls onKey.
        symbol.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        symbol.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        KeyButton space = (KeyButton) keypad.getSpaceKey();
        space.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        // The space key adds nothing to seen: no popup on press and, with clickable off, no onKey
        // on release.
        space.setClickable(false);
        space.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(Arrays.asList("popup 10", "key 10 !"), seen);
    }
}
