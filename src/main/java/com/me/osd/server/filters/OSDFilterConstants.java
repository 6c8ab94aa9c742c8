package com.me.osd.server.filters;

/**
 * Lists read by the OSD request filter. Paths are raw request paths, compared as the filter
 * receives them.
 */
public class OSDFilterConstants {

	/**
	 * HTTP methods that change data and so need a customer selected.
	 */
	public static final String[] NOCX_API_METHODS = { "POST", "PUT", "DELETE" };

	/**
	 * The host gives "no customer" (X-Customer "all" or absent) as a null customer id.
	 */
	public static final Long NO_CUSTOMER_VALUE = null;

	/**
	 * Paths of OSDEnabled classes that answer while the OSD module is disabled.
	 */
	public static final String[] COMMON_CONTROLLER_EXCLUDE_API = {};

	public static final String[] COMMON_CONTROLLER_EXCLUDE_REGEX = {};

	/**
	 * Changes that run without a customer: licences are retired and retrieved across customers
	 * (the licence service skips the customer filter and validates machines with
	 * checkCustomerRel = false).
	 */
	public static final String[] NO_CX_EXCLUDE_API = { "/emsapi/osdeployer/license/retire",
			"/emsapi/osdeployer/license/retrieve", "/emsapi/osdeployer/license/warning" };
}
