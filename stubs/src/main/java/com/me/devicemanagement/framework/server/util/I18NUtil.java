// Stand-in for the host's stored-message helper: a stored message is "key" or "key@@@argument".
package com.me.devicemanagement.framework.server.util;

public class I18NUtil {

	public static String[] parseI18NString(String i18nString) {
		return i18nString.split("@@@", 2);
	}
}
