/*
 * Holds the relative path pieces for the applications REST module: one base module path, one
 * identifier placeholder, and fixed sub-path names.
 */
package com.me.osd.customizedeployment.core;

public class ApplicationsAPIPaths {
	public static final String APPLICATIONS_MODULE = "osdeployer/applications";
	public static final String APPLICATIONS_ID = "{applicationsID}";
	public static final String APPLICATIONS_AVAILABILITY_STATUS = "status";
	public static final String APPLICATIONS_DEFAULT_NAME = "defaultName";
	public static final String CHECK_APPLICATIONS_NAME = "checkName";
	public static final String APPLICATIONS_TYPES = "types";
	public static final String REPLICATE = "replicate";
	/**
	 * Evaluates to "{applicationsID}/replicate", so the identifier placeholder comes before the
	 * fixed segment.
	 */
	public static final String APPLICATION_REPLICATION_STATUS = APPLICATIONS_ID + "/replicate";
}
