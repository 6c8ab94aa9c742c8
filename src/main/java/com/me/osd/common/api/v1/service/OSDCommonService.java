package com.me.osd.common.api.v1.service;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.customizedeployment.api.v1.service.ApplicationsService;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateService;
import com.me.osd.deployment.api.v1.service.DeploymentTaskService;
import com.me.osd.deployment.api.v1.service.SDTaskService;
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
	 * before; suffixes whose name is in use for that kind are passed over.
	 */
	public synchronized String getNextDefaultName(String defaultName, String suffixParam) {
		int suffix = 1;
		try {
			do {
				String lastSuffix = OSDUtil.getInstance().getOSDParameter(suffixParam);
				suffix = lastSuffix == null ? 1 : Integer.parseInt(lastSuffix) + 1;
				OSDUtil.getInstance().updateOSDParameter(suffixParam, String.valueOf(suffix));
			} while (isNameInUse(suffixParam, defaultName + "-" + suffix));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting next default name for " + defaultName, ex);
		}
		return defaultName + "-" + suffix;
	}

	/**
	 * Whether the name is in use for the kind of object suffixParam counts, by that kind's own name check.
	 */
	private boolean isNameInUse(String suffixParam, String name) throws Exception {
		switch (suffixParam) {
		case "application-suffix":
			return new ApplicationsService().isApplicationNameAvailable(CustomerInfoUtil.getInstance().getCustomerId(), name) != 0;
		case "template-suffix":
			return new DeploymentTemplateService().isTemplateNameInUse(name, null);
		case "sdtask-suffix":
			return new SDTaskService().isSDTaskNameUsed(name, null);
		case "live-task-suffix":
		case "deployment-task-suffix":
			return new DeploymentTaskService().isTaskNameUsed(name, null);
		default:
			return MediaUtil.getInstance().validatePEMediaName(name) != 0;
		}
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
