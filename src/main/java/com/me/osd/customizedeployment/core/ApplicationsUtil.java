/*
 * Reads OSD package records and their related rows through the persistence layer, and works out
 * how much storage packages use. Most fetches build a SelectQuery rooted at OSDPackage, add joins,
 * combine the caller's criteria with an IS_DELETED != 1 filter where only active packages are
 * wanted, and return a DataObject, or null after logging a DataAccessException. The two
 * template-mapping fetches turn the thread's customer filter off for the query and set it back in
 * a finally block. setNewApplicationsOrder rewrites PackageInstallOrder rows in each template
 * action that holds a package. The size methods either sum FILE_SIZE in the database or measure
 * files on disk.
 */
package com.me.osd.customizedeployment.core;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.sql.Connection;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ApplicationsUtil {
	/**
	 * Shared logger for every method here; most methods log a failure and return null, 0 or an
	 * empty string instead of throwing.
	 */
	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static ApplicationsUtil applicationsUtil = null;

	private ApplicationsUtil() {
	}

	/**
	 * Creates the single instance on the first call and returns that same object on later calls.
	 */
	public static ApplicationsUtil getInstance() {
		applicationsUtil = applicationsUtil == null ? new ApplicationsUtil() : applicationsUtil;
		return applicationsUtil;
	}

	/**
	 * The left join to OSDPackageToCustRel keeps packages that have no customer mapping row. The
	 * caller's criteria is applied unchanged, with no active or customer condition added here.
	 */
	public DataObject getApplicationsDO(Criteria criteria) {
		DataObject applicationsDO = null;
		try {
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDPackage"));
			selectQuery.addJoin(new Join("OSDPackage", "OSDPackageToCustRel", new String[] { "PACKAGE_ID" },
					new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN));
			selectQuery.addSelectColumn(new Column(null, "*"));
			selectQuery.setCriteria(criteria);
			applicationsDO = SyMUtil.getPersistence().get(selectQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
		}
		return applicationsDO;
	}

	/**
	 * ANDs the caller's criteria with IS_DELETED != 1 and adds no customer condition; a null
	 * criteria becomes the active filter alone. Any exception yields null.
	 */
	public DataObject getActiveApplicationDOWithoutCustomerSpecific(Criteria criteria) {
		DataObject applicationsDO = null;
		try {
			Criteria activeApplicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"),
					Integer.valueOf(1), QueryConstants.NOT_EQUAL);

			criteria = criteria != null ? criteria.and(activeApplicationsCriteria) : activeApplicationsCriteria;

			applicationsDO = getApplicationsDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
		}
		return applicationsDO;
	}

	/**
	 * Keeps a package when it is flagged IS_FOR_ALL_CUSTOMERS or mapped to the current customer
	 * id, and is also not deleted; that condition is then ANDed with the caller's criteria. For
	 * example, a package with IS_FOR_ALL_CUSTOMERS true and IS_DELETED 0 passes for any customer,
	 * and one with IS_DELETED 1 never passes.
	 */
	public DataObject getActiveApplicationsDO(Criteria criteria) {
		DataObject applicationsDO = null;
		try {
			Criteria packageIDCcrosspondingCustomerCriteria = new Criteria(
					Column.getColumn("OSDPackageToCustRel", "CUSTOMER_ID"), CustomerInfoUtil.getInstance().getCustomerId(), QueryConstants.EQUAL);
			Criteria activeApplicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"),
					Integer.valueOf(1), QueryConstants.NOT_EQUAL);
			Criteria allCustomerAppalicationCriteria = new Criteria(
					Column.getColumn("OSDPackage", "IS_FOR_ALL_CUSTOMERS"), Boolean.valueOf(true), QueryConstants.EQUAL)
					.or(packageIDCcrosspondingCustomerCriteria).and(activeApplicationsCriteria);

			criteria = criteria != null ? criteria.and(allCustomerAppalicationCriteria) : allCustomerAppalicationCriteria;

			applicationsDO = getApplicationsDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications DO", e);
		}
		return applicationsDO;
	}

	/**
	 * Narrows the fetch to one PACKAGE_ID and delegates. The criteria overload handles only
	 * DataAccessException itself, so any other exception is logged here and rethrown.
	 */
	public DataObject getActiveApplicationCompleteDO(Long applicationsID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsID, QueryConstants.EQUAL);
			return getActiveApplicationCompleteDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Application Files DO", e);
			throw e;
		}
	}

	public DataObject getActiveApplicationCompleteDO(Criteria criteria) {
		DataObject applicationTemplateMappingDO = null;
		try {
			// Customer filtering is switched off for this query and switched back to "false" once
			// the fetch ends, even when it fails.
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			// The inner join to OSDPackageSourceURL drops packages that have no source URL row.
			// The left joins keep packages that are not mapped to any template.
			SelectQuery applicationsQuery = new SelectQueryImpl(Table.getTable("OSDPackage"));
			applicationsQuery.addJoin(new Join("OSDPackage", "OSDPackageSourceURL", new String[] { "PACKAGE_ID" },
					new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));
			applicationsQuery.addJoin(new Join("OSDPackage", "PackageToTemplateMapping", new String[] { "PACKAGE_ID" },
					new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN));
			applicationsQuery.addJoin(new Join("PackageToTemplateMapping", "PostDeploymentActions",
					new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
			// The DeploymentTemplate join requires STATUS to equal the active-template constant
			// inside a left join. An inactive template therefore shows up as a missing
			// DeploymentTemplate row and does not remove the package from the result.
			Criteria templateCrit = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), DeploymentTemplateUtil.ACTIVE_TEMPLATE,
					QueryConstants.EQUAL);
			templateCrit = templateCrit.and(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),
					Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), QueryConstants.EQUAL));
			applicationsQuery
					.addJoin(new Join("PostDeploymentActions", "DeploymentTemplate", templateCrit, Join.LEFT_JOIN));

			Criteria activeApplicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"),
					Integer.valueOf(1), QueryConstants.NOT_EQUAL);

			criteria = criteria != null ? criteria.and(activeApplicationsCriteria) : activeApplicationsCriteria;
			applicationsQuery.setCriteria(criteria);

			applicationsQuery.addSelectColumn(new Column(null, "*"));
			applicationTemplateMappingDO = SyMUtil.getPersistence().get(applicationsQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Application Files DO", e);
		} finally {
			CustomerInfoThreadLocal.setSkipCustomerFilter("false");
		}
		return applicationTemplateMappingDO;
	}

	/**
	 * Uses the same join chain as getActiveApplicationCompleteDO, but here DeploymentTemplate is
	 * matched on TEMPLATE_ID alone, so templates of any status come back. No deletion filter is
	 * added; the caller's criteria is the only filter.
	 */
	public DataObject getApplicationsTemplatesMappingDO(Criteria criteria) {
		DataObject applicationTemplateMappingDO = null;
		try {
			// Customer filtering is off only for this query; the finally block sets it back to
			// "false" whether the fetch succeeds or fails.
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			SelectQuery applicationsQuery = new SelectQueryImpl(new Table("OSDPackage"));
			applicationsQuery.addJoin(new Join("OSDPackage", "OSDPackageSourceURL", new String[] { "PACKAGE_ID" },
					new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));
			applicationsQuery.addJoin(new Join("OSDPackage", "PackageToTemplateMapping", new String[] { "PACKAGE_ID" },
					new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN));
			applicationsQuery.addJoin(new Join("PackageToTemplateMapping", "PostDeploymentActions",
					new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
			applicationsQuery.addJoin(new Join("PostDeploymentActions", "DeploymentTemplate",
					new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.LEFT_JOIN));
			applicationsQuery.setCriteria(criteria);
			applicationsQuery.addSelectColumn(new Column(null, "*"));
			applicationTemplateMappingDO = SyMUtil.getPersistence().get(applicationsQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications & Templates Mapping DO", e);
		} finally {
			CustomerInfoThreadLocal.setSkipCustomerFilter("false");
		}
		return applicationTemplateMappingDO;
	}

	public DataObject getApplicationsTemplatesMappingDO(List applicationsIDList) {
		try {
			// Builds an IN condition on PACKAGE_ID from the list's elements. A null list throws
			// NullPointerException at toArray, which is logged and rethrown.
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsIDList.toArray(),
					QueryConstants.IN);
			return getApplicationsTemplatesMappingDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications & Templates Mapping DO", e);
			throw e;
		}
	}

	public DataObject getApplicationsFilesDO(Long applicationsID) {
		return getApplicationsFilesDO(new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationsID, QueryConstants.EQUAL));
	}

	/**
	 * Both joins are inner, so a package is returned only when it has at least one
	 * OSDPackageSourceURL row and one OSDPackageVersion row. A null criteria leaves the query
	 * unfiltered, which returns every such package, deleted ones included.
	 */
	public DataObject getApplicationsFilesDO(Criteria applicationsCriteria) {
		DataObject applicationFilesDO = null;
		try {
			SelectQuery applicationsQuery = new SelectQueryImpl(new Table("OSDPackage"));
			applicationsQuery.addJoin(new Join("OSDPackage", "OSDPackageSourceURL", new String[] { "PACKAGE_ID" },
					new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));
			applicationsQuery.addJoin(new Join("OSDPackage", "OSDPackageVersion", new String[] { "PACKAGE_ID" },
					new String[] { "PACKAGE_ID" }, Join.INNER_JOIN));
			if (applicationsCriteria != null) {
				applicationsQuery.setCriteria(applicationsCriteria);
			}
			applicationsQuery.addSelectColumn(new Column(null, "*"));
			applicationFilesDO = SyMUtil.getPersistence().get(applicationsQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Applications & Files DO", e);
		}
		return applicationFilesDO;
	}

	/**
	 * Reads HTTPRepositoryHistory rows directly by the given criteria; returns null on
	 * DataAccessException.
	 */
	public DataObject getHTTPRepositoryDO(Criteria criteria) {
		DataObject httpRepoDO = null;
		try {
			httpRepoDO = SyMUtil.getPersistence().get("HTTPRepositoryHistory", criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting HTTP Repo DO", e);
		}
		return httpRepoDO;
	}
	
	/**
	 * Moves a package to the end of its type's group in the install order of each template action
	 * that holds it. For example, take A (type 2) at order 1, the package P stored with type 1 at
	 * order 2, and B (type 2) at order 3, with newApplicationType 1. B drops to 2, the highest
	 * type-1 order is P's own 2, and P becomes 3.
	 */
	public void setNewApplicationsOrder(Long packageId, Integer newApplicationType) {
		try {
			SelectQuery applicationsQuery = new SelectQueryImpl(Table.getTable("OSDPackage"));
			applicationsQuery.addJoin(new Join("OSDPackage", "PackageToTemplateMapping", new String[] { "PACKAGE_ID" },
					new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN));
			applicationsQuery.addJoin(new Join("PackageToTemplateMapping", "PostDeploymentActions",
					new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
			// Only active templates join here, so a package's actions under inactive templates
			// come back without a DeploymentTemplate row.
			Criteria templateCrit = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), DeploymentTemplateUtil.ACTIVE_TEMPLATE,
					QueryConstants.EQUAL);
			templateCrit = templateCrit.and(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"),
					Column.getColumn("PostDeploymentActions", "TEMPLATE_ID"), QueryConstants.EQUAL));
			applicationsQuery
					.addJoin(new Join("PostDeploymentActions", "DeploymentTemplate", templateCrit, Join.LEFT_JOIN));
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), packageId, QueryConstants.EQUAL);
			applicationsQuery.setCriteria(criteria);
			applicationsQuery.addSelectColumn(new Column(null, "*"));
			DataObject applicationTemplateMappingDO = SyMUtil.getPersistence().get(applicationsQuery);
			if (applicationTemplateMappingDO != null && !applicationTemplateMappingDO.isEmpty())	{
				// Each PostDeploymentActions row is one template action that holds this package.
				// Each action is reordered separately, with its own fetch and its own update.
				Iterator<Row> actionIDIterator = applicationTemplateMappingDO.getRows("PostDeploymentActions");
				while (actionIDIterator.hasNext())	{
					Long actionID = Long.parseLong(actionIDIterator.next().get("ACTIONS_ID").toString());
					SelectQuery orderQuery = new SelectQueryImpl(Table.getTable("PackageToTemplateMapping"));
					orderQuery.addJoin(new Join("PackageToTemplateMapping", "PackageInstallOrder",
							new String[] { "PACKAGE_MAPPING_ID" }, new String[] { "PACKAGE_MAPPING_ID" },Join.INNER_JOIN));
					orderQuery.addJoin(new Join("PackageToTemplateMapping", "OSDPackage",
							new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" },Join.INNER_JOIN));
					orderQuery.setCriteria(new Criteria(Column.getColumn("PackageToTemplateMapping","ACTIONS_ID"), actionID, QueryConstants.EQUAL));
					orderQuery.addSelectColumn(new Column(null, "*"));
					DataObject orderDO = SyMUtil.getPersistence().get(orderQuery);
					// An empty result means the action has no install-order rows, so nothing is
					// changed for it.
					if (!orderDO.isEmpty())	{
						Row applnTemplateMapRow = orderDO.getRow("PackageToTemplateMapping", new Criteria(Column.getColumn("PackageToTemplateMapping", "PACKAGE_ID"), packageId, QueryConstants.EQUAL));
						Long applnTemplateMapID = Long.parseLong(applnTemplateMapRow.get("PACKAGE_MAPPING_ID").toString());
						Row installOrderRow = orderDO.getRow("PackageInstallOrder", new Criteria(Column.getColumn("PackageInstallOrder", "PACKAGE_MAPPING_ID"), applnTemplateMapID, QueryConstants.EQUAL));
						int oldIndex = Integer.parseInt(installOrderRow.get("PACKAGE_INSTALL_ORDER").toString());
						// Closes the gap left by the package: every package of another type whose
						// order is above the old index moves down by one.
						Iterator<Row> packageRows = orderDO.getRows("OSDPackage", new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), newApplicationType, QueryConstants.NOT_EQUAL));
						while (packageRows.hasNext())	{
							Row packageRow = packageRows.next();
							Row mapping = orderDO.getRow("PackageToTemplateMapping", packageRow);
							Row oldRow = orderDO.getRow("PackageInstallOrder", mapping);
							int installOrder = Integer.parseInt(oldRow.get("PACKAGE_INSTALL_ORDER").toString());
							if (installOrder > oldIndex)	{
								oldRow.set("PACKAGE_INSTALL_ORDER", (installOrder-1));
								orderDO.updateRow(oldRow);
							}
						}
						// Starting at 0 means the package gets order 1 when no package of the new
						// type is found.
						int lastNewIndex=0;
						Iterator<Row> newPackageRows = orderDO.getRows("OSDPackage", new Criteria(Column.getColumn("OSDPackage", "PACKAGE_TYPE"), newApplicationType, QueryConstants.EQUAL));
						while (newPackageRows.hasNext())	{
							Row packageRow = newPackageRows.next();
							Row mapping = orderDO.getRow("PackageToTemplateMapping", packageRow);
							Row newRow = orderDO.getRow("PackageInstallOrder", mapping);
							int installOrder = Integer.parseInt(newRow.get("PACKAGE_INSTALL_ORDER").toString());
							if (installOrder > lastNewIndex)	{
								lastNewIndex = installOrder;
							}
						}
						// Places the package one past the highest order held by a package of the
						// new type.
						installOrderRow.set("PACKAGE_INSTALL_ORDER", lastNewIndex+1);
						orderDO.updateRow(installOrderRow);
						// Writes all rows changed for this action in one update call.
						SyMUtil.getPersistence().update(orderDO);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, including a missing mapping or order row, is logged at SEVERE and not
			// rethrown. Actions already written before the failure keep their new order.
			osdLogger.log(Level.SEVERE, "Exception setNewApplicationsOrder:", e);
		}
	}

	/**
	 * Sums FILE_SIZE over non-deleted packages with a SUM select column run on a raw connection,
	 * and adds the first column of each result row. A null sum, as SQL returns when no rows match,
	 * leaves the result at 0. The data set and connection are closed in finally, and any exception
	 * is logged and rethrown.
	 */
	public Long getOSDApplicationsSize() throws Exception {
		Long spaceUsed = 0L;
		RelationalAPI relationalAPI = RelationalAPI.getInstance();
		DataSet ds = null;
		Connection conn = null;
		try {
			ds = null;
			SelectQuery dfsQuery = new SelectQueryImpl(new Table("OSDPackage"));
			dfsQuery.setCriteria(new Criteria(Column.getColumn("OSDPackage", "IS_DELETED"), Integer.valueOf(1), QueryConstants.NOT_EQUAL));
			dfsQuery.addSelectColumn(new Column("OSDPackage", "FILE_SIZE").summation());
			conn = relationalAPI.getConnection();
			ds = relationalAPI.executeQuery(dfsQuery, conn);
			if (ds != null) {
				while (ds.next()) {
					Object fileSizeSum = ds.getValue(1);
					if (fileSizeSum != null) {
						spaceUsed = spaceUsed + Long.valueOf(fileSizeSum.toString());
					}
				}
			} else {
				osdLogger.log(Level.INFO, "OSD package files is Empty");
			}
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception in OSD package storage calculator ", e);
			throw e;
		} finally {
			OSDUtil.getInstance().closeDataSet(ds);
			OSDUtil.getInstance().closeConnection(conn);
		}
		return spaceUsed;
	}
	
	/**
	 * Formats the byte count through OSDUtil.getSizeString; returns an empty string if formatting
	 * throws.
	 */
	public String getApplicationsSize(String folderPath,List<String> packageFileNames) {
		String size = "";
		try {
			Long sizeInBytes = getApplicationSizeInBytes(folderPath, packageFileNames);
			size = OSDUtil.getInstance().getSizeString(sizeInBytes, false);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getting application size");
		}
		return size;
	}

	/**
	 * Outside SAS, the path is treated as relative to the server bin directory and prefixed with
	 * it. For example, "pkgs/app1" becomes the bin URL, the platform separator, then "pkgs/app1".
	 * The size then comes from OSDUtil.getFolderSize with the file-name list, and any exception
	 * gives 0.
	 */
	public Long getApplicationSizeInBytes(String filePath, List<String> packageFileNames) {
		Long sizeInBytes = 0L;
		try {
			if(!CustomerInfoUtil.isSAS())	{
				filePath = ApiFactoryProvider.getUtilAccessAPI().getServerBinUrl() + File.separator + filePath;
			}
			sizeInBytes = OSDUtil.getInstance().getFolderSize(filePath, packageFileNames);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getting application size");
		}
		return sizeInBytes;
	}
}
