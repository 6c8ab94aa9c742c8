package com.me.osd.customizedeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTemplateUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static DeploymentTemplateUtil deploymentTemplateUtil = null;

	private DeploymentTemplateUtil() {
	}

	public static DeploymentTemplateUtil getInstance() {
		deploymentTemplateUtil = deploymentTemplateUtil == null ? new DeploymentTemplateUtil() : deploymentTemplateUtil;
		return deploymentTemplateUtil;
	}

	public DataObject getDeploymentTemplatesDO(Criteria criteria) throws Exception {
		try {
			return SyMUtil.getPersistence().get("DeploymentTemplate", criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Templates DO", e);
			throw e;
		}
	}

	/**
	 * Templates whose STATUS is 1 (active) and that meet the criteria, if any.
	 */
	public DataObject getActiveDeploymentTemplatesDO(Criteria criteria) throws Exception {
		return getDeploymentTemplatesDO(new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), 1, QueryConstants.EQUAL).and(criteria));
	}
}
