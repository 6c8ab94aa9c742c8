/*
 * Runs persistence queries for operating-system deployment driver data: vendor driver files with
 * their vendor, vendor rows alone, and drivers reachable from enabled driver repositories. Each
 * method takes a caller's Criteria and returns the DataObject that SyMUtil's persistence layer
 * yields. The two vendor methods log a DataAccessException at WARNING and rethrow it. One lazily
 * created instance is shared through getInstance.
 */
package com.me.osd.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.server.constants.OSDConstants;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DriverUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static DriverUtil driverUtil = null;

	private DriverUtil() {
	}

	public static DriverUtil getInstance() {
		// The instance is created on the first call and returned unchanged afterwards; it holds no
		// per-instance state.
		driverUtil = driverUtil == null ? new DriverUtil() : driverUtil;
		return driverUtil;
	}

	/**
	 * Vendor driver files matching the criteria, with their vendor. The inner join drops files
	 * whose vendor row is missing.
	 */
	public DataObject getDriverVendorDetailsDo(Criteria criteria) throws Exception {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverVendorFiles"));
			selectQuery.addJoin(new Join("DriverVendorFiles", "DriverVendor", new String[] { "DRIVER_VENDOR_ID" },
					new String[] { "DRIVER_VENDOR_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(criteria);
			// A null table with "*" asks for all columns of the joined tables, so the result
			// carries both DriverVendorFiles and DriverVendor rows.
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			return SyMUtil.getPersistence().get(selectQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Driver Vendor DO", e);
			// Rethrowing after logging leaves the caller to handle the failure.
			throw e;
		}
	}

	/**
	 * Reads DriverVendor rows alone, with no join, filtered by the given criteria.
	 */
	public DataObject getDriverVendorDO(Criteria criteria) throws Exception {
		try {
			return SyMUtil.getPersistence().get("DriverVendor", criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Driver Vendor DO", e);
			throw e;
		}
	}

	/**
	 * The drivers of the customer's enabled driver repositories that meet the criteria, with the
	 * repositories' links to remote offices (a repository reaches its drivers through
	 * HardwareTargetOSMapping.LIBRARY_ID).
	 */
	public DataObject getRepositoryDriversDO(Criteria criteria) throws Exception {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ShareRepository"));
		// Inner join: a repository with no remote-office link yields no rows, even if it has
		// drivers.
		selectQuery.addJoin(new Join("ShareRepository", "ShareRepoToBranchOfficeRel", new String[] { "SHARE_REPOSITORY_ID" },
				new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("ShareRepository", "HardwareTargetOSMapping", new String[] { "SHARE_REPOSITORY_ID" },
				new String[] { "LIBRARY_ID" }, Join.INNER_JOIN));
		selectQuery.addJoin(new Join("HardwareTargetOSMapping", "DriverLibraryDetails", new String[] { "DRIVER_DETAILS_ID" },
				new String[] { "DRIVER_DETAILS_ID" }, Join.INNER_JOIN));
		// Keeps repositories whose STATUS is not the disabled value and whose STORAGE_TYPE is one
		// of the driver repository types.
		Criteria repositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_DISABLED, QueryConstants.NOT_EQUAL)
				.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"), RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, QueryConstants.IN));
		// With null criteria only the repository filter applies; otherwise the caller's criteria
		// are ANDed in and can only narrow the result.
		selectQuery.setCriteria(criteria == null ? repositoryCriteria : repositoryCriteria.and(criteria));
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		// Unlike the vendor methods, a DataAccessException here propagates without being logged.
		return SyMUtil.getPersistence().get(selectQuery);
	}
}
