/*
 * Checks that MessageConverter replaces threat and session error texts with the library's own
 * messages for the default locale. Tests change Locale.getDefault, and the After method restores
 * the locale saved when the test instance was built. The converter's second constructor argument
 * decides whether threats whose description carries a '#' code are rewritten too.
 */
package kr.co.zalvevik.eversafe.messages;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import kr.co.zalvevik.eversafe.EversafeThreat;
import kr.co.zalvevik.eversafe.antivirus.EversafeDashboardActivity;

/** Threat and error texts swapped for the library's messages. */
@RunWith(RobolectricTestRunner.class)
public class MessageConverterTest {
	private final Locale saved = Locale.getDefault();

	@After
	public void restoreLocale() {
		Locale.setDefault(saved);
	}

	private MessageConverter converter(boolean localLang) {
		return new MessageConverter(RuntimeEnvironment.getApplication(), localLang);
	}

	@Test
	public void threatAndErrorTextsBecomeTheLibraryMessages() {
		Locale.setDefault(Locale.US);
		MessageConverter converter = converter(false);
		// The code suffix #10-400 is kept after the replaced text.
		assertEquals("Please disable USB debugging mode. #10-400", converter.convertThreatMessage("ADB", "adb on #10-400"));
		// The known code #10-901 is replaced by a message without the code, while the unknown code
		// #99-999 leaves the text as given.
		assertEquals("Please delete this app.", converter.convertSessionErrorMessage("session failed #10-901"));
		assertEquals("session failed #99-999", converter.convertSessionErrorMessage("session failed #99-999"));
		assertEquals("Allowed App", converter.convertAVSubject(EversafeDashboardActivity.ChildPageType.e_white));
		// The same converter answers in Korean once the default locale changes, so the locale is
		// read at the time of each call.
		Locale.setDefault(Locale.KOREA);
		assertEquals("USB 연결을 해제하여 주십시요.", converter.convertThreatMessage("USB", "usb"));
	}

	@Test
	public void onlyLocalThreatsAreRewrittenUnlessLocalLanguageIsSet() {
		Locale.setDefault(Locale.US);
		EversafeThreat local = new EversafeThreat("WIFI", EversafeThreat.ThreatType.WIFI, "wifi");
		EversafeThreat fromServer = new EversafeThreat("WIFI", EversafeThreat.ThreatType.WIFI, "wifi #22-403");
		converter(false).convertThreatsMessage(Arrays.asList(local, fromServer));
		assertEquals("The app can not run in WIFI communication mode.", local.getLocalizedDescription());
		// With false, the description holding a '#' code is left unchanged while the plain one is
		// rewritten; with true, it is rewritten as well.
		assertEquals("wifi #22-403", fromServer.getLocalizedDescription());
		converter(true).convertThreatMessage(fromServer);
		assertEquals("The app can not run in WIFI communication mode.", fromServer.getLocalizedDescription());
	}
}
