package com.me.osd.deployment.api.v1.service;

public class DeploymentServiceConstants {
	/**
	 * Deployment status filter: 0 failed, 1 completed, 2 in progress.
	 */
	public static final int[] DEPLOYMENT_STATUS_FILTER = { 0, 1, 2 };
}
