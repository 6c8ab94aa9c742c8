package com.me.osd.common.api.v1.service;

public class MediaServiceConstants {
	/**
	 * PEMediaDetails.MEDIA_STATUS values of a created media (the success group of the status
	 * filter).
	 */
	public static final Integer[] MEDIA_CREATED_STATUSES = { 2, 5, 9 };
	/**
	 * Media types: 1 PXE, 2 USB, 3 ISO.
	 */
	public static final int[] MEDIA_TYPE_FILTERS = { 1, 2, 3 };
	/**
	 * Architectures: 1 x86, 2 AMD64.
	 */
	public static final int[] MEDIA_ARCHITECTURE_TYPE_FILTERS = { 1, 2 };
	/**
	 * Every raw media status the status filter groups.
	 */
	public static final int[] MEDIA_STATUS_TYPE_FILTERS = { -2, -1, 1, 2, 3, 4, 5, 6, 7, 8, 9, 13, 14 };
}
