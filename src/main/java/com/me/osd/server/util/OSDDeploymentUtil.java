package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDDeploymentUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static OSDDeploymentUtil osdDeploymentUtil = null;

	private OSDDeploymentUtil() {
	}

	public static OSDDeploymentUtil getInstance() {
		osdDeploymentUtil = osdDeploymentUtil == null ? new OSDDeploymentUtil() : osdDeploymentUtil;
		return osdDeploymentUtil;
	}

	/**
	 * Number of machines of the given type that hold a licence (LIVE_STATUS deployed). Counted
	 * under the caller's customer filter.
	 */
	public int getDeployedTargetsCount(int machineType) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_TYPE"), machineType, QueryConstants.EQUAL));
		return DBUtil.getRecordCount("DeployedMachines", "MACHINE_ID", criteria);
	}

	/**
	 * Gives back the licence of a deployed machine: its LIVE_STATUS becomes not deployed. A
	 * machine in any other state is left as it is.
	 */
	public void releaseLicenses(Long machineId) throws Exception {
		UpdateQuery updateQuery = new UpdateQueryImpl("DeployedMachines");
		Criteria criteria = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
		updateQuery.setCriteria(criteria.and(new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL)));
		updateQuery.setUpdateColumn("LIVE_STATUS", OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
		int released = SyMUtil.getPersistence().update(updateQuery);
		osdLogger.log(Level.INFO, "Released {0} licence(s) of machine {1}", new Object[] { released, machineId });
	}
}
