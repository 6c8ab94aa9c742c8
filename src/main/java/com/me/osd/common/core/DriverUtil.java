package com.me.osd.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class DriverUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static DriverUtil driverUtil = null;

	private DriverUtil() {
	}

	public static DriverUtil getInstance() {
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
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			return SyMUtil.getPersistence().get(selectQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Driver Vendor DO", e);
			throw e;
		}
	}

	public DataObject getDriverVendorDO(Criteria criteria) throws Exception {
		try {
			return SyMUtil.getPersistence().get("DriverVendor", criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Driver Vendor DO", e);
			throw e;
		}
	}
}
