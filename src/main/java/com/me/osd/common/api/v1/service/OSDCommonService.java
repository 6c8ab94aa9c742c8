package com.me.osd.common.api.v1.service;

import com.me.osd.server.util.OSDUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers shared by the OSD services: default names for new objects and trimming of request
 * values.
 */
public class OSDCommonService {

	Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * The next default name for a new object, e.g. "Application-3". The OSD parameter named by
	 * suffixParam keeps the last suffix handed out, so every call suggests a name not suggested
	 * before.
	 */
	public synchronized String getNextDefaultName(String defaultName, String suffixParam) {
		int suffix = 1;
		try {
			String lastSuffix = OSDUtil.getInstance().getOSDParameter(suffixParam);
			suffix = lastSuffix == null ? 1 : Integer.parseInt(lastSuffix) + 1;
			OSDUtil.getInstance().updateOSDParameter(suffixParam, String.valueOf(suffix));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting next default name for " + defaultName, ex);
		}
		return defaultName + "-" + suffix;
	}

	/**
	 * Trims the text values of the given keys in place.
	 */
	public void trimValues(Map map, String[] keys) {
		for (String key : keys) {
			if (map.get(key) instanceof String) {
				map.put(key, ((String) map.get(key)).trim());
			}
		}
	}
}
