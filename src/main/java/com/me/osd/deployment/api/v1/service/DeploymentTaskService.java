package com.me.osd.deployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.MediaServiceConstants;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.core.OSDRemoteOfficeUtil;
import com.me.osd.customizedeployment.core.ComputerSettingsUtil;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.license.core.LicenseUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.stub.AgentStandIn;
import com.me.osd.stub.MulticastServerStandIn;

import java.io.File;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

import static com.me.osd.deployment.api.v1.service.DeploymentServiceConstants.DEPLOYMENT_FAILED_STATUSES;
import static com.me.osd.deployment.api.v1.service.DeploymentServiceConstants.DEPLOYMENT_IN_PROGRESS;
import static com.me.osd.deployment.api.v1.service.DeploymentServiceConstants.DEPLOYMENT_STOPPED;
import static com.me.osd.deployment.api.v1.service.DeploymentTaskServiceConstants.*;

/**
 * Service behind the deployment task endpoints. A task (OSDDeploymentTaskInfo) deploys the image of a template from
 * a media (TaskToPEMediaRel) to its targets (OSDTaskTargetMachines, each a DeployedMachines row known by MAC address
 * or by an OSD resource). Running a task takes a licence per target machine and records one DeploymentDetails row
 * per target; what would reach the machines goes to the agent stand-in, multicast sessions to the multicast server
 * stand-in. Public methods wrap APIException in a WebApplicationException carrying the error response.
 */
public class DeploymentTaskService {

    Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * One OSDCommonService per service object, used for default task names and for trimming body
     * values.
     */
    OSDCommonService commonService = new OSDCommonService();

    private static final String TASK = "OSDDeploymentTaskInfo";
    private static final String TARGETS = "OSDTaskTargetMachines";
    private static final String MEDIA_REL = "TaskToPEMediaRel";
    private static final String DEPLOYMENTS = "DeploymentDetails";
    /**
     * Shared by all instances; auth codes are drawn from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    public Map isDeploymentTaskCreated(String taskType) {
        try {
            // Only tasks not marked TASK_DELETED count; with a type, only tasks of that type, and
            // an invalid type string gives OSDTASK0003 from getTaskType.
            Criteria criteria = getActiveTaskCriteria();
            if (taskType != null) {
                criteria = criteria.and(Column.getColumn(TASK, "TASK_TYPE"), getTaskType(taskType), QueryConstants.EQUAL);
            }
            Map statusMap = new HashMap();
            statusMap.put("isDeploymentTaskCreated", !SyMUtil.getPersistence().get(TASK, criteria).isEmpty());
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching deployment task created status", ex);
            throw new WebApplicationException();
        }
    }

    public Map getNextDeploymentTaskName(String taskType) {
        try {
            Map nameMap = new HashMap();
            // A null or non-live type gives the regular task name; a non-null type string is still
            // validated, so an invalid one gives OSDTASK0003.
            nameMap.put("defaultDeploymentTaskName", getNextTaskName(taskType != null && getTaskType(taskType) == LIVE_TASK));
            return nameMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting next deployment task name", ex);
            throw new WebApplicationException();
        }
    }

    public Map checkDeploymentTaskAvailability(String taskName) {
        try {
            if (taskName == null || taskName.trim().isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{"taskName"});
            }
            Map availabilityMap = new HashMap();
            // The trimmed name is checked against every active task, as no task id is excluded.
            availabilityMap.put("isDeploymentTaskNameAvailable", !isTaskNameUsed(taskName.trim(), null));
            return availabilityMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while checking deployment task name", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Without a task, a new code no active task uses, which a task may then be created with.
     */
    public Map getAuthCodeForTask(Long taskID) {
        try {
            Map authCodeMap = new HashMap();
            // An existing task's code is read from its row; an unknown or deleted id gives
            // OSDTASK0001 from getTaskDO.
            authCodeMap.put("deploymentTaskAuthCode", taskID == null ? getNewAuthCode() : getTaskRow(getTaskDO(taskID)).get("AUTH_CODE"));
            return authCodeMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting deployment task auth code", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The same keys a task is created with, so the details can be sent back to modify it.
     */
    public Map getDeploymentTaskDetails(Long taskID) {
        try {
            DataObject taskDO = getTaskDO(taskID);
            Row taskRow = getTaskRow(taskDO);
            Map taskMap = new HashMap();
            taskMap.put("taskID", taskID);
            taskMap.put("taskName", taskRow.get("TASK_NAME"));
            taskMap.put("taskType", taskRow.get("TASK_TYPE"));
            taskMap.put("templateID", taskRow.get("TEMPLATE_ID"));
            // Only the first media link is read; setTaskDetails deletes the old link before adding
            // a new one.
            taskMap.put("mediaId", taskDO.getFirstValue(MEDIA_REL, "PE_MEDIA_ID"));
            taskMap.put("broadcastType", taskRow.get("BROADCAST_TYPE"));
            taskMap.put("remoteOfficeId", taskRow.get("BRANCH_OFFICE_ID"));
            taskMap.put("authCode", taskRow.get("AUTH_CODE"));
            taskMap.put("createdBy", taskRow.get("CREATED_BY"));
            taskMap.put("creationTime", taskRow.get("CREATION_TIME"));
            taskMap.put("modifiedTime", taskRow.get("MODIFIED_TIME"));
            List targets = new ArrayList();
            List resourceIDs = new ArrayList();
            Iterator<Row> targetRows = taskDO.getRows(TARGETS);
            while (targetRows.hasNext()) {
                Row targetRow = targetRows.next();
                // Resource targets are reported only by resource id, MAC targets as target id and
                // address, matching the "resourceIDs" and "targets" keys setTaskDetails reads;
                // both lists follow the TARGET_MACHINE_ID order getTaskDO sorts by.
                if (targetRow.get("OSD_RESOURCE_ID") != null) {
                    resourceIDs.add(targetRow.get("OSD_RESOURCE_ID"));
                } else {
                    Map targetMap = new HashMap();
                    targetMap.put("targetID", targetRow.get("TARGET_MACHINE_ID"));
                    targetMap.put("macAddress", targetRow.get("MAC_ADDRESS"));
                    targets.add(targetMap);
                }
            }
            taskMap.put("targets", targets);
            taskMap.put("resourceIDs", resourceIDs);
            return taskMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting deployment task details", ex);
            throw new WebApplicationException();
        }
    }

    public Map getDeploymentTaskStatusDetails(Long taskID) {
        try {
            DataObject taskDO = getTaskDO(taskID);
            Row taskRow = getTaskRow(taskDO);
            Map statusMap = new HashMap();
            statusMap.put("deploymentTaskStatus", taskRow.get("TASK_STATUS"));
            statusMap.put("statusUpdatedTime", taskRow.get("STATUS_UPDATED_TIME"));
            statusMap.put("isMulticastTimerRunning", taskRow.get("IS_TIMER_RUNNING"));
            statusMap.put("timeLeft", taskRow.get("TIME_LEFT"));
            // false lists every target, with null deployment fields for a target not yet deployed.
            statusMap.put("targets", getTargetDeployments(taskDO, taskID, false));
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting deployment task status", ex);
            throw new WebApplicationException();
        }
    }

    public List<Map> getAvailableBroadcastTypes() {
        List<Map> broadcastTypes = new ArrayList();
        for (int broadcastType : BROADCAST_TYPES) {
            Map broadcastTypeMap = new HashMap();
            broadcastTypeMap.put("broadcastType", broadcastType);
            // Only UNICAST gets the unicast label; every other broadcast type gets the multicast
            // label.
            broadcastTypeMap.put("broadcastTypeLabel", I18N.getMsg(broadcastType == UNICAST ? "osd.task.broadcast.UNICAST" : "osd.task.broadcast.MULTICAST", new Object[0]));
            broadcastTypes.add(broadcastTypeMap);
        }
        return broadcastTypes;
    }

    /**
     * Runs every target of a task that is not running. A live task may start without targets.
     */
    public Map startTask(Long taskID, User user) {
        try {
            DataObject taskDO = getTaskDO(taskID);
            // Only a not-started or stopped task may start; a running or paused one gives
            // OSDTASK0007.
            Row taskRow = getTaskInStatus(taskDO, TASK_NOT_STARTED, TASK_STOPPED);
            List<Row> targetRows = getRows(taskDO.getRows(TARGETS));
            // Example: a non-live task with no targets gives OSDTASK0011, while a live task with
            // none passes and runTargets returns at once on the empty list.
            if (targetRows.isEmpty() && (Integer) taskRow.get("TASK_TYPE") != LIVE_TASK) {
                throw new APIException("OSDTASK0011");
            }
            // Targets run before the status is saved, so a licence refusal leaves the task in its
            // old status.
            runTargets(taskRow, targetRows, user);
            // A multicast task starts with its wait timer running, and TIME_LEFT is cleared so the
            // multicast message carries no earlier value.
            taskRow.set("IS_TIMER_RUNNING", (Integer) taskRow.get("BROADCAST_TYPE") == MULTICAST);
            taskRow.set("TIME_LEFT", null);
            saveTaskStatus(taskDO, taskRow, TASK_IN_PROGRESS, "start");
            OSDUtil.getInstance().addEvent(TASK_START_EVENT, user, "osd.task.START_TASK_EVENT", taskRow.get("TASK_NAME"));
            return statusMap("deploymentTaskStartedStatus");
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while starting deployment task", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Deployments still in progress are stopped, and their machines give their licence back as the licence rules
     * allow.
     */
    public Map stopTask(Long taskID) {
        try {
            DataObject taskDO = getTaskDO(taskID);
            Row taskRow = getTaskInStatus(taskDO, TASK_IN_PROGRESS, TASK_PAUSED);
            // Only deployments still at DEPLOYMENT_IN_PROGRESS are selected; a stopping or
            // finished deployment of the task is left as it is.
            Criteria inProgressCriteria = new Criteria(Column.getColumn(DEPLOYMENTS, "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL)
                    .and(Column.getColumn(DEPLOYMENTS, "DEPLOYMENT_STATUS"), DEPLOYMENT_IN_PROGRESS, QueryConstants.EQUAL);
            DataObject deploymentsDO = SyMUtil.getPersistence().get(DEPLOYMENTS, inProgressCriteria);
            deploymentsDO.set(DEPLOYMENTS, "DEPLOYMENT_STATUS", DEPLOYMENT_STOPPED);
            List<Row> deploymentRows = getRows(deploymentsDO.getRows(DEPLOYMENTS));
            // Each row is marked with updateRow so the single update below writes all of them.
            for (Row deploymentRow : deploymentRows) {
                deploymentsDO.updateRow(deploymentRow);
            }
            SyMUtil.getPersistence().update(deploymentsDO);
            // Licences are checked only after the stopped status is stored, one machine at a time.
            for (Row deploymentRow : deploymentRows) {
                OSDLicenseUtil.getInstance().checkLicenseRemoval(DEPLOYMENT_STOPPED, (Long) deploymentRow.get("MACHINE_ID"));
            }
            // Every resource target's agent is told to stop, including targets that had no
            // deployment in progress.
            sendToAgents(getRows(taskDO.getRows(TARGETS)), "stop", taskID);
            taskRow.set("IS_TIMER_RUNNING", false);
            // The timer is turned off before saving, so a multicast stop message no longer shows
            // it running.
            saveTaskStatus(taskDO, taskRow, TASK_STOPPED, "stop");
            return statusMap("deploymentTaskStoppedStatus");
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while stopping deployment task", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Ends the wait of a started multicast session for more machines, so it starts sending at once.
     */
    public Map endTimerForMultiCast(Long taskID) {
        try {
            DataObject taskDO = getTaskDO(taskID);
            Row taskRow = getTaskInStatus(taskDO, TASK_IN_PROGRESS, TASK_PAUSED);
            // Only a task whose timer is running can end it; otherwise OSDTASK0008.
            if (!Boolean.TRUE.equals(taskRow.get("IS_TIMER_RUNNING"))) {
                throw new APIException("OSDTASK0008");
            }
            taskRow.set("IS_TIMER_RUNNING", false);
            taskRow.set("TIME_LEFT", 0L);
            // The status stays the same, but saveTaskStatus still refreshes STATUS_UPDATED_TIME
            // and sends "endTimer", with TIME_LEFT 0, to the multicast server for a multicast
            // task.
            saveTaskStatus(taskDO, taskRow, (Integer) taskRow.get("TASK_STATUS"), "endTimer");
            return statusMap("endMultiCastTimer");
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while ending multicast timer", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * timeLeft, when given, is the multicast wait still to run; without it the recorded one is kept.
     */
    public Map pauseTask(Long taskID, Long timeLeft) {
        return pauseOrResumeTask(taskID, timeLeft, TASK_IN_PROGRESS, TASK_PAUSED, "pause", "deploymentTaskPausedStatus");
    }

    public Map resumeTask(Long taskID, Long timeLeft) {
        return pauseOrResumeTask(taskID, timeLeft, TASK_PAUSED, TASK_IN_PROGRESS, "resume", "deploymentTaskResumedStatus");
    }

    /**
     * Example: pausing an in-progress task with timeLeft 120 stores 120, sets the task paused and,
     * for a multicast task, sends "pause" with timeLeft 120. A task not in fromStatus, such as a
     * paused task being paused again, gives OSDTASK0007.
     */
    private Map pauseOrResumeTask(Long taskID, Long timeLeft, int fromStatus, int toStatus, String command, String statusKey) {
        try {
            DataObject taskDO = getTaskDO(taskID);
            Row taskRow = getTaskInStatus(taskDO, fromStatus);
            if (timeLeft != null) {
                taskRow.set("TIME_LEFT", timeLeft);
            }
            saveTaskStatus(taskDO, taskRow, toStatus, command);
            return statusMap(statusKey);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while changing deployment task status to " + toStatus, ex);
            throw new WebApplicationException();
        }
    }

    public Map deleteDeploymentTask(Long taskID, User user) {
        return deleteDeploymentTasks(Arrays.asList(taskID), user, "deploymentTaskDeletedStatus");
    }

    public Map deleteDeploymentTask(Map taskMap, User user) {
        // A null map or a missing "taskIDs" key reaches the null check below and gives GENERIC0003
        // naming the key.
        return deleteDeploymentTasks(taskMap == null ? null : (List) taskMap.get("taskIDs"), user, "deploymentTasksDeletedStatus");
    }

    /**
     * The task rows stay, marked deleted, for the deployments that name them; their targets and media link go.
     */
    private Map deleteDeploymentTasks(List taskIDs, User user, String statusKey) {
        try {
            if (taskIDs == null) {
                throw new APIException("GENERIC0003", null, new String[]{"taskIDs"});
            }
            // Every id must name an active task; one unknown, already deleted or repeated id gives
            // OSDTASK0001 and nothing is changed.
            DataObject tasksDO = getTaskDO(taskIDs.toArray());
            StringJoiner taskNames = new StringJoiner(",");
            for (Row taskRow : getRows(tasksDO.getRows(TASK))) {
                // One running task aborts the whole batch, since the update comes after the loop.
                checkNotRunning(taskRow);
                taskNames.add(taskRow.get("TASK_NAME").toString());
                taskRow.set("COMMITTED", TASK_DELETED);
                tasksDO.updateRow(taskRow);
            }
            tasksDO.deleteRows(TARGETS, null);
            tasksDO.deleteRows(MEDIA_REL, null);
            SyMUtil.getPersistence().update(tasksDO);
            // A single event lists every deleted task name, joined by commas.
            OSDUtil.getInstance().addEvent(TASK_DELETE_EVENT, user, "osd.task.DELETE_TASK_EVENT", taskNames.toString());
            return statusMap(statusKey);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting deployment tasks", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * A live task serves any machine that boots its media with its auth code. With retainTask the task stays and a
     * live copy (no targets, a new name and code) is made; otherwise the task itself becomes the live task.
     */
    public Map moveToLiveTask(Long taskID, Boolean retainTask) {
        try {
            DataObject taskDO = getTaskDO(taskID);
            Row taskRow = getTaskRow(taskDO);
            checkNotRunning(taskRow);
            // A task that is already live gives OSDTASK0007.
            if ((Integer) taskRow.get("TASK_TYPE") == LIVE_TASK) {
                throw new APIException("OSDTASK0007");
            }
            Row liveTaskRow = taskRow;
            if (Boolean.TRUE.equals(retainTask)) {
                // The media id is read before taskDO is replaced, since the new object holds only
                // the rows added below.
                Object mediaID = taskDO.getFirstValue(MEDIA_REL, "PE_MEDIA_ID");
                taskDO = new WritableDataObject();
                liveTaskRow = new Row(TASK);
                for (String column : taskRow.getColumns()) {
                    // DEPLOYMENT_TASK_ID is left out so the copy gets an id of its own; targets
                    // are not copied, as the new object holds only the task and media rows.
                    if (!column.equals("DEPLOYMENT_TASK_ID")) {
                        liveTaskRow.set(column, taskRow.get(column));
                    }
                }
                liveTaskRow.set("TASK_NAME", getNextTaskName(true));
                liveTaskRow.set("AUTH_CODE", getNewAuthCode());
                liveTaskRow.set("TASK_STATUS", TASK_NOT_STARTED);
                liveTaskRow.set("CREATION_TIME", System.currentTimeMillis());
                taskDO.addRow(liveTaskRow);
                Row mediaRow = new Row(MEDIA_REL);
                // The media link takes the id the new task row holds, tying the copy to the
                // original's media.
                mediaRow.set("DEPLOYMENT_TASK_ID", liveTaskRow.get("DEPLOYMENT_TASK_ID"));
                mediaRow.set("PE_MEDIA_ID", mediaID);
                taskDO.addRow(mediaRow);
            } else {
                // Without retainTask the original row is marked for update, and its targets and
                // media link stay as they are.
                taskDO.updateRow(liveTaskRow);
            }
            // Type and modified time are set on whichever row was chosen: the copy with
            // retainTask, else the original.
            liveTaskRow.set("TASK_TYPE", LIVE_TASK);
            liveTaskRow.set("MODIFIED_TIME", System.currentTimeMillis());
            SyMUtil.getPersistence().update(taskDO);
            Map migrationMap = statusMap("deploymentTaskMigrationStatus");
            // The returned taskID is the copy's id with retainTask, else the original task's id.
            migrationMap.put("taskID", liveTaskRow.get("DEPLOYMENT_TASK_ID"));
            return migrationMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while moving deployment task to live task", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Each entry names a target by its "macAddress".
     */
    public Map addDeploymentTaskTarget(Long taskID, List<Map> targetsList) {
        try {
            // A null or empty list is refused before the task is read.
            if (targetsList == null || targetsList.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            DataObject taskDO = getTaskDO(taskID);
            Row taskRow = getTaskRow(taskDO);
            checkNotRunning(taskRow);
            for (Map target : targetsList) {
                // The first bad entry aborts the request: missing macAddress gives GENERIC0003, a
                // bad format OSDTASK0005, a target the task already has OSDTASK0006. Nothing is
                // stored, as the update follows the loop.
                String errorCode = addTarget(taskDO, taskRow, getMacAddress(target.get("macAddress")), null);
                if (errorCode != null) {
                    throw new APIException(errorCode);
                }
            }
            SyMUtil.getPersistence().update(taskDO);
            return statusMap("deploymentTaskTargetAddedStatus");
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding deployment task targets", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * One MAC address per line, in the first column; a first line "macAddress" is a header. Valid lines are added;
     * the others are answered with their line number and why, and an empty map means nothing to report.
     */
    public Map importDeploymentTaskTarget(Long taskID, File taskTargetsCSVFile) {
        try {
            if (taskTargetsCSVFile == null) {
                throw new APIException("GENERIC0003", null, new String[]{"taskTargetsCSVFile"});
            }
            DataObject taskDO = getTaskDO(taskID);
            Row taskRow = getTaskRow(taskDO);
            checkNotRunning(taskRow);
            List<String> lines = Files.readAllLines(taskTargetsCSVFile.toPath());
            // The uploaded file is removed once read, before any line is checked, so it is gone
            // even when lines fail.
            Files.deleteIfExists(taskTargetsCSVFile.toPath());
            List invalidTargets = new ArrayList();
            for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
                // Only the first column is taken and trimmed; the -1 limit keeps empty fields.
                // Example: "aa-bb-cc-dd-ee-ff,PC1" gives "aa-bb-cc-dd-ee-ff", which getMacAddress
                // turns into "AA:BB:CC:DD:EE:FF".
                String macAddress = lines.get(lineIndex).split(",", -1)[0].trim();
                // Blank lines are skipped silently; the header is recognised only on the first
                // line, ignoring case.
                if (macAddress.isEmpty() || (lineIndex == 0 && macAddress.equalsIgnoreCase("macAddress"))) {
                    continue;
                }
                try {
                    String errorCode = addTarget(taskDO, taskRow, getMacAddress(macAddress), null);
                    if (errorCode != null) {
                        // An error code from addTarget is raised as an APIException so the catch
                        // below records it the same way as a format error.
                        throw new APIException(errorCode);
                    }
                } catch (APIException ex) {
                    Map invalidTarget = new HashMap();
                    // lineNumber is 1-based and counts header and blank lines, so it matches the
                    // line in the file.
                    invalidTarget.put("lineNumber", lineIndex + 1);
                    invalidTarget.put("macAddress", macAddress);
                    invalidTarget.put("remarks", ex.getErrorMsg());
                    invalidTargets.add(invalidTarget);
                }
            }
            // The valid lines are stored even when other lines were reported.
            SyMUtil.getPersistence().update(taskDO);
            Map importMap = new HashMap();
            if (!invalidTargets.isEmpty()) {
                importMap.put("deploymentTaskTargetImportStatus", invalidTargets);
            }
            return importMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while importing deployment task targets", ex);
            throw new WebApplicationException();
        }
    }

    public Map deleteDeploymentTaskTarget(Long taskID, Long targetID) {
        return deleteDeploymentTaskTargets(taskID, Arrays.asList(targetID), "deploymentTaskTargetDeletedStatus");
    }

    public Map deleteDeploymentTaskTarget(Long taskID, Map taskTargetMap) {
        return deleteDeploymentTaskTargets(taskID, taskTargetMap == null ? null : (List) taskTargetMap.get("targetIDs"), "deploymentTaskTargetsDeletedStatus");
    }

    private Map deleteDeploymentTaskTargets(Long taskID, List targetIDs, String statusKey) {
        try {
            if (targetIDs == null) {
                throw new APIException("GENERIC0003", null, new String[]{"targetIDs"});
            }
            DataObject taskDO = getTaskDO(taskID);
            checkNotRunning(getTaskRow(taskDO));
            for (Object targetID : targetIDs) {
                // The id is read through toString and looked up only among this task's loaded
                // targets, so an id of another task's target gives OSDTASK0022; any bad id aborts
                // before the update.
                Row targetRow = taskDO.getRow(TARGETS, new Criteria(Column.getColumn(TARGETS, "TARGET_MACHINE_ID"), Long.valueOf(targetID.toString()), QueryConstants.EQUAL));
                if (targetRow == null) {
                    throw new APIException("OSDTASK0022");
                }
                taskDO.deleteRow(targetRow);
            }
            SyMUtil.getPersistence().update(taskDO);
            return statusMap(statusKey);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting deployment task targets", ex);
            throw new WebApplicationException();
        }
    }

    public Map addDeploymentTask(Map deploymentTaskMap, String taskType, User user, Long customerID) {
        try {
            if (taskType == null) {
                throw new APIException("GENERIC0003", null, new String[]{"taskType"});
            }
            // The type is checked before the body; an invalid one gives OSDTASK0003.
            int type = getTaskType(taskType);
            validateTaskMap(deploymentTaskMap, null);
            DataObject taskDO = new WritableDataObject();
            Row taskRow = new Row(TASK);
            taskRow.set("COMMITTED", TASK_COMMITTED);
            taskRow.set("CUSTOMER_ID", customerID);
            taskRow.set("TASK_TYPE", type);
            taskRow.set("TASK_STATUS", TASK_NOT_STARTED);
            taskRow.set("IS_TIMER_RUNNING", false);
            // A given authCode has already been checked by validateTaskMap to be six digits and
            // unused; without one a new code is drawn.
            taskRow.set("AUTH_CODE", deploymentTaskMap.containsKey("authCode") ? deploymentTaskMap.get("authCode").toString() : getNewAuthCode());
            taskRow.set("CREATED_BY", user.getName());
            taskRow.set("CREATION_TIME", System.currentTimeMillis());
            taskDO.addRow(taskRow);
            // The row is added first because setTaskDetails reads its DEPLOYMENT_TASK_ID to link
            // the media and target rows.
            setTaskDetails(taskDO, taskRow, deploymentTaskMap);
            SyMUtil.getPersistence().add(taskDO);
            OSDUtil.getInstance().addEvent(TASK_CREATE_EVENT, user, "osd.task.CREATE_TASK_EVENT", taskRow.get("TASK_NAME"));
            Map createdMap = statusMap("deploymentTaskCreatedStatus");
            // The id is read from the row after the add stores it.
            createdMap.put("taskID", taskRow.get("DEPLOYMENT_TASK_ID"));
            return createdMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while creating deployment task", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The body is validated as on creation; "targets" and "resourceIDs", when present, become the task's targets of
     * that kind. A given taskType changes the task's type.
     */
    public Map modifyDeploymentTask(Long taskID, String taskType, Map deploymentTaskMap, User user) {
        try {
            DataObject taskDO = getTaskDO(taskID);
            Row taskRow = getTaskRow(taskDO);
            checkNotRunning(taskRow);
            // The task's own id is passed so its current name and auth code do not count as taken.
            validateTaskMap(deploymentTaskMap, taskID);
            if (taskType != null) {
                taskRow.set("TASK_TYPE", getTaskType(taskType));
            }
            // Without an "authCode" key the task keeps its current code.
            if (deploymentTaskMap.containsKey("authCode")) {
                taskRow.set("AUTH_CODE", deploymentTaskMap.get("authCode").toString());
            }
            // The row is marked for update before setTaskDetails sets the remaining columns on it.
            taskDO.updateRow(taskRow);
            setTaskDetails(taskDO, taskRow, deploymentTaskMap);
            SyMUtil.getPersistence().update(taskDO);
            OSDUtil.getInstance().addEvent(TASK_MODIFY_EVENT, user, "osd.task.MODIFY_TASK_EVENT", taskRow.get("TASK_NAME"));
            Map modifiedMap = statusMap("deploymentTaskCreatedStatus");
            modifiedMap.put("taskID", taskID);
            return modifiedMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while modifying deployment task", ex);
            throw new WebApplicationException();
        }
    }

    public Map getFailedDeploymentTaskTargets(Long taskID) {
        try {
            Map targetsMap = new HashMap();
            targetsMap.put("deploymentTaskTargetDetails", getTargetDeployments(getTaskDO(taskID), taskID, true));
            return targetsMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting failed deployment task targets", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Deploys again to the failed targets of a running task that are the given resources.
     */
    public Map retryTaskTargets(Long taskID, Map resourceMap, User user) {
        try {
            // resourceIDs must be a non-empty list, else GENERIC0003 naming the key.
            if (resourceMap == null || !(resourceMap.get("resourceIDs") instanceof List) || ((List) resourceMap.get("resourceIDs")).isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{"resourceIDs"});
            }
            DataObject taskDO = getTaskDO(taskID);
            // Only an in-progress task can retry; a paused one gives OSDTASK0007.
            Row taskRow = getTaskInStatus(taskDO, TASK_IN_PROGRESS);
            List resourceIDs = new ArrayList();
            for (Object resourceID : (List) resourceMap.get("resourceIDs")) {
                // Converted to Long so contains below can equal the stored OSD_RESOURCE_ID values;
                // MAC targets, with a null resource id, never match.
                resourceIDs.add(Long.valueOf(resourceID.toString()));
            }
            List<Row> retryTargets = new ArrayList<>();
            for (Object failedTarget : getTargetDeployments(taskDO, taskID, true)) {
                Row targetRow = taskDO.getRow(TARGETS, new Criteria(Column.getColumn(TARGETS, "TARGET_MACHINE_ID"), ((Map) failedTarget).get("targetID"), QueryConstants.EQUAL));
                if (resourceIDs.contains(targetRow.get("OSD_RESOURCE_ID"))) {
                    retryTargets.add(targetRow);
                }
            }
            // Every requested resource must be a failed target of this task. Example: 3 ids with 2
            // matching failed targets give OSDTASK0022 and nothing runs; a repeated id such as [5,
            // 5] counts twice but matches one target, so it fails too.
            if (retryTargets.size() != resourceIDs.size()) {
                throw new APIException("OSDTASK0022");
            }
            // runTargets finds the machines' earlier deployment rows by this task and sets them
            // back to in progress with a new start time.
            runTargets(taskRow, retryTargets, user);
            OSDUtil.getInstance().addEvent(TASK_RETRY_EVENT, user, "osd.task.RETRY_TASK_EVENT", taskRow.get("TASK_NAME"));
            return statusMap("deploymentTaskTargetRetryStatus");
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while retrying deployment task targets", ex);
            throw new WebApplicationException();
        }
    }

    private Criteria getActiveTaskCriteria() {
        return new Criteria(Column.getColumn(TASK, "COMMITTED"), TASK_DELETED, QueryConstants.NOT_EQUAL);
    }

    /**
     * The active tasks with their targets (oldest first) and media link; every id must name one.
     */
    private DataObject getTaskDO(Object... taskIDs) throws Exception {
        List<Long> taskIDList = new ArrayList<>();
        for (Object taskID : taskIDs) {
            // Each id is read through toString, so Integer, Long and numeric strings all work.
            taskIDList.add(Long.valueOf(taskID.toString()));
        }
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable(TASK));
        selectQuery.addJoin(new Join(TASK, TARGETS, new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
        selectQuery.addJoin(new Join(TASK, MEDIA_REL, new String[]{"DEPLOYMENT_TASK_ID"}, new String[]{"DEPLOYMENT_TASK_ID"}, Join.LEFT_JOIN));
        selectQuery.setCriteria(getActiveTaskCriteria().and(Column.getColumn(TASK, "DEPLOYMENT_TASK_ID"), taskIDList.toArray(), QueryConstants.IN));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        DataObject taskDO = SyMUtil.getPersistence().get(selectQuery);
        // The row count must equal the id count: an unknown or deleted id, a repeated id ([4, 4]
        // finds one row for two ids) or an empty list gives OSDTASK0001.
        if (taskIDList.isEmpty() || taskDO.size(TASK) != taskIDList.size()) {
            throw new APIException("OSDTASK0001");
        }
        // Targets are sorted ascending by TARGET_MACHINE_ID, the order every target list and loop
        // in this class follows.
        taskDO.sortRows(TARGETS, new SortColumn[]{new SortColumn(TARGETS, "TARGET_MACHINE_ID", true)});
        return taskDO;
    }

    private Row getTaskRow(DataObject taskDO) throws Exception {
        // With several tasks loaded only the first is returned, so callers use it after loading
        // one id.
        return taskDO.getFirstRow(TASK);
    }

    private Row getTaskInStatus(DataObject taskDO, int... allowedStatuses) throws Exception {
        Row taskRow = getTaskRow(taskDO);
        int taskStatus = (Integer) taskRow.get("TASK_STATUS");
        if (IntStream.of(allowedStatuses).noneMatch(status -> status == taskStatus)) {
            throw new APIException("OSDTASK0007");
        }
        return taskRow;
    }

    private void checkNotRunning(Row taskRow) throws APIException {
        int taskStatus = (Integer) taskRow.get("TASK_STATUS");
        // Running means in progress or paused; not-started and stopped tasks may be changed.
        if (taskStatus == TASK_IN_PROGRESS || taskStatus == TASK_PAUSED) {
            throw new APIException("OSDTASK0010");
        }
    }

    /**
     * Records the new status and its time, and hands the change of a multicast task to the multicast server.
     */
    private void saveTaskStatus(DataObject taskDO, Row taskRow, int taskStatus, String multicastCommand) throws Exception {
        taskRow.set("TASK_STATUS", taskStatus);
        taskRow.set("STATUS_UPDATED_TIME", System.currentTimeMillis());
        taskDO.updateRow(taskRow);
        // The status is stored before the multicast message, so the message is sent only once the
        // update has succeeded.
        SyMUtil.getPersistence().update(taskDO);
        if ((Integer) taskRow.get("BROADCAST_TYPE") == MULTICAST) {
            // The message carries the task id, the command, and the media id with the current
            // TIME_LEFT.
            MulticastServerStandIn.INSTANCE.send("task " + taskRow.get("DEPLOYMENT_TASK_ID"), multicastCommand,
                    "media " + taskDO.getFirstValue(MEDIA_REL, "PE_MEDIA_ID") + ", timeLeft " + taskRow.get("TIME_LEFT"));
        }
    }

    private int getTaskType(String taskType) throws APIException {
        try {
            int type = Integer.parseInt(taskType.trim());
            // The number must be one of DEPLOYMENT_TYPES other than STANDALONE_DEPLOYMENT; the
            // string is trimmed first, so surrounding spaces are accepted.
            if (type != STANDALONE_DEPLOYMENT && IntStream.of(DEPLOYMENT_TYPES).anyMatch(deploymentType -> deploymentType == type)) {
                return type;
            }
        } catch (NumberFormatException ex) {
            // A non-number is logged at INFO and then falls through to the same OSDTASK0003 as an
            // unknown type.
            osdLogger.log(Level.INFO, "Task type {0} is not a number", taskType);
        }
        throw new APIException("OSDTASK0003");
    }

    private String getNextTaskName(boolean isLiveTask) {
        return isLiveTask ? commonService.getNextDefaultName("LiveTask", "live-task-suffix") : commonService.getNextDefaultName("DeploymentTask", "deployment-task-suffix");
    }

    public boolean isTaskNameUsed(String taskName, Long taskID) throws Exception {
        // Deleted tasks are left out, so their names can be used again; a given taskID leaves that
        // task out so it does not clash with itself.
        Criteria criteria = getActiveTaskCriteria().and(Column.getColumn(TASK, "TASK_NAME"), taskName, QueryConstants.EQUAL, false);
        if (taskID != null) {
            criteria = criteria.and(Column.getColumn(TASK, "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.NOT_EQUAL);
        }
        return !SyMUtil.getPersistence().get(TASK, criteria).isEmpty();
    }

    /**
     * Six digits that no active task of any customer uses, as a machine names its task by the code alone.
     */
    private String getNewAuthCode() throws Exception {
        String authCode;
        do {
            // nextInt(1000000) gives 0 to 999999 and %06d pads to six digits, so 4271 becomes
            // "004271"; the loop draws again while the code is taken, querying each time.
            authCode = String.format("%06d", RANDOM.nextInt(1000000));
        } while (isAuthCodeUsed(authCode, null));
        return authCode;
    }

    private boolean isAuthCodeUsed(String authCode, Long taskID) throws Exception {
        String prevFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
        // The earlier setting is saved so the finally block restores it, even when the query
        // throws.
        CustomerInfoThreadLocal.setSkipCustomerFilter("true");
        try {
            Criteria criteria = getActiveTaskCriteria().and(Column.getColumn(TASK, "AUTH_CODE"), authCode, QueryConstants.EQUAL);
            if (taskID != null) {
                criteria = criteria.and(Column.getColumn(TASK, "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.NOT_EQUAL);
            }
            return !SyMUtil.getPersistence().get(TASK, criteria).isEmpty();
        } finally {
            CustomerInfoThreadLocal.setSkipCustomerFilter(prevFilter);
        }
    }

    /**
     * Only the first missing key is reported. Template, media, remote office and resources must be the customer's
     * own and active.
     */
    private void validateTaskMap(Map taskMap, Long taskID) throws Exception {
        if (taskMap == null || taskMap.isEmpty()) {
            throw APIException.noDataAvailable();
        }
        // Keys are checked in this order, and a value that is null or blank after trimming counts
        // as missing.
        for (String key : new String[]{"taskName", "templateID", "mediaId", "broadcastType"}) {
            if (taskMap.get(key) == null || taskMap.get(key).toString().trim().isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{key});
            }
        }
        // The name is trimmed in place, so the check below and setTaskDetails both see the trimmed
        // name.
        commonService.trimValues(taskMap, new String[]{"taskName"});
        if (isTaskNameUsed(taskMap.get("taskName").toString(), taskID)) {
            throw new APIException("OSDTASK0002");
        }
        // A non-numeric broadcastType throws NumberFormatException, which reaches the caller's
        // general catch rather than an APIException.
        int broadcastType = Integer.parseInt(taskMap.get("broadcastType").toString());
        if (IntStream.of(BROADCAST_TYPES).noneMatch(type -> type == broadcastType)) {
            throw new APIException("OSDTASK0004");
        }
        // The code must be exactly six digits and unused by other active tasks of any customer:
        // "012345" passes, "12345" gives OSDTASK0009.
        if (taskMap.containsKey("authCode") && (!taskMap.get("authCode").toString().matches("\\d{6}") || isAuthCodeUsed(taskMap.get("authCode").toString(), taskID))) {
            throw new APIException("OSDTASK0009");
        }
        Criteria templateCriteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), Long.valueOf(taskMap.get("templateID").toString()), QueryConstants.EQUAL);
        if (DeploymentTemplateUtil.getInstance().getActiveDeploymentTemplatesDO(templateCriteria).isEmpty()) {
            throw new APIException("OSDTEMPLATE0002");
        }
        Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), Long.valueOf(taskMap.get("mediaId").toString()), QueryConstants.EQUAL);
        // The media must exist and not be marked for delete, else OSDMEDIA0010.
        if (SyMUtil.getPersistence().get("PEMediaDetails", mediaCriteria.and(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), MediaServiceConstants.MEDIA_MARKED_FOR_DELETE, QueryConstants.NOT_EQUAL)).isEmpty()) {
            throw new APIException("OSDMEDIA0010");
        }
        Object remoteOfficeID = taskMap.get("remoteOfficeId");
        // An absent office or LOCAL_OFFICE needs no lookup; any other id must find remote office
        // details, else OSDCOMMON0015.
        if (remoteOfficeID != null && !OSDConstants.LOCAL_OFFICE.equals(Long.valueOf(remoteOfficeID.toString()))
                && OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetailsDO(Long.valueOf(remoteOfficeID.toString())).isEmpty()) {
            throw new APIException("OSDCOMMON0015");
        }
        List resourceIDs = (List) taskMap.getOrDefault("resourceIDs", new ArrayList());
        // The number of resources found must equal the list size, so an unknown or repeated id
        // gives OSDRESOURCE0001.
        if (!resourceIDs.isEmpty() && SyMUtil.getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN)).size("OSDResource") != resourceIDs.size()) {
            throw new APIException("OSDRESOURCE0001");
        }
    }

    /**
     * Writes the validated body into the task: name, template, broadcast type, office, its media link and, when the
     * body names them, its targets of each kind (MAC address targets, resource targets).
     */
    private void setTaskDetails(DataObject taskDO, Row taskRow, Map taskMap) throws Exception {
        Long taskID = (Long) taskRow.get("DEPLOYMENT_TASK_ID");
        taskRow.set("TASK_NAME", taskMap.get("taskName"));
        taskRow.set("TEMPLATE_ID", Long.valueOf(taskMap.get("templateID").toString()));
        taskRow.set("BROADCAST_TYPE", Integer.valueOf(taskMap.get("broadcastType").toString()));
        // Without remoteOfficeId the task is set to LOCAL_OFFICE.
        taskRow.set("BRANCH_OFFICE_ID", Long.valueOf(taskMap.getOrDefault("remoteOfficeId", OSDConstants.LOCAL_OFFICE).toString()));
        taskRow.set("MODIFIED_TIME", System.currentTimeMillis());
        // The old media link is removed before the new one is added, so the task keeps a single
        // link.
        taskDO.deleteRows(MEDIA_REL, null);
        Row mediaRow = new Row(MEDIA_REL);
        mediaRow.set("DEPLOYMENT_TASK_ID", taskID);
        mediaRow.set("PE_MEDIA_ID", Long.valueOf(taskMap.get("mediaId").toString()));
        taskDO.addRow(mediaRow);
        for (String key : new String[]{"targets", "resourceIDs"}) {
            // A key that is absent or not a list leaves that kind of target untouched; a body with
            // only "targets" keeps the resource targets.
            if (!(taskMap.get(key) instanceof List)) {
                continue;
            }
            boolean isResource = key.equals("resourceIDs");
            List wantedTargets = new ArrayList();
            for (Object target : (List) taskMap.get(key)) {
                // Each MAC entry must be a map with "macAddress"; normalizing here lets the
                // comparison below match the stored form.
                wantedTargets.add(isResource ? Long.valueOf(target.toString()) : getMacAddress(target instanceof Map ? ((Map) target).get("macAddress") : null));
            }
            for (Row targetRow : getRows(taskDO.getRows(TARGETS))) {
                Object value = targetRow.get(isResource ? "OSD_RESOURCE_ID" : "MAC_ADDRESS");
                // Only rows of the kind being processed are looked at, and those not in the wanted
                // list are deleted.
                if ((targetRow.get("OSD_RESOURCE_ID") != null) == isResource && !wantedTargets.contains(value)) {
                    taskDO.deleteRow(targetRow);
                }
            }
            for (Object target : wantedTargets) {
                // Targets the task already has return OSDTASK0006, which is ignored here, so kept
                // targets stay without being added twice.
                addTarget(taskDO, taskRow, isResource ? null : (String) target, isResource ? (Long) target : null);
            }
        }
    }

    private String getMacAddress(Object macAddress) throws APIException {
        if (macAddress == null) {
            throw new APIException("GENERIC0003", null, new String[]{"macAddress"});
        }
        // Trims, uppercases and turns dashes into colons: " aa-bb-cc-dd-ee-ff" becomes
        // "AA:BB:CC:DD:EE:FF", while "AABBCCDDEEFF" fails the pattern and gives OSDTASK0005.
        String normalized = macAddress.toString().trim().toUpperCase(Locale.ROOT).replace('-', ':');
        if (!normalized.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}")) {
            throw new APIException("OSDTASK0005");
        }
        return normalized;
    }

    /**
     * Adds a target known by MAC address or by resource to the task's data object, with a machine row (holding no
     * licence yet) when the customer has no machine by that address or resource. Gives OSDTASK0006, without adding,
     * when the task already has it.
     */
    private String addTarget(DataObject taskDO, Row taskRow, String macAddress, Long resourceID) throws Exception {
        Criteria sameTarget = macAddress != null ? new Criteria(Column.getColumn(TARGETS, "MAC_ADDRESS"), macAddress, QueryConstants.EQUAL)
                : new Criteria(Column.getColumn(TARGETS, "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        // The check runs on the loaded DataObject, which holds rows added earlier in the same
        // request, so an entry repeated within one request is also caught.
        if (taskDO.getRow(TARGETS, sameTarget) != null) {
            return "OSDTASK0006";
        }
        Object customerID = taskRow.get("CUSTOMER_ID");
        // -1 stands for no known machine; the branches below may replace it.
        Long machineID = -1L;
        if (macAddress != null) {
            // The machine is looked up by address within the task's customer.
            machineID = OSDUtil.getInstance().getMachineId(macAddress, (Long) customerID, null);
        } else {
            // For a resource, the machine of any existing target row with that resource, in any
            // task, is reused.
            DataObject resourceTargetDO = SyMUtil.getPersistence().get(TARGETS, sameTarget);
            machineID = resourceTargetDO.isEmpty() ? machineID : (Long) resourceTargetDO.getFirstValue(TARGETS, "MACHINE_ID");
        }
        if (machineID == -1L) {
            Row machineRow = new Row("DeployedMachines");
            machineRow.set("LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);
            machineRow.set("CUSTOMER_ID", customerID);
            taskDO.addRow(machineRow);
            // The new row's id is read back so the MAC and target rows added with it point to the
            // same machine in one save.
            machineID = (Long) machineRow.get("MACHINE_ID");
            if (macAddress != null) {
                Row macRow = new Row("DeployedMACAddresses");
                macRow.set("MACHINE_ID", machineID);
                macRow.set("MAC_ADDRESS", macAddress);
                taskDO.addRow(macRow);
            }
        }
        Row targetRow = new Row(TARGETS);
        targetRow.set("MACHINE_ID", machineID);
        targetRow.set("DEPLOYMENT_TASK_ID", taskRow.get("DEPLOYMENT_TASK_ID"));
        targetRow.set("MAC_ADDRESS", macAddress);
        targetRow.set("OSD_RESOURCE_ID", resourceID);
        taskDO.addRow(targetRow);
        return null;
    }

    /**
     * Each target with its latest deployment by the task, if any; with failedOnly, the targets whose deployment
     * failed.
     */
    private List getTargetDeployments(DataObject taskDO, Long taskID, boolean failedOnly) throws Exception {
        Criteria deploymentCriteria = new Criteria(Column.getColumn(DEPLOYMENTS, "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL)
                .and(DeploymentUtil.getInstance().getActiveDeploymentCriteria());
        DataObject deploymentsDO = SyMUtil.getPersistence().get(DEPLOYMENTS, deploymentCriteria);
        List targets = new ArrayList();
        for (Row targetRow : getRows(taskDO.getRows(TARGETS))) {
            Row deploymentRow = null;
            for (Row row : getRows(deploymentsDO.getRows(DEPLOYMENTS, new Criteria(Column.getColumn(DEPLOYMENTS, "MACHINE_ID"), targetRow.get("MACHINE_ID"), QueryConstants.EQUAL)))) {
                // The highest DEPLOYMENT_ID counts as latest: deployments 10 and 14 for one
                // machine give 14.
                deploymentRow = deploymentRow == null || (Long) row.get("DEPLOYMENT_ID") > (Long) deploymentRow.get("DEPLOYMENT_ID") ? row : deploymentRow;
            }
            // With failedOnly, a target with no deployment or a status not in
            // DEPLOYMENT_FAILED_STATUSES is skipped.
            if (failedOnly && (deploymentRow == null || !Arrays.asList(DEPLOYMENT_FAILED_STATUSES).contains(deploymentRow.get("DEPLOYMENT_STATUS")))) {
                continue;
            }
            Map targetMap = new HashMap();
            targetMap.put("targetID", targetRow.get("TARGET_MACHINE_ID"));
            targetMap.put("macAddress", targetRow.get("MAC_ADDRESS"));
            targetMap.put("resourceID", targetRow.get("OSD_RESOURCE_ID"));
            targetMap.put("deploymentID", deploymentRow == null ? null : deploymentRow.get("DEPLOYMENT_ID"));
            targetMap.put("deploymentStatus", deploymentRow == null ? null : deploymentRow.get("DEPLOYMENT_STATUS"));
            targets.add(targetMap);
        }
        return targets;
    }

    /**
     * Takes a licence for every target machine that does not hold one of the kind the template's image needs (a
     * server licence for a server OS, else a workstation licence), refused past the licence limit; then records
     * each target's deployment as in progress, by the user, and tells the agents of resource targets to deploy.
     */
    private void runTargets(Row taskRow, List<Row> targetRows, User user) throws Exception {
        Long taskID = (Long) taskRow.get("DEPLOYMENT_TASK_ID");
        List machineIDs = DBUtil.getColumnValuesAsList(targetRows.iterator(), "MACHINE_ID");
        // With no targets nothing is read, written or sent.
        if (machineIDs.isEmpty()) {
            return;
        }
        SelectQuery imageQuery = new SelectQueryImpl(Table.getTable("DeploymentTemplate"));
        imageQuery.addJoin(new Join("DeploymentTemplate", "ImageDetails", new String[]{"IMAGE_ID"}, new String[]{"IMAGE_ID"}, Join.LEFT_JOIN));
        imageQuery.setCriteria(new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), taskRow.get("TEMPLATE_ID"), QueryConstants.EQUAL));
        imageQuery.addSelectColumn(Column.getColumn(null, "*"));
        Object capturedOS = SyMUtil.getPersistence().get(imageQuery).getFirstValue("ImageDetails", "CAPTURED_OS");
        // An OS text containing "server" in any case needs a server licence; a missing image or OS
        // needs a workstation licence.
        Integer machineType = capturedOS != null && capturedOS.toString().toLowerCase(Locale.ROOT).contains("server") ? OSDConstants.SERVER_OS_STATUS : OSDConstants.DESKTOP_OS_STATUS;
        Criteria machinesCriteria = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"), machineIDs.toArray(), QueryConstants.IN);
        int licencesNeeded = 0;
        for (Row machineRow : getRows(SyMUtil.getPersistence().get("DeployedMachines", machinesCriteria).getRows("DeployedMachines"))) {
            Object liveStatus = machineRow.get("LIVE_STATUS");
            if (Integer.valueOf(OSDConstants.TARGET_RETIRED_STATUS).equals(liveStatus)) {
                // One retired machine aborts the whole run with OSDLICENSE0008 before anything is
                // written.
                throw new APIException("OSDLICENSE0008");
            }
            // A machine needs a licence unless it is already deployed with the same machine type.
            // Example: for a server image, one new machine, one deployed desktop and one deployed
            // server need 2.
            licencesNeeded += !Integer.valueOf(OSDConstants.TARGET_DEPLOYED_STATUS).equals(liveStatus) || !machineType.equals(machineRow.get("MACHINE_TYPE")) ? 1 : 0;
        }
        // The limit is consulted only when some licence is needed; the error code names the
        // licence kind.
        if (licencesNeeded > 0 && LicenseUtil.getInstance().isLicenseLimitExceeded(machineType, licencesNeeded)) {
            throw new APIException(machineType.equals(OSDConstants.SERVER_OS_STATUS) ? "OSDLICENSE0007" : "OSDLICENSE0006");
        }
        UpdateQuery machineTypeQuery = new UpdateQueryImpl("DeployedMachines");
        machineTypeQuery.setCriteria(machinesCriteria);
        machineTypeQuery.setUpdateColumn("MACHINE_TYPE", machineType);
        SyMUtil.getPersistence().update(machineTypeQuery);
        // Only after the limit check passes are all target machines given the image's type and the
        // deployed licence status.
        OSDLicenseUtil.modifyOSDLicenseStatus(machineIDs, OSDConstants.TARGET_DEPLOYED_STATUS);

        Criteria deploymentCriteria = new Criteria(Column.getColumn(DEPLOYMENTS, "DEPLOYMENT_TASK_ID"), taskID, QueryConstants.EQUAL)
                .and(DeploymentUtil.getInstance().getActiveDeploymentCriteria())
                .and(Column.getColumn(DEPLOYMENTS, "MACHINE_ID"), machineIDs.toArray(), QueryConstants.IN);
        // An active deployment by this task for a machine is reused, as on a retry; otherwise a
        // new row is made below.
        DataObject deploymentsDO = SyMUtil.getPersistence().get(DEPLOYMENTS, deploymentCriteria);
        for (Row targetRow : targetRows) {
            Object machineID = targetRow.get("MACHINE_ID");
            Row deploymentRow = deploymentsDO.getRow(DEPLOYMENTS, new Criteria(Column.getColumn(DEPLOYMENTS, "MACHINE_ID"), machineID, QueryConstants.EQUAL));
            if (deploymentRow == null) {
                deploymentRow = new Row(DEPLOYMENTS);
                deploymentRow.set("MACHINE_ID", machineID);
                deploymentRow.set("DEPLOYMENT_TASK_ID", taskID);
                deploymentRow.set("DEPLOYMENT_TYPE", taskRow.get("TASK_TYPE"));
                deploymentRow.set("IS_REMOVED", 0);
                deploymentRow.set("CUSTOMER_ID", taskRow.get("CUSTOMER_ID"));
                deploymentsDO.addRow(deploymentRow);
            } else {
                deploymentsDO.updateRow(deploymentRow);
            }
            // New and reused rows alike are set in progress with a fresh start time, the task's
            // template and the running user.
            deploymentRow.set("DEPLOYMENT_STATUS", DEPLOYMENT_IN_PROGRESS);
            deploymentRow.set("START_TIME", System.currentTimeMillis());
            deploymentRow.set("TEMPLATE_ID", taskRow.get("TEMPLATE_ID"));
            deploymentRow.set("DEPLOYED_BY", user.getName());
            deploymentRow.set("MACHINE_NAME", getMachineName(targetRow));
        }
        SyMUtil.getPersistence().update(deploymentsDO);
        // Agents are told only after the deployments are stored.
        sendToAgents(targetRows, "deploy", taskID);
    }

    /**
     * A resource target's computer name, else the computer name its machine's settings give, else its MAC address.
     */
    private Object getMachineName(Row targetRow) throws Exception {
        Object computerName = targetRow.get("OSD_RESOURCE_ID") != null
                ? SyMUtil.getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), targetRow.get("OSD_RESOURCE_ID"), QueryConstants.EQUAL)).getFirstValue("OSDResource", "RESOURCE_NAME")
                : ComputerSettingsUtil.getInstance().getComputerSettingsWithMacDO(new Criteria(Column.getColumn("DeployedMACAddresses", "MACHINE_ID"), targetRow.get("MACHINE_ID"), QueryConstants.EQUAL)).getFirstValue("MACToComputerSettings", "COMPUTER_NAME");
        // When no computer name is found, the target's MAC address is used.
        return computerName != null ? computerName : targetRow.get("MAC_ADDRESS");
    }

    private void sendToAgents(List<Row> targetRows, String command, Long taskID) {
        for (Row targetRow : targetRows) {
            if (targetRow.get("OSD_RESOURCE_ID") != null) {
                // Only resource targets are messaged; MAC-only targets get nothing.
                AgentStandIn.INSTANCE.send("resource " + targetRow.get("OSD_RESOURCE_ID"), command, "task " + taskID);
            }
        }
    }

    private List<Row> getRows(Iterator<Row> rows) {
        List<Row> rowList = new ArrayList<>();
        // The iterator is copied into a list so the rows can be walked more than once, and rows
        // can be deleted while the list is walked.
        rows.forEachRemaining(rowList::add);
        return rowList;
    }

    private Map statusMap(String statusKey) {
        Map statusMap = new HashMap();
        statusMap.put(statusKey, Boolean.TRUE);
        return statusMap;
    }
}
