/*
 * Lists each user-facing message with the threat or server codes that select it, a string resource
 * name, and built-in English and Korean texts. Runtime threat entries are keyed by detection names
 * and server-error entries by "#NN-NNN" style codes, while the anti-virus and library entries have
 * no codes and are reached only by constant. Message conversion looks up the resource name first
 * and falls back to one of the two texts by device locale; {{APP}} and {{VER}} tokens are left for
 * the converter to replace.
 */
package kr.co.zalvevik.eversafe.messages;

public enum DefaultMessage {

	// Runtime threat messages.
	ES_OS(new String[]{"OS", "OS_EMERGENCY", "OS-Normal", "OS-High", "OS-Emergency" }, 
			"es_os", 
			"You can not use it in any tampered OS environment.", 	// default
			"임의 개조된 OS 환경에서 이용하실 수 없습니다."),		// Korean
	
	ES_C_ROM(new String[]{"C-ROM"},
			"es_c_rom",   
			"You can not use it in any custom ROM environment.", 
			"커스텀 롬 환경에서는 이용하실 수 없습니다."),
	
	ES_APP(new String[]{"APP"},
			"es_app",
			"This is not a normally distributed app. Please download a normal app.",
			"정상 배포된 앱이 아닙니다.마켓에서 정상앱을 다운로드 받으시기 바랍니다."),

	ES_DEBUGGER(new String[]{"DEBUGGER"},
			"es_debugger",
			"If threats are detected from the app, it will not run.",
			"앱의 위협요소가 있을 경우 실행할 수 없습니다."),
	
	/**
	 * ES_ADB is one of two entries to which the converter appends the server code.
	 */
	ES_ADB(new String[]{"ADB"},
			"es_adb",
			"Please disable USB debugging mode.",
			"USB 디버깅 모드를 해제하여 주십시요."),
	
	ES_WIFI(new String[]{"WIFI"},
			"es_wifi",
			"The app can not run in WIFI communication mode.",
			"WIFI 통신 모드에서는 앱을 실행할 수 없습니다."),
	
	ES_USB(new String[]{"USB"},
			"es_usb",
			"Please remove USB cable.",
			"USB 연결을 해제하여 주십시요."),
	
	ES_PROXY(new String[]{"PROXY"},
			"es_proxy",
			"Please disable proxy settings.",
			"Proxy설정을 해제하여 주십시요."),
	
	ES_EMUL(new String[]{"EMULATOR", "EMULATOR-NORMAL", "EMULATOR-HIGH"},
			"es_emulate",
			"You can't use on emulator environment.",
			"에뮬레이터 환경에서는 사용할 수 없습니다."),
	
	ES_REMOTE_INST(new String[]{"REMOTE_INST"},
			"es_remote_inst",
			"Please delete the remote control app and run it.",
			"원격제어 앱을 삭제하고 실행하시기 바랍니다."),
	
	ES_REMOTE_RUN(new String[]{"REMOTE_RUN"},
			"es_remote_run",
			"Please close the remote control app and run it.",
			"원격제어 앱을 종료하고 실행하시기 바랍니다."),

	
	// Server error codes.
	ES_FORGERY(new String[]{"#10-400", "#11-400", "#22-403", "#22-400", "#22-200", "#23-403", "#23-400", "#23-200"},
			"es_forgery",
			"It is forged system behavior.",
			"위변조된 동작입니다."),
	
	ES_NON_REGISTERED(new String[]{"#10-401"},
			"es_non_registered",
			"This is an unregistered app.",
			"등록되지 않은 앱입니다."),
	
	ES_BLACK_DEVICE(new String[]{"#10-900"},
			"es_black_device",
			"This is a blocked device.",
			"차단된 단말기 입니다."),
	
	ES_LOSS(new String[]{"#10-901"},
			"es_loss",
			"Please delete this app.",
			"해당앱을 삭제해 주세요."),
	
	ES_NETWORK_ERROR(new String[]{"#10-000", "#11-000", "#22-000", "#23-000"},
			"es_network_error",
			"The network is unstable.",
			"네트워크가 불안정 합니다."),
	
	/**
	 * This and the next entry share the same texts and differ only in code and resource name.
	 */
	ES_MODULE_ERROR(new String[]{"#11-200"},
			"es_module_error",
			"It is not a designated security module.",
			"지정된 보안 모듈이 아닙니다."),
	
	ES_NOT_EXIST_MODULE_ERROR(new String[]{"#11-201"},
			"es_not_exist_module_error",
			"It is not a designated security module.",
			"지정된 보안 모듈이 아닙니다."),
	
	ES_INIT_TIMEOUT(new String[]{"#01-902"},
			"es_init_timeout",
			"Failed initialize module, Please run the app again.",
			"모듈 초기화에 실패 했습니다. 앱을 다시 실행해 주세요."),
	
	ES_UNKOWN(new String[]{"#22-410", "#23-410"},
			 "es_unknown",
			 "Undefined security threat was found.",
			 "정의되지 않은 보안 위협이 발생했습니다."),
	
	// Anti virus messages.
	ES_AV_DETECT_BTN(null,
			 "es_av_detect",
			 "Diagnosis results",
			 "보안 진단 결과"),
	
	ES_AV_DETECT_DESC(null,
			 "es_av_detect_desc",
			 "The detected malware.",
			 "탐지 Malware"),
	
	ES_AV_ALLOW_BTN(null,
			 "es_av_allow",
			 "Allowed App",
			 "허용된 앱"),
	
	ES_AV_ALLOW_DESC(null,
			 "es_av_allow_desc",
			 "This is the item the user has allowed on this device.",
			 "사용자가이 기기에서 허용 한 항목입니다."),
		
	// Library messages.
	ES_TOAST(null,
			"es_toast",
			"{{APP}} is protected by Eversafe solution.",
			"{{APP}} 는(은) Eversafe에 의해 보호되고 있습니다."),
	
	/**
	 * Both texts are the same; {{VER}} is replaced only when read through the converter's macro
	 * method.
	 */
	ES_NOTI_TITLE(null,
			"es_indicator_title",
			"Eversafe {{VER}}",
			"Eversafe {{VER}}"),
	
	ES_NOTI_TICKER(null,
			"es_indicator_ticker",
			"Eversafe {{VER}}",
			"Eversafe {{VER}}"),
	
	ES_NOTI_CONTEXT(null,
			"es_indicator_context",
			"{{APP}} is protected by Eversafe solution.",
			"{{APP}} 는(은) Eversafe에 의해 보호되고 있습니다.");

	/**
	 * Null for the anti-virus and library entries, so any code scanning getCodes must allow for
	 * null.
	 */
	private String[] codes;
	/**
	 * Name of an app string resource; when the app defines it, that text replaces both built-in
	 * texts.
	 */
	private String key;
	private String message;
	private String krMessage;
	
	/**
	 * Arguments run codes, resource name, default (English) text, then Korean text.
	 */
	DefaultMessage(String[] codes, String key, String es_default, String es_ko) {
		this.codes = codes;
		this.key = key;
		this.message = es_default;
		this.krMessage = es_ko;
	}
	
	/**
	 * Returns the stored array itself, so a caller changing it changes the constant for every
	 * later lookup.
	 */
	public String[] getCodes() {
		return codes;
	}
	
	public String getKey() {
		return key;
	}
	
	public String getKrMessage() {
		return krMessage;
	}

	public String getMessage() {
		return message;
	}
}
