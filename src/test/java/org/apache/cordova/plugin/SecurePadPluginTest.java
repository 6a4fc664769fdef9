/*
 * Opens the secure keypad the way the page does, presses its keys through touch events and reads
 * the result the app hands back to the page. openPad waits for the keypad activity the app starts
 * and builds it with Robolectric from the same intent. press and typed find the keypad inside that
 * activity. padWorkDone feeds the activity's result back to the app and parses the padWorkDone
 * call sent to the page. Later cipherToText calls decode what the pad returned.
 */
package org.apache.cordova.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zenvotro.mtsplus.AppHost;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;

import kr.co.zalvevik.eversafe.keypad.activity.ESSecureKeypadBtnActivity;
import kr.co.zalvevik.eversafe.keypad.widget.AbstractKeypadCore;
import kr.co.zalvevik.eversafe.keypad.widget.ESEditText;
import kr.co.zalvevik.eversafe.keypad.widget.ESKeyView;
import kr.co.zalvevik.eversafe.keypad.widget.params.ESKeyTypes;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The secure pad's actions as the page calls them: the keypad opens, typed keys come back to padWorkDone. */
@RunWith(RobolectricTestRunner.class)
public class SecurePadPluginTest {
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

    /** the keypad the app started for the page's openPad */
    private Activity openPad(String params) {
        host.exec("SecurePadPlugin", "openPad", "[" + params + "]");
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda keep the intent it polls for. The wait ends once the
        // app has started any activity.
        AppHost.waitFor(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertEquals(ESSecureKeypadBtnActivity.class.getName(), started[0].getComponent().getClassName());
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // The intent the app started is replayed into a Robolectric-built activity. setup() takes
        // it through create, start and resume.
        return Robolectric.buildActivity(ESSecureKeypadBtnActivity.class, started[0]).setup().get();
    }

    private static <T> T find(View view, Class<T> type) {
        // Depth-first: the view itself is checked first, then its children in order. The first
        // match wins, and null means none.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /** presses the index-th key of a type, as a finger does */
    private static void press(Activity pad, ESKeyTypes type, int index) {
        // Every row of the keypad must be a ViewGroup and every child of a row an ESKeyView, or
        // the casts throw.
        AbstractKeypadCore keypad = find(pad.getWindow().getDecorView(), ESEditText.class).getKeypadView();
        for (int row = 0; row < keypad.getChildCount(); row++) {
            ViewGroup keys = (ViewGroup) keypad.getChildAt(row);
            for (int col = 0; col < keys.getChildCount(); col++) {
                ESKeyView key = (ESKeyView) keys.getChildAt(col);
                // Post-decrement: index 0 picks the first key of the type and 12 the thirteenth.
                // Keys of other types are not counted.
                if (key.getKeyType() == type && index-- == 0) {
                    // DOWN, then UP ten milliseconds later, then idle so that work posted by the
                    // key has run before the next press.
                    key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
                    key.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 0, 0, 0));
                    AppHost.idle();
                    return;
                }
            }
        }
        throw new AssertionError("no such key");
    }

    private static String typed(Activity pad) {
        return find(pad.getWindow().getDecorView(), ESEditText.class).getKeypadView().getPlainString();
    }

    /** hands the keypad's result back to the app and returns padWorkDone's three arguments */
    private String[] padWorkDone(Activity pad) {
        // Hands back the result code and intent the keypad set; the app then answers the page with
        // padWorkDone.
        shadowOf(host.app).receiveResult(pad.getIntent(), shadowOf(pad).getResultCode(), shadowOf(pad).getResultIntent());
        // Captures a status digit, the cipher text and a possibly negative number. find fails the
        // test when no such call was sent.
        Matcher m = Pattern.compile("SecurePadManager.padWorkDone\\('(\\d)', '([^']*)', '(-?\\d+)'\\)").matcher(host.poll());
        assertTrue(m.find());
        return new String[] {m.group(1), m.group(2), m.group(3)};
    }

    private static String success(String answer) {
        return answer.replaceAll("(?s).* S01 SecurePadPlugin\\d+ s(.*)", "$1");
    }

    @Test
    public void seedPadTypesAndCipherToTextDecodesIt() throws Exception {
        Activity pad = openPad("{\"encryptMethod\":\"seed\",\"padType\":\"alpha_l\",\"minLength\":2}");
        press(pad, ESKeyTypes.Letter, 0);
        press(pad, ESKeyTypes.Done, 0);
        assertFalse(pad.isFinishing()); // below minLength the pad stays open
        press(pad, ESKeyTypes.Letter, 12);
        String text = typed(pad);
        press(pad, ESKeyTypes.Done, 0);
        assertTrue(pad.isFinishing());
        String[] done = padWorkDone(pad);
        assertEquals("1", done[0]);
        // Two letters were typed, so the third argument is 2.
        assertEquals("2", done[2]);

        // cipherToText on the pad's cipher gives back exactly the typed text.
        assertEquals(text, success(host.exec("SecurePadPlugin", "cipherToText", "[\"" + done[1] + "\"]")));
        String bytes = host.exec("SecurePadPlugin", "cipherToText2", "[\"" + done[1] + "\"]");
        // cipherToText2 answers the UTF-8 bytes in Base64 after an A marker.
        assertTrue(bytes, bytes.contains(" A" + Base64.encodeToString(text.getBytes("UTF-8"), Base64.NO_WRAP)));
        // nothing to decode: an empty success; what does not decode: null
        String none = host.exec("SecurePadPlugin", "cipherToText2", "[\"\"]");
        // Fourth call of the test: openPad, cipherToText and cipherToText2 came first.
        assertTrue(none, none.endsWith(" S01 SecurePadPlugin4 sOK"));
        // Fifth call, answered N.
        assertTrue(host.exec("SecurePadPlugin", "cipherToText", "[\"bm90IHNlZWQ=\"]").endsWith(" S01 SecurePadPlugin5 N"));
    }

    @Test
    public void setSecureKeyIsUsedByAnRsaPad() throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        // Base64.DEFAULT wraps lines and ends with a newline, so the END line starts on its own
        // line.
        String pem = "-----BEGIN PUBLIC KEY-----\n" + Base64.encodeToString(pair.getPublic().getEncoded(), Base64.DEFAULT)
                + "-----END PUBLIC KEY-----\n";
        // The key is set before the pad opens. With no encryptMethod given, the result decrypts
        // with the matching private key under RSA/ECB/PKCS1Padding.
        host.exec("SecurePadPlugin", "setSecureKey", "[" + org.json.JSONObject.quote(pem) + "]");
        Activity pad = openPad("{\"padType\":\"number\",\"inputType\":\"pwd\"}");
        // The fourth Letter key of a number pad.
        press(pad, ESKeyTypes.Letter, 3);
        String text = typed(pad);
        press(pad, ESKeyTypes.Done, 0);
        String[] done = padWorkDone(pad);
        assertEquals("1", done[0]);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertEquals(text, new String(cipher.doFinal(Base64.decode(done[1], Base64.DEFAULT)), "UTF-8"));
    }

    @Test
    public void cancelAnswersThree() {
        Activity pad = openPad("{\"padType\":\"alpha_u\"}");
        press(pad, ESKeyTypes.Cancel, 0);
        String[] done = padWorkDone(pad);
        // Cancel answers status 3 with empty text and 0 as the third argument.
        assertEquals("3", done[0]);
        assertEquals("", done[1]);
        assertEquals("0", done[2]);
    }
}
