/*
 * Holds the string keys for the maps that LicenseService reads and returns, plus numeric codes for
 * machine kinds and managed state. Callers read results back by these exact strings, so changing
 * one changes what callers must look up.
 */
package com.me.osd.license.api.v1.service;

public class LicenseServiceConstants {

	public static final String REASON_ID = "reasonID";
	public static final String REASON_DESCRIPTION = "reasonDescription";
	/**
	 * LicenseService stores 0 under this key for a retirement and 1 for a retrieval.
	 */
	public static final String LICENSE_MODIFICATION_TYPE = "licenseModificationType";
	public static final String SEARCH_VALUE = "searchValue";
	public static final String USER_NAME = "user_name";
	public static final String RETIREMENT_STATUS = "retirementStatus";
	public static final String RETRIEVAL_STATUS = "retrievalStatus";
	public static final String IS_RETRIEVAL_WARNING_REQUIRED = "isRetrievalWarningRequired";
	public static final String LAST_RETRIEVAL_MACHINE_LIST = "lastRetrievalMachineList";
	public static final String EXISTING_LICENSE_MODIFICATION_REASONS = "existingLicenseModificationReasons";
	/**
	 * Machine-kind codes, 1 for server and 2 for desktop; MACHINE_TYPE_FILTERS lists both with
	 * desktop first.
	 */
	public static final int DESKTOP_OS_STATUS = 2;
	public static final int SERVER_OS_STATUS = 1;
	public static final int[] MACHINE_TYPE_FILTERS = new int[]{DESKTOP_OS_STATUS, SERVER_OS_STATUS};
	/**
	 * Managed-state codes, paired in LICENSE_APPLIED_FILTER in the order managed, then not
	 * managed.
	 */
	public static final int MANAGED_MACHINE = 1;
	public static final int NOT_MANAGED_MACHINE = 2;
	public static final int[] LICENSE_APPLIED_FILTER = new int[]{MANAGED_MACHINE, NOT_MANAGED_MACHINE};
	public static final String NO_OF_ACTIVE_MACHINES = "noOfActiveMachines";
	public static final String NO_OF_RETIRED_MACHINES = "noOfRetiredMachines";
	public static final String NO_OF_MANAGED_MACHINES = "noOfManagedMachines";
	public static final String ACTIVE_MACHINES = "activeMachines";
	public static final String RETIRED_MACHINES = "retiredMachines";
	public static final String LICENSE_DETAILS = "licenseDetails";
	public static final String IS_DEFAULT = "isDefault";
	public static final String INCLUDE_MACHINE_DETAILS = "includeMachineDetails";
	public static final String CUSTOMER_ID = "customerID";
	public static final String ACTION = "action";
	/**
	 * getCustomerOSDDetails compares its action argument with this value ignoring case.
	 */
	public static final String CUSTOMER_DELETION_ACTION = "deletion";
	public static final String SUGGESTED_CUSTOMER_NAMES_FOR_DELETION = "suggestedCustomerNamesForDeletion";


}
