package com.me.osd.customizedeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComputerSettingsUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static ComputerSettingsUtil computerSettingsUtil = null;

	private ComputerSettingsUtil() {
	}

	public static ComputerSettingsUtil getInstance() {
		computerSettingsUtil = computerSettingsUtil == null ? new ComputerSettingsUtil() : computerSettingsUtil;
		return computerSettingsUtil;
	}

	/**
	 * One MACToComputerSettings row per existing computer settings id in the list.
	 */
	public DataObject getComputerSettingsDO(List computerSettingsIDs) throws Exception {
		try {
			return SyMUtil.getPersistence().get("MACToComputerSettings", new Criteria(
					Column.getColumn("MACToComputerSettings", "COMPUTER_SETTINGS_ID"), computerSettingsIDs.toArray(), 8));
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Computer Settings DO", e);
			throw e;
		}
	}
}
