/*
 * Builds persistence queries over the tables that link MAC addresses, deployed machines, computer
 * settings and standalone deployment tasks, through one lazily created shared instance. Each
 * method builds a Criteria or SelectQuery, fetches through SyMUtil.getPersistence() and returns
 * the DataObject to the caller. getMacAddressID is the only method that writes: it creates a
 * machine and address pair when the customer has no matching address. Apart from the shared
 * instance and the logger, no state is kept between calls.
 */
package com.me.osd.customizedeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ComputerSettingsUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Shared instance, created on the first getInstance call; the private constructor leaves
	 * getInstance as the only way to get one.
	 */
	private static ComputerSettingsUtil computerSettingsUtil = null;

	private ComputerSettingsUtil() {
	}

	public static ComputerSettingsUtil getInstance() {
		// Creates the instance when none exists yet and reuses it on every later call.
		computerSettingsUtil = computerSettingsUtil == null ? new ComputerSettingsUtil() : computerSettingsUtil;
		return computerSettingsUtil;
	}

	/**
	 * One MACToComputerSettings row per existing computer settings id in the list.
	 */
	public DataObject getComputerSettingsDO(List computerSettingsIDs) throws Exception {
		try {
			// Uses an IN criterion over the ids in the list. A DataAccessException is logged and
			// rethrown unchanged, and other exceptions pass straight up.
			return SyMUtil.getPersistence().get("MACToComputerSettings", new Criteria(
					Column.getColumn("MACToComputerSettings", "COMPUTER_SETTINGS_ID"), computerSettingsIDs.toArray(), QueryConstants.IN));
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Computer Settings DO", e);
			throw e;
		}
	}

	/**
	 * The computer settings matching the criteria, each with its DeployedMACAddresses row.
	 */
	public DataObject getComputerSettingsWithMacDO(Criteria criteria) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MACToComputerSettings"));
		// The inner join keeps only settings rows whose MAC_ADDRESS_ID matches an address row.
		selectQuery.addJoin(new Join("MACToComputerSettings", "DeployedMACAddresses", new String[] { "MAC_ADDRESS_ID" },
				new String[] { "MAC_ADDRESS_ID" }, Join.INNER_JOIN));
		selectQuery.setCriteria(criteria);
		// A null table with "*" selects every column of every joined table, so the DataObject
		// carries rows from both tables.
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return SyMUtil.getPersistence().get(selectQuery);
	}

	/**
	 * The customer's machines with their MAC addresses and, where configured, the computer settings
	 * of each address.
	 */
	public DataObject getMacAddressesDO() throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeployedMachines"));
		// The inner join drops machines that have no MAC address; the left join then keeps
		// addresses that have no computer settings.
		selectQuery.addJoin(new Join("DeployedMachines", "DeployedMACAddresses", new String[] { "MACHINE_ID" },
				new String[] { "MACHINE_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("DeployedMACAddresses", "MACToComputerSettings", new String[] { "MAC_ADDRESS_ID" },
				new String[] { "MAC_ADDRESS_ID" }, Join.LEFT_JOIN));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return SyMUtil.getPersistence().get(selectQuery);
	}

	/**
	 * Id of the customer's MAC address (matched without case). An unknown address is added as the
	 * address of a new machine that is not deployed and holds no licence.
	 */
	public Long getMacAddressID(String macAddress, Long customerID) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DeployedMACAddresses"));
		selectQuery.addJoin(new Join("DeployedMACAddresses", "DeployedMachines", new String[] { "MACHINE_ID" },
				new String[] { "MACHINE_ID" }, Join.INNER_JOIN));
		// Both the address and the customer must match, so an address known only under another
		// customer counts as unknown and gets a new machine.
		selectQuery.setCriteria(new Criteria(Column.getColumn("DeployedMACAddresses", "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL, false)
				.and(new Criteria(Column.getColumn("DeployedMachines", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL)));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		DataObject macDO = SyMUtil.getPersistence().get(selectQuery);
		if (!macDO.isEmpty()) {
			return (Long) macDO.getFirstValue("DeployedMACAddresses", "MAC_ADDRESS_ID");
		}
		Row machineRow = new Row("DeployedMachines");
		// The new machine starts with the not-deployed status and belongs to the caller's
		// customer.
		machineRow.set("LIVE_STATUS", OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
		machineRow.set("CUSTOMER_ID", customerID);
		Row macRow = new Row("DeployedMACAddresses");
		// macRow takes MACHINE_ID from the unsaved machine row. Both rows go into one DataObject,
		// so a single add call stores them together with the link between them.
		macRow.set("MACHINE_ID", machineRow.get("MACHINE_ID"));
		macRow.set("MAC_ADDRESS", macAddress);
		DataObject newMacDO = new WritableDataObject();
		newMacDO.addRow(machineRow);
		newMacDO.addRow(macRow);
		SyMUtil.getPersistence().add(newMacDO);
		osdLogger.log(Level.INFO, "MAC address {0} added for customer {1}", new Object[] { macAddress, customerID });
		// The id is read from macRow after the add call, so it comes from the stored row.
		return (Long) macRow.get("MAC_ADDRESS_ID");
	}

	/**
	 * The standalone deployment tasks that use any of the given computer settings, with those uses.
	 */
	public DataObject getSDTaskComputerSettingsDO(List computerSettingsIDs) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
		selectQuery.addJoin(new Join("SDTaskDetails", "SDTaskToComputerSettingsRel", new String[] { "SD_TASK_ID" },
				new String[] { "SD_TASK_ID" }, Join.INNER_JOIN));
		// For ids [5, 7], a task linked to settings 5 is returned with that relation row, and a
		// task linked only to settings 9 is not returned.
		selectQuery.setCriteria(new Criteria(Column.getColumn("SDTaskToComputerSettingsRel", "COMPUTER_SETTINGS_ID"),
				computerSettingsIDs.toArray(), QueryConstants.IN));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		return SyMUtil.getPersistence().get(selectQuery);
	}
}
