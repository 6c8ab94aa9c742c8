package com.me.osd.common.api.v1.service;

public class DriverServiceConstants {
	/**
	 * Vendor driver download status: 1 yet to download, 2 in progress, 4 failed, 7 success.
	 */
	public static final int[] DRIVER_VENDOR_STATUS_FILTER = { 1, 2, 4, 7 };
}
