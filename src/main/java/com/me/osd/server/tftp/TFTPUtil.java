package com.me.osd.server.tftp;

import com.me.osd.server.util.OSDUtil;
import com.me.osd.stub.TftpServerStandIn;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the server's own PXE/TFTP server.
 */
public class TFTPUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static TFTPUtil tftpUtil = null;

	private TFTPUtil() {
	}

	public static TFTPUtil getInstance() {
		tftpUtil = tftpUtil == null ? new TFTPUtil() : tftpUtil;
		return tftpUtil;
	}

	/**
	 * Records the setting (an OSD parameter of the same name) and hands it to the TFTP server;
	 * false when it could not be recorded.
	 */
	public boolean modifyTFTPSettings(String settingName, String settingValue) {
		try {
			OSDUtil.getInstance().updateOSDParameter(settingName, settingValue);
			TftpServerStandIn.INSTANCE.send("TFTP", "modifyTFTPSettings", settingName + "=" + settingValue);
			return true;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception while modifying TFTP settings", ex);
			return false;
		}
	}
}
