package com.me.osd.server.util;

import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.osd.server.constants.OSDConstants;

import java.util.Hashtable;

public class DCOSDUtil {

	private static DCOSDUtil dcOSDUtil = null;

	private DCOSDUtil() {
	}

	public static DCOSDUtil getInstance() {
		dcOSDUtil = dcOSDUtil == null ? new DCOSDUtil() : dcOSDUtil;
		return dcOSDUtil;
	}

	/**
	 * Name of the remote office, the local office's own label for OSDConstants.LOCAL_OFFICE, or null
	 * when there is no such office.
	 */
	public String getRemoteOfficeName(Long remoteOfficeID) throws Exception {
		if (OSDConstants.LOCAL_OFFICE.equals(remoteOfficeID)) {
			return I18N.getMsg("osd.common.LOCAL_OFFICE");
		}
		DataObject remoteOfficeDO = DBUtil.getDataObjectFromDB("BranchOfficeDetails", "BRANCH_OFFICE_ID", remoteOfficeID);
		return remoteOfficeDO.isEmpty() ? null : (String) remoteOfficeDO.getFirstValue("BranchOfficeDetails", "BRANCH_OFFICE_NAME");
	}

	/**
	 * The set columns of the replication policy (e.g. REP_DAYS_OF_WEEK, REP_WINDOW_START_TIME,
	 * REP_WINDOW_END_TIME), empty when there is no such policy.
	 */
	public Hashtable<String, Object> getReplicationPolicyDetails(Long policyID) throws Exception {
		Hashtable<String, Object> policyDetails = new Hashtable<String, Object>();
		DataObject policyDO = DBUtil.getDataObjectFromDB("ReplicationPolicyDetails", "POLICY_ID", policyID);
		if (!policyDO.isEmpty()) {
			Row policyRow = policyDO.getFirstRow("ReplicationPolicyDetails");
			for (String column : policyRow.getColumns()) {
				if (policyRow.get(column) != null) {
					policyDetails.put(column, policyRow.get(column));
				}
			}
		}
		return policyDetails;
	}
}
