package com.me.osd.common.api.v1.service;

public class DriverServiceConstants {
	/**
	 * Vendor driver download status: 1 yet to download, 2 in progress, 4 failed, 7 success.
	 */
	public static final int[] DRIVER_VENDOR_STATUS_FILTER = { 1, 2, 4, 7 };
	public static final int YET_TO_DOWNLOAD = 1;
	public static final int DOWNLOAD_IN_PROGRESS = 2;
	public static final int DOWNLOAD_FAILED = 4;
	public static final int DOWNLOAD_SUCCESS = 7;
	/**
	 * Device classes of the drivers boot media need (network, storage, input); drivers of any
	 * other class are disallowed there.
	 */
	public static final String[] ALLOWED_DRIVER_CLASSES = { "Net", "SCSIAdapter", "HDC", "USB", "HIDClass", "Keyboard", "Mouse" };
}
