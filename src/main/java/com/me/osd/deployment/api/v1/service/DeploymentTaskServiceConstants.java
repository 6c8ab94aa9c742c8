package com.me.osd.deployment.api.v1.service;

public class DeploymentTaskServiceConstants {
	/**
	 * Deployment types: 1 scheduled, 2 manual, 3 standalone, 4 zero touch, 5 live task.
	 */
	public static final int[] DEPLOYMENT_TYPES = { 1, 2, 3, 4, 5 };
	/**
	 * Standalone tasks are served by the SD task API; a live task serves every machine that boots its media.
	 */
	public static final int STANDALONE_DEPLOYMENT = 3;
	public static final int LIVE_TASK = 5;

	public static final int UNICAST = 1;
	public static final int MULTICAST = 2;
	public static final int[] BROADCAST_TYPES = { UNICAST, MULTICAST };

	/**
	 * OSDDeploymentTaskInfo.COMMITTED: 1 a saved task, -2 a deleted one (the request filter's active-task rule).
	 */
	public static final int TASK_COMMITTED = 1;
	public static final int TASK_DELETED = -2;

	/**
	 * OSDDeploymentTaskInfo.TASK_STATUS.
	 */
	public static final int TASK_NOT_STARTED = 0;
	public static final int TASK_IN_PROGRESS = 1;
	public static final int TASK_PAUSED = 2;
	public static final int TASK_STOPPED = 3;

	public static final int TASK_CREATE_EVENT = 10021;
	public static final int TASK_MODIFY_EVENT = 10022;
	public static final int TASK_DELETE_EVENT = 10023;
	public static final int TASK_START_EVENT = 10024;
	public static final int TASK_RETRY_EVENT = 10025;
}
