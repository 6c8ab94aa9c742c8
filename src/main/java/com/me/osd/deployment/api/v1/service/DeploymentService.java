/*
 * Answers the deployment endpoints from DeploymentDetails rows and from a per-deployment log
 * folder under the OSD data path. A row's DEPLOYMENT_STATUS is mapped by
 * DeploymentUtil.getDeploymentStatusGroup to a group (0 failed, 1 completed, 2 in progress), and
 * group 2 decides whether a deployment may be stopped or deleted. Writes change rows of a loaded
 * DataObject, mark them with updateRow and store them with one update call; agent messages,
 * licence checks, log removal and events run only after that update returns. Each public method
 * that can fail turns an APIException into a WebApplicationException with its error response, and
 * logs any other exception before throwing a bare WebApplicationException.
 */
package com.me.osd.deployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.stub.AgentStandIn;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

/**
 * Service behind the deployment endpoints: the record of each machine's deployment, its status,
 * logs, stop and delete. Only deployments not removed (DeploymentUtil's active criteria) are seen.
 */
public class DeploymentService {

	Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Counts the customer's deployments per status group of DEPLOYMENT_STATUS_FILTER.
	 */
	public Map getDeployedStatus() {
		try {
			// Indexed by status group: 0 failed, 1 completed, 2 in progress, as the map keys below
			// read them. A group outside 0 to 2 would throw ArrayIndexOutOfBoundsException, which
			// the catch turns into a bare WebApplicationException.
			int[] groupCounts = new int[3];
			Iterator<Row> deploymentIte = SyMUtil.getPersistence().get("DeploymentDetails", DeploymentUtil.getInstance().getActiveDeploymentCriteria()).getRows("DeploymentDetails");
			while (deploymentIte.hasNext()) {
				groupCounts[DeploymentUtil.getInstance().getDeploymentStatusGroup((Integer) deploymentIte.next().get("DEPLOYMENT_STATUS"))]++;
			}
			// Example: 2 failed, 5 completed and 1 running give totalDeployments 8 and isDeployed
			// true; with no active rows every count is 0 and isDeployed is false.
			int total = IntStream.of(groupCounts).sum();
			Map statusMap = new HashMap();
			statusMap.put("isDeployed", total > 0);
			statusMap.put("totalDeployments", total);
			statusMap.put("failedDeployments", groupCounts[0]);
			statusMap.put("completedDeployments", groupCounts[1]);
			statusMap.put("inProgressDeployments", groupCounts[2]);
			return statusMap;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting deployed status", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * A device is one driver installation of a deployment (read as the other deployments are: active, the customer's), with the device's driver details.
	 */
	public Map getDeploymentDeviceDetails(Long deviceID) {
		try {
			SelectQuery deviceQuery = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
			// The driver installation join is inner, so a deployment without installations yields
			// no row; the later joins are left, so a missing driver, manufacturer or instance path
			// only leaves those values null.
			deviceQuery.addJoin(new Join("DeploymentDetails", "PDDriverInstallation", new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, Join.INNER_JOIN));
			deviceQuery.addJoin(new Join("PDDriverInstallation", "DeploymentDriverDetails", new String[] { "DRIVER_ID" }, new String[] { "DRIVER_ID" }, Join.LEFT_JOIN));
			deviceQuery.addJoin(new Join("DeploymentDriverDetails", "Manufacturer", new String[] { "MANUFACTURER_ID" }, new String[] { "MANUFACTURER_ID" }, Join.LEFT_JOIN));
			deviceQuery.addJoin(new Join("PDDriverInstallation", "DeviceInstancePath", new String[] { "DRIVER_INSTALLATION_ID" }, new String[] { "DRIVER_INSTALLATION_ID" }, Join.LEFT_JOIN));
			// deviceID is a DRIVER_INSTALLATION_ID, not a deployment id, and it is also held to
			// the active deployment criteria.
			deviceQuery.setCriteria(new Criteria(Column.getColumn("PDDriverInstallation", "DRIVER_INSTALLATION_ID"), deviceID, QueryConstants.EQUAL).and(DeploymentUtil.getInstance().getActiveDeploymentCriteria()));
			deviceQuery.addSelectColumn(new Column(null, "*"));
			DataObject deviceDO = SyMUtil.getPersistence().get(deviceQuery);
			// No matching installation gives OSDDEPLOYMENT0001, which the first catch turns into
			// an error response.
			if (deviceDO.isEmpty()) {
				throw new APIException("OSDDEPLOYMENT0001");
			}
			Map deviceMap = new HashMap();
			deviceMap.put("deviceID", deviceID);
			deviceMap.put("deploymentID", deviceDO.getFirstValue("PDDriverInstallation", "DEPLOYMENT_ID"));
			deviceMap.put("deploymentDeviceInstallationStatus", deviceDO.getFirstValue("PDDriverInstallation", "STATUS"));
			deviceMap.put("deviceInstallationRemarks", deviceDO.getFirstValue("PDDriverInstallation", "REMARKS"));
			deviceMap.put("deviceName", deviceDO.getFirstValue("DeploymentDriverDetails", "DRIVER_NAME"));
			deviceMap.put("deviceDescription", deviceDO.getFirstValue("DeploymentDriverDetails", "DESCRIPTION"));
			deviceMap.put("deviceClass", deviceDO.getFirstValue("DeploymentDriverDetails", "DEVICE_CLASS"));
			deviceMap.put("manufacturerName", deviceDO.getFirstValue("Manufacturer", "MANUFACTURER_NAME"));
			// getFirstValue takes the first row of each table, so an installation with several
			// instance paths reports only the first.
			deviceMap.put("deviceInstancePath", deviceDO.getFirstValue("DeviceInstancePath", "DEVICE_INSTANCE_PATH"));
			return deviceMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting deployment device details", ex);
			throw new WebApplicationException();
		}
	}

	public Map stopDeployment(Long deploymentID, User user) {
		return stopDeployment(deploymentID, user, false);
	}

	public Map forceStopDeployment(Long deploymentID, User user) {
		return stopDeployment(deploymentID, user, true);
	}

	/**
	 * Only a deployment in progress (a stopping one included) can be stopped. The stop request is
	 * kept with the deployment and handed to the machine's agent; the deployment is stopping until
	 * the agent reports back. A force stop does not wait for the agent: the deployment is stopped
	 * at once and the machine's licence given back unless another deployment holds it.
	 */
	private Map stopDeployment(Long deploymentID, User user, boolean isForceStop) {
		try {
			// The row is read by id alone; the status check below is what limits which deployments
			// can be stopped.
			DataObject deploymentDO = getDeploymentDO(deploymentID);
			Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
			// Group 2 is in progress; a failed or completed deployment is refused with
			// OSDDEPLOYMENT0003 before anything is written.
			if (DeploymentUtil.getInstance().getDeploymentStatusGroup((Integer) deploymentRow.get("DEPLOYMENT_STATUS")) != 2) {
				throw new APIException("OSDDEPLOYMENT0003");
			}
			Long machineID = (Long) deploymentRow.get("MACHINE_ID");
			deploymentRow.set("STOP_REQUESTED_BY", user.getName());
			deploymentRow.set("STOP_REQUESTED_TIME", System.currentTimeMillis());
			deploymentRow.set("DEPLOYMENT_STATUS", isForceStop ? DeploymentServiceConstants.DEPLOYMENT_STOPPED : DeploymentServiceConstants.DEPLOYMENT_STOPPING);
			if (isForceStop) {
				// END_TIME reuses the stored stop time, so a force stop records one instant for
				// both request and end.
				deploymentRow.set("END_TIME", deploymentRow.get("STOP_REQUESTED_TIME"));
			}
			deploymentDO.updateRow(deploymentRow);
			// The status is stored before the agent is told, so the agent message and the licence
			// check run only once the new status is saved.
			SyMUtil.getPersistence().update(deploymentDO);
			AgentStandIn.INSTANCE.send(machineID, isForceStop ? "FORCE_STOP_DEPLOYMENT" : "STOP_DEPLOYMENT", deploymentID);
			if (isForceStop) {
				// DEPLOYMENT_STOPPED, the code now stored, is passed to the licence check; a plain
				// stop skips it, since DEPLOYMENT_STOPPING is one of the codes that hold the
				// licence.
				OSDLicenseUtil.getInstance().checkLicenseRemoval(DeploymentServiceConstants.DEPLOYMENT_STOPPED, machineID);
			}
			// Event 10051 marks a force stop and 10050 a plain stop, each with the machine name as
			// its argument.
			OSDUtil.getInstance().addEvent(isForceStop ? 10051 : 10050, user, isForceStop ? "osd.deployment.FORCE_STOP_DEPLOYMENT_EVENT" : "osd.deployment.STOP_DEPLOYMENT_EVENT", deploymentRow.get("MACHINE_NAME"));
			Map stopStatusMap = new HashMap();
			stopStatusMap.put("deploymentStoppedStatus", Boolean.TRUE);
			return stopStatusMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while stopping deployment", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * Reads the current row each call, so a caller polling after a plain stop sees
	 * isDeploymentStopping until the status is changed to stopped.
	 */
	public Map isDeploymentStopped(Long deploymentID) {
		try {
			Map stopStatusMap = new HashMap();
			putStopStatus(stopStatusMap, getDeploymentDO(deploymentID).getFirstRow("DeploymentDetails"));
			return stopStatusMap;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting deployment stop status", ex);
			throw new WebApplicationException();
		}
	}

	public Map deleteDeployment(Long deploymentID) {
		return deleteDeployments(Arrays.asList(deploymentID));
	}

	public Map deleteDeployments(Map deploymentsMap) {
		// deploymentIDs must be a list; anything else is answered with GENERIC0003 naming the key.
		if (!(deploymentsMap.get("deploymentIDs") instanceof List)) {
			throw new WebApplicationException(APIResponse.errorResponse(new APIException("GENERIC0003", null, new String[] { "deploymentIDs" })));
		}
		List deploymentIDs = new ArrayList();
		for (Object deploymentID : (List) deploymentsMap.get("deploymentIDs")) {
			// Each entry is read through toString, so numbers and numeric strings such as "42"
			// both work; a non-numeric entry throws NumberFormatException, which leaves this
			// method as is because this code is outside any try.
			deploymentIDs.add(Long.valueOf(deploymentID.toString()));
		}
		return deleteDeployments(deploymentIDs);
	}

	/**
	 * The deployments are marked removed (none may be in progress) and their logs deleted; each
	 * machine gives its licence back unless a deployment that holds it remains.
	 */
	private Map deleteDeployments(List deploymentIDs) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentIDs.toArray(), QueryConstants.IN);
			// IDs that are unknown or not active simply have no row here and are skipped without
			// an error.
			DataObject deploymentDO = SyMUtil.getPersistence().get("DeploymentDetails", criteria.and(DeploymentUtil.getInstance().getActiveDeploymentCriteria()));
			List<Row> deploymentRows = new ArrayList<>();
			// The rows are copied to a list because they are walked twice: once to mark them and
			// once after the update.
			deploymentDO.getRows("DeploymentDetails").forEachRemaining(deploymentRows::add);
			for (Row deploymentRow : deploymentRows) {
				if (DeploymentUtil.getInstance().getDeploymentStatusGroup((Integer) deploymentRow.get("DEPLOYMENT_STATUS")) == 2) {
					// A single in-progress deployment aborts the whole request before the update,
					// so none of the listed deployments is changed.
					throw new APIException("OSDDEPLOYMENT0004");
				}
				// The row is kept and marked with IS_REMOVED 1 rather than deleted.
				deploymentRow.set("IS_REMOVED", 1);
				deploymentDO.updateRow(deploymentRow);
			}
			SyMUtil.getPersistence().update(deploymentDO);
			for (Row deploymentRow : deploymentRows) {
				// Each row's own status is passed, so the licence rules decide by how that
				// deployment ended.
				OSDLicenseUtil.getInstance().checkLicenseRemoval((Integer) deploymentRow.get("DEPLOYMENT_STATUS"), (Long) deploymentRow.get("MACHINE_ID"));
				ApiFactoryProvider.getFileAccessAPI().deleteDirectory(getDeploymentLogFolder(deploymentRow.get("DEPLOYMENT_ID")));
			}
			List machineNames = DBUtil.getColumnValuesAsList(deploymentRows.iterator(), "MACHINE_NAME");
			// One event, with no user, lists every affected machine name joined by commas.
			OSDUtil.getInstance().addEvent(10052, null, "osd.deployment.DELETE_DEPLOYMENT_EVENT", String.join(",", machineNames));
			Map deleteStatusMap = new HashMap();
			deleteStatusMap.put("deploymentDeleteStatus", Boolean.TRUE);
			return deleteStatusMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while deleting deployments", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * The deployment's machine, task, template and times, with what the user may do with it.
	 */
	public Map getDeploymentDetails(Long deploymentID, User user) {
		try {
			SelectQuery deploymentQuery = new SelectQueryImpl(Table.getTable("DeploymentDetails"));
			deploymentQuery.addJoin(new Join("DeploymentDetails", "DeploymentTemplate", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.LEFT_JOIN));
			// A machine with several MAC addresses gives several joined rows; only the first
			// address is reported.
			deploymentQuery.addJoin(new Join("DeploymentDetails", "DeployedMACAddresses", new String[] { "MACHINE_ID" }, new String[] { "MACHINE_ID" }, Join.LEFT_JOIN));
			// Only the deployment id is matched here, with no active criteria.
			deploymentQuery.setCriteria(getDeploymentCriteria(deploymentID));
			deploymentQuery.addSelectColumn(new Column(null, "*"));
			DataObject deploymentDO = SyMUtil.getPersistence().get(deploymentQuery);
			Row deploymentRow = deploymentDO.getFirstRow("DeploymentDetails");
			Map deploymentMap = new HashMap();
			deploymentMap.put("deploymentID", deploymentID);
			deploymentMap.put("machineName", deploymentRow.get("MACHINE_NAME"));
			deploymentMap.put("macAddress", deploymentDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS"));
			deploymentMap.put("serialNumber", deploymentRow.get("SERIAL_NUMBER"));
			deploymentMap.put("deploymentType", deploymentRow.get("DEPLOYMENT_TYPE"));
			deploymentMap.put("deploymentTaskID", deploymentRow.get("DEPLOYMENT_TASK_ID"));
			deploymentMap.put("templateID", deploymentRow.get("TEMPLATE_ID"));
			deploymentMap.put("templateName", deploymentDO.getFirstValue("DeploymentTemplate", "TEMPLATE_NAME"));
			deploymentMap.put("deployedBy", deploymentRow.get("DEPLOYED_BY"));
			deploymentMap.put("deploymentStartTime", deploymentRow.get("START_TIME"));
			deploymentMap.put("deploymentEndTime", deploymentRow.get("END_TIME"));
			putStatus(deploymentMap, deploymentRow, user);
			return deploymentMap;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting deployment details", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * The deployment's status, stop request and driver installations (counted per outcome), with
	 * what the user may do with it.
	 */
	public Map getDeploymentStatusDetails(Long deploymentID, User user) {
		try {
			Row deploymentRow = getDeploymentDO(deploymentID).getFirstRow("DeploymentDetails");
			Map statusMap = new HashMap();
			statusMap.put("deploymentRemarks", deploymentRow.get("REMARKS"));
			statusMap.put("stopRequestedBy", deploymentRow.get("STOP_REQUESTED_BY"));
			statusMap.put("stopRequestedTime", deploymentRow.get("STOP_REQUESTED_TIME"));
			putStatus(statusMap, deploymentRow, user);
			for (String countKey : new String[] { "installedDevices", "failedDevices", "missedDevices", "pendingDevices" }) {
				// All four counts start at 0 so each key is present even with no installations,
				// and the increment below always finds an Integer to unbox.
				statusMap.put(countKey, 0);
			}
			Iterator<Row> driverIte = SyMUtil.getPersistence().get("PDDriverInstallation", new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL)).getRows("PDDriverInstallation");
			while (driverIte.hasNext()) {
				int driverStatus = (Integer) driverIte.next().get("STATUS");
				// The tests run in order: a success or reboot status counts as installed, then a
				// failure status as failed, then 0 as missed, and any other status as pending. A
				// status listed as success is never tested against the failure list.
				String countKey = IntStream.concat(IntStream.of(OSDConstants.DRIVER_INSTALLATION_SUCCESS_STATUS), IntStream.of(OSDConstants.DRIVER_INSTALLATION_REBOOT_STATUS)).anyMatch(s -> s == driverStatus) ? "installedDevices"
						: IntStream.of(OSDConstants.DRIVER_INSTALLATION_FAILURE_STATUS).anyMatch(s -> s == driverStatus) ? "failedDevices" : driverStatus == 0 ? "missedDevices" : "pendingDevices";
				statusMap.put(countKey, (Integer) statusMap.get(countKey) + 1);
			}
			return statusMap;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting deployment status details", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * The user's view: an administrator, or the user who started the deployment, may stop it
	 * while it runs and delete it once it has ended.
	 */
	private void putStatus(Map map, Row deploymentRow, User user) {
		boolean isInProgress = DeploymentUtil.getInstance().getDeploymentStatusGroup((Integer) deploymentRow.get("DEPLOYMENT_STATUS")) == 2;
		// Example: a non-admin user who did not start the deployment gets both isStopAllowed and
		// isDeleteAllowed false; the starter gets stop only while it runs and delete only once it
		// has ended.
		boolean isUsersDeployment = user.isAdminUser() || user.getName().equals(deploymentRow.get("DEPLOYED_BY"));
		map.put("deploymentStatus", deploymentRow.get("DEPLOYMENT_STATUS"));
		putStopStatus(map, deploymentRow);
		map.put("isStopAllowed", isUsersDeployment && isInProgress);
		map.put("isDeleteAllowed", isUsersDeployment && !isInProgress);
	}

	private void putStopStatus(Map map, Row deploymentRow) {
		// Comparing from Integer.valueOf means a null status gives false rather than a
		// NullPointerException.
		map.put("isDeploymentStopped", Integer.valueOf(DeploymentServiceConstants.DEPLOYMENT_STOPPED).equals(deploymentRow.get("DEPLOYMENT_STATUS")));
		map.put("isDeploymentStopping", Integer.valueOf(DeploymentServiceConstants.DEPLOYMENT_STOPPING).equals(deploymentRow.get("DEPLOYMENT_STATUS")));
	}

	/**
	 * The numbers of the deployment and post-deployment log files the server keeps for it.
	 */
	public Map getDeploymentLogDetails(Long deploymentID) {
		Map logMap = new HashMap();
		// TreeSet keeps the numbers ascending and without duplicates, so the lists below come out
		// sorted.
		TreeSet deploymentLogs = getLogFileNumbers(deploymentID, DeploymentServiceConstants.DEPLOYMENT_LOG_FILE);
		TreeSet postDeploymentLogs = getLogFileNumbers(deploymentID, DeploymentServiceConstants.POST_DEPLOYMENT_LOG_FILE);
		logMap.put("isDeploymentLogAvailable", !deploymentLogs.isEmpty());
		logMap.put("deploymentLogFiles", new ArrayList(deploymentLogs));
		logMap.put("isPostDeploymentLogAvailable", !postDeploymentLogs.isEmpty());
		logMap.put("postDeploymentLogFiles", new ArrayList(postDeploymentLogs));
		return logMap;
	}

	public Map getDeploymentLogs(Long deploymentID, Integer logFile) {
		return getLogContent(deploymentID, DeploymentServiceConstants.DEPLOYMENT_LOG_FILE, logFile, "deploymentLogContent");
	}

	public Map getPostDeploymentLogs(Long deploymentID, Integer logFile) {
		return getLogContent(deploymentID, DeploymentServiceConstants.POST_DEPLOYMENT_LOG_FILE, logFile, "postDeploymentLogContent");
	}

	private Map getLogContent(Long deploymentID, String logPrefix, Integer logFile, String contentKey) {
		try {
			// The File is built before the null check, so a null logFile names
			// "deploymentnull.log"; the check then refuses it with OSDDEPLOYMENT0005 either way.
			// Example: prefix "deployment" and logFile 3 read deployment3.log.
			File log = new File(getDeploymentLogFolder(deploymentID), logPrefix + logFile + ".log");
			if (logFile == null || !log.isFile()) {
				throw new APIException("OSDDEPLOYMENT0005");
			}
			Map logMap = new HashMap();
			// The whole file is read into memory and decoded as UTF-8.
			logMap.put(contentKey, new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
			return logMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while reading deployment log", ex);
			throw new WebApplicationException();
		}
	}

	private TreeSet getLogFileNumbers(Long deploymentID, String logPrefix) {
		TreeSet logNumbers = new TreeSet();
		// list returns null when the folder is missing or cannot be read, which is treated as no
		// logs.
		String[] logNames = new File(getDeploymentLogFolder(deploymentID)).list();
		for (String logName : logNames == null ? new String[0] : logNames) {
			// matches covers the whole name, so with prefix "deployment" the file
			// "postDeployment1.log" does not match. At most nine digits keep the number within int
			// range for Integer.valueOf.
			if (logName.matches(logPrefix + "\\d{1,9}\\.log")) {
				// The prefix and the four characters of ".log" are cut off: "postDeployment12.log"
				// with prefix "postDeployment" gives 12.
				logNumbers.add(Integer.valueOf(logName.substring(logPrefix.length(), logName.length() - 4)));
			}
		}
		return logNumbers;
	}

	private String getDeploymentLogFolder(Object deploymentID) {
		// The folder is found from DEPLOYMENT_LOGS_FOLDER and the deployment id, and is the same
		// one deleteDeployments removes.
		return DeploymentUtil.getInstance().getOSDDataPath(DeploymentServiceConstants.DEPLOYMENT_LOGS_FOLDER, deploymentID);
	}

	private Criteria getDeploymentCriteria(Long deploymentID) {
		return new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);
	}

	private DataObject getDeploymentDO(Long deploymentID) throws Exception {
		// Reads by id alone, with no active criteria.
		return DBUtil.getDataObjectFromDB("DeploymentDetails", "DEPLOYMENT_ID", deploymentID);
	}
}
