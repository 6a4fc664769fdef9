package kr.co.zalvevik.eversafe;

/**
 * A detected threat: its code (such as "OS" or "ADB", the codes DefaultMessage lists), its type as
 * a bit of the token's threat bitmap, and the description shown to the user.
 */
public class EversafeThreat {

	/** Bit of each threat type; bits above 0xFF go to the bitmap's high byte. */
	public enum ThreatType {
		OS(0x0001), C_ROM(0x0002), APP(0x0004), DEBUGGER(0x0008), ADB(0x0010), WIFI(0x0020), USB(0x0040),
		PROXY(0x0080), EMULATOR(0x0100), REMOTE_INST(0x0200), REMOTE_RUN(0x0400);

		public final int code;

		ThreatType(int code) {
			this.code = code;
		}
	}

	private final String code;
	private final ThreatType threatType;
	private String localizedDescription;

	public EversafeThreat(String code, ThreatType threatType, String localizedDescription) {
		this.code = code;
		this.threatType = threatType;
		this.localizedDescription = localizedDescription;
	}

	public String getCode() {
		return code;
	}

	public ThreatType getThreatType() {
		return threatType;
	}

	public String getLocalizedDescription() {
		return localizedDescription;
	}

	public void setLocalizedDescription(String localizedDescription) {
		this.localizedDescription = localizedDescription;
	}
}
