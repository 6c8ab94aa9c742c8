package com.me.osd.deployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.api.v1.service.DeploymentServiceConstants;

import java.io.File;
import java.util.Arrays;
import java.util.StringJoiner;

public class DeploymentUtil {

	private static DeploymentUtil deploymentUtil = null;

	private DeploymentUtil() {
	}

	public static DeploymentUtil getInstance() {
		deploymentUtil = deploymentUtil == null ? new DeploymentUtil() : deploymentUtil;
		return deploymentUtil;
	}

	/**
	 * A deployment is active until it is removed (IS_REMOVED 0, as the deployment views read it).
	 */
	public Criteria getActiveDeploymentCriteria() {
		return new Criteria(Column.getColumn("DeploymentDetails", "IS_REMOVED"), Integer.valueOf(0), QueryConstants.EQUAL);
	}

	/**
	 * The group of DEPLOYMENT_STATUS_FILTER a deployment status falls in: 0 failed, 1 completed, 2
	 * in progress.
	 */
	public int getDeploymentStatusGroup(Integer deploymentStatus) {
		if (Arrays.asList(DeploymentServiceConstants.DEPLOYMENT_FAILED_STATUSES).contains(deploymentStatus)) {
			return 0;
		}
		return Arrays.asList(DeploymentServiceConstants.DEPLOYMENT_COMPLETED_STATUSES).contains(deploymentStatus) ? 1 : 2;
	}

	/**
	 * A folder or file the server home keeps for the module: <server home>/OSDeployer/<names>.
	 */
	public String getOSDDataPath(Object... names) {
		StringJoiner path = new StringJoiner(File.separator).add(SyMUtil.getInstallationDir()).add("OSDeployer");
		for (Object name : names) {
			path.add(name.toString());
		}
		return path.toString();
	}
}
