package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.stub.DistributionServerStandIn;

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
	 * Folder the media is built in: <server home>/OSDeployer/PEMedia/<customer>/<media id>/media.
	 * Its boot file is this path with ".iso" (ISO media) and its zip this path with ".zip"; all
	 * files of the media stay in the parent folder.
	 */
	public String getTemporaryPEMediaPath(Row peMediaRow) {
		return DeploymentUtil.getInstance().getOSDDataPath("PEMedia", peMediaRow.get("CUSTOMER_ID"), peMediaRow.get("PE_MEDIA_ID"), "media");
	}

	/**
	 * Replication rows (MediaReplicationDetails) matching the criteria.
	 */
	public DataObject getMediaReplicationDO(Criteria criteria) throws Exception {
		return SyMUtil.getPersistence().get("MediaReplicationDetails", criteria);
	}

	/**
	 * Asks the office's distribution server to delete its copy of the media and drops the media's
	 * replication rows for that office.
	 */
	public void deleteReplicatedMediaFolder(Long mediaId, Long remoteOfficeId) throws Exception {
		DistributionServerStandIn.INSTANCE.send(remoteOfficeId, "deleteMediaFolder", mediaId);
		SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL)));
	}
}
