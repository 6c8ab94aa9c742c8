package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.stub.DistributionServerStandIn;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Files of the OSD packages (applications) and their replication to remote offices. A replication
 * is recorded in PackageReplicationDetails and handed to the office's distribution server.
 */
public class OSDPackageUtil {

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	/** Status of a replication handed to the distribution server and not yet reported back. */
	public static final int REPLICATION_YET_TO_START = -1;

	private static OSDPackageUtil osdPackageUtil = null;

	private OSDPackageUtil() {
	}

	public static OSDPackageUtil getInstance() {
		osdPackageUtil = osdPackageUtil == null ? new OSDPackageUtil() : osdPackageUtil;
		return osdPackageUtil;
	}

	/**
	 * Names of the package's files, the last part of each source URL.
	 */
	public List<String> getPackageFileNames(Long packageID) throws Exception {
		List<String> fileNames = new ArrayList<String>();
		Iterator<Row> fileRows = DBUtil.getDataObjectFromDB("OSDPackageSourceURL", "PACKAGE_ID", packageID).getRows("OSDPackageSourceURL");
		while (fileRows.hasNext()) {
			fileNames.add(new File(fileRows.next().get("URL").toString()).getName());
		}
		return fileNames;
	}

	/**
	 * Replications joined to their packages; the criteria may name columns of both.
	 */
	public DataObject getPackageReplicationStatusDO(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("PackageReplicationDetails"));
		query.addJoin(new Join("PackageReplicationDetails", "OSDPackage", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn(null, "*"));
		return SyMUtil.getPersistence().get(query);
	}

	/**
	 * Replications with their remote offices. The query starts from the offices, so only
	 * replications to the current customer's offices are found.
	 */
	public DataObject getPackageReplicationRODetails(Criteria criteria) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
		query.addJoin(new Join("BranchOfficeDetails", "PackageReplicationDetails", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.INNER_JOIN));
		query.setCriteria(criteria);
		query.addSelectColumn(Column.getColumn(null, "*"));
		return SyMUtil.getPersistence().get(query);
	}

	/**
	 * Fills the ids of the replicated packages and, per office, its replication ids. False when
	 * the data object holds no replication.
	 */
	public boolean getApplicationIDsAndRemoteOfficeReplicationIDsMapping(DataObject replicationDO, List<Long> applicationIDs, Map<Long, List<Long>> remoteOfficeReplicationIDs) throws Exception {
		Iterator<Row> replicationRows = replicationDO.getRows("PackageReplicationDetails");
		boolean isProcessed = false;
		while (replicationRows.hasNext()) {
			Row replicationRow = replicationRows.next();
			Long applicationID = (Long) replicationRow.get("PACKAGE_ID");
			if (!applicationIDs.contains(applicationID)) {
				applicationIDs.add(applicationID);
			}
			remoteOfficeReplicationIDs.computeIfAbsent((Long) replicationRow.get("BRANCH_OFFICE_ID"), key -> new ArrayList<Long>()).add((Long) replicationRow.get("PACKAGE_REPLICATION_ID"));
			isProcessed = true;
		}
		return isProcessed;
	}

	/**
	 * Asks each office's distribution server to delete the replicated packages, then deletes the
	 * replications.
	 */
	public boolean deletePackageReplicationDetailsFromDBandRO(Map<Long, List<Long>> remoteOfficeReplicationIDs) throws Exception {
		for (Map.Entry<Long, List<Long>> officeReplications : remoteOfficeReplicationIDs.entrySet()) {
			DistributionServerStandIn.INSTANCE.send(officeReplications.getKey(), "deletePackageReplication", officeReplications.getValue());
			SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"), officeReplications.getValue().toArray(), QueryConstants.IN));
		}
		return true;
	}

	/**
	 * Takes a package off the offices that hold it: each replication is marked deleted and the
	 * removal is handed to the office's distribution server.
	 */
	public void removePackageReplicationFromJSON(Long packageID) throws Exception {
		DataObject replicationDO = getPackageReplicationStatusDO(getLiveReplicationsCriteria(packageID));
		Iterator<Row> replicationRows = replicationDO.getRows("PackageReplicationDetails");
		while (replicationRows.hasNext()) {
			Row replicationRow = replicationRows.next();
			replicationRow.set("IS_DELETED", 1);
			replicationRow.set("MODIFIED_TIME", System.currentTimeMillis());
			replicationDO.updateRow(replicationRow);
			DistributionServerStandIn.INSTANCE.send(replicationRow.get("BRANCH_OFFICE_ID"), "removePackageReplication", packageID);
		}
		SyMUtil.getPersistence().update(replicationDO);
	}

	/**
	 * Records a replication of each package to each office and hands it to the office's
	 * distribution server. A package the office already has is sent again only when forced.
	 * True when at least one replication was started.
	 */
	public boolean initiateApplicationReplication(List remoteOfficeIDs, List applicationIDs, Boolean isForceReplicate, String userName) throws Exception {
		boolean isInitiated = false;
		for (Object applicationIDObj : applicationIDs) {
			Long applicationID = Long.valueOf(applicationIDObj.toString());
			DataObject replicationDO = getPackageReplicationStatusDO(getLiveReplicationsCriteria(applicationID));
			for (Object remoteOfficeIDObj : remoteOfficeIDs) {
				Long remoteOfficeID = Long.valueOf(remoteOfficeIDObj.toString());
				Row replicationRow = replicationDO.getRow("PackageReplicationDetails", new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
				if (replicationRow != null && !Boolean.TRUE.equals(isForceReplicate)) {
					continue;
				}
				if (replicationRow == null) {
					replicationRow = new Row("PackageReplicationDetails");
					replicationRow.set("PACKAGE_ID", applicationID);
					replicationRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
					replicationRow.set("IS_DELETED", 0);
					replicationDO.addRow(replicationRow);
				}
				replicationRow.set("REPLICATION_STATUS", REPLICATION_YET_TO_START);
				replicationRow.set("INITIATED_BY", userName);
				replicationRow.set("MODIFIED_TIME", System.currentTimeMillis());
				replicationDO.updateRow(replicationRow);
				SyMUtil.getPersistence().update(replicationDO);
				DistributionServerStandIn.INSTANCE.send(remoteOfficeID, "replicatePackage", applicationID);
				isInitiated = true;
			}
		}
		osdLogger.log(Level.INFO, "Package replication initiated: {0}", isInitiated);
		return isInitiated;
	}

	/**
	 * After the package's files changed, sends it again to every office that has it.
	 */
	public boolean initiateReplicationsForAlreadyReplicatedApplication(Long applicationID, String userName) throws Exception {
		List remoteOfficeIDs = DBUtil.getColumnValuesAsList(getPackageReplicationStatusDO(getLiveReplicationsCriteria(applicationID)).getRows("PackageReplicationDetails"), "BRANCH_OFFICE_ID");
		return initiateApplicationReplication(remoteOfficeIDs, Collections.singletonList(applicationID), Boolean.TRUE, userName);
	}

	private Criteria getLiveReplicationsCriteria(Long packageID) {
		return new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_ID"), packageID, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("PackageReplicationDetails", "IS_DELETED"), 0, QueryConstants.EQUAL));
	}
}
