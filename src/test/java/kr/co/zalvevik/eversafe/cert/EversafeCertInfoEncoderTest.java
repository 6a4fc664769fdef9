/*
 * Checks the bytes EversafeCertInfoEncoder builds from chained put calls, and the Base64 form of
 * those same bytes. The first test puts an OTP entity twice and expects a single OTP field that
 * holds the later value at the earlier one's place. The second test feeds a session id that does
 * not parse, an over-long phone number and a JSON failure report. It walks the output with a
 * running offset, since each field's size follows from its tag and length bytes.
 */
package kr.co.zalvevik.eversafe.cert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.zalvevik.eversafe.EversafeThreat;

/** The token encoding: version byte, then tag, length and data per field, in first-put order. */
@RunWith(RobolectricTestRunner.class)
public class EversafeCertInfoEncoderTest {

	@Test
	public void fieldsAreWrittenAsTagLengthData() {
		ArrayList<EversafeThreat> threats = new ArrayList<>(Arrays.asList(
				new EversafeThreat("OS", EversafeThreat.ThreatType.OS, "os"),
				new EversafeThreat("EMULATOR", EversafeThreat.ThreatType.EMULATOR, "emulator")));
		EversafeCertInfoEncoder encoder = new EversafeCertInfoEncoder()
				.put(EversafeCertInfoEncoder.EntityFactory.createOtpEntity("12"))
				.put(threats)
				.put(EversafeCertInfo.Status.SUCCESS)
				.put(EversafeCertInfoEncoder.EntityFactory.createDeviceIdEntity("abc"))
				.put(EversafeCertInfoEncoder.EntityFactory.createOtpEntity("34"));
		// The device id "abc" comes out as 0x0a 0xbc: its three hex digits are packed two per byte
		// behind a leading zero nibble. The two threats give two data bytes under tag 0x0B.
		byte[] expected = { 2,
				0x04, 2, '3', '4',
				0x0B, 2, 0x01, 0x01,
				0x0C, 1, 0,
				0x07, 2, 0x0a, (byte) 0xbc };
		assertArrayEquals(expected, encoder.toByteArray());
		assertEquals(Base64.encodeBase64String(expected), encoder.toBase64String());
	}

	@Test
	public void longBadOrFailedFieldsFollowTheirRules() throws Exception {
		char[] longText = new char[300];
		Arrays.fill(longText, 'x');
		EversafeCertInfoEncoder encoder = new EversafeCertInfoEncoder()
				.put(EversafeCertInfoEncoder.EntityFactory.createSessionIdEntity("NOT-A-UUID"))
				.put(EversafeCertInfoEncoder.EntityFactory.bypassPhoneNumber(new String(longText)))
				.put(new JSONObject("{\"error\":\"E1\",\"ptrace\":[{\"api\":\"a\",\"res\":3,\"tick\":1}]}"),
						EversafeCertInfo.Status.FAILURE);
		byte[] bytes = encoder.toByteArray();
		// The session id that does not parse is kept as an empty field: tag 0x03 with length 0.
		assertArrayEquals(new byte[] { 2, 0x03, 0 }, Arrays.copyOf(bytes, 3));
		assertEquals(0x11, bytes[3]);
		assertEquals((byte) 255, bytes[4]);
		// The phone field's tag and length sit at offsets 3 and 4. Its 300 characters are cut to
		// 255 data bytes, so the next field starts at 5 + 255 = 260.
		int next = 5 + 255;
		// start/end request time, token level and time default to -1; then error and the trace
		assertArrayEquals(new byte[] { 0x18, 4, -1, -1, -1, -1 }, Arrays.copyOfRange(bytes, next, next + 6));
		// Each of the four defaulted fields is a tag, length 4 and four data bytes, 6 bytes each,
		// so 24 bytes are skipped. Only the first of them is checked byte for byte.
		next += 4 * 6;
		// The res value 3 is written as the text '3', while tick 1 is written as a four-byte
		// big-endian number.
		assertArrayEquals(new byte[] { 0x1C, 2, 'E', '1', 0x20, 1, 'a', 0x24, 1, '3', 0x28, 4, 0, 0, 0, 1 },
				Arrays.copyOfRange(bytes, next, bytes.length));
	}
}
