package com.me.osd.deployment.api.v1.service;

public class DeploymentServiceConstants {
	/**
	 * Deployment status filter: 0 failed, 1 completed, 2 in progress.
	 */
	public static final int[] DEPLOYMENT_STATUS_FILTER = { 0, 1, 2 };
	/**
	 * DEPLOYMENT_STATUS codes that end a deployment: the failed ones (those a licence is given back
	 * for, 5 being a stopped deployment) and the completed ones. Every other code is in progress.
	 */
	public static final Integer[] DEPLOYMENT_FAILED_STATUSES = { -3, 0, 5, 13, 15, 17 };
	public static final Integer[] DEPLOYMENT_COMPLETED_STATUSES = { -2, 1 };
	/** A task's start records each target's deployment as in progress; both codes hold the machine's licence. */
	public static final int DEPLOYMENT_IN_PROGRESS = 6;
	public static final int DEPLOYMENT_STOPPING = 7;
	public static final int DEPLOYMENT_STOPPED = 5;
	/**
	 * Logs a deployment's machine sends are kept as <server home>/OSDeployer/deploymentLogs/<deployment
	 * id>/<prefix><number>.log.
	 */
	public static final String DEPLOYMENT_LOGS_FOLDER = "deploymentLogs";
	public static final String DEPLOYMENT_LOG_FILE = "deployment";
	public static final String POST_DEPLOYMENT_LOG_FILE = "postDeployment";
}
