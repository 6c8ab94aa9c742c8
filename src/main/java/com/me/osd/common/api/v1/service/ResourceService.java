/*
 * Manages the computers a customer registers for imaging and user backup, each kept as one
 * OSDResource row that can sit in several typed lists through OSDResourceTypeRel rows. Public
 * methods check their input through getValue, getList, getResourceType and getLevel, read
 * computers through getResourceDO, which joins each computer with its list rows, and write through
 * the shared persistence. Requests to a computer go through sendRequest, which records an
 * in-progress OSDResourceRequest row stamped with a start time before calling the agent. The
 * status methods read back the latest row or the row that matches a given time, and
 * updateResourceTimeout releases rows left in progress. Imaging and backup first create
 * ImageDetails and USMTBackupDetails rows, then send their new ids to the agent.
 */
package com.me.osd.common.api.v1.service;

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
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.OSDRemoteOfficeUtil;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;
import com.me.osd.imaging.api.v1.service.USMTBackupServiceConstants;
import com.me.osd.imaging.core.ImagingUtil;
import com.me.osd.imaging.core.USMTBackupUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.stub.AgentStandIn;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

/**
 * Service behind the resource endpoints: the computers (OSDResource) a customer images or backs up, in the lists of
 * OSDResourceTypeRel, and the requests sent to them. A request is recorded in OSDResourceRequest with its time and
 * handed to the computer's agent; its answer, when one comes, is written to that row, so status reads answer what
 * the row holds.
 */
public class ResourceService {

    /**
     * Only failures that are not an APIException are logged here, at WARNING, and the public
     * methods then throw a WebApplicationException with no body; an APIException becomes an error
     * response carrying its code instead.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Lists computers sorted ascending by name, each as the map getResourceMap builds. With an
     * empty id list and no type or flag, criteria stays null and the query is built without one.
     * resourceIDList must not be null, since isEmpty is called on it.
     */
    public List<Map> getResources(String resourceType, Boolean isComponentInstalled, List resourceIDList) {
        List<Map> resourceList = new ArrayList();
        try {
            Criteria criteria = resourceIDList.isEmpty() ? null : new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceIDList.toArray(), QueryConstants.IN);
            if (resourceType != null) {
                // Each filter is put in front and and-ed with what was built so far. An unknown
                // type throws OSDCOMMON0036 from getResourceType before any read.
                criteria = new Criteria(Column.getColumn("OSDResourceTypeRel", "RESOURCE_TYPE"), getResourceType(resourceType), QueryConstants.EQUAL).and(criteria);
            }
            if (isComponentInstalled != null) {
                criteria = new Criteria(Column.getColumn("OSDResource", "IS_COMPONENT_INSTALLED"), isComponentInstalled, QueryConstants.EQUAL).and(criteria);
            }
            DataObject resourceDO = getResourceDO(criteria);
            resourceDO.sortRows("OSDResource", new SortColumn[]{new SortColumn("OSDResource", "RESOURCE_NAME", true)});
            Iterator<Row> resourceRows = resourceDO.getRows("OSDResource");
            while (resourceRows.hasNext()) {
                resourceList.add(getResourceMap(resourceRows.next()));
            }
            return resourceList;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting resources", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * A computer name or domain given with the id must be the resource's own, whatever its case.
     */
    public Map getResourceDetails(Long resourceID, String computerName, String domainName) {
        try {
            DataObject resourceDO = getResourceDO(new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Row resourceRow = resourceDO.getRow("OSDResource");
            // A missing id and a mismatched name or domain give the same OSDRESOURCE0001. For
            // example, id 5 stored as PC1 passes with computerName pc1 and fails with PC2; a null
            // name or domain skips that check.
            if (resourceRow == null || (computerName != null && !computerName.equalsIgnoreCase((String) resourceRow.get("RESOURCE_NAME")))
                    || (domainName != null && !domainName.equalsIgnoreCase((String) resourceRow.get("DOMAIN_NAME")))) {
                throw new APIException("OSDRESOURCE0001");
            }
            Map resourceMap = getResourceMap(resourceRow);
            // The left join brings every list row of this computer, so resourceTypes holds each
            // type it is in, e.g. [1, 2].
            resourceMap.put("resourceTypes", DBUtil.getColumnValuesAsList(resourceDO.getRows("OSDResourceTypeRel"), "RESOURCE_TYPE"));
            resourceMap.put("addedTime", resourceRow.get("ADDED_TIME"));
            // A null partition id means no partition filter, so every reported partition comes
            // back, in disk order.
            resourceMap.put(ImagingServiceConstants.DISK_INFO, getPartitions(resourceID, null));
            return resourceMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting resource details", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * An unknown id gives OSDRESOURCE0001 from getResourceRow, which becomes an error response.
     */
    public Map getResourceStatus(Long resourceID) {
        try {
            return getResourceStatus(getResourceRow(resourceID));
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting resource status", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The status of each computer named in "resources" (computer name and domain); one not added answers only
     * isResourceAdded false.
     */
    public List getResourceStatus(Map resourceList) {
        List statusList = new ArrayList();
        try {
            // Each entry must carry a non-blank computerName and domainName, or the whole call
            // fails with GENERIC0003 naming the key. Each entry costs one query.
            for (Object resource : getList(resourceList, "resources")) {
                Row resourceRow = getResourceDO(getNameCriteria(getValue((Map) resource, "computerName"), getValue((Map) resource, "domainName"))).getRow("OSDResource");
                // An unmatched entry is echoed back as a copy of what was sent, so the answer
                // keeps the caller's keys. A matched one already has isResourceAdded true from
                // getResourceStatus, which putIfAbsent leaves alone.
                Map statusMap = resourceRow != null ? getResourceStatus(resourceRow) : new HashMap((Map) resource);
                statusMap.putIfAbsent("isResourceAdded", Boolean.FALSE);
                statusList.add(statusMap);
            }
            return statusList;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting resources status", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Goes through addResourceRow, so the same defaults and checks as the bulk paths apply; here a
     * refusal fails the call instead of being listed.
     */
    public Map addResource(Map resourceMap, Long customerID) {
        try {
            if (resourceMap == null || resourceMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            Map responseMap = new HashMap();
            responseMap.put("resourceID", addResourceRow(resourceMap, customerID));
            responseMap.put("resourceAddedStatus", Boolean.TRUE);
            return responseMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding resource", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Every valid entry of "resources" is added; the others come back in invalidResources with their error.
     */
    public Map addResources(Map resourceList, Long customerID) {
        try {
            List resourceIDs = new ArrayList();
            // addResourceList collects the ids of added entries into resourceIDs. For example, 3
            // entries with one inactive domain give 2 ids, resourcesAddedStatus false, and one
            // invalid entry.
            List invalidResources = addResourceList(getList(resourceList, "resources"), resourceIDs, customerID);
            Map responseMap = new HashMap();
            responseMap.put("resourceIDs", resourceIDs);
            responseMap.put("resourcesAddedStatus", invalidResources.isEmpty());
            if (!invalidResources.isEmpty()) {
                responseMap.put("invalidResources", invalidResources);
            }
            return responseMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding resources", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The file's first line is its header; each other line is "computer name,domain". Valid rows are added; the
     * answer names only the rows that were not, so it is empty when there is nothing to report.
     */
    public Map importResource(File resourceCSVFile, String resourceType, Long remoteOfficeID, Long customerID) {
        try {
            if (resourceCSVFile == null) {
                throw new APIException("GENERIC0003", null, new String[]{"addResourceCSVFile"});
            }
            // The whole file is read at once, and every data row takes the type and office given
            // with the request.
            List<String> lines = Files.readAllLines(resourceCSVFile.toPath());
            List resources = new ArrayList();
            // Starting at index 1 skips the header. Blank lines are skipped but still counted, so
            // rowNumber is the line's place in the file: index 1 is reported as row 2.
            for (int lineIndex = 1; lineIndex < lines.size(); lineIndex++) {
                if (lines.get(lineIndex).isBlank()) {
                    continue;
                }
                // The limit -1 keeps trailing empty fields. 'PC1,' gives ['PC1', ''], whose empty
                // domain is later refused with GENERIC0003; 'PC1' gives one field and a null
                // domain, refused the same way; fields after the second are ignored.
                String[] values = lines.get(lineIndex).split(",", -1);
                Map resource = new HashMap();
                resource.put("rowNumber", lineIndex + 1);
                resource.put("computerName", values[0].trim());
                resource.put("domainName", values.length > 1 ? values[1].trim() : null);
                resource.put("resourceType", resourceType);
                resource.put("remoteOfficeID", remoteOfficeID);
                resources.add(resource);
            }
            // The new ids are not reported here, so a throwaway list collects them.
            List invalidResources = addResourceList(resources, new ArrayList(), customerID);
            Map responseMap = new HashMap();
            if (!invalidResources.isEmpty()) {
                responseMap.put("invalidResources", invalidResources);
            }
            return responseMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while importing resources", ex);
            throw new WebApplicationException();
        }
    }

    public Map updateResourceDetails(Long resourceID, Map resourceMap) {
        try {
            if (resourceMap == null || resourceMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            DataObject resourceDO = SyMUtil.getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL));
            Row resourceRow = resourceDO.getRow("OSDResource");
            // A key left out keeps the stored value, but a key sent blank is refused by getValue
            // with GENERIC0003. For example, sending only domainName keeps RESOURCE_NAME as
            // stored.
            String computerName = resourceMap.containsKey("computerName") ? getValue(resourceMap, "computerName") : (String) resourceRow.get("RESOURCE_NAME");
            String domainName = resourceMap.containsKey("domainName") ? getValue(resourceMap, "domainName") : (String) resourceRow.get("DOMAIN_NAME");
            // The resulting domain is checked even when unchanged, so it must still be an active
            // domain for any update to pass.
            validateDomain(domainName);
            // Leaving out this computer's own id lets a request that resends its current name and
            // domain pass. A pair held by another computer gives OSDRESOURCE0002.
            Criteria otherResourceCriteria = new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.NOT_EQUAL);
            if (!SyMUtil.getPersistence().get("OSDResource", getNameCriteria(computerName, domainName).and(otherResourceCriteria)).isEmpty()) {
                throw new APIException("OSDRESOURCE0002");
            }
            resourceRow.set("RESOURCE_NAME", computerName);
            resourceRow.set("DOMAIN_NAME", domainName);
            resourceDO.updateRow(resourceRow);
            // Only name and domain change; lists, office and the component flag keep their stored
            // values.
            SyMUtil.getPersistence().update(resourceDO);
            Map responseMap = new HashMap();
            responseMap.put("resourceUpdatedStatus", Boolean.TRUE);
            return responseMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating resource", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The state is the kind of request whose answer did not come in time: its pending requests are marked timed
     * out, so that the request may be sent again.
     */
    public Map updateResourceTimeout(Long resourceID, String state) {
        try {
            // Only kinds listed in RESOURCE_REQUEST_TYPES are accepted, checked before any write;
            // a null state gives the same OSDRESOURCE0006.
            if (state == null || !Arrays.asList(ImagingServiceConstants.RESOURCE_REQUEST_TYPES).contains(state)) {
                throw new APIException("OSDRESOURCE0006");
            }
            UpdateQuery timeoutQuery = new UpdateQueryImpl("OSDResourceRequest");
            // Requests of this kind whose status is no longer in progress keep that status.
            timeoutQuery.setUpdateColumn("STATUS", ImagingServiceConstants.REQUEST_TIMED_OUT);
            timeoutQuery.setCriteria(getPendingRequestCriteria(resourceID, state));
            Map responseMap = new HashMap();
            // The update count decides the answer, so no pending request gives false rather than
            // an error.
            responseMap.put("resourceTimeout", SyMUtil.getPersistence().update(timeoutQuery) > 0);
            return responseMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while updating resource timeout", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * One id takes the same bulk path as a list.
     */
    public Map removeResource(Long resourceID, String resourceType) {
        return removeResources(Arrays.asList(resourceID), resourceType);
    }

    /**
     * Only the APIException from getList reaches this catch, since removeResources already turns
     * its own failures into WebApplicationException.
     */
    public Map removeResource(Map resourceMap) {
        try {
            return removeResources(getList(resourceMap, "resourceIDs"), resourceMap.get("resourceType"));
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        }
    }

    /**
     * With a type the computers leave that list only; a computer left in no list is removed with its requests and
     * disk information, unless an image of it is made or in progress, or a user backup of it is in progress.
     */
    private Map removeResources(List resourceIDs, Object resourceType) {
        try {
            // Reading through getResourceDO brings each computer with its list rows, so both kinds
            // of row change in one DataObject.
            DataObject resourceDO = getResourceDO(new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
            // With a type, only list rows of that type are removed. An unknown type throws
            // OSDCOMMON0036 before any change.
            resourceDO.deleteRows("OSDResourceTypeRel", resourceType == null ? null : new Criteria(Column.getColumn("OSDResourceTypeRel", "RESOURCE_TYPE"), getResourceType(resourceType), QueryConstants.EQUAL));
            List unlistedIDs = new ArrayList();
            Iterator<Row> resourceRows = resourceDO.getRows("OSDResource");
            while (resourceRows.hasNext()) {
                Row resourceRow = resourceRows.next();
                // A computer with no list row left is collected and marked for deletion. For
                // example, one in lists 1 and 2 that leaves list 1 keeps its row, while one only
                // in list 1 loses it.
                if (resourceDO.getRow("OSDResourceTypeRel", resourceRow) == null) {
                    unlistedIDs.add(resourceRow.get("OSD_RESOURCE_ID"));
                    resourceDO.deleteRow(resourceRow);
                }
            }
            // Only computers about to be deleted are checked. An image counts when its status is
            // in IMAGE_CREATION_SUCCESS_INPROGRESS; a backup counts while not started or in
            // progress among the active backup versions.
            Criteria imageInProgress = new Criteria(Column.getColumn("ImageDetails", "OSD_RESOURCE_ID"), unlistedIDs, QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_STATUS"), ImagingServiceConstants.IMAGE_CREATION_SUCCESS_INPROGRESS, QueryConstants.IN));
            Criteria backupInProgress = new Criteria(Column.getColumn("USMTBackupDetails", "OSD_RESOURCE_ID"), unlistedIDs, QueryConstants.IN)
                    .and(new Criteria(Column.getColumn("USMTBackupDetails", "BACKUP_STATUS"), new int[]{USMTBackupServiceConstants.BACKUP_NOT_STARTED, USMTBackupServiceConstants.BACKUP_IN_PROGRESS}, QueryConstants.IN));
            // This check runs before any write, so OSDRESOURCE0008 leaves every list and computer
            // row as it was.
            if (!SyMUtil.getPersistence().get("ImageDetails", imageInProgress).isEmpty() || !USMTBackupUtil.getInstance().getActiveBackupVersionDO(backupInProgress).isEmpty()) {
                throw new APIException("OSDRESOURCE0008");
            }
            // One update applies both list-row and computer-row deletions. Request and partition
            // rows are deleted after, by id, because getResourceDO does not read those tables.
            SyMUtil.getPersistence().update(resourceDO);
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("OSDResourceRequest", "OSD_RESOURCE_ID"), unlistedIDs, QueryConstants.IN));
            SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("OSDResourcePartition", "OSD_RESOURCE_ID"), unlistedIDs, QueryConstants.IN));
            Map responseMap = new HashMap();
            responseMap.put("resourceRemovedStatus", Boolean.TRUE);
            return responseMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while removing resources", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The component is copied by the server itself, or through the agent when isCopyRequestSentToDCAgent is true.
     */
    public Map copyImageCreatorComponent(Long resourceID, Map resourceMap, User user, Long customerID) {
        // The flag is read by its text, so true in any case, given as a Boolean or a string,
        // selects agentCopy. A missing key, null or any other text such as 'yes' selects copy, and
        // getComponentCopyStatus must be asked for the same kind.
        boolean isThroughAgent = resourceMap != null && Boolean.parseBoolean(String.valueOf(resourceMap.get("isCopyRequestSentToDCAgent")));
        return sendRequest(resourceID, isThroughAgent ? "agentCopy" : "copy", "componentCopiedStatus", resourceMap, user);
    }

    /**
     * A null flag reads the copy kind. No time is passed, so the latest request of that kind
     * answers.
     */
    public Map getComponentCopyStatus(Long resourceID, Boolean isThroughDCAgent) {
        return getRequestStatus(resourceID, Boolean.TRUE.equals(isThroughDCAgent) ? "agentCopy" : "copy", null, "componentCopiedStatus");
    }

    public Map validateImageCreatorComponent(Long resourceID, Map resourceMap, User user) {
        return sendRequest(resourceID, "validate", "componentValidationStatus", resourceMap, user);
    }

    public Map getComponentValidateStatus(Long resourceID, Long initiatedTime) {
        return getRequestStatus(resourceID, "validate", initiatedTime, "componentValidationStatus");
    }

    public Map installOrUninstallImageCreatorComponent(Long resourceID, boolean isInstall, Map resourceMap, User user) {
        // Install and uninstall are separate kinds, so one of each may be pending at once, and
        // each has its own status method.
        return sendRequest(resourceID, isInstall ? "install" : "uninstall", isInstall ? "componentInstallationStatus" : "componentUninstallationStatus", resourceMap, user);
    }

    public Map getComponentInstallationStatus(Long resourceID, Long initiatedTime) {
        return getRequestStatus(resourceID, "install", initiatedTime, "componentInstallationStatus");
    }

    public Map getComponentUninstallationStatus(Long resourceID, Long initiatedTime) {
        return getRequestStatus(resourceID, "uninstall", initiatedTime, "componentUninstallationStatus");
    }

    /**
     * Sent with no user, so no event is logged and INITIATED_BY stays null.
     */
    public Map initiateDiskInfoRequest(Long resourceID) {
        return sendRequest(resourceID, "diskInfo", "diskInfoStatus", null, null);
    }

    /**
     * The partitions the computer reported come with a succeeded request.
     */
    public Map getDiskInfoStatus(Long resourceID, Long initiatedTime) {
        Map statusMap = getRequestStatus(resourceID, "diskInfo", initiatedTime, "diskInfoStatus");
        // Partitions are added only when the status equals REQUEST_SUCCESS; any other status
        // answers alone.
        if (statusMap.get("diskInfoStatus").equals(ImagingServiceConstants.REQUEST_SUCCESS)) {
            try {
                statusMap.put(ImagingServiceConstants.DISK_INFO, getPartitions(resourceID, null));
            } catch (Exception ex) {
                osdLogger.log(Level.WARNING, "Exception occurred while getting disk information", ex);
                throw new WebApplicationException();
            }
        }
        return statusMap;
    }

    /**
     * shrinkMap must name a partitionID of this computer. Because the kind starts with 'shrink',
     * sendRequest checks the partition but not a target size.
     */
    public Map sendShrinkAvailabilityRequest(Long resourceID, Map shrinkMap) {
        return sendRequest(resourceID, "shrinkAvailability", "shrinkAvailabilityStatus", shrinkMap, null);
    }

    /**
     * No time is taken, so the latest shrinkAvailability request answers, with its partition's
     * reported fields merged in.
     */
    public Map getShrinkAvailabilityStatus(Long resourceID) {
        return getRequestStatus(resourceID, "shrinkAvailability", null, "shrinkAvailabilityStatus");
    }

    /**
     * shrinkMap must carry partitionID and sizeAfterShrunk, and the size must lie strictly between
     * the partition's used space and its total.
     */
    public Map sendShrinkRequest(Long resourceID, Map shrinkMap) {
        return sendRequest(resourceID, "shrink", "shrinkStatus", shrinkMap, null);
    }

    public Map getShrinkStatus(Long resourceID) {
        return getRequestStatus(resourceID, "shrink", null, "shrinkStatus");
    }

    /**
     * Creates the online image of the computer into the repository, not started until its agent starts it.
     */
    public Map startImaging(Long resourceID, Map imageResourceMap, User user, Long customerID) {
        try {
            if (imageResourceMap == null || imageResourceMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            // Both values are required, so a blank name or repository gives GENERIC0003. A
            // repository id that is not a number fails as a general error.
            String imageName = getValue(imageResourceMap, ImagingServiceConstants.IMAGE_NAME);
            Long repositoryID = Long.parseLong(getValue(imageResourceMap, "repositoryID"));
            // The checks stop at the first failure. A name longer than IMAGE_NAME_MAX_LENGTH gives
            // OSDIMAGE0002, a name that IMAGE_NAME_DISALLOWED_CHARS does not match as a whole
            // gives OSDIMAGE0003, and a name already taken gives OSDIMAGE0004.
            if (imageName.length() > ImagingServiceConstants.IMAGE_NAME_MAX_LENGTH) {
                throw new APIException("OSDIMAGE0002");
            } else if (!imageName.matches(ImagingServiceConstants.IMAGE_NAME_DISALLOWED_CHARS)) {
                throw new APIException("OSDIMAGE0003");
            } else if (!ImagingUtil.getInstance().isImageNameAvailable(imageName)) {
                throw new APIException("OSDIMAGE0004");
            }
            // Missing levels take the medium defaults, and a level outside its allowed set gives
            // OSDIMAGE0005.
            int compressionLevel = getLevel(imageResourceMap.get(ImagingServiceConstants.COMPRESSION_LEVEL), ImagingServiceConstants.MEDIUM_COMPRESSION_LEVEL, ImagingServiceConstants.AVAILABLE_COMPRESSION_LEVELS);
            int memoryUsage = getLevel(imageResourceMap.get(ImagingServiceConstants.MEMORY_USAGE), ImagingServiceConstants.MEDIUM_MEMORY_USAGE, ImagingServiceConstants.AVAILABLE_MEMORY_USAGE);
            Row resourceRow = getResourceRow(resourceID);
            // Only a computer whose component flag is exactly true may be imaged; false or null
            // gives OSDRESOURCE0004. This is checked after the name and levels.
            if (!Boolean.TRUE.equals(resourceRow.get("IS_COMPONENT_INSTALLED"))) {
                throw new APIException("OSDRESOURCE0004");
            }
            Row imageRow = new Row("ImageDetails");
            imageRow.set("IMAGE_NAME", imageName);
            imageRow.set("IMAGE_TYPE", ImagingServiceConstants.ONLINE_IMAGE);
            imageRow.set("IMAGE_STATUS", ImagingServiceConstants.IMAGE_NOT_STARTED);
            imageRow.set("STATUS", ImagingServiceConstants.ACTIVE_IMAGE);
            imageRow.set("OSD_RESOURCE_ID", resourceID);
            imageRow.set("SHARE_REPOSITORY_ID", repositoryID);
            imageRow.set("COMPRESSION_LEVEL", compressionLevel);
            imageRow.set("MEMORY_USAGE", memoryUsage);
            imageRow.set("CREATED_BY", user.getName());
            imageRow.set("CREATED_TIME", System.currentTimeMillis());
            imageRow.set("CUSTOMER_ID", customerID);
            DataObject imageDO = new WritableDataObject();
            imageDO.addRow(imageRow);
            // IMAGE_ID is read from the row only after the add, and it goes both to the agent and
            // back to the caller.
            SyMUtil.getPersistence().add(imageDO);
            Map imageMap = new HashMap();
            imageMap.put(ImagingServiceConstants.IMAGE_ID, imageRow.get("IMAGE_ID"));
            imageMap.put(ImagingServiceConstants.IMAGE_NAME, imageName);
            imageMap.put("repositoryID", repositoryID);
            imageMap.put(ImagingServiceConstants.COMPRESSION_LEVEL, compressionLevel);
            imageMap.put(ImagingServiceConstants.MEMORY_USAGE, memoryUsage);
            // The agent is addressed as domain\name, e.g. CORP\PC1, and receives the image id,
            // name, repository and levels.
            AgentStandIn.INSTANCE.send(getTarget(resourceRow), "image", imageMap);
            // The event detail joins image name and target with '@@@', e.g. Win10@@@CORP\PC1.
            OSDUtil.getInstance().addEvent(10102, user, "osd.image.CREATE_IMAGE_EVENT", imageName + "@@@" + getTarget(resourceRow));
            Map responseMap = new HashMap();
            responseMap.put("imageCreationStatus", Boolean.TRUE);
            responseMap.put(ImagingServiceConstants.IMAGE_ID, imageRow.get("IMAGE_ID"));
            return responseMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while starting imaging", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * One backup per computer into the repository; it becomes the computer's active backup version.
     */
    public Map startUserBackup(Map backupUserMap, User user, Long customerID) {
        try {
            List resourceIDs = getList(backupUserMap, "resourceIDs");
            Long repositoryID = Long.parseLong(getValue(backupUserMap, "repositoryID"));
            // Active backups of the chosen computers are read first and marked inactive in the
            // same DataObject that takes the new rows. One update therefore both retires the old
            // backups and adds the new ones.
            DataObject backupDO = USMTBackupUtil.getInstance().getActiveBackupVersionDO(new Criteria(Column.getColumn("USMTBackupDetails", "OSD_RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
            Iterator<Row> olderBackupRows = backupDO.getRows("USMTBackupDetails");
            while (olderBackupRows.hasNext()) {
                Row olderBackupRow = olderBackupRows.next();
                olderBackupRow.set("IS_ACTIVE", Boolean.FALSE);
                backupDO.updateRow(olderBackupRow);
            }
            DataObject resourceDO = getResourceDO(new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceIDs.toArray(), QueryConstants.IN));
            List<Row> backupRows = new ArrayList();
            List<String> targets = new ArrayList();
            // Only ids that match a computer get a backup row, each not started and active.
            // targets and backupRows are filled in the same order, so index i pairs a row with its
            // computer.
            Iterator<Row> resourceRows = resourceDO.getRows("OSDResource");
            while (resourceRows.hasNext()) {
                Row resourceRow = resourceRows.next();
                targets.add(getTarget(resourceRow));
                Row backupRow = new Row("USMTBackupDetails");
                backupRow.set("OSD_RESOURCE_ID", resourceRow.get("OSD_RESOURCE_ID"));
                backupRow.set("SHARE_REPOSITORY_ID", repositoryID);
                backupRow.set("BACKUP_STATUS", USMTBackupServiceConstants.BACKUP_NOT_STARTED);
                backupRow.set("IS_ACTIVE", Boolean.TRUE);
                backupRow.set("CREATED_BY", user.getName());
                backupRow.set("CREATED_TIME", System.currentTimeMillis());
                backupRow.set("CUSTOMER_ID", customerID);
                backupDO.addRow(backupRow);
                backupRows.add(backupRow);
            }
            SyMUtil.getPersistence().update(backupDO);
            List backupIDs = new ArrayList();
            // Ids are read only after the update, so each agent message carries its backup's id.
            // For example, two computers give two sends and two backupIDs.
            for (int index = 0; index < backupRows.size(); index++) {
                Map backupMap = new HashMap();
                backupMap.put("backupID", backupRows.get(index).get("USMT_BACKUP_ID"));
                backupMap.put("repositoryID", repositoryID);
                AgentStandIn.INSTANCE.send(targets.get(index), "backupUsers", backupMap);
                backupIDs.add(backupRows.get(index).get("USMT_BACKUP_ID"));
            }
            // All targets go into one event, comma-joined, e.g. CORP\PC1,CORP\PC2.
            OSDUtil.getInstance().addEvent(10103, user, "osd.usmt.BACKUP_USERS_EVENT", String.join(",", targets));
            Map responseMap = new HashMap();
            responseMap.put("backupCreationStatus", Boolean.TRUE);
            responseMap.put("backupIDs", backupIDs);
            return responseMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while starting user backup", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Adds each entry, collecting the new ids; an entry that is refused is returned with its error instead.
     */
    private List addResourceList(List resources, List resourceIDs, Long customerID) throws Exception {
        // Only APIException refusals are caught per entry; any other failure stops the loop and
        // propagates, and entries already added stay. A refused entry is copied before errorCode
        // and errorMsg are added, so the caller's map is not changed.
        List invalidResources = new ArrayList();
        for (Object resource : resources) {
            try {
                resourceIDs.add(addResourceRow((Map) resource, customerID));
            } catch (APIException ex) {
                Map invalidResource = new HashMap((Map) resource);
                invalidResource.put("errorCode", ex.getErrorCode());
                invalidResource.put("errorMsg", ex.getErrorMsg());
                invalidResources.add(invalidResource);
            }
        }
        return invalidResources;
    }

    /**
     * A computer already added to another list gets the new list only, keeping its id.
     */
    private Long addResourceRow(Map resourceMap, Long customerID) throws Exception {
        String computerName = getValue(resourceMap, "computerName");
        String domainName = getValue(resourceMap, "domainName");
        // A missing type defaults to IMAGING_RESOURCE and a missing office to LOCAL_OFFICE. The
        // office id is parsed from its text, so 7 and '7' both work.
        int resourceType = getResourceType(resourceMap.get("resourceType") == null ? OSDConstants.IMAGING_RESOURCE : resourceMap.get("resourceType"));
        Long remoteOfficeID = resourceMap.get("remoteOfficeID") == null ? OSDConstants.LOCAL_OFFICE : Long.valueOf(resourceMap.get("remoteOfficeID").toString());
        // The local office is never looked up; any other office must exist, or OSDCOMMON0015 is
        // thrown before the domain check.
        if (!remoteOfficeID.equals(OSDConstants.LOCAL_OFFICE) && OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetailsDO(remoteOfficeID).isEmpty()) {
            throw new APIException("OSDCOMMON0015");
        }
        validateDomain(domainName);
        // Name and domain find an existing computer, and the left join also brings its list rows
        // for the duplicate check.
        DataObject resourceDO = getResourceDO(getNameCriteria(computerName, domainName));
        Row resourceRow = resourceDO.getRow("OSDResource");
        // A new computer starts with the component not installed. An existing one keeps its office
        // and flags even when the request names another office.
        if (resourceRow == null) {
            resourceRow = new Row("OSDResource");
            resourceRow.set("RESOURCE_NAME", computerName);
            resourceRow.set("DOMAIN_NAME", domainName);
            resourceRow.set("BRANCH_OFFICE_ID", remoteOfficeID);
            resourceRow.set("IS_COMPONENT_INSTALLED", Boolean.FALSE);
            resourceRow.set("ADDED_TIME", System.currentTimeMillis());
            resourceRow.set("CUSTOMER_ID", customerID);
            resourceDO.addRow(resourceRow);
        } else if (resourceDO.getRow("OSDResourceTypeRel", new Criteria(Column.getColumn("OSDResourceTypeRel", "RESOURCE_TYPE"), resourceType, QueryConstants.EQUAL)) != null) {
            // Being in this list already is the only refusal for a known computer. For example, a
            // computer in list 1 that is added to list 2 gets a second list row.
            throw new APIException("OSDRESOURCE0002");
        }
        Row typeRow = new Row("OSDResourceTypeRel");
        typeRow.set("OSD_RESOURCE_ID", resourceRow.get("OSD_RESOURCE_ID"));
        typeRow.set("RESOURCE_TYPE", resourceType);
        resourceDO.addRow(typeRow);
        // One update writes the list row and, when new, the computer row. The returned id is read
        // from the row after that update.
        SyMUtil.getPersistence().update(resourceDO);
        return (Long) resourceRow.get("OSD_RESOURCE_ID");
    }

    /**
     * The domain must name a Resource of DOMAIN_RESOURCE_TYPE that is not inactive, or
     * OSDCOMMON0002 is thrown.
     */
    private void validateDomain(String domainName) throws Exception {
        Criteria domainCriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), OSDConstants.DOMAIN_RESOURCE_TYPE, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("Resource", "IS_INACTIVE"), Boolean.FALSE, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("Resource", "NAME"), domainName, QueryConstants.EQUAL, false));
        if (SyMUtil.getPersistence().get("Resource", domainCriteria).isEmpty()) {
            throw new APIException("OSDCOMMON0002");
        }
    }

    /**
     * Records the request with its time and hands it to the computer's agent; one of a kind may wait at a time, and
     * a request a user sends goes to the event log.
     * A partition named in the details must be the computer's, and a shrink must leave it between its used space
     * and its size.
     */
    private Map sendRequest(Long resourceID, String requestType, String statusKey, Map details, User user) {
        try {
            Row resourceRow = getResourceRow(resourceID);
            // The computer is looked up first, so an unknown id gives OSDRESOURCE0001 before the
            // pending check can give OSDRESOURCE0003.
            if (!SyMUtil.getPersistence().get("OSDResourceRequest", getPendingRequestCriteria(resourceID, requestType)).isEmpty()) {
                throw new APIException("OSDRESOURCE0003");
            }
            Row requestRow = new Row("OSDResourceRequest");
            // Both 'shrink' and 'shrinkAvailability' start with 'shrink', so both need a partition
            // of this computer, or OSDRESOURCE0005 is thrown. Only 'shrink' also needs a size.
            if (requestType.startsWith("shrink")) {
                Long partitionID = Long.parseLong(getValue(details, ImagingServiceConstants.PARTITION_ID));
                List<Map> partitions = getPartitions(resourceID, partitionID);
                if (partitions.isEmpty()) {
                    throw new APIException("OSDRESOURCE0005");
                }
                if (requestType.equals("shrink")) {
                    Long sizeAfterShrunk = Long.parseLong(getValue(details, ImagingServiceConstants.SIZE_AFTER_SHRUNK));
                    // The size must lie strictly between used and total space. For example, with
                    // 40 used and 100 total, 41 to 99 pass, while 40 or 100 give OSDRESOURCE0007.
                    if (sizeAfterShrunk <= (Long) partitions.get(0).get(ImagingServiceConstants.USED_SPACE) || sizeAfterShrunk >= (Long) partitions.get(0).get(ImagingServiceConstants.TOTAL_SPACE)) {
                        throw new APIException("OSDRESOURCE0007");
                    }
                    requestRow.set("REQUESTED_SIZE", sizeAfterShrunk);
                }
                requestRow.set("PARTITION_ID", partitionID);
            }
            // The same time is stored on the row, sent to the agent and returned, so a later
            // status query can name this exact request by it.
            Long initiatedTime = System.currentTimeMillis();
            requestRow.set("OSD_RESOURCE_ID", resourceID);
            requestRow.set("REQUEST_TYPE", requestType);
            requestRow.set("STATUS", ImagingServiceConstants.REQUEST_IN_PROGRESS);
            requestRow.set("INITIATED_BY", user == null ? null : user.getName());
            requestRow.set("INITIATED_TIME", initiatedTime);
            DataObject requestDO = new WritableDataObject();
            requestDO.addRow(requestRow);
            // The row is written before the agent call, so this in-progress row is what refuses a
            // second request of the kind.
            SyMUtil.getPersistence().add(requestDO);
            // initiatedTime goes into a copy of the details, not into the caller's map; null
            // details become an empty map.
            Map handedDetails = details == null ? new HashMap() : new HashMap(details);
            handedDetails.put("initiatedTime", initiatedTime);
            AgentStandIn.INSTANCE.send(getTarget(resourceRow), requestType, handedDetails);
            if (user != null) {
                OSDUtil.getInstance().addEvent(10101, user, "osd.resource.REQUEST_EVENT", requestType + "@@@" + getTarget(resourceRow));
            }
            Map statusMap = new HashMap();
            statusMap.put(statusKey, ImagingServiceConstants.REQUEST_IN_PROGRESS);
            statusMap.put("initiatedTime", initiatedTime);
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while sending " + requestType + " request", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The request of that kind sent at initiatedTime, or the latest one when no time is given. A request naming a
     * partition answers with that partition as the computer reported it.
     */
    private Map getRequestStatus(Long resourceID, String requestType, Long initiatedTime, String statusKey) {
        try {
            // With a time, only the request started at that time matches. Without one, every
            // request of the kind matches and the newest wins.
            Criteria requestCriteria = getRequestCriteria(resourceID).and(new Criteria(Column.getColumn("OSDResourceRequest", "REQUEST_TYPE"), requestType, QueryConstants.EQUAL));
            if (initiatedTime != null) {
                requestCriteria = requestCriteria.and(new Criteria(Column.getColumn("OSDResourceRequest", "INITIATED_TIME"), initiatedTime, QueryConstants.EQUAL));
            }
            Row requestRow = getLatestRequestRow(requestCriteria);
            Map statusMap = new HashMap();
            // No matching row answers REQUEST_NOT_SENT, with no time, remarks or partition.
            statusMap.put(statusKey, requestRow == null ? ImagingServiceConstants.REQUEST_NOT_SENT : requestRow.get("STATUS"));
            if (requestRow != null) {
                statusMap.put("initiatedTime", requestRow.get("INITIATED_TIME"));
                if (requestRow.get("REMARKS") != null) {
                    statusMap.put("remarks", requestRow.get("REMARKS"));
                }
                if (requestRow.get("PARTITION_ID") != null) {
                    // The partition's fields are merged into the status map itself, not nested
                    // under a key.
                    getPartitions(resourceID, (Long) requestRow.get("PARTITION_ID")).forEach(statusMap::putAll);
                }
            }
            return statusMap;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting " + requestType + " status", ex);
            throw new WebApplicationException();
        }
    }

    private Criteria getRequestCriteria(Long resourceID) {
        return new Criteria(Column.getColumn("OSDResourceRequest", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
    }

    /**
     * A request is pending only while its STATUS is REQUEST_IN_PROGRESS; any other status frees
     * the kind for a new request.
     */
    private Criteria getPendingRequestCriteria(Long resourceID, String requestType) {
        return getRequestCriteria(resourceID).and(new Criteria(Column.getColumn("OSDResourceRequest", "REQUEST_TYPE"), requestType, QueryConstants.EQUAL))
                .and(new Criteria(Column.getColumn("OSDResourceRequest", "STATUS"), ImagingServiceConstants.REQUEST_IN_PROGRESS, QueryConstants.EQUAL));
    }

    /**
     * Sorting by REQUEST_ID descending puts the highest id first; the result is null when nothing
     * matches.
     */
    private Row getLatestRequestRow(Criteria requestCriteria) throws Exception {
        DataObject requestDO = SyMUtil.getPersistence().get("OSDResourceRequest", requestCriteria);
        requestDO.sortRows("OSDResourceRequest", new SortColumn[]{new SortColumn("OSDResourceRequest", "REQUEST_ID", false)});
        return requestDO.getFirstRow("OSDResourceRequest");
    }

    /**
     * The computer and its latest request: resourceState is the kind of request, resourceStatus its status.
     */
    private Map getResourceStatus(Row resourceRow) throws Exception {
        // isResourceAdded is always true here. State, status and time appear only when the
        // computer has a request of any kind.
        Map statusMap = getResourceMap(resourceRow);
        statusMap.put("isResourceAdded", Boolean.TRUE);
        Row requestRow = getLatestRequestRow(getRequestCriteria((Long) resourceRow.get("OSD_RESOURCE_ID")));
        if (requestRow != null) {
            statusMap.put("resourceState", requestRow.get("REQUEST_TYPE"));
            statusMap.put("resourceStatus", requestRow.get("STATUS"));
            statusMap.put("initiatedTime", requestRow.get("INITIATED_TIME"));
        }
        return statusMap;
    }

    /**
     * Column names become API keys, e.g. BRANCH_OFFICE_ID becomes remoteOfficeID and RESOURCE_NAME
     * becomes computerName. Listings, details and status answers all use this map.
     */
    private Map getResourceMap(Row resourceRow) {
        Map resourceMap = new HashMap();
        resourceMap.put("resourceID", resourceRow.get("OSD_RESOURCE_ID"));
        resourceMap.put("computerName", resourceRow.get("RESOURCE_NAME"));
        resourceMap.put("domainName", resourceRow.get("DOMAIN_NAME"));
        resourceMap.put("remoteOfficeID", resourceRow.get("BRANCH_OFFICE_ID"));
        resourceMap.put("isComponentInstalled", resourceRow.get("IS_COMPONENT_INSTALLED"));
        return resourceMap;
    }

    /**
     * The computer's partitions as its agent reported them, or the one partition asked for, in disk order.
     */
    private List<Map> getPartitions(Long resourceID, Long partitionID) throws Exception {
        Criteria partitionCriteria = new Criteria(Column.getColumn("OSDResourcePartition", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL);
        if (partitionID != null) {
            partitionCriteria = partitionCriteria.and(new Criteria(Column.getColumn("OSDResourcePartition", "PARTITION_ID"), partitionID, QueryConstants.EQUAL));
        }
        DataObject partitionDO = SyMUtil.getPersistence().get("OSDResourcePartition", partitionCriteria);
        // Sorted ascending by disk, then by partition number, e.g. disk 0 partition 2 comes before
        // disk 1 partition 1.
        partitionDO.sortRows("OSDResourcePartition", new SortColumn[]{new SortColumn("OSDResourcePartition", "DISK_NUMBER", true), new SortColumn("OSDResourcePartition", "PARTITION_NUMBER", true)});
        List<Map> partitions = new ArrayList();
        Iterator<Row> partitionRows = partitionDO.getRows("OSDResourcePartition");
        while (partitionRows.hasNext()) {
            Row partitionRow = partitionRows.next();
            Map partition = new HashMap();
            partition.put(ImagingServiceConstants.PARTITION_ID, partitionRow.get("PARTITION_ID"));
            partition.put(ImagingServiceConstants.DISK_NUMBER, partitionRow.get("DISK_NUMBER"));
            partition.put(ImagingServiceConstants.PARTITION_NUMBER, partitionRow.get("PARTITION_NUMBER"));
            partition.put(ImagingServiceConstants.PARTITION_NAME, partitionRow.get("PARTITION_NAME"));
            partition.put(ImagingServiceConstants.PARTITION_LETTER, partitionRow.get("PARTITION_LETTER"));
            partition.put(ImagingServiceConstants.PARTITION_TYPE, partitionRow.get("PARTITION_TYPE"));
            // isOSPartition is true only when PARTITION_TYPE equals OS_PARTITION as an Integer, so
            // a null type gives false.
            partition.put(ImagingServiceConstants.IS_OS_PARTITION, Integer.valueOf(ImagingServiceConstants.OS_PARTITION).equals(partitionRow.get("PARTITION_TYPE")));
            partition.put(ImagingServiceConstants.FILE_SYSTEM, partitionRow.get("FILE_SYSTEM"));
            partition.put(ImagingServiceConstants.TOTAL_SPACE, partitionRow.get("TOTAL_SPACE"));
            partition.put(ImagingServiceConstants.USED_SPACE, partitionRow.get("USED_SPACE"));
            partition.put(ImagingServiceConstants.IS_ENCRYPTED, partitionRow.get("IS_ENCRYPTED"));
            partition.put(ImagingServiceConstants.IS_PARTITION_SHRUNK, partitionRow.get("IS_PARTITION_SHRUNK"));
            partition.put(ImagingServiceConstants.SIZE_AFTER_SHRUNK, partitionRow.get("SIZE_AFTER_SHRUNK"));
            partitions.add(partition);
        }
        return partitions;
    }

    /**
     * The computers with their lists; the customer filter keeps them to the current customer.
     */
    private DataObject getResourceDO(Criteria criteria) throws Exception {
        SelectQuery resourceQuery = new SelectQueryImpl(Table.getTable("OSDResource"));
        // The left join keeps a computer that has no list row, so lookups by id or name still find
        // it.
        resourceQuery.addJoin(new Join("OSDResource", "OSDResourceTypeRel", new String[]{"OSD_RESOURCE_ID"}, new String[]{"OSD_RESOURCE_ID"}, Join.LEFT_JOIN));
        resourceQuery.setCriteria(criteria);
        resourceQuery.addSelectColumn(Column.getColumn(null, "*"));
        return SyMUtil.getPersistence().get(resourceQuery);
    }

    /**
     * Reads the computer row alone, without its lists; an unknown id gives OSDRESOURCE0001.
     */
    private Row getResourceRow(Long resourceID) throws Exception {
        Row resourceRow = SyMUtil.getPersistence().get("OSDResource", new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), resourceID, QueryConstants.EQUAL)).getRow("OSDResource");
        if (resourceRow == null) {
            throw new APIException("OSDRESOURCE0001");
        }
        return resourceRow;
    }

    /**
     * Name and domain must both match. Adding, renaming and status by name use this to find a
     * computer.
     */
    private Criteria getNameCriteria(String computerName, String domainName) {
        return new Criteria(Column.getColumn("OSDResource", "RESOURCE_NAME"), computerName, QueryConstants.EQUAL, false)
                .and(new Criteria(Column.getColumn("OSDResource", "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false));
    }

    /**
     * The agent address: domain CORP and name PC1 give CORP\PC1.
     */
    private String getTarget(Row resourceRow) {
        return resourceRow.get("DOMAIN_NAME") + "\\" + resourceRow.get("RESOURCE_NAME");
    }

    /**
     * Accepts an Integer or its text, e.g. 2 or '2', if it is in RESOURCE_TYPES. Text that is not
     * a number is logged at INFO, and both failures give OSDCOMMON0036; the input must not be
     * null.
     */
    private int getResourceType(Object resourceType) throws APIException {
        try {
            int type = Integer.parseInt(resourceType.toString());
            if (IntStream.of(OSDConstants.RESOURCE_TYPES).anyMatch(x -> x == type)) {
                return type;
            }
        } catch (NumberFormatException ex) {
            osdLogger.log(Level.INFO, "Resource type {0} is not a number", resourceType);
        }
        throw new APIException("OSDCOMMON0036");
    }

    /**
     * A null level takes the default, which must itself be in the allowed set. Any value outside
     * the set gives OSDIMAGE0005.
     */
    private int getLevel(Object level, int defaultLevel, int[] availableLevels) throws APIException {
        int value = level == null ? defaultLevel : Integer.parseInt(level.toString());
        if (IntStream.of(availableLevels).noneMatch(x -> x == value)) {
            throw new APIException("OSDIMAGE0005");
        }
        return value;
    }

    /**
     * Returns the trimmed text of the value, so '  PC1 ' gives 'PC1'. A null map, a missing key or
     * blank text such as '   ' gives GENERIC0003 naming the key.
     */
    private String getValue(Map map, String key) throws APIException {
        Object value = map == null ? null : map.get(key);
        if (value == null || value.toString().trim().isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[]{key});
        }
        return value.toString().trim();
    }

    /**
     * A null or empty map gives the no-data error; a value that is not a List, or an empty List,
     * gives GENERIC0003 naming the key. The entries themselves are not checked here.
     */
    private List getList(Map map, String key) throws APIException {
        if (map == null || map.isEmpty()) {
            throw APIException.noDataAvailable();
        } else if (!(map.get(key) instanceof List) || ((List) map.get(key)).isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[]{key});
        }
        return (List) map.get(key);
    }
}
