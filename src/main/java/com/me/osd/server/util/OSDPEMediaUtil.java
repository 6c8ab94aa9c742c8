package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.stub.DistributionServerStandIn;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDPEMediaUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static OSDPEMediaUtil osdPEMediaUtil = null;

	private OSDPEMediaUtil() {
	}

	public static OSDPEMediaUtil getInstance() {
		osdPEMediaUtil = osdPEMediaUtil == null ? new OSDPEMediaUtil() : osdPEMediaUtil;
		return osdPEMediaUtil;
	}

	/**
	 * The media matching the criteria with the drivers selected for them (SelectedPEDrivers rows,
	 * PE_MEDIA_DRIVER_ID holding the driver id). Media without drivers are left out.
	 */
	public DataObject getMediaDriversDO(Criteria mediaCriteria) throws Exception {
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
			selectQuery.addJoin(new Join("PEMediaDetails", "SelectedPEDrivers", new String[] { "PE_MEDIA_ID" },
					new String[] { "PE_MEDIA_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(mediaCriteria);
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			return SyMUtil.getPersistence().get(selectQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Media Drivers DO", e);
			throw e;
		}
	}

	/**
	 * Folder where the media is built: under the server home, OSDeployer/PEMedia/<PE_MEDIA_ID>.
	 */
	public String getTemporaryPEMediaPath(Row peMediaRow) {
		return SyMUtil.getInstallationDir() + File.separator + "OSDeployer" + File.separator + "PEMedia" + File.separator + peMediaRow.get("PE_MEDIA_ID");
	}

	public void deleteReplicatedMediaFolder(Long mediaId, Long remoteOfficeId) {
		DistributionServerStandIn.INSTANCE.send(remoteOfficeId, "deleteReplicatedMediaFolder", mediaId);
	}

	public DataObject getMediaReplicationDO(Criteria criteria) throws Exception {
		return SyMUtil.getPersistence().get("MediaReplicationDetails", criteria);
	}
}
