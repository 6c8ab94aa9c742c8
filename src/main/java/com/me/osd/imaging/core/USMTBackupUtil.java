/*
 * Looks up USMTBackupDetails rows limited to the active backup version, through one shared
 * instance that getInstance creates on first use. A failed lookup is logged to OSDLogger and then
 * passed on to the caller.
 */
package com.me.osd.imaging.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class USMTBackupUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static USMTBackupUtil usmtBackupUtil = null;

	private USMTBackupUtil() {
	}

	public static USMTBackupUtil getInstance() {
		usmtBackupUtil = usmtBackupUtil == null ? new USMTBackupUtil() : usmtBackupUtil;
		return usmtBackupUtil;
	}

	/**
	 * USMTBackupDetails rows that match the criteria and are the active backup version.
	 */
	public DataObject getActiveBackupVersionDO(Criteria criteria) throws Exception {
		Criteria activeCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "IS_ACTIVE"), Boolean.TRUE, QueryConstants.EQUAL);
		try {
			// A null criteria leaves only the IS_ACTIVE filter, so every active version is
			// returned; otherwise a row must match both.
			return SyMUtil.getPersistence().get("USMTBackupDetails", criteria != null ? criteria.and(activeCriteria) : activeCriteria);
		} catch (DataAccessException e) {
			// Logged here, then rethrown unchanged so the caller still gets the
			// DataAccessException.
			osdLogger.log(Level.WARNING, "Exception occurred while getting USMT Backup DO", e);
			throw e;
		}
	}
}
