package com.me.osd.deployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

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
}
