/*
 * Holds the deployment template REST module base path and two path-parameter placeholders, one by
 * id and one by name. It also names fixed sub-paths for status, naming, action lists, associations
 * and machine patterns.
 */
package com.me.osd.customizedeployment.core;

public class DeploymentTemplateAPIPaths {
	public static final String DEPLOYMENT_TEMPLATE_MODULE = "osdeployer/templates";
	public static final String DEPLOYMENT_TEMPLATE_AVAILABILITY_STATUS = "status";
	public static final String DEPLOYMENT_TEMPLATE_DEFAULT_NAME = "defaultName";
	public static final String DEPLOYMENT_TEMPLATE_ID = "{templateID}";
	public static final String DEPLOYMENT_TEMPLATE_NAME = "{templateName}";
	public static final String CHECK_DEPLOYMENT_TEMPLATE_NAME = "checkName";
	public static final String DISK_ADJUSTMENT_ACTIONS = "diskAdjustmentActions";
	public static final String POST_DEPLOYMENT_MACHINE_ACTIONS = "postDeploymentMachineActions";
	public static final String POST_DEPLOYMENT_SID_ACTIONS = "postDeploymentSIDActions";
	/**
	 * Evaluates to "{templateID}/associatedDetails", with the id placeholder before the fixed
	 * segment; the sibling ASSOCIATED_TEMPLATES is a plain segment with no placeholder.
	 */
	public static final String TEMPLATE_ASSOCIATED_DETAILS = DEPLOYMENT_TEMPLATE_ID + "/associatedDetails";
	public static final String ASSOCIATED_TEMPLATES = "associatedTemplates";
	/**
	 * The three machine pattern paths are plain segments with no placeholder, so they resolve
	 * directly under the module path.
	 */
	public static final String DEVICE_TYPE_MACHINE_PATTERNS = "deviceTypeMachinePatterns"; // No I18N
	public static final String REMOTE_OFFICE_MACHINE_PATTERNS = "remoteOfficeMachinePatterns"; // No I18N
	public static final String MACHINE_PATTERNS_LIMIT = "machinePatternsLimits"; // No I18N
	
}
