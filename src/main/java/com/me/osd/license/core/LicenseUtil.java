package com.me.osd.license.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.license.api.v1.service.LicenseServiceConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Retires and retrieves machine licences (DeployedMachines.LIVE_STATUS) within the licence limits
 * and records every change in LicenseModificationHistory.
 */
public class LicenseUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static LicenseUtil licenseUtil = null;

	/**
	 * Modification types, as LicenseService writes them into the request.
	 */
	private static final int RETIREMENT = 0;
	private static final int RETRIEVAL = 1;

	/**
	 * OSD parameters holding the retrieval policy (RETRIEVAL_ENABLED, RETRIEVAL_ENABLED_WITH_LIMIT
	 * or RETRIEVAL_DISABLED) and how often one machine may be retired under the limited policy.
	 */
	private static final String RETRIEVAL_POLICY_PARAM = "LICENSE_RETRIEVAL_POLICY";
	private static final String MODIFICATION_LIMIT_PARAM = "LICENSE_MODIFICATION_LIMIT_PER_MACHINE";
	private static final String RETRIEVAL_ENABLED_WITH_LIMIT = "RETRIEVAL_ENABLED_WITH_LIMIT";
	private static final String RETRIEVAL_DISABLED = "RETRIEVAL_DISABLED";

	private static final int RETIRE_EVENT_CODE = 10070;
	private static final int RETRIEVE_EVENT_CODE = 10071;

	private LicenseUtil() {
	}

	public static LicenseUtil getInstance() {
		licenseUtil = licenseUtil == null ? new LicenseUtil() : licenseUtil;
		return licenseUtil;
	}

	/**
	 * The ids of the list that name a DeployedMachines row, as Long; others are dropped.
	 */
	public List<Long> getValidMachineIDSInList(List machineIDs) throws Exception {
		List<Long> requestedIDs = new ArrayList<Long>();
		for (Object machineID : machineIDs) {
			try {
				requestedIDs.add(Long.valueOf(machineID.toString()));
			} catch (NumberFormatException e) {
				osdLogger.log(Level.INFO, "Ignoring machine id {0}", machineID);
			}
		}
		if (requestedIDs.isEmpty()) {
			return requestedIDs;
		}
		DataObject machinesDO = SyMUtil.getPersistence().get("DeployedMachines",
				new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), requestedIDs.toArray(), QueryConstants.IN));
		return DBUtil.getColumnValuesAsList(machinesDO.getRows("DeployedMachines"), "MACHINE_ID");
	}

	/**
	 * True when any of the machines is deployed and managed by the host.
	 */
	public boolean areMachinesManaged(List machineIDList) {
		HashSet<Long> managedMachines = OSDUtil.getInstance().getManagedMachinesSet(new Integer[] { OSDConstants.TARGET_DEPLOYED_STATUS });
		for (Object machineID : machineIDList) {
			if (managedMachines.contains(Long.valueOf(machineID.toString()))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Retires deployed machines, freeing their licences. Refused when a machine is not deployed,
	 * the reason is not a retirement reason, the retirement limit would be passed, or (under the
	 * limited retrieval policy) a machine has used up its retirements.
	 */
	public Boolean retireMachines(Map licenseModificationDetails, List machineIDList) throws Exception {
		List<Long> machineIDs = DBUtil.getColumnValuesAsList(getMachinesInStatus(machineIDList, OSDConstants.TARGET_DEPLOYED_STATUS).getRows("DeployedMachines"), "MACHINE_ID");
		Long reasonID = getModificationReasonID(licenseModificationDetails, RETIREMENT);
		if (!OSDLicenseUtil.getInstance().checkIfRetiredEnabled(machineIDs.size())) {
			throw new APIException("OSDLICENSE0003");
		}
		if (getTypeOfRetrievalRestriction().equalsIgnoreCase(RETRIEVAL_ENABLED_WITH_LIMIT)) {
			List exceededMachineIDs = getLicenseModificationExceededMachineIDS(RETIREMENT, getLicenseModificationLimitPerMachine());
			for (Long machineID : machineIDs) {
				if (exceededMachineIDs.contains(machineID)) {
					throw new APIException("OSDLICENSE0004");
				}
			}
		}
		changeLicenseStatus(machineIDs, OSDConstants.TARGET_RETIRED_STATUS, RETIREMENT, reasonID,
				String.valueOf(licenseModificationDetails.get(LicenseServiceConstants.USER_NAME)));
		return Boolean.TRUE;
	}

	/**
	 * Gives retired machines a licence again. Refused when retrieval is disabled, a machine is not
	 * retired, the reason is not a retrieval reason, or the licences left for a machine type are
	 * fewer than the machines of that type.
	 */
	public Boolean retrieveMachineIDS(Map licenseModificationDetails, List machineIDList) throws Exception {
		if (getTypeOfRetrievalRestriction().equalsIgnoreCase(RETRIEVAL_DISABLED)) {
			throw new APIException("OSDLICENSE0005");
		}
		DataObject machinesDO = getMachinesInStatus(machineIDList, OSDConstants.TARGET_RETIRED_STATUS);
		List<Long> machineIDs = DBUtil.getColumnValuesAsList(machinesDO.getRows("DeployedMachines"), "MACHINE_ID");
		Long reasonID = getModificationReasonID(licenseModificationDetails, RETRIEVAL);
		Map<Integer, Integer> machinesPerType = new HashMap<Integer, Integer>();
		Iterator machineRows = machinesDO.getRows("DeployedMachines");
		while (machineRows.hasNext()) {
			Integer machineType = Integer.valueOf(((Row) machineRows.next()).get("MACHINE_TYPE").toString());
			machinesPerType.merge(machineType, 1, Integer::sum);
		}
		for (Map.Entry<Integer, Integer> typeCount : machinesPerType.entrySet()) {
			if (isLicenseLimitExceeded(typeCount.getKey(), typeCount.getValue())) {
				throw new APIException(typeCount.getKey().equals(OSDConstants.SERVER_OS_STATUS) ? "OSDLICENSE0007" : "OSDLICENSE0006");
			}
		}
		changeLicenseStatus(machineIDs, OSDConstants.TARGET_DEPLOYED_STATUS, RETRIEVAL, reasonID,
				String.valueOf(licenseModificationDetails.get(LicenseServiceConstants.USER_NAME)));
		return Boolean.TRUE;
	}

	public String getTypeOfRetrievalRestriction() {
		return OSDUtil.getInstance().getOSDParameter(RETRIEVAL_POLICY_PARAM);
	}

	public int getLicenseModificationLimitPerMachine() {
		return Integer.parseInt(OSDUtil.getInstance().getOSDParameter(MODIFICATION_LIMIT_PARAM));
	}

	/**
	 * Ids of the machines that have at least modificationLimit recorded modifications of the type.
	 */
	public List<Long> getLicenseModificationExceededMachineIDS(int modificationType, int modificationLimit) throws Exception {
		DataObject historyDO = DBUtil.getDataObjectFromDB("LicenseModificationHistory", "MODIFICATION_TYPE", modificationType);
		Map<Long, Integer> modificationsPerMachine = new HashMap<Long, Integer>();
		Iterator historyRows = historyDO.getRows("LicenseModificationHistory");
		while (historyRows.hasNext()) {
			modificationsPerMachine.merge(Long.valueOf(((Row) historyRows.next()).get("MACHINE_ID").toString()), 1, Integer::sum);
		}
		List<Long> exceededMachineIDs = new ArrayList<Long>();
		for (Map.Entry<Long, Integer> machineCount : modificationsPerMachine.entrySet()) {
			if (machineCount.getValue() >= modificationLimit) {
				exceededMachineIDs.add(machineCount.getKey());
			}
		}
		return exceededMachineIDs;
	}

	/**
	 * Ids of the machines in the licence state, of the given customer when one is given (the
	 * caller's customer filter applies as well). A failed lookup is logged and gives an empty list.
	 */
	public List<Long> getMachineDetailsWithLiveStatus(int liveStatus, Long customerID) {
		List<Long> machineIDs = new ArrayList<Long>();
		try {
			Criteria criteria = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), liveStatus, QueryConstants.EQUAL);
			if (customerID != null) {
				criteria = criteria.and(new Criteria(Column.getColumn("DeployedMachines", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
			}
			machineIDs.addAll(DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get("DeployedMachines", criteria).getRows("DeployedMachines"), "MACHINE_ID"));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting machines with live status " + liveStatus, e);
		}
		return machineIDs;
	}

	/**
	 * True when the licences left for the machine type are fewer than machineCount. -1 from
	 * getMachineDeploymentLeft is taken as "no cap" only when the licence limit really is
	 * unlimited; an over-used or unreadable limit also gives -1.
	 */
	public boolean isLicenseLimitExceeded(int machineType, int machineCount) {
		int licensesLeft = OSDLicenseUtil.getInstance().getMachineDeploymentLeft(machineType);
		String licenseLimit = OSDLicenseUtil.getInstance().getLicenseDetails(
				machineType == OSDConstants.DESKTOP_OS_STATUS ? "NumberOfWorkstationMachines" : "NumberOfServerMachines");
		boolean isUnlimited = licenseLimit != null && licenseLimit.equalsIgnoreCase("unlimited");
		return !isUnlimited && licensesLeft < machineCount;
	}

	/**
	 * The machines, all of which must exist and be in the licence state.
	 */
	private DataObject getMachinesInStatus(List machineIDs, int liveStatus) throws Exception {
		if (machineIDs == null || machineIDs.isEmpty()) {
			throw new APIException("GENERIC0003", null, "machineIds");
		}
		Criteria criteria = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineIDs.toArray(), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), liveStatus, QueryConstants.EQUAL));
		DataObject machinesDO = SyMUtil.getPersistence().get("DeployedMachines", criteria);
		if (machinesDO.size("DeployedMachines") != machineIDs.size()) {
			throw new APIException("OSDLICENSE0008");
		}
		return machinesDO;
	}

	/**
	 * The request's reason id, which must name a reason of the modification type.
	 */
	private Long getModificationReasonID(Map licenseModificationDetails, int modificationType) throws Exception {
		Object reason = licenseModificationDetails.get(LicenseServiceConstants.REASON_ID);
		if (reason == null) {
			throw new APIException("GENERIC0003", null, LicenseServiceConstants.REASON_ID);
		}
		Long reasonID;
		try {
			reasonID = Long.valueOf(reason.toString());
		} catch (NumberFormatException e) {
			throw new APIException("OSDLICENSE0013");
		}
		Criteria criteria = new Criteria(Column.getColumn("LicenseModificationReasons", "REASON_ID"), reasonID, QueryConstants.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("LicenseModificationReasons", "MODIFICATION_TYPE"), modificationType, QueryConstants.EQUAL));
		if (SyMUtil.getPersistence().get("LicenseModificationReasons", criteria).isEmpty()) {
			throw new APIException("OSDLICENSE0013");
		}
		return reasonID;
	}

	/**
	 * Sets the machines' LIVE_STATUS, records one history row per machine and logs the event.
	 */
	private void changeLicenseStatus(List<Long> machineIDs, int liveStatus, int modificationType, Long reasonID, String userName) throws Exception {
		if (!OSDLicenseUtil.modifyOSDLicenseStatus(machineIDs, liveStatus)) {
			throw new Exception("Licence status of machines " + machineIDs + " was not changed");
		}
		long modifiedTime = System.currentTimeMillis();
		DataObject historyDO = new WritableDataObject();
		for (Long machineID : machineIDs) {
			Row historyRow = new Row("LicenseModificationHistory");
			historyRow.set("MACHINE_ID", machineID);
			historyRow.set("MODIFICATION_TYPE", modificationType);
			historyRow.set("REASON_ID", reasonID);
			historyRow.set("MODIFIED_BY", userName);
			historyRow.set("MODIFIED_TIME", modifiedTime);
			historyDO.addRow(historyRow);
		}
		SyMUtil.getPersistence().add(historyDO);
		try {
			boolean isRetirement = modificationType == RETIREMENT;
			DCEventLogUtil.getInstance().addEvent(isRetirement ? RETIRE_EVENT_CODE : RETRIEVE_EVENT_CODE, userName, null,
					isRetirement ? "osd.license.RETIRE_EVENT" : "osd.license.RETRIEVE_EVENT", String.valueOf(machineIDs.size()), false);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while logging licence modification event...", e);
		}
	}
}
