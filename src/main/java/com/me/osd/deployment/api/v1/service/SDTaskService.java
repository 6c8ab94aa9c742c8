/*
 * Manages standalone deployment tasks in SDTaskDetails: it validates and saves them, links them to
 * computer settings, zips each task's media files into a per-task archive, serves that archive and
 * the deployment tool as downloads, and reports the active image of the task's template. Create
 * and modify share addOrModifySDTask. Modifying or deleting a task removes its archive row and
 * zip, so createSDMedia must run again before downloadSDMedia succeeds. Public methods turn an
 * APIException into its error response; any other exception is logged and rethrown as a bare
 * WebApplicationException. The only state kept is the logger and the OSDCommonService instance.
 */
package com.me.osd.deployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.MediaServiceConstants;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.customizedeployment.core.ComputerSettingsUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;
import com.me.osd.imaging.core.ImagingUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDZipUtil;

import java.io.File;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service behind the standalone deployment (SD) task endpoints: a task deploys a template from a
 * USB media without the server; its media archive and the deployment tool are downloaded for it.
 */
public class SDTaskService {

    /**
     * Shared by every method for warnings logged before a generic WebApplicationException is
     * thrown.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Supplies default task names, name trimming and similar helpers; it is created per service
     * instance and holds no task data.
     */
    OSDCommonService commonService = new OSDCommonService();

    /**
     * Reports true when the lookup with no criteria returns any SDTaskDetails row. A lookup
     * failure is logged, and the map then reports false instead of throwing.
     */
    public Map isSDTaskCreated() {
        Map statusMap = new HashMap();
        Boolean isSDTaskCreated = Boolean.FALSE;
        try {
            isSDTaskCreated = !getSDTaskDO(null).isEmpty();
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching SD task created status", ex);
        }
        statusMap.put("isSDTaskCreated", isSDTaskCreated);
        return statusMap;
    }

    /**
     * Returns the next default name under the "SDTask" key and the "sdtask-suffix" setting, for
     * the create form to prefill.
     */
    public Map getNextSDTaskName() {
        Map nameMap = new HashMap();
        nameMap.put("defaultSDTaskName", commonService.getNextDefaultName("SDTask", "sdtask-suffix"));
        return nameMap;
    }

    /**
     * Returns a one-entry map that is true when the trimmed name is unused. No task ID is
     * excluded, so every stored task counts against the name.
     */
    public Map checkSDTaskNameAvailability(String sdTaskName) {
        try {
            // A null or all-blank name gets the GENERIC0003 required-field error, naming
            // sdTaskName.
            if (sdTaskName == null || sdTaskName.trim().isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{"sdTaskName"});
            }
            Map availabilityMap = new HashMap();
            availabilityMap.put("isSDTaskNameAvailable", !isSDTaskNameUsed(sdTaskName.trim(), null));
            return availabilityMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while checking SD task name", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * With no task, a new code for a task about to be created; otherwise the task's own code.
     */
    public Map getAuthCodeForSDTask(Long sdTaskID) {
        // Two paths: a fresh random code for a task that does not exist yet, or the AUTH_CODE
        // stored on the given task.
        try {
            Map authCodeMap = new HashMap();
            // nextInt(1000000) gives 0 to 999999, and %06d zero-pads it to six digits, so 4217
            // becomes "004217". The code is only returned here; addOrModifySDTask stores whatever
            // sdTaskAuthCode the client sends back.
            String authCode = sdTaskID == null ? String.format("%06d", new SecureRandom().nextInt(1000000))
                    : (String) getSDTaskDO(getSDTaskCriteria(sdTaskID)).getFirstValue("SDTaskDetails", "AUTH_CODE");
            authCodeMap.put("sdTaskAuthCode", authCode);
            return authCodeMap;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting SD task auth code", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * A null task ID selects the insert path in addOrModifySDTask.
     */
    public Map addSDTask(Map sdTaskMap, User user, Long customerID) {
        return addOrModifySDTask(null, sdTaskMap, user, customerID);
    }

    /**
     * A modified task's media archive is removed: it has to be created again from the task's
     * (possibly new) media.
     */
    public Map modifySDTask(Long sdTaskID, Map sdTaskMap, User user, Long customerID) {
        return addOrModifySDTask(sdTaskID, sdTaskMap, user, customerID);
    }

    /**
     * Order matters: validate, build or load the row, persist it, then write the settings links,
     * which need the task's SD_TASK_ID. The map returned holds a success flag and the task ID.
     */
    private Map addOrModifySDTask(Long sdTaskID, Map sdTaskMap, User user, Long customerID) {
        try {
            // Validation runs before anything is read or written, so a rejected request changes
            // nothing.
            validateSDTaskMap(sdTaskID, sdTaskMap, customerID);
            boolean isModify = sdTaskID != null;
            // On modify the existing row is loaded and edited in place; on add a new row goes into
            // an empty WritableDataObject.
            DataObject sdTaskDO = isModify ? getSDTaskDO(getSDTaskCriteria(sdTaskID)) : new WritableDataObject();
            Row sdTaskRow = isModify ? sdTaskDO.getFirstRow("SDTaskDetails") : new Row("SDTaskDetails");
            sdTaskRow.set("SD_TASK_NAME", sdTaskMap.get("sdTaskName"));
            // Long.valueOf(toString()) accepts a number or a numeric string, so 15 and "15" both
            // work. A non-numeric templateID throws NumberFormatException, which the generic
            // handler turns into a plain WebApplicationException.
            sdTaskRow.set("TEMPLATE_ID", Long.valueOf(sdTaskMap.get("templateID").toString()));
            sdTaskRow.set("PE_MEDIA_ID", Long.valueOf(sdTaskMap.get("mediaId").toString()));
            sdTaskRow.set("AUTH_CODE", sdTaskMap.get("sdTaskAuthCode"));
            sdTaskRow.set("MODIFIED_TIME", System.currentTimeMillis());
            if (isModify) {
                sdTaskDO.updateRow(sdTaskRow);
                // Because the media may have changed, the stored archive no longer matches it and
                // is dropped. Both its record and its zip file go.
                deleteSDMediaArchives(Arrays.asList(sdTaskID));
            } else {
                // Owner and creation fields are set only on insert, so a modify keeps the original
                // creator and creation time.
                sdTaskRow.set("CUSTOMER_ID", customerID);
                sdTaskRow.set("CREATED_BY", user.getName());
                // Copies MODIFIED_TIME, so a new task has equal created and modified times.
                sdTaskRow.set("CREATED_TIME", sdTaskRow.get("MODIFIED_TIME"));
                sdTaskDO.addRow(sdTaskRow);
            }
            // One update call either inserts the new row or writes the changed one.
            SyMUtil.getPersistence().update(sdTaskDO);
            // Runs only after the update, and passes the ID taken from the row that update just
            // wrote.
            setSDTaskComputerSettings(sdTaskRow.get("SD_TASK_ID"), sdTaskMap);
            Map statusMap = new HashMap();
            statusMap.put("sdTaskCreatedStatus", Boolean.TRUE);
            statusMap.put("sdTaskID", sdTaskRow.get("SD_TASK_ID"));
            // The event ID and message key depend on isModify; the task name is the message
            // argument.
            OSDUtil.getInstance().addEvent(isModify ? 10041 : 10040, user, isModify ? "osd.sdtask.MODIFY_SDTASK_EVENT" : "osd.sdtask.CREATE_SDTASK_EVENT", sdTaskMap.get("sdTaskName"));
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding/modifying SD task", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Every field is required; the name must be free among the customer's other tasks and the
     * media must be a USB media that is neither being created nor failed (as the SD media filter
     * lists them).
     */
    private void validateSDTaskMap(Long sdTaskID, Map sdTaskMap, Long customerID) throws Exception {
        // A request without a customer is rejected before any field is looked at.
        if (customerID == null) {
            throw new APIException("CUSTOMER0002");
        }
        // Name and auth code go through commonService.trimValues before the checks, so the checks
        // and the saved row use the same values.
        commonService.trimValues(sdTaskMap, new String[]{"sdTaskName", "sdTaskAuthCode"});
        // Each of the four keys must be non-null and must not turn into an empty string. A value
        // such as 0 passes, because "0" is not empty.
        for (String key : new String[]{"sdTaskName", "templateID", "mediaId", "sdTaskAuthCode"}) {
            if (sdTaskMap.get(key) == null || sdTaskMap.get(key).toString().isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{key});
            }
        }
        // Passing sdTaskID lets a modified task keep its own name without clashing with itself.
        if (isSDTaskNameUsed(sdTaskMap.get("sdTaskName").toString(), sdTaskID)) {
            throw new APIException("OSDSDTASK0001");
        }
        // Anything other than a List, including a missing key, is treated as no settings to check.
        List computerSettingsIDs = sdTaskMap.get("computerSettingsIDs") instanceof List ? (List) sdTaskMap.get("computerSettingsIDs") : new ArrayList();
        // The number of MACToComputerSettings rows found must equal the number of IDs sent. If IDs
        // [5, 7] are sent and only 5 exists, 1 is not 2 and the request fails with
        // OSDCOMPSETTINGS0001.
        if (!computerSettingsIDs.isEmpty() && ComputerSettingsUtil.getInstance().getComputerSettingsDO(computerSettingsIDs).size("MACToComputerSettings") != computerSettingsIDs.size()) {
            throw new APIException("OSDCOMPSETTINGS0001");
        }
        // The media row must match the given ID, have PE_MEDIA_TYPE 2 and have a MEDIA_STATUS
        // other than 1 or 3.
        Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), Long.valueOf(sdTaskMap.get("mediaId").toString()), QueryConstants.EQUAL);
        mediaCriteria = mediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 2L, QueryConstants.EQUAL));
        mediaCriteria = mediaCriteria.and(new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), new Integer[]{1, 3}, QueryConstants.NOT_IN));
        // No matching media row means OSDSDTASK0002. This also covers an ID that does not exist at
        // all.
        if (SyMUtil.getPersistence().get("PEMediaDetails", mediaCriteria).isEmpty()) {
            throw new APIException("OSDSDTASK0002");
        }
    }

    /**
     * The computer settings the task's media carry (optional "computerSettingsIDs"), which must be
     * the customer's; given, they replace the task's earlier ones.
     */
    private void setSDTaskComputerSettings(Object sdTaskID, Map sdTaskMap) throws Exception {
        // Without a List under computerSettingsIDs the existing links are left as they are. An
        // empty list falls through and removes them all.
        if (!(sdTaskMap.get("computerSettingsIDs") instanceof List)) {
            return;
        }
        // Replace rather than merge: sending [4, 9] to a task linked to [4, 6] leaves only [4, 9].
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SDTaskToComputerSettingsRel", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL));
        DataObject settingsDO = new WritableDataObject();
        // Each ID is stored exactly as received; it was only counted in validateSDTaskMap, not
        // converted.
        for (Object computerSettingsID : (List) sdTaskMap.get("computerSettingsIDs")) {
            Row settingsRow = new Row("SDTaskToComputerSettingsRel");
            settingsRow.set("SD_TASK_ID", sdTaskID);
            settingsRow.set("COMPUTER_SETTINGS_ID", computerSettingsID);
            settingsDO.addRow(settingsRow);
        }
        SyMUtil.getPersistence().add(settingsDO);
    }

    /**
     * Public so callers can check a name, optionally excluding one task ID.
     */
    public boolean isSDTaskNameUsed(String sdTaskName, Long sdTaskID) throws Exception {
        // Matches SD_TASK_NAME only; no customer column is part of this criteria.
        Criteria nameCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_NAME"), sdTaskName, QueryConstants.EQUAL, false);
        if (sdTaskID != null) {
            // NOT_EQUAL on the task's own ID excludes its current row from the clash check.
            nameCriteria = nameCriteria.and(new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.NOT_EQUAL));
        }
        // Any matching row means the name is taken.
        return !getSDTaskDO(nameCriteria).isEmpty();
    }

    /**
     * Builds the task's map from one joined query, taking template and media names from the joined
     * rows.
     */
    public Map getSDTaskDetails(Long sdTaskID) {
        try {
            // Template, media and archive are left-joined, so a missing one yields a null name
            // rather than an error.
            DataObject sdTaskDO = getSDTaskCompleteDO(sdTaskID);
            Row sdTaskRow = sdTaskDO.getFirstRow("SDTaskDetails");
            Map sdTaskMap = new HashMap();
            sdTaskMap.put("sdTaskID", sdTaskID);
            sdTaskMap.put("sdTaskName", sdTaskRow.get("SD_TASK_NAME"));
            sdTaskMap.put("templateID", sdTaskRow.get("TEMPLATE_ID"));
            sdTaskMap.put("templateName", sdTaskDO.getFirstValue("DeploymentTemplate", "TEMPLATE_NAME"));
            sdTaskMap.put("mediaId", sdTaskRow.get("PE_MEDIA_ID"));
            sdTaskMap.put("mediaName", sdTaskDO.getFirstValue("PEMediaDetails", "PE_MEDIA_NAME"));
            sdTaskMap.put("sdTaskAuthCode", sdTaskRow.get("AUTH_CODE"));
            sdTaskMap.put("createdBy", sdTaskRow.get("CREATED_BY"));
            sdTaskMap.put("createdTime", sdTaskRow.get("CREATED_TIME"));
            sdTaskMap.put("modifiedTime", sdTaskRow.get("MODIFIED_TIME"));
            // True only when the left join brought back an SDMediaDownloadDetails row for this
            // task.
            sdTaskMap.put("isSDMediaZipCreated", sdTaskDO.containsTable("SDMediaDownloadDetails"));
            return sdTaskMap;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting SD task details", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * A single ID goes through the same bulk path as a list.
     */
    public Map deleteSDTask(Long sdTaskID, User user) {
        return deleteSDTasks(Arrays.asList(sdTaskID), user);
    }

    /**
     * Reads IDs from the request body's sdTaskIDs list.
     */
    public Map deleteSDTask(Map sdTaskMap, User user) {
        // This check runs outside any try, so the GENERIC0003 response is thrown directly.
        if (!(sdTaskMap.get("sdTaskIDs") instanceof List)) {
            throw new WebApplicationException(APIResponse.errorResponse(new APIException("GENERIC0003", null, new String[]{"sdTaskIDs"})));
        }
        List sdTaskIDs = new ArrayList();
        // Each entry is converted via toString, so 3 and "3" both work. A non-numeric entry throws
        // NumberFormatException out of this method unwrapped.
        for (Object sdTaskID : (List) sdTaskMap.get("sdTaskIDs")) {
            sdTaskIDs.add(Long.valueOf(sdTaskID.toString()));
        }
        return deleteSDTasks(sdTaskIDs, user);
    }

    /**
     * The tasks' media archives go with them; the tool downloads recorded for their media stay.
     */
    private Map deleteSDTasks(List sdTaskIDs, User user) {
        try {
            // One IN query loads every requested task. IDs that do not exist are simply absent and
            // are not reported.
            DataObject sdTaskDO = getSDTaskDO(new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskIDs.toArray(), QueryConstants.IN));
            // Names are collected before the rows are removed, because the audit event below needs
            // them.
            List sdTaskNames = DBUtil.getColumnValuesAsList(sdTaskDO.getRows("SDTaskDetails"), "SD_TASK_NAME");
            // Archives are removed for every requested ID, including IDs with no task row.
            deleteSDMediaArchives(sdTaskIDs);
            // A null criteria marks every loaded SDTaskDetails row for deletion; the update call
            // then applies this to the database.
            sdTaskDO.deleteRows("SDTaskDetails", null);
            SyMUtil.getPersistence().update(sdTaskDO);
            Map deleteStatusMap = new HashMap();
            deleteStatusMap.put("sdTaskDeleteStatus", Boolean.TRUE);
            // All deleted names go into one event, comma-joined, such as "lab-a,lab-b".
            OSDUtil.getInstance().addEvent(10042, user, "osd.sdtask.DELETE_SDTASK_EVENT", String.join(",", sdTaskNames));
            return deleteStatusMap;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting SD tasks", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Clears both halves of an archive: the SDMediaDownloadDetails rows and the zip files on disk.
     */
    private void deleteSDMediaArchives(List sdTaskIDs) throws Exception {
        // One IN delete removes the records for all the given tasks.
        SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SDMediaDownloadDetails", "SD_TASK_ID"), sdTaskIDs.toArray(), QueryConstants.IN));
        for (Object sdTaskID : sdTaskIDs) {
            // File.delete returns false without throwing when the file is missing, so a task that
            // never had an archive is harmless here.
            new File(getSDMediaZipPath(sdTaskID)).delete();
        }
    }

    /**
     * Zips the files of the task's media, which must have been created, into the task's archive
     * and records it in SDMediaDownloadDetails; a second call builds the archive again.
     */
    public Map createSDMedia(Long sdTaskID, User user) {
        // Loads the task with its media row so the media status and folder can be checked before
        // zipping.
        try {
            DataObject sdTaskDO = getSDTaskCompleteDO(sdTaskID);
            Row mediaRow = sdTaskDO.getFirstRow("PEMediaDetails");
            // Three cases fail with OSDSDTASK0004: no media row, a status not listed in
            // MEDIA_CREATED_STATUSES, or a temporary media path that is not a directory.
            if (mediaRow == null || !Arrays.asList(MediaServiceConstants.MEDIA_CREATED_STATUSES).contains(mediaRow.get("MEDIA_STATUS"))
                    || !new File(OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaRow)).isDirectory()) {
                throw new APIException("OSDSDTASK0004");
            }
            // The zip always goes to the same per-task path, so a rebuild overwrites the earlier
            // archive's location.
            String zipFilePath = getSDMediaZipPath(sdTaskID);
            // The zip helper takes a JSON array of jobs; here it holds one job object with
            // "source" (the media folder) and "zipFile" (the target path).
            OSDZipUtil.getInstance().createZipFileByExecJar(new JSONArray().put(new JSONObject().put("source", OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(mediaRow)).put("zipFile", zipFilePath)).toString());
            DataObject archiveDO = getSDMediaArchiveDO(sdTaskID);
            // An existing record is reused, so repeated builds keep one row per task instead of
            // adding more.
            Row archiveRow = archiveDO.isEmpty() ? new Row("SDMediaDownloadDetails") : archiveDO.getFirstRow("SDMediaDownloadDetails");
            archiveRow.set("SD_TASK_ID", sdTaskID);
            archiveRow.set("PE_MEDIA_ID", mediaRow.get("PE_MEDIA_ID"));
            // The size is read from disk after zipping; java.io.File.length gives 0 if the file is
            // absent.
            archiveRow.set("FILE_SIZE", new File(zipFilePath).length());
            archiveRow.set("CREATED_BY", user.getName());
            archiveRow.set("CREATED_TIME", System.currentTimeMillis());
            // Whether to insert or update follows from whether a row was found at the lookup
            // above.
            if (archiveDO.isEmpty()) {
                archiveDO.addRow(archiveRow);
            } else {
                archiveDO.updateRow(archiveRow);
            }
            SyMUtil.getPersistence().update(archiveDO);
            Map statusMap = new HashMap();
            statusMap.put("sdMediaZipCreationStatus", Boolean.TRUE);
            // Reports the stored byte count as a display string through OSDUtil.getSizeString.
            statusMap.put("sdMediaZipSize", OSDUtil.getInstance().getSizeString((Long) archiveRow.get("FILE_SIZE"), false));
            OSDUtil.getInstance().addEvent(10043, user, "osd.sdtask.CREATE_SDMEDIA_EVENT", sdTaskDO.getFirstValue("SDTaskDetails", "SD_TASK_NAME"));
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while creating SD media archive", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The archive createSDMedia made; who downloaded it last, and when, is recorded with it.
     */
    public Response downloadSDMedia(Long sdTaskID, User user, HttpServletRequest request) {
        // Checks that the archive exists, records who downloaded it, then returns the zip as an
        // attachment.
        try {
            File zipFile = new File(getSDMediaZipPath(sdTaskID));
            DataObject archiveDO = getSDMediaArchiveDO(sdTaskID);
            // Both the record and the file must exist. A record whose zip was removed from disk
            // still gets OSDSDTASK0005.
            if (archiveDO.isEmpty() || !zipFile.isFile()) {
                throw new APIException("OSDSDTASK0005");
            }
            // The download is recorded before the response is returned, so it is saved even if the
            // transfer later fails.
            archiveDO.set("SDMediaDownloadDetails", "DOWNLOADED_BY", user.getName());
            archiveDO.set("SDMediaDownloadDetails", "DOWNLOADED_TIME", System.currentTimeMillis());
            SyMUtil.getPersistence().update(archiveDO);
            return getFileResponse(zipFile);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while downloading SD media archive", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The deployment tool the server home keeps at OSDeployer/tools/SDDeploymentTool.exe; each
     * download is mapped to the task's media in ToolDownloadToMediaMapping.
     */
    public Response downloadSDTool(Long sdTaskID, User user, HttpServletRequest request) {
        try {
            // The tool path comes from DeploymentUtil.getOSDDataPath under "tools". The task ID
            // plays no part in locating the file.
            File toolFile = new File(DeploymentUtil.getInstance().getOSDDataPath("tools", "SDDeploymentTool.exe"));
            if (!toolFile.isFile()) {
                throw new APIException("OSDSDTASK0006");
            }
            Row toolDownloadRow = new Row("ToolDownloadToMediaMapping");
            // The mapping row stores the media ID read from the task, not the task ID.
            toolDownloadRow.set("PE_MEDIA_ID", getSDTaskDO(getSDTaskCriteria(sdTaskID)).getFirstValue("SDTaskDetails", "PE_MEDIA_ID"));
            toolDownloadRow.set("DOWNLOADED_BY", user.getName());
            toolDownloadRow.set("DOWNLOADED_TIME", System.currentTimeMillis());
            DataObject toolDownloadDO = new WritableDataObject();
            toolDownloadDO.addRow(toolDownloadRow);
            // A new row is added for every download, so repeated downloads pile up as separate
            // records.
            SyMUtil.getPersistence().add(toolDownloadDO);
            return getFileResponse(toolFile);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while downloading SD tool", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The active image of the task's template, with its partitions.
     */
    public Map getSDImageDetails(Long sdTaskID) {
        // Follows task to template to image with inner joins, then left-joins partitions so an
        // image without partitions still comes back.
        try {
            SelectQuery imageQuery = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
            imageQuery.addJoin(new Join("SDTaskDetails", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.INNER_JOIN));
            imageQuery.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.INNER_JOIN));
            imageQuery.addJoin(new Join("ImageDetails", "ImagePartitionDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.LEFT_JOIN));
            // The task criteria combined with ImagingUtil's active-image criteria. A missing
            // template, a missing image or an inactive image all leave the result empty.
            imageQuery.setCriteria(getSDTaskCriteria(sdTaskID).and(ImagingUtil.getInstance().getImageActiveCriteria()));
            // Column(null, "*") selects every column of every joined table, so the image and
            // partition rows are both filled.
            imageQuery.addSelectColumn(new Column(null, "*"));
            DataObject imageDO = SyMUtil.getPersistence().get(imageQuery);
            if (imageDO.isEmpty()) {
                throw new APIException("OSDIMAGE0001");
            }
            // Only one image row is expected, since the task points to a single template and
            // image.
            Row imageRow = imageDO.getFirstRow("ImageDetails");
            Map imageMap = new HashMap();
            imageMap.put(ImagingServiceConstants.IMAGE_ID, imageRow.get("IMAGE_ID"));
            imageMap.put(ImagingServiceConstants.IMAGE_NAME, imageRow.get("IMAGE_NAME"));
            imageMap.put(ImagingServiceConstants.IMAGE_TYPE, imageRow.get("IMAGE_TYPE"));
            imageMap.put(ImagingServiceConstants.OS_NAME, imageRow.get("CAPTURED_OS"));
            imageMap.put(ImagingServiceConstants.IMAGE_SIZE, getSizeString(imageRow.get("IMAGE_SIZE")));
            List partitions = new ArrayList();
            if (imageDO.containsTable("ImagePartitionDetails")) {
                // Ascending by disk, then by partition, so disk 0 partitions 1 and 2 come before
                // disk 1 partition 1.
                imageDO.sortRows("ImagePartitionDetails", new SortColumn[]{new SortColumn("ImagePartitionDetails", "DISK_NUMBER", true), new SortColumn("ImagePartitionDetails", "PARTITION_ID", true)});
                Iterator<Row> partitionIte = imageDO.getRows("ImagePartitionDetails");
                while (partitionIte.hasNext()) {
                    Row partitionRow = partitionIte.next();
                    Map partitionMap = new HashMap();
                    partitionMap.put(ImagingServiceConstants.PARTITION_ID, partitionRow.get("PARTITION_ID"));
                    partitionMap.put(ImagingServiceConstants.PARTITION_NAME, partitionRow.get("PARTITION_NAME"));
                    partitionMap.put(ImagingServiceConstants.PARTITION_LETTER, partitionRow.get("PARTITION_LETTER"));
                    partitionMap.put(ImagingServiceConstants.PARTITION_TYPE, partitionRow.get("PARTITION_TYPE"));
                    // True when the row's PARTITION_TYPE equals
                    // ImagingServiceConstants.OS_PARTITION boxed as an Integer.
                    partitionMap.put(ImagingServiceConstants.IS_OS_PARTITION, Integer.valueOf(ImagingServiceConstants.OS_PARTITION).equals(partitionRow.get("PARTITION_TYPE")));
                    partitionMap.put(ImagingServiceConstants.FILE_SYSTEM, partitionRow.get("FILE_SYSTEM"));
                    // Sizes become display strings; null columns stay null through getSizeString.
                    partitionMap.put(ImagingServiceConstants.TOTAL_SPACE, getSizeString(partitionRow.get("TOTAL_SPACE")));
                    partitionMap.put(ImagingServiceConstants.USED_SPACE, getSizeString(partitionRow.get("USED_SPACE")));
                    partitionMap.put(ImagingServiceConstants.DISK_NUMBER, partitionRow.get("DISK_NUMBER"));
                    partitions.add(partitionMap);
                }
            }
            imageMap.put(ImagingServiceConstants.PARTITIONS, partitions);
            return imageMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting SD image details", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Expects a Long; null passes through as null instead of being formatted.
     */
    private String getSizeString(Object size) {
        return size == null ? null : OSDUtil.getInstance().getSizeString((Long) size, false);
    }

    /**
     * Streams the file as application/octet-stream and names it in Content-Disposition, so a
     * browser saves it as, for example, SDMedia-12.zip.
     */
    private Response getFileResponse(File file) {
        return Response.ok(file, MediaType.APPLICATION_OCTET_STREAM).header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"").build();
    }

    /**
     * One archive per task ID under the "SDMedia" data folder. Task 12 maps to SDMedia-12.zip.
     */
    private String getSDMediaZipPath(Object sdTaskID) {
        return DeploymentUtil.getInstance().getOSDDataPath("SDMedia", "SDMedia-" + sdTaskID + ".zip");
    }

    /**
     * Used by every single-task lookup, so they all match on SD_TASK_ID alone.
     */
    private Criteria getSDTaskCriteria(Long sdTaskID) {
        return new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"), sdTaskID, QueryConstants.EQUAL);
    }

    /**
     * Looks up archive records by SD_TASK_ID, the same key that createSDMedia and
     * deleteSDMediaArchives use.
     */
    private DataObject getSDMediaArchiveDO(Long sdTaskID) throws Exception {
        return DBUtil.getDataObjectFromDB("SDMediaDownloadDetails", "SD_TASK_ID", sdTaskID);
    }

    /**
     * The customer's tasks matching the criteria (all of them when it is null).
     */
    private DataObject getSDTaskDO(Criteria criteria) throws Exception {
        return SyMUtil.getPersistence().get("SDTaskDetails", criteria);
    }

    /**
     * The task with its template, media and media archive (each left out when missing).
     */
    private DataObject getSDTaskCompleteDO(Long sdTaskID) throws Exception {
        // Every join starts from SDTaskDetails, so the task row is returned even when the related
        // rows are missing.
        SelectQuery sdTaskQuery = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
        sdTaskQuery.addJoin(new Join("SDTaskDetails", "DeploymentTemplate", new String[]{"TEMPLATE_ID"}, new String[]{"TEMPLATE_ID"}, Join.LEFT_JOIN));
        sdTaskQuery.addJoin(new Join("SDTaskDetails", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
        // This join is what lets getSDTaskDetails report isSDMediaZipCreated and lets
        // createSDMedia check the media.
        sdTaskQuery.addJoin(new Join("SDTaskDetails", "SDMediaDownloadDetails", new String[]{"SD_TASK_ID"}, new String[]{"SD_TASK_ID"}, Join.LEFT_JOIN));
        sdTaskQuery.setCriteria(getSDTaskCriteria(sdTaskID));
        // Selects all columns so the template name, media name and archive fields are available to
        // callers.
        sdTaskQuery.addSelectColumn(new Column(null, "*"));
        return SyMUtil.getPersistence().get(sdTaskQuery);
    }
}
