package com.me.osd.deployment.api.v1.service;

public class DeploymentTaskServiceConstants {
	/**
	 * Deployment types: 1 scheduled, 2 manual, 3 standalone, 4 zero touch, 5 live task.
	 */
	public static final int[] DEPLOYMENT_TYPES = { 1, 2, 3, 4, 5 };
}
