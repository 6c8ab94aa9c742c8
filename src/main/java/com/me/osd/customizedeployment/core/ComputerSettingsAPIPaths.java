/*
 * Holds the computer settings REST module base path, its identifier placeholder, and fixed
 * sub-path names for the status, import, MAC address and associated task routes.
 */
package com.me.osd.customizedeployment.core;

public class ComputerSettingsAPIPaths {
	public static final String COMPUTER_SETTINGS_MODULE = "osdeployer/computersettings";
	public static final String COMPUTER_SETTINGS_AVAILABILITY_STATUS = "status";
	public static final String IMPORT_COMPUTER_SETTINGS = "import";
	public static final String COMPUTER_SETTINGS_ID = "{computerSettingsID}";
	public static final String MAC_ADDRESS = "macAddress";
	public static final String ASSOCIATED_SD_TASK = "associatedSDTask";
}
