package com.me.osd.imaging.api.v1.service;

public class USMTBackupServiceConstants {
	/**
	 * Backup status filter, the same codes as images: -1 not started, 0 failed, 1 completed, 2 in
	 * progress.
	 */
	public static final int[] BACKUP_STATUS_FILTER = { -1, 0, 1, 2 };

	public static final int BACKUP_NOT_STARTED = -1;
	public static final int BACKUP_IN_PROGRESS = 2;
}
