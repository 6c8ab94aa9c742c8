/*
 * Lists versioned JSON media types for computer settings bodies and MAC address bodies. All of
 * them follow application/<name>.v1+json, so a request or response format is matched by its exact
 * string.
 */
package com.me.osd.customizedeployment.core;

public class ComputerSettingsMimeTypes {

	public static final String COMPUTER_SETTINGS_STATUS_JSON = "application/computerSettingsStatus.v1+json";
	public static final String COMPUTER_SETTINGS_ADDED_STATUS_JSON = "application/computerSettingsAddedStatus.v1+json";
	public static final String COMPUTER_SETTINGS_MODIFIED_STATUS_JSON = "application/computerSettingsModifiedStatus.v1+json";
	public static final String COMPUTER_SETTINGS_DELETED_STATUS_JSON = "application/computerSettingsDeletedStatus.v1+json";
	public static final String COMPUTER_SETTINGS_DETAILS_JSON = "application/computerSettingsDetails.v1+json";
	public static final String COMPUTER_SETTINGS_MULTIPLE_ID_JSON = "application/computerSettingsIDs.v1+json";
	public static final String COMPUTER_SETTINGS_IMPORT_STATUS_JSON = "application/computerSettingsImportStatus.v1+json";
	public static final String COMPUTER_SETTINGS_USED_IN_SD_STATUS_JSON = "application/computerSettingsUsedInSDStatus.v1+json";
	/**
	 * The last four types describe MAC address bodies rather than computer settings records, yet
	 * they share this class and the same v1 suffix.
	 */
	public static final String MAC_ADDRESS_MULTIPLE_ID_JSON = "application/macAddressIDs.v1+json";
	public static final String MAC_ADDRESS_WITH_COMPUTER_SETTINGS = "application/macAddressWithComputerSettingsIDs.v1+json";
	public static final String MAC_ADDRESS_CREATED_STATUS = "application/macAddressCreatedStatus.v1+json";
	public static final String MAC_ADDRESS_DETAILS = "application/macAddressDetails.v1+json";
}
