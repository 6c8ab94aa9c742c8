package com.me.osd.server.tftp;

import com.me.osd.server.util.OSDUtil;
import com.me.osd.stub.TftpServerStandIn;

public class TFTPUtil {

	private static TFTPUtil tftpUtil = null;

	private TFTPUtil() {
	}

	public static TFTPUtil getInstance() {
		tftpUtil = tftpUtil == null ? new TFTPUtil() : tftpUtil;
		return tftpUtil;
	}

	/**
	 * Records the TFTP setting as an OSD parameter and hands it to the TFTP server.
	 */
	public boolean modifyTFTPSettings(String settingName, String settingValue) throws Exception {
		OSDUtil.getInstance().updateOSDParameter(settingName, settingValue);
		TftpServerStandIn.INSTANCE.send("TFTP server", "modifyTFTPSettings", settingName + "=" + settingValue);
		return true;
	}
}
