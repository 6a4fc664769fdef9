package kr.co.zalvevik.eversafe.cert;

/**
 * Names of the fields of a verification token (EversafeCertInfoEncoder). Each field is written as
 * its tag code byte, a length byte and the data.
 */
public class EversafeCertInfo {

	public enum Tag {
		e_registrationCode(0x01), e_sessionToken(0x02), e_sessionId(0x03), e_otp(0x04), e_otp_time(0x05),
		e_android_deviceId(0x06), e_android_deviceId_trimmable(0x07), e_android_package_digest(0x08),
		e_android_arm64_digest(0x09), e_android_signature_digest(0x0A), e_threats(0x0B), e_status(0x0C),
		e_token_type(0x0D), e_encryption_key(0x0E), e_e2e_randomkey(0x0F), e_dependence_info(0x10),
		e_phoneNumber(0x11), e_deviceModel(0x12), e_osVersion(0x13), e_networkType(0x14), e_androidArchType(0x15),
		e_sdkVersion(0x16), e_init_time(0x17), e_start_request_time(0x18), e_end_request_time(0x19),
		e_token_level(0x1A), e_token_time(0x1B), e_error(0x1C), e_mode(0x1D), e_requested_mode(0x1E),
		e_mode_status(0x1F), e_protocol_trace_type_1(0x20), e_protocol_trace_type_2(0x21),
		e_protocol_trace_type_3(0x22), e_protocol_trace_type_4(0x23), e_protocol_trace_result_1(0x24),
		e_protocol_trace_result_2(0x25), e_protocol_trace_result_3(0x26), e_protocol_trace_result_4(0x27),
		e_protocol_trace_time_1(0x28), e_protocol_trace_time_2(0x29), e_protocol_trace_time_3(0x2A),
		e_protocol_trace_time_4(0x2B);

		public final int code;

		Tag(int code) {
			this.code = code;
		}
	}

	/** Outcome of the verification the token reports. */
	public enum Status {
		SUCCESS(0), FAILURE(1);

		public final int code;

		Status(int code) {
			this.code = code;
		}
	}

	/** Kind of token. */
	public enum TokenType {
		VERIFICATION(0);

		public final int code;

		TokenType(int code) {
			this.code = code;
		}
	}
}
