package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

public class OSDUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static OSDUtil osdUtil = null;

	private OSDUtil() {
	}

	public static OSDUtil getInstance() {
		osdUtil = osdUtil == null ? new OSDUtil() : osdUtil;
		return osdUtil;
	}

	/**
	 * Value of an OSD parameter (OSDParameter table), or null when it is not set.
	 */
	public String getOSDParameter(String paramName) {
		try {
			DataObject paramDO = DBUtil.getDataObjectFromDB("OSDParameter", "PARAM_NAME", paramName);
			if (!paramDO.isEmpty()) {
				Object value = paramDO.getFirstValue("OSDParameter", "PARAM_VALUE");
				return value == null ? null : value.toString();
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting OSD parameter " + paramName, e);
		}
		return null;
	}

	/**
	 * Sets an OSD parameter, adding it when it is not there yet.
	 */
	public void updateOSDParameter(String paramName, String paramValue) throws Exception {
		DataObject paramDO = DBUtil.getDataObjectFromDB("OSDParameter", "PARAM_NAME", paramName);
		Row paramRow = paramDO.isEmpty() ? new Row("OSDParameter") : paramDO.getFirstRow("OSDParameter");
		paramRow.set("PARAM_NAME", paramName);
		paramRow.set("PARAM_VALUE", paramValue);
		if (paramDO.isEmpty()) {
			paramDO.addRow(paramRow);
		} else {
			paramDO.updateRow(paramRow);
		}
		SyMUtil.getPersistence().update(paramDO);
	}

	/**
	 * Ids of the machines in the given licence states whose MAC address the host manages; such
	 * machines are covered by the host's own licence. Each machine is asked about with its own
	 * customer. A failed lookup is logged and gives the machines found so far.
	 */
	public HashSet<Long> getManagedMachinesSet(Integer[] liveStatuses) {
		HashSet<Long> managedMachines = new HashSet<Long>();
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeployedMachines"));
			selectQuery.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[] { "MACHINE_ID" },
					new String[] { "MACHINE_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), liveStatuses, QueryConstants.IN));
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			DataObject machinesDO = SyMUtil.getPersistence().get(selectQuery);
			if (machinesDO.isEmpty()) {
				return managedMachines;
			}
			Map<Long, Long> machineCustomers = new HashMap<Long, Long>();
			Iterator machineRows = machinesDO.getRows("DeployedMachines");
			while (machineRows.hasNext()) {
				Row machineRow = (Row) machineRows.next();
				Object customerID = machineRow.get("CUSTOMER_ID");
				machineCustomers.put(Long.valueOf(machineRow.get("MACHINE_ID").toString()), customerID == null ? null : Long.valueOf(customerID.toString()));
			}
			Iterator macRows = machinesDO.getRows("DeployedMACAddresses");
			while (macRows.hasNext()) {
				Row macRow = (Row) macRows.next();
				Long machineID = Long.valueOf(macRow.get("MACHINE_ID").toString());
				if (!managedMachines.contains(machineID) && LicenseProvider.getInstance().getDCLicenseAPI()
						.isManagedMacAddress(macRow.get("MAC_ADDRESS").toString(), machineCustomers.get(machineID))) {
					managedMachines.add(machineID);
				}
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while getting managed machines", e);
		}
		return managedMachines;
	}

	/**
	 * MAC address stored under the given id, or null when there is none.
	 */
	public String getMACAddressFromId(Long macAddressID) throws Exception {
		DataObject macDO = DBUtil.getDataObjectFromDB("DeployedMACAddresses", "MAC_ADDRESS_ID", macAddressID);
		return macDO.isEmpty() ? null : (String) macDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS");
	}

	/**
	 * Id of the machine that has the MAC address (matched without case), or -1 when none has.
	 * A non-null customer id or machine type narrows the match.
	 */
	public Long getMachineId(String macAddress, Long customerID, Integer machineType) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeployedMACAddresses"));
		selectQuery.addJoin(new Join("DeployedMACAddresses", "DeployedMachines", new String[] { "MACHINE_ID" },
				new String[] { "MACHINE_ID" }, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false);
		if (customerID != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("DeployedMachines", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL));
		}
		if (machineType != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("DeployedMachines", "MACHINE_TYPE"), machineType, QueryConstants.EQUAL));
		}
		selectQuery.setCriteria(criteria);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject macDO = SyMUtil.getPersistence().get(selectQuery);
		return macDO.isEmpty() ? Long.valueOf(-1L) : Long.valueOf(macDO.getFirstValue("DeployedMACAddresses", "MACHINE_ID").toString());
	}

	public void closeDataSet(DataSet dataSet) {
		try {
			if (dataSet != null) {
				dataSet.close();
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while closing data set", e);
		}
	}

	public void closeConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception while closing connection", e);
		}
	}

	/**
	 * Size as text in the largest unit that keeps it at 1 or more, e.g. 1536 gives "1.50 KB". With
	 * isSizeInKB the given size is in KB rather than bytes.
	 */
	public String getSizeString(Long size, boolean isSizeInKB) {
		double value = isSizeInKB ? size * 1024.0 : size;
		String[] units = { "bytes", "KB", "MB", "GB", "TB" };
		int unit = 0;
		while (value >= 1024 && unit < units.length - 1) {
			value = value / 1024;
			unit++;
		}
		return unit == 0 ? ((long) value) + " " + units[0] : String.format("%.2f %s", value, units[unit]);
	}

	/**
	 * Total size in bytes of the files under the folder (all levels). With a list of names, only
	 * files so named count. A missing folder gives 0.
	 */
	public Long getFolderSize(String folderPath, List<String> fileNames) throws Exception {
		Path folder = new File(folderPath).toPath();
		if (!Files.exists(folder)) {
			return 0L;
		}
		try (Stream<Path> files = Files.walk(folder)) {
			return files.filter(Files::isRegularFile)
					.filter(file -> fileNames == null || fileNames.contains(file.getFileName().toString()))
					.mapToLong(file -> file.toFile().length()).sum();
		}
	}

	/**
	 * A time in milliseconds as the server shows dates, e.g. "Mar 05, 2024 02:30 PM".
	 */
	public String getDateString(Long timeInMillis) {
		return new SimpleDateFormat("MMM dd, yyyy hh:mm a").format(new Date(timeInMillis));
	}

	/**
	 * True when the path, once resolved, lies inside the folder of the given canonical path.
	 */
	public boolean whiteListPath(String path, String baseDirCanonicalPath) throws Exception {
		return new File(path).getCanonicalPath().startsWith(baseDirCanonicalPath + File.separator);
	}

	/**
	 * Whether media are built by the distribution servers of the remote offices (OSD parameter
	 * DS_MEDIA_CREATION_ENABLED) rather than by this server.
	 */
	public boolean isDSMediaCreationEnabled() {
		return Boolean.parseBoolean(getOSDParameter("DS_MEDIA_CREATION_ENABLED"));
	}

	/**
	 * A time in milliseconds as the table views show it.
	 */
	public String getTimeForTransformer(Long timeInMillis) {
		return getDateString(timeInMillis);
	}

	/**
	 * Whether one driver repository holds both collections (OSD parameter SINGLE_DRIVER_REPOSITORY,
	 * false when it is not set).
	 */
	public boolean isSingleDriverRepositoryEnabled() {
		return Boolean.parseBoolean(getOSDParameter("SINGLE_DRIVER_REPOSITORY"));
	}

	/**
	 * Adds an event to the event log under the user's name (the system user's when there is no
	 * user); a failure is only written to the log.
	 */
	public void addEvent(int eventID, com.me.ems.framework.uac.api.v1.model.User user, String i18nKey, Object i18nArgs) {
		try {
			String userName = user == null ? ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName() : user.getName();
			DCEventLogUtil.getInstance().addEvent(eventID, userName, null, i18nKey, i18nArgs, false);
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while logging event " + i18nKey, ex);
		}
	}
}
