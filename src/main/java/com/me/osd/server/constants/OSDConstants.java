package com.me.osd.server.constants;

/**
 * Status codes and fixed lists shared across the OSD module.
 */
public class OSDConstants {

	// Machine types (DeployedMachines.MACHINE_TYPE); the same codes as LicenseServiceConstants.
	public static final Integer SERVER_OS_STATUS = 1;
	public static final Integer DESKTOP_OS_STATUS = 2;

	// Licence state of a machine (DeployedMachines.LIVE_STATUS).
	public static final int TARGET_NOT_DEPLOYED_STATUS = 0;
	public static final int TARGET_DEPLOYED_STATUS = 1;
	public static final int TARGET_RETIRED_STATUS = 2;
	public static final int NON_COMMITTED_TARGETS = 3;

	// ShareRepository.STATUS of a disabled storage.
	public static final int STORAGE_STATUS_DISABLED = 0;

	// Branch office id that stands for the server's own (local) office; generated ids start at 1.
	public static final Long LOCAL_OFFICE = 0L;

	// Customer status filter: 0 deleted customers, 1 active customers.
	public static final int[] CUSTOMER_STATUS_FILTER = { 0, 1 };

	// Driver installation status (PDDriverInstallation.STATUS).
	public static final int[] DRIVER_INSTALLATION_SUCCESS_STATUS = { 1 };
	public static final int[] DRIVER_INSTALLATION_REBOOT_STATUS = { 2 };
	public static final int[] DRIVER_INSTALLATION_FAILURE_STATUS = { 4 };
	public static final int[] DRIVER_INSTALLATION_STATUS_FILTER = { -1, 0, 1, 4 };

	// Data transfer rates (KBps) a remote office may be limited to; 0 means no limit.
	public static final long[] ALLOWED_DATA_TRANSFER_RATE_LIST = { 64, 128, 256, 512, 1024, 2048 };

	// Lists a computer (OSDResource) is in (OSDResourceTypeRel.RESOURCE_TYPE), and the Resource.RESOURCE_TYPE of a domain.
	public static final int IMAGING_RESOURCE = 1;
	public static final int BACKUP_RESOURCE = 2;
	public static final int[] RESOURCE_TYPES = { IMAGING_RESOURCE, BACKUP_RESOURCE };
	public static final int DOMAIN_RESOURCE_TYPE = 5;
}
