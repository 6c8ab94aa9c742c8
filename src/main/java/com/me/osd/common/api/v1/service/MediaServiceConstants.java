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
	/**
	 * MEDIA_STATUS values of a build, each {queued, in progress, done, failed}: creation,
	 * modification and update to the latest media version. -3 marks a deleted media that tasks
	 * still name.
	 */
	public static final int[] MEDIA_CREATION_STATUSES = { -4, 1, 2, 3 };
	public static final int[] MEDIA_MODIFICATION_STATUSES = { -5, 4, 5, 6 };
	public static final int[] MEDIA_UPDATE_STATUSES = { -6, 7, 9, 8 };
	public static final int MEDIA_MARKED_FOR_DELETE = -3;
	/**
	 * MediaReplicationDetails.REPLICATION_STATUS: -1 handed to the distribution server, 1
	 * replicated, 2 and 4 in progress, 3 failed, 5 stopped.
	 */
	public static final int REPLICATION_YET_TO_START = -1;
	public static final Integer[] REPLICATION_RETRY_STATUSES = { 3, 5 };
	public static final int REPLICATION_STOPPED = 5;
	/**
	 * PEToolInstallationDetails.DOWNLOAD_STATUS, MediaZipFileDetails.ZIP_STATUS and
	 * OSDDSDetails.WINPE_TOOLS_REQUEST_STATUS: 0 none, 1 in progress, 2 done, 3 failed, 4 stopped.
	 */
	public static final int IN_PROGRESS = 1;
	public static final int DONE = 2;
	public static final int FAILED = 3;
	public static final int STOPPED = 4;
	public static final String[] MEDIA_TYPE_NAMES = { "PXE", "USB", "ISO" };
}
