package com.me.osd.customizedeployment.api.v1.service;

public class ApplicationsServiceConstants {
	/**
	 * Application (package) types: 1 driver package, 2 application package.
	 */
	public static final int[] AVAILABLE_APPLICATION_TYPES = { 1, 2 };
}
