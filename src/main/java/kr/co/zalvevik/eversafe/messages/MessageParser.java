package kr.co.zalvevik.eversafe.messages;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the DefaultMessage for a threat or error. Server errors carry a code such as "#10-400" in
 * their text; threats are named by their code ("OS", "ADB", ...). A description without a server
 * code was made on the device (a local message).
 */
public class MessageParser {
	private static final Pattern SERVER_CODE = Pattern.compile("#\\d{2}-\\d{3}");

	/** The first server code in the message, or null. */
	public String getServerCode(String message) {
		if (message == null) return null;
		Matcher matcher = SERVER_CODE.matcher(message);
		return matcher.find() ? matcher.group() : null;
	}

	public boolean isLocalMsg(String message) {
		return getServerCode(message) == null;
	}

	/** The message whose codes hold the message's server code, or null. */
	public DefaultMessage findDefaultMessage(String message) {
		return findByCode(getServerCode(message));
	}

	/** The message of the threat code, else the one of the message's server code, or null. */
	public DefaultMessage findDefaultMessage(String code, String message) {
		DefaultMessage found = findByCode(code);
		return found != null ? found : findDefaultMessage(message);
	}

	private DefaultMessage findByCode(String code) {
		if (code == null) return null;
		for (DefaultMessage defaultMessage : DefaultMessage.values()) {
			if (defaultMessage.getCodes() == null) continue;
			for (String candidate : defaultMessage.getCodes()) {
				if (candidate.equalsIgnoreCase(code)) return defaultMessage;
			}
		}
		return null;
	}
}
