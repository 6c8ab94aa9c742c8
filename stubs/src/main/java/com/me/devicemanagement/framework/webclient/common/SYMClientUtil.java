// Stand-in for the host's size formatting: bytes as "n.nn GB" from 1 GB up, else "n.nn MB".
package com.me.devicemanagement.framework.webclient.common;

import java.util.Locale;

public class SYMClientUtil {

	private static final double MB = 1024d * 1024d;
	private static final double GB = MB * 1024d;

	public static String convertBytesToGBorMB(long bytes) {
		if (bytes >= GB) {
			return String.format(Locale.ROOT, "%.2f GB", bytes / GB);
		}
		return String.format(Locale.ROOT, "%.2f MB", bytes / MB);
	}
}
