/*
 * Serves deployment templates and machine-name patterns. A template is a DeploymentTemplate row
 * (name, image, disk adjustment) with one PostDeploymentActions row (machine and SID actions);
 * under that row, each application has a PackageToTemplateMapping row and a PackageInstallOrder
 * row. Create, modify, bulk modify and delete edit these rows inside one DataObject and write it
 * with a single persistence update, after all request values have been checked against the code
 * arrays and ApplicationsService. Device-type patterns fall back to built-in defaults and remote
 * office patterns to an empty string, and getPatternList limits both in length.
 */
package com.me.osd.customizedeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * Service behind the deployment template endpoints: what a deployment does to a machine (image,
 * disk adjustment, applications in install order, post-deployment machine and SID actions), and
 * the machine-name patterns per device type and per remote office.
 */
public class DeploymentTemplateService {

    Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Supplies default template names and trims request values. applicationsService below
     * validates application lists.
     */
    OSDCommonService commonService = new OSDCommonService();
    ApplicationsService applicationsService = new ApplicationsService();

    // Action codes; each label is the I18N key of its list followed by the code.
    private static final int[] DISK_ADJUSTMENT_ACTIONS = {1, 2, 3};
    /**
     * Disk adjustment and machine actions both use codes 1 to 3, and SID actions use 1 and 2. Each
     * array feeds both validateCode and the label list returned by getActions.
     */
    private static final int[] MACHINE_ACTIONS = {1, 2, 3};
    private static final int[] SID_ACTIONS = {1, 2};
    // Device types (desktop, laptop, server, virtual machine) and their patterns until a customer sets one.
    private static final int[] DEVICE_TYPES = {1, 2, 3, 4};
    /**
     * Parallel to DEVICE_TYPES: the default for DEVICE_TYPES[i] is
     * DEFAULT_DEVICE_TYPE_PATTERNS[i], so type 3 shows "SRV" until a pattern is stored. Both
     * arrays must keep the same length and order.
     */
    private static final String[] DEFAULT_DEVICE_TYPE_PATTERNS = {"DT", "LT", "SRV", "VM"};
    /**
     * The longest machine pattern getPatternList accepts; getMachinePatternLimits reports both
     * limits to clients.
     */
    private static final int DEVICE_TYPE_PATTERN_LIMIT = 5;
    private static final int REMOTE_OFFICE_PATTERN_LIMIT = 5;

    /**
     * Any active template counts, since the criteria is null. A failed read is logged and answered
     * as false.
     */
    public Hashtable isDeploymentTemplateCreated() {
        Hashtable hashtable = new Hashtable();
        Boolean isTemplateCreated = Boolean.FALSE;
        try {
            isTemplateCreated = !DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(null).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Deployment Template created status", ex);
        }
        hashtable.put("isDeploymentTemplateCreated", isTemplateCreated);
        return hashtable;
    }

    public Hashtable getNextDeploymentTemplateName() {
        Hashtable hashtable = new Hashtable();
        hashtable.put("defaultDeploymentTemplateName", commonService.getNextDefaultName("Template", "template-suffix"));
        return hashtable;
    }

    /**
     * The trimmed name is checked against every active template, because no ID is excluded.
     */
    public Hashtable checkDeploymentTemplateAvailability(String templateName) {
        try {
            if (templateName == null || templateName.trim().isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{"templateName"});
            }
            Hashtable outputHash = new Hashtable();
            outputHash.put("isDeploymentTemplateNameAvailable", !isTemplateNameInUse(templateName.trim(), null));
            return outputHash;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while checking Deployment Template name", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * True when an active template has this name. The false flag compares names without regard to
     * case, and a non-null templateID excludes that template, so a template kept under its own
     * name on modify does not clash with itself. Templates with the deleted status are not active,
     * so their names can be reused.
     */
    public boolean isTemplateNameInUse(String templateName, Object templateID) throws Exception {
        Criteria nameCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_NAME"), templateName, QueryConstants.EQUAL, false);
        if (templateID != null) {
            nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateID, QueryConstants.NOT_EQUAL));
        }
        return !DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(nameCriteria).isEmpty();
    }

    public List<Hashtable> getAvailableDiskAdjustmentActions() {
        return getActions(DISK_ADJUSTMENT_ACTIONS, "diskAdjustmentAction", "osd.template.DISK_ADJUSTMENT_ACTION_");
    }

    public List<Hashtable> getAvailableMachineActions() {
        return getActions(MACHINE_ACTIONS, "postDeploymentMachineAction", "osd.template.MACHINE_ACTION_");
    }

    public List<Hashtable> getAvailableSIDActions() {
        return getActions(SID_ACTIONS, "postDeploymentSIDAction", "osd.template.SID_ACTION_");
    }

    /**
     * Builds one entry per code, with the code under key and its localised label under key +
     * "Label". For example, SID code 1 gives {postDeploymentSIDAction: 1,
     * postDeploymentSIDActionLabel: message of "osd.template.SID_ACTION_1"}.
     */
    private List<Hashtable> getActions(int[] actions, String key, String i18nPrefix) {
        List<Hashtable> actionList = new ArrayList();
        for (int action : actions) {
            Hashtable actionHash = new Hashtable();
            actionHash.put(key, action);
            actionHash.put(key + "Label", I18N.getMsg(i18nPrefix + action, new Object[0]));
            actionList.add(actionHash);
        }
        return actionList;
    }

    public Hashtable createOrModifyDeploymentTemplate(Map templateMap, User user, Boolean isModify, Long customerID) {
        try {
            Hashtable templateStatusMap = new Hashtable();
            // The name is trimmed first, so the empty check, the uniqueness check and the stored
            // name all see " Gold " as "Gold".
            commonService.trimValues(templateMap, new String[]{"templateName"});
            // All five keys are required on create and modify. Bulk modify skips this check and
            // changes only what is given.
            for (String key : new String[]{"templateName", "imageID", "diskAdjustmentAction", "postDeploymentMachineAction", "postDeploymentSIDAction"}) {
                if (templateMap.get(key) == null || templateMap.get(key).toString().isEmpty()) {
                    throw new APIException("GENERIC0003", null, new String[]{key});
                }
            }
            // On modify the template's own ID is excluded, so keeping its current name is allowed.
            if (isTemplateNameInUse(templateMap.get("templateName").toString(), isModify ? templateMap.get("templateID") : null)) {
                throw new APIException("OSDTEMPLATE0001");
            }
            // Every check runs before any row is built or loaded, so a refused request changes
            // nothing.
            validateTemplateDetails(templateMap);
            DataObject templateDO;
            Row templateRow;
            if (isModify) {
                // Modify loads the template with its actions and application rows. An ID that is
                // not an active template gives OSDTEMPLATE0002.
                templateDO = getActiveTemplatesDO(Arrays.asList(templateMap.get("templateID")));
                templateRow = templateDO.getRow("DeploymentTemplate");
            } else {
                templateDO = new WritableDataObject();
                templateRow = new Row("DeploymentTemplate");
                // A new template starts active and belongs to the given customer.
                templateRow.set("STATUS", DeploymentTemplateUtil.ACTIVE_TEMPLATE);
                templateRow.set("CUSTOMER_ID", customerID);
                templateDO.addRow(templateRow);
                // Each template has one actions row. It takes the new template's ID, so both are
                // stored as linked rows in the same update, and setTemplateDetails can find it
                // through the template row.
                Row actionsRow = new Row("PostDeploymentActions");
                actionsRow.set("TEMPLATE_ID", templateRow.get("TEMPLATE_ID"));
                templateDO.addRow(actionsRow);
            }
            templateRow.set("TEMPLATE_NAME", templateMap.get("templateName"));
            setTemplateDetails(templateDO, templateRow, templateMap);
            // One update writes the added, changed and deleted rows of the DataObject, for a new
            // template and an existing one alike.
            SyMUtil.getPersistence().update(templateDO);
            templateStatusMap.put(isModify ? "deploymentTemplateModifiedStatus" : "deploymentTemplateCreatedStatus", Boolean.TRUE);
            // On create the ID is read from the row after the update has stored it.
            templateStatusMap.put("templateID", templateRow.get("TEMPLATE_ID"));
            // Event 10064 is logged for modify and 10063 for create, each with the name now
            // stored.
            OSDUtil.getInstance().addEvent(isModify ? 10064 : 10063, user, isModify ? "osd.template.MODIFY_TEMPLATE_EVENT" : "osd.template.CREATE_TEMPLATE_EVENT", templateRow.get("TEMPLATE_NAME"));
            return templateStatusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while creating/modifying Deployment Template", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Every listed template gets the same given details. templateName is not read, so names stay,
     * and any detail left out keeps each template's own value.
     */
    public Map bulkModifyDeploymentTemplate(Map templateMap, User user, Long customerID) {
        try {
            if (templateMap == null || !(templateMap.get("templateIDs") instanceof List)) {
                throw new APIException("GENERIC0003", null, new String[]{"templateIDs"});
            }
            // Only the details present are validated, since none is required here.
            validateTemplateDetails(templateMap);
            // If any ID is not an active template, nothing is changed and OSDTEMPLATE0002 is
            // returned.
            DataObject templateDO = getActiveTemplatesDO((List) templateMap.get("templateIDs"));
            Iterator<Row> templateRows = templateDO.getRows("DeploymentTemplate");
            while (templateRows.hasNext()) {
                setTemplateDetails(templateDO, templateRows.next(), templateMap);
            }
            SyMUtil.getPersistence().update(templateDO);
            OSDUtil.getInstance().addEvent(10064, user, "osd.template.MODIFY_TEMPLATE_EVENT", String.join(",", DBUtil.getColumnValuesAsList(templateDO.getRows("DeploymentTemplate"), "TEMPLATE_NAME")));
            return responseMap("deploymentTemplateBulkModifiedStatus", Boolean.TRUE);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while modifying Deployment Templates", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Checks the action codes and the application list that are given; on create and modify the
     * presence of the actions is checked before.
     */
    private void validateTemplateDetails(Map templateMap) throws APIException {
        // An application list is validated only when it has entries. An empty list passes, and
        // setTemplateDetails then removes every application from the template.
        if (templateMap.get("applications") instanceof List && !((List) templateMap.get("applications")).isEmpty()) {
            applicationsService.validateApplicationOrderList((ArrayList<HashMap>) templateMap.get("applications"));
        }
        // Each code is checked only when its key is present.
        validateCode(templateMap, "diskAdjustmentAction", DISK_ADJUSTMENT_ACTIONS);
        validateCode(templateMap, "postDeploymentMachineAction", MACHINE_ACTIONS);
        validateCode(templateMap, "postDeploymentSIDAction", SID_ACTIONS);
    }

    private void validateCode(Map templateMap, String key, int[] allowedCodes) throws APIException {
        // Codes are compared by their text form, so a request value of 2 or "2" matches code 2,
        // while "02" or 4 gives OSDTEMPLATE0003 naming the key.
        if (templateMap.get(key) != null && Arrays.stream(allowedCodes).noneMatch(code -> String.valueOf(code).equals(templateMap.get(key).toString()))) {
            throw new APIException("OSDTEMPLATE0003", null, new String[]{key});
        }
    }

    /**
     * Sets the given details on one template of the DataObject; the application list, when given,
     * replaces the template's mappings and install order.
     */
    private void setTemplateDetails(DataObject templateDO, Row templateRow, Map templateMap) throws Exception {
        // The actions row is found through its relation to the template row, so the DataObject
        // must hold both. The complete template DataObject and the create path both provide them.
        Row actionsRow = templateDO.getRow("PostDeploymentActions", templateRow);
        String[][] columns = {{"imageID", "IMAGE_ID"}, {"diskAdjustmentAction", "DISK_ADJUSTMENT_ACTION"}};
        for (String[] column : columns) {
            // Only keys present in the request overwrite columns; on create all of them are
            // present after the required-key check.
            if (templateMap.get(column[0]) != null) {
                templateRow.set(column[1], templateMap.get(column[0]));
            }
        }
        // updateRow registers the changed row, so the later persistence update writes it.
        templateDO.updateRow(templateRow);
        columns = new String[][]{{"postDeploymentMachineAction", "MACHINE_ACTION"}, {"postDeploymentSIDAction", "SID_ACTION"}};
        for (String[] column : columns) {
            if (templateMap.get(column[0]) != null) {
                actionsRow.set(column[1], templateMap.get(column[0]));
            }
        }
        templateDO.updateRow(actionsRow);
        // A given list, even an empty one, replaces all mappings; an absent key keeps them.
        if (templateMap.get("applications") instanceof List) {
            // Old mappings and their install order rows are deleted first, and then one mapping
            // row and one order row are added per entry.
            deleteApplicationMappings(templateDO, actionsRow);
            for (Object application : (List) templateMap.get("applications")) {
                Map applicationMap = (Map) application;
                Row mappingRow = new Row("PackageToTemplateMapping");
                // Example: [{applicationsID: 12, applicationsInstallIndex: 2}, {applicationsID:
                // 15, applicationsInstallIndex: 1}] gives two mapping rows under this actions row,
                // with order values 2 and 1. The install order comes from the index, not from the
                // entry's position in the list.
                mappingRow.set("PACKAGE_ID", applicationMap.get("applicationsID"));
                mappingRow.set("ACTIONS_ID", actionsRow.get("ACTIONS_ID"));
                templateDO.addRow(mappingRow);
                Row orderRow = new Row("PackageInstallOrder");
                // The order row takes the new mapping's ID, which links the two rows when they are
                // written.
                orderRow.set("PACKAGE_MAPPING_ID", mappingRow.get("PACKAGE_MAPPING_ID"));
                orderRow.set("PACKAGE_INSTALL_ORDER", applicationMap.get("applicationsInstallIndex"));
                templateDO.addRow(orderRow);
            }
        }
    }

    private void deleteApplicationMappings(DataObject templateDO, Row actionsRow) throws Exception {
        // Each install order row is found through its mapping and deleted before the mapping
        // itself.
        Iterator<Row> mappingRows = templateDO.getRows("PackageToTemplateMapping", actionsRow);
        while (mappingRows.hasNext()) {
            Row mappingRow = mappingRows.next();
            Row orderRow = templateDO.getRow("PackageInstallOrder", mappingRow);
            if (orderRow != null) {
                templateDO.deleteRow(orderRow);
            }
            templateDO.deleteRow(mappingRow);
        }
    }

    /**
     * The complete DO of the given active templates; any ID that is not an active template gives
     * OSDTEMPLATE0002.
     */
    private DataObject getActiveTemplatesDO(List templateIDs) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), templateIDs.toArray(), QueryConstants.IN);
        DataObject templateDO = DeploymentTemplateUtil.getInstance().getActiveTemplateCompleteDO(criteria);
        // Fewer rows than IDs means some ID is unknown or not active. For example, IDs [4, 7] with
        // only 4 active load one row and fail. A list naming the same ID twice also loads fewer
        // rows than its size.
        if (templateDO.size("DeploymentTemplate") != templateIDs.size()) {
            throw new APIException("OSDTEMPLATE0002");
        }
        return templateDO;
    }

    public Map deleteDeploymentTemplate(Long templateID, User user) {
        // Single delete uses the list path; the status key differs between the single and bulk
        // answers.
        return deleteDeploymentTemplates(Arrays.asList(templateID), user, "deploymentTemplateDeletedStatus");
    }

    public Map deleteDeploymentTemplate(Map templateMap, User user) {
        // Checked outside a try block, so the error response is thrown directly.
        if (templateMap == null || !(templateMap.get("templateIDs") instanceof List)) {
            throw new WebApplicationException(APIResponse.errorResponse(new APIException("GENERIC0003", null, new String[]{"templateIDs"})));
        }
        return deleteDeploymentTemplates((List) templateMap.get("templateIDs"), user, "deploymentTemplatesDeletedStatus");
    }

    /**
     * A template that a deployment task uses is kept with the deleted status; any other is removed
     * with its actions, application mappings and install order.
     */
    private Map deleteDeploymentTemplates(List templateIDs, User user, String statusKey) {
        try {
            // Loading first checks that every ID is an active template; otherwise nothing is
            // deleted.
            DataObject templateDO = getActiveTemplatesDO(templateIDs);
            List usedTemplateIDs = DBUtil.getColumnValuesAsList(DeploymentTemplateUtil.getInstance().getTemplateMappedTasksDO(templateIDs).getRows("OSDDeploymentTaskInfo"), "TEMPLATE_ID");
            // Names are read before rows are deleted, so the audit event can list them.
            List templateNames = DBUtil.getColumnValuesAsList(templateDO.getRows("DeploymentTemplate"), "TEMPLATE_NAME");
            Iterator<Row> templateRows = templateDO.getRows("DeploymentTemplate");
            while (templateRows.hasNext()) {
                Row templateRow = templateRows.next();
                if (usedTemplateIDs.contains(templateRow.get("TEMPLATE_ID"))) {
                    // A used template stays as a row with the deleted status, keeping it for the
                    // tasks that reference it, while lists of active templates no longer include
                    // it.
                    templateRow.set("STATUS", DeploymentTemplateUtil.DELETED_TEMPLATE);
                    templateDO.updateRow(templateRow);
                    continue;
                }
                // Child rows go before the template row: install orders and mappings first, then
                // the actions row.
                Row actionsRow = templateDO.getRow("PostDeploymentActions", templateRow);
                if (actionsRow != null) {
                    deleteApplicationMappings(templateDO, actionsRow);
                    templateDO.deleteRow(actionsRow);
                }
                templateDO.deleteRow(templateRow);
            }
            // Status changes and deletions are written together in one update.
            SyMUtil.getPersistence().update(templateDO);
            OSDUtil.getInstance().addEvent(10065, user, "osd.template.DELETE_TEMPLATE_EVENT", String.join(",", templateNames));
            return responseMap(statusKey, Boolean.TRUE);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting Deployment Templates", ex);
            throw new WebApplicationException();
        }
    }

    public Map getDeploymentTemplateDetails(Long templateID, User user) {
        try {
            // An unknown or inactive ID gives OSDTEMPLATE0002.
            DataObject templateDO = getActiveTemplatesDO(Arrays.asList(templateID));
            Row templateRow = templateDO.getRow("DeploymentTemplate");
            Map templateDetails = getTemplateSummary(templateDO, templateRow);
            templateDetails.put("diskAdjustmentAction", templateRow.get("DISK_ADJUSTMENT_ACTION"));
            Row actionsRow = templateDO.getRow("PostDeploymentActions", templateRow);
            templateDetails.put("postDeploymentMachineAction", actionsRow.get("MACHINE_ACTION"));
            templateDetails.put("postDeploymentSIDAction", actionsRow.get("SID_ACTION"));
            List<Map> applications = new ArrayList();
            Iterator<Row> mappingRows = templateDO.getRows("PackageToTemplateMapping", actionsRow);
            while (mappingRows.hasNext()) {
                Row mappingRow = mappingRows.next();
                // The package name and type come from the OSDPackage row joined to each mapping in
                // the complete DataObject.
                Row packageRow = templateDO.getRow("OSDPackage", mappingRow);
                Map application = new HashMap();
                application.put("applicationsID", mappingRow.get("PACKAGE_ID"));
                application.put("applicationsName", packageRow.get("PACKAGE_NAME"));
                application.put("applicationsType", packageRow.get("PACKAGE_TYPE"));
                application.put("applicationsInstallIndex", templateDO.getRow("PackageInstallOrder", mappingRow).get("PACKAGE_INSTALL_ORDER"));
                applications.add(application);
            }
            // Sorted by package type, then by install index, so type 1 (driver packages) comes
            // before type 2. For example, (2,1), (1,2), (1,1) become (1,1), (1,2), (2,1).
            applications.sort(Comparator.comparing((Map application) -> (Integer) application.get("applicationsType")).thenComparing(application -> (Integer) application.get("applicationsInstallIndex")));
            templateDetails.put("applications", applications);
            return templateDetails;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template details", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Shared by the details and the list. imageName is "--" when the DataObject holds no
     * ImageDetails row for the template.
     */
    private Map getTemplateSummary(DataObject templateDO, Row templateRow) throws Exception {
        Map templateSummary = new HashMap();
        templateSummary.put("templateID", templateRow.get("TEMPLATE_ID"));
        templateSummary.put("templateName", templateRow.get("TEMPLATE_NAME"));
        templateSummary.put("imageID", templateRow.get("IMAGE_ID"));
        Row imageRow = templateDO.getRow("ImageDetails", templateRow);
        templateSummary.put("imageName", imageRow != null ? imageRow.get("IMAGE_NAME") : "--");
        return templateSummary;
    }

    public List getActiveTemplates() {
        try {
            List templateList = new ArrayList();
            DataObject templateDO = DeploymentTemplateUtil.getInstance().getActiveTemplateCompleteDO(null);
            // Sorted ascending by template name.
            templateDO.sortRows("DeploymentTemplate", new SortColumn[]{new SortColumn("DeploymentTemplate", "TEMPLATE_NAME", true)});
            Iterator<Row> templateRows = templateDO.getRows("DeploymentTemplate");
            while (templateRows.hasNext()) {
                templateList.add(getTemplateSummary(templateDO, templateRows.next()));
            }
            return templateList;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Templates", ex);
            throw new WebApplicationException();
        }
    }

    public Map getDeploymentTemplateMappedTasks(Long templateID) {
        try {
            List tasks = new ArrayList();
            // Every deployment task that references the template, given as its ID and name.
            Iterator<Row> taskRows = DeploymentTemplateUtil.getInstance().getTemplateMappedTasksDO(Arrays.asList(templateID)).getRows("OSDDeploymentTaskInfo");
            while (taskRows.hasNext()) {
                Row taskRow = taskRows.next();
                Map task = new HashMap();
                task.put("taskID", taskRow.get("DEPLOYMENT_TASK_ID"));
                task.put("taskName", taskRow.get("TASK_NAME"));
                tasks.add(task);
            }
            return responseMap("deploymentTemplateAssociatedDetails", tasks);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template tasks", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Answers which of the given templates deployment tasks use, in the shape the bulk delete takes.
     */
    public Map getDeploymentTemplatesMappedInTasks(List templateIDs) {
        try {
            // An empty list is answered with an empty list without a query. Repeats are dropped in
            // first-seen order, since several tasks may use one template.
            List mappedTemplateIDs = templateIDs.isEmpty() ? new ArrayList() : new ArrayList(new LinkedHashSet(DBUtil.getColumnValuesAsList(
                    DeploymentTemplateUtil.getInstance().getTemplateMappedTasksDO(templateIDs).getRows("OSDDeploymentTaskInfo"), "TEMPLATE_ID")));
            return responseMap("templateIDs", mappedTemplateIDs);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Deployment Templates used by tasks", ex);
            throw new WebApplicationException();
        }
    }

    public Map getDeviceTypeCodeDetails() {
        try {
            // All stored pattern rows are read once and then searched per type.
            DataObject patternDO = SyMUtil.getPersistence().get("OSDDeviceTypePattern", null);
            List devicePatterns = new ArrayList();
            for (int i = 0; i < DEVICE_TYPES.length; i++) {
                Row patternRow = patternDO.getRow("OSDDeviceTypePattern", new Criteria(Column.getColumn("OSDDeviceTypePattern", "DEVICE_TYPE"), DEVICE_TYPES[i], QueryConstants.EQUAL));
                Map devicePattern = new HashMap();
                devicePattern.put("deviceType", DEVICE_TYPES[i]);
                devicePattern.put("deviceTypeLabel", I18N.getMsg("osd.template.DEVICE_TYPE_" + DEVICE_TYPES[i], new Object[0]));
                // The stored pattern, or else the default at the same index. For example, with no
                // row for type 4 the answer shows "VM".
                devicePattern.put("machinePattern", patternRow != null ? patternRow.get("MACHINE_PATTERN") : DEFAULT_DEVICE_TYPE_PATTERNS[i]);
                devicePatterns.add(devicePattern);
            }
            return responseMap("deviceTypeMachinePatterns", devicePatterns);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting device type machine patterns", ex);
            throw new WebApplicationException();
        }
    }

    public Map updateDeviceTypePatterns(Map deviceTypePatternMap) {
        try {
            // Entries are checked for their keys and length before any row is read.
            List devicePatterns = getPatternList(deviceTypePatternMap, "deviceTypeMachinePatterns", "deviceType", DEVICE_TYPE_PATTERN_LIMIT);
            DataObject patternDO = SyMUtil.getPersistence().get("OSDDeviceTypePattern", null);
            for (Object each : devicePatterns) {
                Map devicePattern = (Map) each;
                String deviceType = devicePattern.get("deviceType").toString();
                // The type is compared by its text form, so 2 or "2" is accepted, while 5 is
                // refused with OSDTEMPLATE0004 naming the value.
                if (Arrays.stream(DEVICE_TYPES).noneMatch(type -> String.valueOf(type).equals(deviceType))) {
                    throw new APIException("OSDTEMPLATE0004", null, new String[]{deviceType});
                }
                // Converted to Integer so that both the lookup criteria and a new row use the
                // numeric value.
                Integer deviceTypeCode = Integer.valueOf(deviceType);
                Row patternRow = patternDO.getRow("OSDDeviceTypePattern", new Criteria(Column.getColumn("OSDDeviceTypePattern", "DEVICE_TYPE"), deviceTypeCode, QueryConstants.EQUAL));
                // A type with no stored pattern gets a new row for the current customer; otherwise
                // its existing row is overwritten.
                if (patternRow == null) {
                    patternRow = new Row("OSDDeviceTypePattern");
                    patternRow.set("DEVICE_TYPE", deviceTypeCode);
                    patternRow.set("CUSTOMER_ID", CustomerInfoUtil.getInstance().getCustomerId());
                    patternDO.addRow(patternRow);
                }
                patternRow.set("MACHINE_PATTERN", devicePattern.get("machinePattern"));
                patternDO.updateRow(patternRow);
            }
            // Written only after every entry has passed, so one bad type leaves all patterns as
            // they were.
            SyMUtil.getPersistence().update(patternDO);
            return responseMap("deviceTypeMachinePatternsUpdatedStatus", Boolean.TRUE);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating device type machine patterns", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The pattern list of an update; each entry needs its key and a pattern within the limit.
     */
    private List getPatternList(Map patternMap, String listKey, String idKey, int patternLimit) throws APIException {
        // The value must be a List. An empty one passes and then changes nothing.
        if (patternMap == null || !(patternMap.get(listKey) instanceof List)) {
            throw new APIException("GENERIC0003", null, new String[]{listKey});
        }
        List patterns = (List) patternMap.get(listKey);
        for (Object each : patterns) {
            Map pattern = (Map) each;
            for (String key : new String[]{idKey, "machinePattern"}) {
                // Each entry needs its ID key and machinePattern; if either is null, GENERIC0003
                // names that key.
                if (pattern.get(key) == null) {
                    throw new APIException("GENERIC0003", null, new String[]{key});
                }
            }
            // Length is measured as given, without trimming. "DT01" (4) passes the limit of 5, and
            // "DESKTOP" (7) gives OSDTEMPLATE0005 with the pattern and the limit.
            if (pattern.get("machinePattern").toString().length() > patternLimit) {
                throw new APIException("OSDTEMPLATE0005", null, new String[]{pattern.get("machinePattern").toString(), String.valueOf(patternLimit)});
            }
        }
        return patterns;
    }

    /**
     * Remote offices of the customer that have an OSD distribution server, with their patterns.
     */
    private DataObject getRemoteOfficePatternDO(Criteria criteria) throws Exception {
        SelectQuery remoteOfficeQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
        // The inner join keeps only offices that have an OSDDSDetails row.
        remoteOfficeQuery.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
        // The left join also keeps offices that have no pattern yet.
        remoteOfficeQuery.addJoin(new Join("BranchOfficeDetails", "OSDRemoteOfficePattern", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
        remoteOfficeQuery.setCriteria(criteria);
        // All columns of the joined tables are selected.
        remoteOfficeQuery.addSelectColumn(new Column(null, "*"));
        return SyMUtil.getPersistence().get(remoteOfficeQuery);
    }

    public Map getROMachinePatternDetails() {
        try {
            DataObject remoteOfficeDO = getRemoteOfficePatternDO(null);
            // Sorted ascending by office name; an office without a pattern row shows an empty
            // string.
            remoteOfficeDO.sortRows("BranchOfficeDetails", new SortColumn[]{new SortColumn("BranchOfficeDetails", "BRANCH_OFFICE_NAME", true)});
            List remoteOfficePatterns = new ArrayList();
            Iterator<Row> remoteOfficeRows = remoteOfficeDO.getRows("BranchOfficeDetails");
            while (remoteOfficeRows.hasNext()) {
                Row remoteOfficeRow = remoteOfficeRows.next();
                Row patternRow = remoteOfficeDO.getRow("OSDRemoteOfficePattern", remoteOfficeRow);
                Map remoteOfficePattern = new HashMap();
                remoteOfficePattern.put("remoteOfficeID", remoteOfficeRow.get("BRANCH_OFFICE_ID"));
                remoteOfficePattern.put("remoteOfficeName", remoteOfficeRow.get("BRANCH_OFFICE_NAME"));
                remoteOfficePattern.put("machinePattern", patternRow != null ? patternRow.get("MACHINE_PATTERN") : "");
                remoteOfficePatterns.add(remoteOfficePattern);
            }
            return responseMap("remoteOfficeMachinePatterns", remoteOfficePatterns);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting remote office machine patterns", ex);
            throw new WebApplicationException();
        }
    }

    public Map updateRemoteOfficePatterns(Map remoteOfficePatternMap) {
        try {
            List remoteOfficePatterns = getPatternList(remoteOfficePatternMap, "remoteOfficeMachinePatterns", "remoteOfficeID", REMOTE_OFFICE_PATTERN_LIMIT);
            List remoteOfficeIDs = new ArrayList();
            for (Object each : remoteOfficePatterns) {
                // IDs are parsed as Long from their text, so 7 and "7" both work. A non-numeric ID
                // is not an APIException and ends in the generic error.
                remoteOfficeIDs.add(Long.valueOf(((Map) each).get("remoteOfficeID").toString()));
            }
            // Only the listed offices are loaded. An empty list loads all of them, and the loop
            // below then changes nothing.
            DataObject remoteOfficeDO = getRemoteOfficePatternDO(remoteOfficeIDs.isEmpty() ? null : new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeIDs.toArray(), QueryConstants.IN));
            for (int i = 0; i < remoteOfficePatterns.size(); i++) {
                // remoteOfficeIDs.get(i) belongs to entry i, because both lists were built in the
                // same order.
                Row remoteOfficeRow = remoteOfficeDO.getRow("BranchOfficeDetails", new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), remoteOfficeIDs.get(i), QueryConstants.EQUAL));
                // An unknown office, or one without a distribution server, gives OSDCOMMON0015
                // before anything is written.
                if (remoteOfficeRow == null) {
                    throw new APIException("OSDCOMMON0015");
                }
                Row patternRow = remoteOfficeDO.getRow("OSDRemoteOfficePattern", remoteOfficeRow);
                // An office without a pattern row gets a new one linked by its ID.
                if (patternRow == null) {
                    patternRow = new Row("OSDRemoteOfficePattern");
                    patternRow.set("BRANCH_OFFICE_ID", remoteOfficeIDs.get(i));
                    remoteOfficeDO.addRow(patternRow);
                }
                patternRow.set("MACHINE_PATTERN", ((Map) remoteOfficePatterns.get(i)).get("machinePattern"));
                remoteOfficeDO.updateRow(patternRow);
            }
            // One update writes all new and changed pattern rows.
            SyMUtil.getPersistence().update(remoteOfficeDO);
            return responseMap("remoteOfficeMachinePatternsUpdatedStatus", Boolean.TRUE);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating remote office machine patterns", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * These are the limits getPatternList enforces, so a client can check pattern lengths before
     * sending an update.
     */
    public Map getMachinePatternLimits() {
        Map responseMap = new HashMap();
        responseMap.put("deviceTypeMachinePatternsLimit", DEVICE_TYPE_PATTERN_LIMIT);
        responseMap.put("remoteOfficeMachinePatternsLimit", REMOTE_OFFICE_PATTERN_LIMIT);
        return responseMap;
    }

    /**
     * Wraps one key and value as a response body.
     */
    private Map responseMap(String key, Object value) {
        Map responseMap = new HashMap();
        responseMap.put(key, value);
        return responseMap;
    }
}
