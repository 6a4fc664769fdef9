/*
 * Turns raw threat and session-error text into display strings. A MessageParser matches the input
 * to a DefaultMessage; unmatched input comes back unchanged, while a match is rendered by
 * getResourceString, which prefers an app string resource named by the entry's key and otherwise
 * picks the built-in English or Korean text by default locale. The threat-object overload rewrites
 * a threat's description in place, and the list overload does so for each element.
 */
package kr.co.zalvevik.eversafe.messages;

import android.content.Context;

import java.util.List;
import java.util.Locale;

import kr.co.zalvevik.eversafe.EversafeThreat;
import kr.co.zalvevik.eversafe.antivirus.EversafeDashboardActivity;

public class MessageConverter {

	private final String RESOURCE_TYPE = "string";
	
	private static final String MECRO_LIB_VERSION  = "{{VER}}";
	private static final String MECRO_APP_NAME = "{{APP}}";


	private Context context;
	/**
	 * When true, every threat is converted, not only those whose description the parser flags as
	 * local.
	 */
	private boolean localLang;
	private MessageParser messageParser;

	public MessageConverter(Context context, boolean localLang) {
		this.context = context;
		this.localLang = localLang;
		
		messageParser = new MessageParser();
	}
	
// ====================================================================================================
// Information from app.
// ====================================================================================================

	public static String getApplicationName(Context context) {
		return (String)context.getApplicationInfo().loadLabel(context.getPackageManager());
	}
	
// ====================================================================================================
// Message change.
// ====================================================================================================
	
	public String convertAVDescription(EversafeDashboardActivity.ChildPageType type) {
		DefaultMessage defaultMessage = null;
		// Only the e_virus and e_white page types map to a message; any other type passes null on
		// to getResourceString.
		if(type == EversafeDashboardActivity.ChildPageType.e_virus) {
			defaultMessage = DefaultMessage.ES_AV_DETECT_DESC;
		} else if(type == EversafeDashboardActivity.ChildPageType.e_white) {
			defaultMessage = DefaultMessage.ES_AV_ALLOW_DESC;
		}
		return getResourceString(defaultMessage);
	}
	
	public String convertAVSubject(EversafeDashboardActivity.ChildPageType type) {
		DefaultMessage defaultMessage = null;
		if(type == EversafeDashboardActivity.ChildPageType.e_virus) {
			defaultMessage = DefaultMessage.ES_AV_DETECT_BTN;
		} else if(type == EversafeDashboardActivity.ChildPageType.e_white) {
			defaultMessage = DefaultMessage.ES_AV_ALLOW_BTN;
		}
		return getResourceString(defaultMessage);
	}

	public String convertSessionErrorMessage(String message) {
		// Change message with resource or default string.
		DefaultMessage defaultMessage = messageParser.findDefaultMessage(message);
		if (defaultMessage == null) {
			// If does not matched message, return original.
			return message;
		} else {
			// Try get message from resource.
			// If does not find in resource, it use default string.
			return getResourceString(defaultMessage);
		}
	}
	
	
	public String convertThreatMessage(String code, String message) {
		// get default message object.
		DefaultMessage defaultMessage = messageParser.findDefaultMessage(code, message);
		if (defaultMessage == null) {
			// If does not matched message, return original.
			return message;
		}
		
		// Try get message from resource. If does not find in resource, it use default string.
		String updatedMessage = getResourceString(defaultMessage);
		
		// Append the server code for OS and ADB messages.
		switch(defaultMessage) {
		case ES_OS:
		case ES_ADB:
		{
			// For ES_OS and ES_ADB the server code pulled from the original message is appended
			// after a space, so resource text T and code C give "T C"; with no code the text stays
			// as is.
			String serverCode = messageParser.getServerCode(message);
			if (serverCode != null) {
				updatedMessage = String.format("%s %s", updatedMessage, serverCode);
			}
			break;
		}
		default:
			break;
		}

		return updatedMessage;
	}
	
	public EversafeThreat convertThreatMessage(EversafeThreat ccobject) {
		// Skips conversion only when the description is not a local message and localLang is
		// false; the description must be non-null, as it is both parsed and compared.
		if (!messageParser.isLocalMsg(ccobject.getLocalizedDescription()) && !localLang) {
			return ccobject;
		}
		
		String updatedMessage = convertThreatMessage(ccobject.getCode(), ccobject.getLocalizedDescription());
		// The threat object is changed only when conversion produced different text, and the same
		// object is returned.
		if (!ccobject.getLocalizedDescription().equals(updatedMessage)) {
			ccobject.setLocalizedDescription(updatedMessage);
		}
		return ccobject;
	}

	/**
	 * No return is needed because each threat is updated in place.
	 */
	public void convertThreatsMessage(List<EversafeThreat> threats) {
		for (EversafeThreat threat : threats) {
			convertThreatMessage(threat);
		}
	}
	
// ====================================================================================================
// 	Resource and default string.
// ====================================================================================================

	public String getResourceString(DefaultMessage defaultMessage) {
		
		// getIdentifier returns 0 when no string resource has this key in the app package, e.g. an
		// app without es_adb gets the built-in text.
		int id = context.getResources().getIdentifier(defaultMessage.getKey(), RESOURCE_TYPE, context.getPackageName());
		if (id == 0) { // resource is not found.
			return getDefaultMessage(defaultMessage);
		} else {
			return context.getString(id);
		}
	}

	public String getResourceStringReflectMecro(DefaultMessage defaultMessage) {
		String updatedMsg = getResourceString(defaultMessage);
		String applicationName = getApplicationName(context);
		// Change macro
		updatedMsg = updatedMsg.replace(MECRO_LIB_VERSION, "3.6.4");
		updatedMsg = updatedMsg.replace(MECRO_APP_NAME, applicationName);		
		return updatedMsg;
	}

	private String getDefaultMessage(DefaultMessage defaultMessage) {
		// check default language.
		// if device language is korean, then return korean string.
		Locale defaultLocale = Locale.getDefault();
		if(defaultLocale == null) {
			return defaultMessage.getMessage();
		}
		
		String ret;
		// Locale.equals is exact, so only ko_KR or plain ko select Korean; Korean with any other
		// region or variant gets the English text.
		if(defaultLocale.equals(Locale.KOREA) || defaultLocale.equals(Locale.KOREAN)) {
			ret = defaultMessage.getKrMessage();
		} else {
			ret = defaultMessage.getMessage();
		}
		return ret;
	}

}
