/*
 * Reads OSDPackage table rows that match a criteria the caller gives, through one shared instance
 * that getInstance creates on first use.
 */
package com.me.osd.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.framework.server.util.SyMUtil;

/**
 * Reads the OSD packages (applications).
 */
public class OSDPackage {

	private static OSDPackage osdPackage = null;

	private OSDPackage() {
	}

	public static OSDPackage getInstance() {
		osdPackage = osdPackage == null ? new OSDPackage() : osdPackage;
		return osdPackage;
	}

	/**
	 * Returns the persistence layer's DataObject as it is; persistence errors reach the caller.
	 */
	public DataObject getOSDPackageDO(Criteria criteria) throws Exception {
		return SyMUtil.getPersistence().get("OSDPackage", criteria);
	}
}
