/*
 * Reads deployment template records through the persistence layer, keeping active templates
 * (STATUS ACTIVE_TEMPLATE) apart from those kept as DELETED_TEMPLATE. The plain read applies only
 * the caller's criteria. The active reads AND the caller's criteria with a STATUS filter, so a
 * null criteria gives every active template. The complete read joins image, post-deployment
 * actions, package mappings, install order and packages in one query. getTemplateMappedTasksDO
 * answers which tasks still name given templates. Template read failures are logged to the OSD
 * logger and rethrown unchanged, and the single instance is made lazily by getInstance.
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
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.deployment.api.v1.service.DeploymentTaskServiceConstants;

import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentTemplateUtil {

	// DeploymentTemplate.STATUS: a deleted template that tasks still use is kept with DELETED_TEMPLATE.
	public static final int ACTIVE_TEMPLATE = 1;
	public static final int DELETED_TEMPLATE = 2;

	private static Logger osdLogger = Logger.getLogger("OSDLogger");

	private static DeploymentTemplateUtil deploymentTemplateUtil = null;

	private DeploymentTemplateUtil() {
	}

	/**
	 * Hands out one shared instance, made on the first call and reused on every later call; the
	 * private constructor leaves this as the only way to get one.
	 */
	public static DeploymentTemplateUtil getInstance() {
		deploymentTemplateUtil = deploymentTemplateUtil == null ? new DeploymentTemplateUtil() : deploymentTemplateUtil;
		return deploymentTemplateUtil;
	}

	/**
	 * No status filter is applied, so templates kept as DELETED_TEMPLATE are returned along with
	 * active ones. The DataAccessException is logged and then rethrown as is, so callers still see
	 * the original failure.
	 */
	public DataObject getDeploymentTemplatesDO(Criteria criteria) throws Exception {
		try {
			return SyMUtil.getPersistence().get("DeploymentTemplate", criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Templates DO", e);
			throw e;
		}
	}

	public DataObject getActiveDeploymentTemplatesDO(Criteria criteria) throws Exception {
		Criteria activeCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), ACTIVE_TEMPLATE, QueryConstants.EQUAL);
		// With a null criteria only the status filter is used; otherwise both must hold. Example:
		// a criteria of TEMPLATE_ID 7 returns template 7 only if its STATUS is 1, else an empty
		// DataObject.
		return getDeploymentTemplatesDO(criteria != null ? criteria.and(activeCriteria) : activeCriteria);
	}

	/**
	 * Active templates with their image, post-deployment actions and applications in install order.
	 */
	public DataObject getActiveTemplateCompleteDO(Criteria criteria) throws Exception {
		try {
			SelectQuery templateQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
			// Every join is a left join, so a template with no image, no actions or no packages is
			// still returned, with no rows for the missing tables.
			templateQuery.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[] { "IMAGE_ID" }, new String[] { "IMAGE_ID" }, Join.LEFT_JOIN));
			templateQuery.addJoin(new Join("DeploymentTemplate", "PostDeploymentActions", new String[] { "TEMPLATE_ID" }, new String[] { "TEMPLATE_ID" }, Join.LEFT_JOIN));
			templateQuery.addJoin(new Join("PostDeploymentActions", "PackageToTemplateMapping", new String[] { "ACTIONS_ID" }, new String[] { "ACTIONS_ID" }, Join.LEFT_JOIN));
			// Install order and package both hang off the mapping row, so each mapped package
			// brings its own order and package rows.
			templateQuery.addJoin(new Join("PackageToTemplateMapping", "PackageInstallOrder", new String[] { "PACKAGE_MAPPING_ID" }, new String[] { "PACKAGE_MAPPING_ID" }, Join.LEFT_JOIN));
			templateQuery.addJoin(new Join("PackageToTemplateMapping", "OSDPackage", new String[] { "PACKAGE_ID" }, new String[] { "PACKAGE_ID" }, Join.LEFT_JOIN));
			Criteria activeCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), ACTIVE_TEMPLATE, QueryConstants.EQUAL);
			templateQuery.setCriteria(criteria != null ? criteria.and(activeCriteria) : activeCriteria);
			// Selecting "*" with no table takes the columns of every joined table, so the returned
			// DataObject holds rows of each of them.
			templateQuery.addSelectColumn(new Column(null, "*"));
			return SyMUtil.getPersistence().get(templateQuery);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template complete DO", e);
			throw e;
		}
	}

	/**
	 * Deployment tasks (not deleted, COMMITTED other than -2) that use any of the given templates.
	 */
	public DataObject getTemplateMappedTasksDO(List templateIDs) throws Exception {
		// Unlike the template reads above, failures here are not logged; they reach the caller
		// directly. A null list throws NullPointerException at toArray.
		Criteria criteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "TEMPLATE_ID"), templateIDs.toArray(), QueryConstants.IN);
		criteria = criteria.and(new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"), DeploymentTaskServiceConstants.TASK_DELETED, QueryConstants.NOT_EQUAL));
		return SyMUtil.getPersistence().get("OSDDeploymentTaskInfo", criteria);
	}
}
