/*
 * Narrows the deployment-driver table view before the parent action runs its query. It reads
 * deploymentID, deploymentDeviceInstallationStatus and remoteOfficeID from the request. It joins
 * each driver to its highest zip file ID and that file's replication rows, groups by the driver
 * installation columns, and adds a DriverReplicationStatus column built differently per database.
 * Filters are ANDed onto criteria already on the query, and the raw request values are stored back
 * as request attributes. Any exception is logged, and the parent setCriteria still runs with
 * whatever was added before the failure.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.osd.server.constants.OSDConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DeploymentDriversTRAction extends DMViewRetrieverAction {

	/**
	 * Errors in setCriteria go only to this logger; nothing is rethrown to the caller.
	 */
	private Logger osdDriverLogger = Logger.getLogger("OSDDriverLogger");

	/**
	 * Mutates query in place (joins, grouping, a select column, criteria) and hands it to
	 * super.setCriteria once the try block ends, whether or not it threw.
	 */
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {

		try {
			HttpServletRequest request = viewCtx.getRequest();
			// Used at the end to add the not-removed filter for the MissedDeploymentDrivers view
			// only.
			String viewName = viewCtx.getUniqueId();

			String deploymentID = request.getParameter("deploymentID");
			String deploymentDeviceInstallationStatus = request.getParameter("deploymentDeviceInstallationStatus");
			String branchOfficeID = request.getParameter("remoteOfficeID");

			// Latest zip file per driver, joined in place of ZipFileDriverFolderRel
			SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ZipFileDriverFolderRel"));
			subQuery.addSelectColumn(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_DETAILS_ID"));
			// maximum() turns the column into MAX(ZIP_FILE_ID), and the alias keeps the name
			// ZIP_FILE_ID so outer references still resolve; a driver with zip files 5 and 9
			// yields the single row (driver, 9).
			Column maxZipFileIDColumn = Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID").maximum();
			maxZipFileIDColumn.setColumnAlias("ZIP_FILE_ID");
			subQuery.addSelectColumn(maxZipFileIDColumn);

			List subQueryGroupList = new ArrayList();
			subQueryGroupList.add(Column.getColumn("ZipFileDriverFolderRel", "DRIVER_DETAILS_ID"));
			GroupByClause subQueryGroupByClause = new GroupByClause(subQueryGroupList);
			subQuery.setGroupByClause(subQueryGroupByClause);

			// The derived table reuses the base table's name, so every later join and column
			// naming ZipFileDriverFolderRel refers to this one-row-per-driver result.
			DerivedTable derivedTable = new DerivedTable("ZipFileDriverFolderRel", subQuery);

			// LEFT JOIN keeps drivers that have no zip file; their zip and replication columns
			// come back null.
			query.addJoin(new Join(Table.getTable("DriverLibraryDetails"), derivedTable, new String[] { "DRIVER_DETAILS_ID" }, new String[] { "DRIVER_DETAILS_ID" }, Join.LEFT_JOIN));
			Criteria replicationJoinCriteria = new Criteria(Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_ID"), Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"), QueryConstants.EQUAL);
			// Empty, "-1" and the local office all mean no branch filter. Otherwise only that
			// office's replication rows are joined, so a driver with none for it keeps its row.
			if (branchOfficeID != null && !branchOfficeID.equals("") && !branchOfficeID.equals("-1") && !branchOfficeID.equals(OSDConstants.LOCAL_OFFICE.toString())) {
				replicationJoinCriteria = replicationJoinCriteria.and(new Criteria(Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), branchOfficeID, QueryConstants.EQUAL));
			}
			query.addJoin(new Join("ZipFileDriverFolderRel", "ZipFileROReplicationStatus", replicationJoinCriteria, Join.LEFT_JOIN));

			// A zip file can have replication rows for several offices, so grouping collapses each
			// driver installation to one row, and replication status can then appear only through
			// the function column added below.
			List groupList = new ArrayList();
			groupList.add(Column.getColumn("PDDriverInstallation", "DRIVER_INSTALLATION_ID"));
			groupList.add(Column.getColumn("PDDriverInstallation", "STATUS"));
			groupList.add(Column.getColumn("PDDriverInstallation", "REMARKS"));
			groupList.add(Column.getColumn("DeploymentDriverDetails", "DRIVER_ID"));
			groupList.add(Column.getColumn("DeploymentDriverDetails", "DRIVER_NAME"));
			groupList.add(Column.getColumn("DeploymentDriverDetails", "DESCRIPTION"));
			groupList.add(Column.getColumn("DeploymentDriverDetails", "DEVICE_CLASS"));
			groupList.add(Column.getColumn("DeviceInstancePath", "DEVICE_INSTANCE_PATH"));
			groupList.add(Column.getColumn("Manufacturer", "MANUFACTURER_NAME"));

			GroupByClause groupByClause = new GroupByClause(groupList);
			query.setGroupByClause(groupByClause);

			// Function name and arguments depend on the active database, but both branches alias
			// the result DriverReplicationStatus with type CHAR so the view reads one column
			// either way.
			if (DBUtil.getActiveDBName().equals("mssql")) {
				String concat = "ARRAY_STRING_ARRAY_ARG_3_JOIN_SUB_QUERY_2_CONDITION";

				// On mssql the function is given the tables and join columns explicitly plus
				// branchOfficeID itself, which may be null, empty or "-1" here since it is passed
				// unchecked.
				Column driverReplicationStatusConcat = Column.createFunction(concat, new Object[] { Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_REPLICATION_STATUS"), Table.getTable("ZipFileROReplicationStatus"), Column.getColumn("ZipFileDriverFolderRel", "DRIVER_DETAILS_ID"),
						Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"), Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID").getColumnAlias(), Table.getTable("ZipFileDriverFolderRel"), Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_ID"), Column.getColumn("ZipFileDriverFolderRel", "ZIP_FILE_ID"),
						Table.getTable("DriverLibraryDetails"), Column.getColumn("ZipFileDriverFolderRel", "DRIVER_DETAILS_ID"), Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"), Table.getTable("DeploymentDriverINFDetails"), Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"),
						Column.getColumn("DeploymentDriverINFDetails", "DRIVER_DETAILS_ID"), Column.getColumn("DeploymentDriverINFDetails", "DRIVER_INSTALLATION_ID"), Column.getColumn("PDDriverInstallation", "DRIVER_INSTALLATION_ID"), Column.getColumn("ZipFileROReplicationStatus", "BRANCH_OFFICE_ID"), branchOfficeID });

				driverReplicationStatusConcat.setColumnAlias("DriverReplicationStatus");
				driverReplicationStatusConcat.setDataType("CHAR");
				query.addSelectColumn(driverReplicationStatusConcat);
			} else {
				String concat = "ARRAY_STRING_ARRAY_ARG";

				Column driverReplicationStatus = Column.getColumn("ZipFileROReplicationStatus", "ZIP_FILE_REPLICATION_STATUS");
				Column driverReplicationStatusConcat = Column.createFunction(concat, new Object[] { driverReplicationStatus });

				driverReplicationStatusConcat.setColumnAlias("DriverReplicationStatus");
				driverReplicationStatusConcat.setDataType("CHAR");
				query.addSelectColumn(driverReplicationStatusConcat);
			}

			// Starts from criteria already on the query so view-defined filters survive; each
			// filter below is ANDed on, or becomes the criteria when none exists yet.
			Criteria queryCriteria = query.getCriteria();

			// The ID is compared as the raw request string, not parsed.
			if (deploymentID != null && !deploymentID.equals("")) {
				Criteria deploymentIDCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "DEPLOYMENT_ID"), deploymentID, QueryConstants.EQUAL);

				if (queryCriteria != null) {
					queryCriteria = queryCriteria.and(deploymentIDCriteria);
				} else {
					queryCriteria = deploymentIDCriteria;
				}
			}

			// Empty and "-3" mean no status filter. A non-numeric value throws, which skips
			// setCriteria, so the joins and grouping stay but no filter is applied.
			if (deploymentDeviceInstallationStatus != null && !deploymentDeviceInstallationStatus.equals("") && !deploymentDeviceInstallationStatus.equals("-3")) {
				int[] driverInstallationStatusArray = null;

				// Request codes map to stored statuses: -1 selects -2 and -1, 0 selects 0, 4 uses
				// the failure array, and 1 concatenates success then reboot, e.g. two success and
				// one reboot value give a 3-element array with the reboot value at index 2.
				switch (Integer.parseInt(deploymentDeviceInstallationStatus)) {
				case -1:
					driverInstallationStatusArray = new int[] { -2, -1 };
					break;
				case 0:
					driverInstallationStatusArray = new int[] { 0 };
					break;
				case 1:
					driverInstallationStatusArray = new int[OSDConstants.DRIVER_INSTALLATION_SUCCESS_STATUS.length + OSDConstants.DRIVER_INSTALLATION_REBOOT_STATUS.length];
					System.arraycopy(OSDConstants.DRIVER_INSTALLATION_SUCCESS_STATUS, 0, driverInstallationStatusArray, 0, OSDConstants.DRIVER_INSTALLATION_SUCCESS_STATUS.length);
					System.arraycopy(OSDConstants.DRIVER_INSTALLATION_REBOOT_STATUS, 0, driverInstallationStatusArray, OSDConstants.DRIVER_INSTALLATION_SUCCESS_STATUS.length, OSDConstants.DRIVER_INSTALLATION_REBOOT_STATUS.length);
					break;
				case 4:
					driverInstallationStatusArray = OSDConstants.DRIVER_INSTALLATION_FAILURE_STATUS;
					break;
				// Any other number gives an empty array to the IN criterion below.
				default:
					driverInstallationStatusArray = new int[] {};
				}

				Criteria deploymentDeviceInstallationStatusCriteria = new Criteria(Column.getColumn("PDDriverInstallation", "STATUS"), driverInstallationStatusArray, QueryConstants.IN);

				if (queryCriteria != null) {
					queryCriteria = queryCriteria.and(deploymentDeviceInstallationStatusCriteria);
				} else {
					queryCriteria = deploymentDeviceInstallationStatusCriteria;
				}
			}

			// Matched case-insensitively; only this view drops rows whose deployment has
			// IS_REMOVED set to anything but 0.
			if (viewName.equalsIgnoreCase("MissedDeploymentDrivers")) {
				Criteria notRemovedCriteria = new Criteria(Column.getColumn("DeploymentDetails", "IS_REMOVED"), Integer.valueOf(0), QueryConstants.EQUAL);

				if (queryCriteria != null) {
					queryCriteria = queryCriteria.and(notRemovedCriteria);
				} else {
					queryCriteria = notRemovedCriteria;
				}
			}

			// Receives null when the query had no criteria and no filter applied.
			query.setCriteria(queryCriteria);

			// Attributes hold the raw parameters, null when absent, and are set only if nothing
			// above threw.
			request.setAttribute("deploymentID", deploymentID);
			request.setAttribute("deploymentDeviceInstallationStatus", deploymentDeviceInstallationStatus);
			request.setAttribute("branchOfficeID", branchOfficeID);
		} catch (Exception e) {
			this.osdDriverLogger.log(Level.WARNING, "Caught Exception in DeploymentDriversTRAction...", e);
		}

		super.setCriteria(query, viewCtx);
	}
}
