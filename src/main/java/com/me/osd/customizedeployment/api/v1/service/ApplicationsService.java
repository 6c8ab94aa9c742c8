/*
 * Provides the OSD application-package operations: listing, details, name checks, add or modify,
 * delete, and replication to remote offices, with results returned as Hashtables and Maps of named
 * values. Public entry points turn APIException into WebApplicationException carrying an error
 * response. Add and modify first run validateApplicationsMap, then addOrModifyApplicationDetails
 * builds an OSDPackage DataObject with OSDPackageSourceURL file rows, then
 * copyFilesToApplicationsLocation moves uploaded files into the package folder, and only after
 * that is the DataObject persisted. Folder paths come from getHTTPBaseDirectory plus
 * getOSDUploadDirRelative, where a customer ID of -1 marks an application shared with all
 * customers. Event-log entries are written after adds, modifies, deletes and replication changes.
 */
package com.me.osd.customizedeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.eventlog.DCEventLogUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessAPI;
import com.me.devicemanagement.framework.server.fileaccess.UploadedFile;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.devicemanagement.framework.webclient.common.FileUploadUtil;
import com.me.devicemanagement.framework.webclient.common.SYMClientUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.common.api.v1.service.OSDRemoteOfficeService;
import com.me.osd.common.core.OSDRemoteOfficeUtil;
import com.me.osd.customizedeployment.core.ApplicationsUtil;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.server.admin.OSDPackage;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.OSDPackageUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

import javax.ws.rs.WebApplicationException;

import org.json.JSONObject;

/**
 * Holds no per-request state in its fields, only the logger and helper services. Each method
 * builds its own DataObjects and result maps, so separate calls share nothing through the
 * instance.
 */
public class ApplicationsService {

    /**
     * All warnings and info messages of this service go to the shared "OSDLogger" logger.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");
    /**
     * Used for default-name generation and for trimming map values before an application is saved.
     */
    OSDCommonService commonService = new OSDCommonService();
    OSDRemoteOfficeService osdRemoteOfficeService = new OSDRemoteOfficeService();

    /**
     * Framework file-table helper. Every file lookup, path update and delete goes through it,
     * scoped by customer and by the module name from getModuleName.
     */
    private FileAccess fileAccess = new FileAccess();

    /**
     * Any lookup failure is logged and reported as false, so callers always receive the
     * "isApplicationsAdded" key.
     */
    public Hashtable isApplicationsAdded() {
        Hashtable hashtable = new Hashtable();
        Boolean isApplicationsAdded = Boolean.FALSE;
        try {
            DataObject applicationsDO = ApplicationsUtil.getInstance().getActiveApplicationsDO(null);
            // A null DataObject and an empty one are both reported as "no applications added".
            isApplicationsAdded = applicationsDO != null ? !applicationsDO.isEmpty() : Boolean.FALSE;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while fetching Applications added status", ex);
        }
        hashtable.put("isApplicationsAdded", isApplicationsAdded);
        return hashtable;
    }

    public Hashtable getNextApplicationName() {
        Hashtable hashtable = new Hashtable();
        // Delegates to the common service with the "Application" prefix and the
        // "application-suffix" key, returning the next free default name under
        // "defaultApplicationName".
        hashtable.put("defaultApplicationName", commonService.getNextDefaultName("Application", "application-suffix"));
        return hashtable;
    }

    /**
     * The same module name scopes the framework file records. The storage-quota check in
     * checkStorageAvailable passes the identical literal.
     */
    private String getModuleName() {
        return "OSD_Applications";
    }

    /**
     * Validates the inputs, then maps the 0/1/2 result of isApplicationNameAvailable onto two
     * boolean flags. Any non-API failure becomes a bare WebApplicationException with no error
     * body.
     */
    public Hashtable checkApplicationNameAvailability(Long customerID, String applicationName) {
        try {
            if (customerID == null) {
                throw new APIException("CUSTOMER0002");
            } else if (applicationName == null || applicationName.isEmpty()) {
                throw new APIException("GENERIC0003", null, new String[]{"applicationsName"});
            }
            // Both flags start in their "free" state, so result 0 (available) needs no case of its
            // own.
            Hashtable outputHash = new Hashtable();
            outputHash.put("isApplicationNameAvailable", Boolean.TRUE);
            outputHash.put("isApplicationNameUsedByAnotherCustomer", Boolean.FALSE);
            // The name is trimmed before the lookup, so "  App1 " is checked as "App1".
            switch (isApplicationNameAvailable(customerID, applicationName.trim())) {
                case 1:
                    outputHash.put("isApplicationNameAvailable", Boolean.FALSE);
                    break;
                case 2:
                    outputHash.put("isApplicationNameUsedByAnotherCustomer", Boolean.TRUE);
                    break;
            }
            return outputHash;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            throw new WebApplicationException();
        }
    }

    /**
     * Returns every active application of the current scope as ID, name and type, ordered by
     * package name.
     */
    public List<Hashtable> getApplicationsList() {
        List<Hashtable> applicationsList = new ArrayList();
        try {
            // A null criteria asks the helper for all active applications. Unlike the details
            // lookup, a null result here would fail and end in the generic
            // WebApplicationException.
            DataObject applicationsDO = ApplicationsUtil.getInstance().getActiveApplicationsDO(null);
            SortColumn sortCol = new SortColumn("OSDPackage", "PACKAGE_NAME", true);
            applicationsDO.sortRows("OSDPackage", new SortColumn[]{sortCol});//sorting Package in alphabet order
            Iterator<Row> applicationsItr = applicationsDO.getRows("OSDPackage");
            while (applicationsItr.hasNext()) {
                Row applicationsRow = applicationsItr.next();
                Hashtable applicationsHash = new Hashtable();
                applicationsHash.put("applicationsID", applicationsRow.get("PACKAGE_ID"));
                applicationsHash.put("applicationsName", applicationsRow.get("PACKAGE_NAME"));
                applicationsHash.put("applicationsType", applicationsRow.get("PACKAGE_TYPE"));
                applicationsList.add(applicationsHash);
            }
            return applicationsList;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Applications list from db", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Builds the detail view for one active application: package columns, total size, whether any
     * deployment template uses it, and a per-file list with each file's size on disk.
     */
    public Map getApplicationDetails(Long applicationID) {
        Map applicationsMap = new HashMap();
        try {
            DataObject applicationsDO = ApplicationsUtil.getInstance().getActiveApplicationCompleteDO(applicationID);
            if (applicationsDO == null || applicationsDO.isEmpty()) {
                throw new APIException("OSDAPPLICATIONS0001");
            }
            String packagePath = (String) applicationsDO.getFirstValue("OSDPackage", "PACKAGE_PATH");
            // The package folder is the HTTP base directory joined with the stored relative
            // PACKAGE_PATH, such as base + separator + "5/osduploads/App1".
            String applicationsFolderName = getHTTPBaseDirectory() + File.separator + packagePath;
            applicationsMap.put("applicationsName", applicationsDO.getFirstValue("OSDPackage", "PACKAGE_NAME"));
            // DESCRIPTION and RETURN_CODE keys are only added when the column is non-null, so
            // clients must treat them as optional.
            if (applicationsDO.getFirstValue("OSDPackage", "DESCRIPTION") != null) {
                applicationsMap.put("applicationsDescription", applicationsDO.getFirstValue("OSDPackage", "DESCRIPTION"));
            }
            applicationsMap.put("applicationsType", applicationsDO.getFirstValue("OSDPackage", "PACKAGE_TYPE"));
            applicationsMap.put("applicationsCommand", applicationsDO.getFirstValue("OSDPackage", "INSTALL_CMD"));
            applicationsMap.put("applicationsTimeOut", applicationsDO.getFirstValue("OSDPackage", "TIMEOUT"));
            // MODIFIED_TIME is stored as epoch milliseconds and is formatted to a display string
            // here.
            applicationsMap.put("applicationsModifiedTime", OSDUtil.getInstance().getDateString((Long) applicationsDO.getFirstValue("OSDPackage", "MODIFIED_TIME")));
            // The total size is computed from the package's file names inside that folder, not
            // from the stored FILE_SIZE column.
            applicationsMap.put("applicationsSize", ApplicationsUtil.getInstance().getApplicationsSize(applicationsFolderName, OSDPackageUtil.getInstance().getPackageFileNames(applicationID)));
            // True when the complete DataObject carries any DeploymentTemplate row for this
            // package.
            applicationsMap.put("applicationsMapped", applicationsDO.containsTable("DeploymentTemplate"));

            if (applicationsDO.getFirstValue("OSDPackage", "RETURN_CODE") != null) {
                applicationsMap.put("applicationsReturnCode", applicationsDO.getFirstValue("OSDPackage", "RETURN_CODE"));
            }

            List applicationFiles = new ArrayList();
            Iterator<Row> applicationFilesIte = applicationsDO.getRows("OSDPackageSourceURL");
            // The stored URL uses the platform separator, and String.split takes a regex. On
            // Windows the backslash must be escaped to "\\\\" in Java source; elsewhere "/" is
            // used.
            String filePathRegex;
            if (File.separator.equals("\\")) {
                filePathRegex = "\\\\";
            } else {
                filePathRegex = "/";
            }
            while (applicationFilesIte.hasNext()) {
                Map applicationFileMap = new HashMap();
                Row applicationFileRow = applicationFilesIte.next();
                // Keeps only the last path segment. For example,
                // "osdrepository\5\osduploads\App1\setup.exe" splits into pieces whose last one is
                // "setup.exe".
                String[] fileName = applicationFileRow.get("URL").toString().split(filePathRegex);
                String applicationFilePath = applicationsFolderName + File.separator + fileName[fileName.length - 1];
                Long fileID = Long.parseLong(applicationFileRow.get("FILE_ID").toString());
                applicationFileMap.put("fileID", fileID);
                applicationFileMap.put("fileName", fileName[fileName.length - 1]);
                // Each file's size is read from disk at the package folder and the file name, then
                // formatted without the second display option of getSizeString.
                applicationFileMap.put("fileSize",OSDUtil.getInstance().getSizeString(ApiFactoryProvider.getFileAccessAPI().getFileSize(applicationFilePath),false));
                applicationFiles.add(applicationFileMap);
            }
            applicationsMap.put("applicationsFiles", applicationFiles);
            return applicationsMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting Applications details.", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Single-ID form; wraps the ID in a list and reuses the list overload, converting its
     * APIException into an HTTP error response.
     */
    public Map deleteApplications(Long customerID, Long applicationsID, User user) {
        try {
            List applicationsIDList = new ArrayList();
            applicationsIDList.add(applicationsID);
            return deleteApplications(customerID, applicationsIDList, user);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        }
    }

    /**
     * Request-body form; the IDs must arrive under "applicationsIDs" as an ArrayList, otherwise a
     * missing-parameter error naming that key is raised.
     */
    public Map deleteApplications(Long customerID, Map applicationsMap, User user) {
        try {
            List applicationsIDList;
            if (applicationsMap.containsKey("applicationsIDs")) {
                applicationsIDList = (ArrayList) applicationsMap.get("applicationsIDs");
            } else {
                throw new APIException("GENERIC0003", null, new String[]{"applicationsIDs"});
            }
            return deleteApplications(customerID, applicationsIDList, user);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        }
    }

    /**
     * Deletes a batch in one persistence update. For each package it removes framework file
     * records and files, its folder in the HTTP repository and its replication JSON entry. It then
     * either deletes the OSDPackage row or flags it IS_DELETED. Checks run before anything is
     * removed, so a rejected batch changes nothing.
     */
    public Map deleteApplications(Long customerID, List applicationsIDList, User user) throws APIException {
        try {
            Map deleteResponseMap = new HashMap();
            // The role check uses the logged-in login ID from the auth API, not the User argument.
            Long currentlyLoggedInUserLoginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
            boolean isSuperAdmin = DMUserHandler.isUserInAdminRole(currentlyLoggedInUserLoginId);
            // One DataObject holds the packages, their source-URL rows, template mappings and
            // templates, and every later check and loop reads from it.
            DataObject applicationToTemplateDO = ApplicationsUtil.getInstance().getApplicationsTemplatesMappingDO(applicationsIDList);
            //only a super admin may delete applications shared with all customers
            if (applicationToTemplateDO.getRow("OSDPackage", new Criteria(Column.getColumn("OSDPackage", "IS_FOR_ALL_CUSTOMERS"), Boolean.TRUE, QueryConstants.EQUAL)) != null
                && !isSuperAdmin) {
                throw new APIException("OSDAPPLICATIONS0011");
            }

            // If any package in the batch belongs to a template whose STATUS equals the
            // active-template value, the whole batch is refused.
            if (applicationToTemplateDO.getRow("DeploymentTemplate", new Criteria(Column.getColumn("DeploymentTemplate", "STATUS"), DeploymentTemplateUtil.ACTIVE_TEMPLATE, QueryConstants.EQUAL)) != null) {
                throw new APIException("OSDAPPLICATIONS0006");
            }
            // Names are collected up front because rows may be deleted from the working copy
            // before the event is logged.
            List applicationNamesToDelete = DBUtil.getColumnValuesAsList(applicationToTemplateDO.getRows("OSDPackage"), "PACKAGE_NAME");
            // Row changes go to this clone, while iteration runs over the original, so deleting
            // rows does not disturb the iterators.
            DataObject deleteApplicationDO = (DataObject) applicationToTemplateDO.clone();
            Iterator applicationIte = applicationToTemplateDO.getRows("OSDPackage");
            while (applicationIte.hasNext()) {
                Row applicationRow = (Row) applicationIte.next();
                long applicationID = (long) applicationRow.get("PACKAGE_ID");
                Boolean isAllCustomer = (Boolean) applicationRow.get("IS_FOR_ALL_CUSTOMERS");
                // A second per-row guard for shared packages. It repeats the earlier batch-wide
                // check row by row.
                if(isAllCustomer && !isSuperAdmin){
                    throw new APIException("OSDAPPLICATIONS0011");
                }
                Criteria fileRowCriteria = new Criteria(Column.getColumn("OSDPackageSourceURL", "PACKAGE_ID"), applicationID, QueryConstants.EQUAL);
                Iterator fileRows = applicationToTemplateDO.getRows("OSDPackageSourceURL", fileRowCriteria);
                while (fileRows.hasNext()) {
                    Row fileRow = (Row) fileRows.next();
                    long fileID = (long) fileRow.get("FILE_ID");
                    // Rows whose FILE_ID is -1 are skipped because they have no framework file
                    // record to delete.
                    if (fileID != -1L) {
                        // A failed file delete is only logged, so one missing file does not stop
                        // the rest of the package from being deleted.
                        try {
                            // Files of a shared package are looked up with a null customer; the
                            // continue skips the customer-scoped delete below.
                            if(isAllCustomer){
                                fileAccess.deleteFileFromTableAndLocation(fileID, null, getModuleName());
                                continue;
                            }
                            fileAccess.deleteFileFromTableAndLocation(fileID, customerID, getModuleName());
                        } catch (Exception ex) {
                            osdLogger.log(Level.WARNING, "Unable to delete file ID from FW table : {0}", new Object[]{fileID});
                        }
                    }
                }
                // The mapping row decides between hard delete and soft delete further down.
                Criteria templateMappingCriteria = new Criteria(Column.getColumn("PackageToTemplateMapping", "PACKAGE_ID"), applicationID, QueryConstants.EQUAL);
                Row templateMappingRow = applicationToTemplateDO.getRow("PackageToTemplateMapping", templateMappingCriteria);
                // The folder removed is computed from the current session customer and the package
                // name, not from the customerID argument.
                deleteApplicationsFromHTTPRepository(applicationRow);
                OSDPackageUtil.getInstance().removePackageReplicationFromJSON(applicationID);
                if (templateMappingRow == null) {    //not mapped to any template, so the row can be removed; otherwise it is only marked as deleted
                    deleteApplicationDO.deleteRow(applicationRow);
                } else {
                    applicationRow.set("IS_DELETED", 1);
                    deleteApplicationDO.updateRow(applicationRow);
                }
            }
            // All deletes and IS_DELETED updates are written in this single update call. An
            // exception here is rethrown as a generic API error after the files are already gone.
            SyMUtil.getPersistence().update(deleteApplicationDO);
            deleteResponseMap.put("applicationsDeleteStatus", Boolean.TRUE);
            logApplicationDeletedEvent(applicationNamesToDelete, user);
            return deleteResponseMap;
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting Applications...", ex);
            throw new APIException("GENERIC0005", ex.getMessage(), new String[0]);
        }
    }

    /**
     * Resolves the package name from the row and the customer from the current session context,
     * then deletes that folder.
     */
    private Boolean deleteApplicationsFromHTTPRepository(Row applicationsRow) throws Exception {
        String applicationName = applicationsRow.get("PACKAGE_NAME").toString();
        Long customerID = CustomerInfoUtil.getInstance().getCustomerId();
        return deleteApplicationsFromHTTPRepository(customerID, applicationName);
    }

    private Boolean deleteApplicationsFromHTTPRepository(Long customerID, String applicationName) throws Exception {
        // For customer 5 and name "App1" this is base + separator + "5" + separator + "osduploads"
        // + separator + "App1".
        String applicationFileDir = getHTTPBaseDirectory() + File.separator + getOSDUploadDirRelative(customerID, applicationName);
        return ApiFactoryProvider.getFileAccessAPI().deleteDirectory(applicationFileDir);
    }

    /**
     * Reads "osdrepository.loc" from the web-server settings and converts forward slashes to
     * backslashes. On first use it creates an "osdrepository" subfolder and records the base in
     * the "osdHttpRepo.loc" parameter. The base itself, not the subfolder, is returned, and "" is
     * returned if anything fails.
     */
    public String getHTTPBaseDirectory() {
        String baseDir = "";
        try {
            Properties webServerProps = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings();
            baseDir = webServerProps.getProperty("osdrepository.loc").replace("/", "\\");
            String targetLocation = baseDir + File.separator + "osdrepository";
            // The parameter update only happens when the subfolder had to be created, so it runs
            // once per new location.
            if (!ApiFactoryProvider.getFileAccessAPI().isFileExists(targetLocation)) {
                ApiFactoryProvider.getFileAccessAPI().createDirectory(targetLocation);
                OSDUtil.getInstance().updateOSDParameter("osdHttpRepo.loc", baseDir);
            }
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception while getting HTTP base directory...", ex);
        }
        return baseDir;
    }

    /**
     * A customer ID of -1 drops the customer segment. For example, (-1, "App1") gives
     * "osduploads/App1" and (5, "App1") gives "5/osduploads/App1", using the platform separator.
     */
    public String getOSDUploadDirRelative(Long customerID, String applicationName) {
        String custIDPath = customerID != -1L ? customerID + File.separator : "";
        return custIDPath + "osduploads" + File.separator + applicationName;
    }

    /**
     * @param customerID
     * @param applicationName
     * @return 0 -- AVAILABLE; 1 -- EXISTS; 2 -- EXISTS FOR OTHER CUSTOMER
     * @throws DataAccessException
     * @throws APIException
     */
    public int isApplicationNameAvailable(Long customerID, String applicationName) throws DataAccessException, APIException {
        // Matches either the same package name or the same relative upload path. The lookup is not
        // restricted to one customer, so collisions with other customers are found too.
        Criteria applicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_NAME"), applicationName, QueryConstants.EQUAL, false);
        applicationsCriteria = applicationsCriteria.or(Column.getColumn("OSDPackage", "PACKAGE_PATH"), getOSDUploadDirRelative(customerID, applicationName), QueryConstants.EQUAL, false);
        DataObject applicationDO = ApplicationsUtil.getInstance().getActiveApplicationDOWithoutCustomerSpecific(applicationsCriteria);
        if (applicationDO != null && !applicationDO.isEmpty()) {
            // A hit counts as "exists" (1) when the package is shared with all customers or its
            // owner equals the current session customer. Any other owner gives 2. Only the first
            // matching row is examined.
            if( (boolean) applicationDO.getFirstValue("OSDPackage", "IS_FOR_ALL_CUSTOMERS") ||
                Long.parseLong(applicationDO.getFirstValue("OSDPackageToCustRel", "CUSTOMER_ID").toString()) == CustomerInfoUtil.getInstance().getCustomerId())
            {
                return 1;
            }
            return 2;
        }
        return 0;
    }

    /**
     * Ensures every given ID is an active application. The IN query must return exactly as many
     * OSDPackage rows as the list has entries.
     */
    public Boolean validateApplicationIDList(List applicationIDList) throws APIException {
        Criteria applicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationIDList.toArray(), QueryConstants.IN);
        DataObject applicationDO = ApplicationsUtil.getInstance().getActiveApplicationsDO(applicationsCriteria);
        // A repeated ID also fails here; [7, 7] yields one row against a list size of 2.
        if (applicationDO == null || applicationDO.isEmpty() || applicationDO.size("OSDPackage") != applicationIDList.size()) {
            throw new APIException("OSDAPPLICATIONS0001");
        }
        return Boolean.TRUE;
    }

    /**
     * Checks that install indexes are unique within each application type, then that every ID is
     * active. Type 1 has its own index set and every other type shares a second set.
     */
    public Boolean validateApplicationOrderList(ArrayList<HashMap> applicationsMap) throws APIException {
        List applicationsIDList = new ArrayList();
        Set<Integer> driverOrderList = new HashSet();
        Set<Integer> softwareOrderList = new HashSet();
        Boolean duplicateInstallOrder = false;
        for (int i = 0; i < applicationsMap.size(); i++) {
            HashMap<String, Object> application = applicationsMap.get(i);
            Long applicationID = Long.parseLong(application.get("applicationsID").toString());
            Integer applicationOrder = Integer.parseInt(application.get("applicationsInstallIndex").toString());
            Integer applicationType = Integer.parseInt(application.get("applicationsType").toString());

            applicationsIDList.add(applicationID);
            // Example: two type-1 entries with index 1 are a duplicate, but a type-1 and a type-2
            // entry both at index 1 are allowed.
            if (applicationType == 1) {
                if (driverOrderList.contains(applicationOrder)) {
                    duplicateInstallOrder = true;
                } else {
                    driverOrderList.add(applicationOrder);
                }
            } else {
                if (softwareOrderList.contains(applicationOrder)) {
                    duplicateInstallOrder = true;
                } else {
                    softwareOrderList.add(applicationOrder);
                }
            }
        }
        // All entries are scanned before failing, and the duplicate check runs before the ID
        // check, so a duplicate index is reported even when an ID is also invalid.
        if (duplicateInstallOrder) {
            throw new APIException("OSDAPPLICATIONS0007");
        }
        validateApplicationIDList(applicationsIDList);
        return Boolean.TRUE;
    }

    /**
     * Builds one entry per configured type code with a localized label. Codes 1 and 2 get driver
     * and application labels, and any other code keeps an empty label.
     */
    public List<Hashtable> getAvailableApplicationTypes() {
        try {
            List<Hashtable> applicationTypeList = new ArrayList();
            int[] applicationTypes = ApplicationsServiceConstants.AVAILABLE_APPLICATION_TYPES;
            for (int i: applicationTypes) {
                Integer availableApplicationType = i;
                Hashtable applicationType = new Hashtable();
                String applicationTypeLabel = "";
                switch (availableApplicationType) {
                    case 1:
                        applicationTypeLabel = I18N.getMsg("osd.package.DRIVER_PACKAGE", new Object[0]);
                        break;
                    case 2:
                        applicationTypeLabel = I18N.getMsg("osd.package.APPLICATION_PACKAGE", new Object[0]);
                        break;
                }
                applicationType.put("applicationsType", availableApplicationType);
                applicationType.put("applicationsTypeLabel", applicationTypeLabel);
                applicationTypeList.add(applicationType);
            }
            return applicationTypeList;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting available Application Types...", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Runs validation, builds the DataObject, moves files into place, then persists it. On modify
     * with changed files it triggers re-replication to remote offices that already hold the
     * package. The new or existing ID and the status flag are returned.
     */
    public Map addOrModifyApplication(Long customerID, Map applicationsMap, User user, Boolean isModify) {
        try {
            Map applicationStatusMap = new HashMap();
            String applicationStatus = isModify ? "applicationsModifiedStatus" : "applicationsAddedStatus";
            if (validateApplicationsMap(customerID, applicationsMap, isModify)) {
                // Trimming the map's name here keeps the folder used by the file copy identical to
                // the PACKAGE_PATH built from the trimmed name.
                commonService.trimValues(applicationsMap, new String[]{"applicationsName"});
                DataObject applicationsDO = addOrModifyApplicationDetails(customerID, applicationsMap, user, isModify);
                // This runs after the DataObject is built and before it is persisted. On add, the
                // name trimmed above gives the same folder as PACKAGE_PATH; on modify, the stored
                // name put in the map does.
                copyFilesToApplicationsLocation(customerID, applicationsMap, isModify);
                if (isModify) {
                    SyMUtil.getPersistence().update(applicationsDO);

                    // The flag is set by addOrModifyApplicationDetails. Autoboxing true uses
                    // Boolean.valueOf, which yields the Boolean.TRUE constant, so the identity
                    // comparison matches it.
                    if (!applicationsMap.containsKey("isFilesModified") || applicationsMap.get("isFilesModified") != Boolean.TRUE) {
                        osdLogger.log(Level.INFO, "Files not modified in application package. Hence skipping replication to already replicated remote offices.");
                    } else {
                        osdLogger.log(Level.INFO, "Files modified in application package. Going to replicate already replicated applications.");
                        Long applicationsID = Long.parseLong(applicationsMap.get("applicationsID").toString());
                        // Re-replication is started under the requesting user's name, using the ID
                        // from the request map.
                        OSDPackageUtil.getInstance().initiateReplicationsForAlreadyReplicatedApplication(applicationsID, user.getName());
                    }

                } else {
                    SyMUtil.getPersistence().add(applicationsDO);
                }
                // The ID is read back from the DataObject after the add or update call and is
                // returned to the caller.
                Long applicationID = Long.parseLong(applicationsDO.getFirstValue("OSDPackage", "PACKAGE_ID").toString());
                applicationStatusMap.put(applicationStatus, Boolean.TRUE);
                applicationStatusMap.put("applicationsID", applicationID);
                // Event logging failures are swallowed inside the logger method and never change
                // the returned status.
                logApplicationAddedOrModifiedEvent(applicationID, isModify, user);
            } else {
                osdLogger.log(Level.WARNING, "Not a valid Application to create/modify");
                applicationStatusMap.put(applicationStatus, Boolean.FALSE);
            }
            return applicationStatusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            throw new WebApplicationException();
        }
    }

    /**
     * Order matters: checkStorageAvailable also writes "fileSize" into the map, which the
     * parameter check below requires. The remaining checks then cover the ID on modify, the name
     * on add, and the install command in both cases.
     */
    private Boolean validateApplicationsMap(Long customerID, Map applicationsMap, Boolean isModify) throws APIException, DataAccessException {
        Long applicationID = null;
        if (isModify) {
            // On modify the ID is cast directly to Long, so it must already arrive as a Long
            // value.
            applicationID = (Long) applicationsMap.get("applicationsID");
        }
        if(!checkStorageAvailable(applicationsMap,applicationID)){
            throw new APIException("FILE0003");
        }
        Boolean isValidApplication = validateApplicationParamsForAdditionOrModification(applicationsMap, isModify);
        List applicationIDList = new ArrayList();
        applicationIDList.add(applicationsMap.get("applicationsID"));
        // The && binds before ?:, so the ID list is validated only when the earlier checks passed
        // and this is a modify. Otherwise the previous result carries over.
        isValidApplication = isValidApplication && isModify ? validateApplicationIDList(applicationIDList) : isValidApplication;
        // Name uniqueness is checked only on add, because on modify the stored name replaces
        // whatever name was sent.
        isValidApplication = isValidApplication && !isModify ? validateApplicationName(customerID, applicationsMap.get("applicationsName").toString().trim()) : isValidApplication;
        // A missing command becomes "" through getOrDefault, which validateInstallationCommand
        // then rejects as missing.
        isValidApplication = isValidApplication ? validateInstallationCommand(applicationsMap.getOrDefault("applicationsCommand","").toString().trim()) : isValidApplication;
        return isValidApplication;
    }

    /**
     * Rejects empty names and names longer than 100 characters. It then rejects names already
     * taken (1) or taken by another customer (2), and finally names the file-upload utility flags,
     * since the name becomes a folder name.
     */
    public Boolean validateApplicationName(Long customerID, String applicationName) throws APIException, DataAccessException {
        if (applicationName == null || applicationName.isEmpty()) {
            throw new APIException("GENERIC0003", null, new String[]{"applicationsName"});
        } else if(applicationName.length() > 100) {
                throw new APIException("OSDAPPLICATIONS0002");
        }
        switch (isApplicationNameAvailable(customerID, applicationName)) {
            case 1:
                throw new APIException("OSDAPPLICATIONS0003");
            case 2:
                throw new APIException("OSDAPPLICATIONS0012");
            default:
                if(FileUploadUtil.hasVulnerabilityInFileName(applicationName)){
                    throw new APIException("GENERIC0005");
                }
                break;
        }
        return Boolean.TRUE;
    }

    /**
     * The command must be non-empty and must not begin with "/" or "\", so "setup.exe /s" passes
     * and "\setup.exe" is refused.
     */
    public boolean validateInstallationCommand(String installationCommand) throws APIException {
        if ((installationCommand == null || installationCommand.isEmpty())) {
            throw new APIException("GENERIC0003", null, new String[]{"applicationsCommand"});
        }
        if (installationCommand.startsWith("/") || installationCommand.startsWith("\\")) {
            throw new APIException("OSDAPPLICATIONS0010");
        }
        return true;
    }

    /**
     * Only the first missing key is reported, checked in the order ID (modify only), name, type,
     * command, files, timeout, then fileSize.
     */
    private Boolean validateApplicationParamsForAdditionOrModification(Map applicationsMap, Boolean isModify) throws APIException {
        String missingParam = null;
        if (applicationsMap.isEmpty()) {
            throw APIException.noDataAvailable();
        } else if (isModify && !applicationsMap.containsKey("applicationsID")) {
            missingParam = "applicationsID";
        } else if (!applicationsMap.containsKey("applicationsName")){
            missingParam = "applicationsName";
        }else if (!applicationsMap.containsKey("applicationsType")){
            missingParam = "applicationsType";
        }else if (!applicationsMap.containsKey("applicationsCommand")){
            missingParam = "applicationsCommand";
        }else if (!applicationsMap.containsKey("applicationsFiles")){
            missingParam = "applicationsFiles";
        }else if (!applicationsMap.containsKey("applicationsTimeOut")){
            missingParam = "applicationsTimeOut";
        }else if (!applicationsMap.containsKey("fileSize")){
            missingParam = "fileSize";
        }

        if (missingParam != null) {
            throw new APIException("GENERIC0003", null, new String[]{missingParam});
        }
        if(applicationsMap.containsKey("applicationsDescription"))
        {
            String description =applicationsMap.get("applicationsDescription").toString();
            // Descriptions over 250 characters are refused, while an absent description is
            // allowed.
            if(description.length() > 250) {
                throw new APIException("IAM0023");
            }
        }

        long applicationsTimeOut;
        // The timeout must lie from 2 to 120 inclusive, so 1 and 121 fail and 2 and 120 pass. A
        // non-numeric value throws NumberFormatException, which callers turn into a generic error.
        applicationsTimeOut = Long.parseLong(applicationsMap.get("applicationsTimeOut").toString());
        if (applicationsTimeOut > 120 || applicationsTimeOut < 2) {
            throw new APIException("OSDAPPLICATIONS0009");
        }
        int applicationsType = Integer.parseInt(applicationsMap.get("applicationsType").toString());
        // The type must be one of the configured available codes; any other integer is refused.
        if (IntStream.of(ApplicationsServiceConstants.AVAILABLE_APPLICATION_TYPES).noneMatch(x -> x == applicationsType)){
            throw new APIException("OSDAPPLICATIONS0004");
        }
        return Boolean.TRUE;
    }

    /**
     * On modify it loads the existing package with its file rows and keeps the stored name. On add
     * it builds new OSDPackage, OSDPackageVersion and, for a specific customer,
     * OSDPackageToCustRel rows. It then sets the shared columns and attaches file rows, returning
     * the unsaved DataObject and recording in the map whether files changed.
     */
    private DataObject addOrModifyApplicationDetails(Long customerID, Map applicationsMap, User user, Boolean isModify) throws APIException {
        DataObject applicationDO = null;
        Row applicationRow = null;
        Row applicationVersionRow = null;
        Row osdpackagecustrelRow = null;
        try {
            String applicationName;
            if (isModify) {
                Long applicationsID = Long.parseLong(applicationsMap.get("applicationsID").toString());
                applicationDO = ApplicationsUtil.getInstance().getApplicationsFilesDO(applicationsID);
                applicationRow = applicationDO.getRow("OSDPackage");
                applicationName = applicationRow.get("PACKAGE_NAME").toString();
                // The name is not modified: the files go to the stored name's folder (PACKAGE_PATH).
                applicationsMap.put("applicationsName", applicationName);
                // reOrderApps must be present on modify, because its value is read with toString.
                // When true, the install order is recomputed for the given type.
                if (Boolean.parseBoolean(applicationsMap.get("reOrderApps").toString())) {
                    ApplicationsUtil.getInstance().setNewApplicationsOrder(applicationsID, Integer.parseInt(applicationsMap.get("applicationsType").toString()));
                }
            } else {
                applicationDO = new WritableDataObject();
                applicationRow = new Row("OSDPackage");
                applicationName = applicationsMap.get("applicationsName").toString().trim();
                applicationRow.set("PACKAGE_NAME", applicationName);
                applicationRow.set("CREATION_TIME", System.currentTimeMillis());
                applicationVersionRow = new Row("OSDPackageVersion");
                // The version row is linked to the new package row through that row's PACKAGE_ID.
                applicationVersionRow.set("PACKAGE_ID", applicationRow.get("PACKAGE_ID"));
                // The version is the creation time in whole seconds since the epoch.
                applicationVersionRow.set("PACKAGE_VERSION", System.currentTimeMillis()/1000);
                applicationDO.addRow(applicationVersionRow);
                // Customer -1 creates a package shared with all customers and no customer relation
                // row. Any other ID ties the package to that customer.
                if(customerID != -1L){
                    applicationRow.set("IS_FOR_ALL_CUSTOMERS",false);
                    osdpackagecustrelRow = new Row("OSDPackageToCustRel");
                    osdpackagecustrelRow.set("CUSTOMER_ID",customerID);
                    osdpackagecustrelRow.set("PACKAGE_ID",applicationRow.get("PACKAGE_ID"));
                    applicationDO.addRow(osdpackagecustrelRow);
                }else{
                    applicationRow.set("IS_FOR_ALL_CUSTOMERS",true);
                }
            }
            // Absent description or return code keys clear the column, so a modify that omits them
            // erases the stored values.
            if (applicationsMap.containsKey("applicationsDescription")) {
                applicationRow.set("DESCRIPTION", applicationsMap.get("applicationsDescription"));
            } else {
                applicationRow.set("DESCRIPTION", null);
            }

            applicationRow.set("MODIFIED_TIME", System.currentTimeMillis());
            applicationRow.set("FILE_SIZE",applicationsMap.get("fileSize")); //File size used for storage quota validation
            // Recomputed on every save from the customer and the name, such as "5/osduploads/App1"
            // for customer 5.
            applicationRow.set("PACKAGE_PATH", getOSDUploadDirRelative(customerID, applicationName));
            // Every save records the current HTTP repository, creating a history row first if none
            // is marked current.
            applicationRow.set("HTTP_REPOSITORY_ID", getCurrentHTTPRepositoryID());
            applicationRow.set("INSTALL_CMD", applicationsMap.get("applicationsCommand").toString().trim());
            int applicationType = Integer.parseInt(applicationsMap.get("applicationsType").toString());

            applicationRow.set("PACKAGE_TYPE", applicationType);

            applicationRow.set("TIMEOUT", applicationsMap.get("applicationsTimeOut"));

            if (applicationsMap.containsKey("applicationsReturnCode")) {
                applicationRow.set("RETURN_CODE", applicationsMap.get("applicationsReturnCode"));
            } else {
                applicationRow.set("RETURN_CODE", null);
            }
            boolean isFilesRemoved = false;
            if (isModify) {
                // Removed files are processed after the package row update and before new files
                // are added, so a file removed and re-added in one request gets a fresh URL row.
                applicationDO.updateRow(applicationRow);
                if (applicationsMap.containsKey("removedFiles")) {
                    // Customer -1 maps to a null customer for the framework file table, matching
                    // how shared files are stored.
                    if(customerID != -1L) {
                        isFilesRemoved = deleteRemovedFiles(customerID, applicationsMap, applicationDO);
                    }
                    else
                        isFilesRemoved = deleteRemovedFiles(null,applicationsMap,applicationDO);
                }
            } else {
                applicationDO.addRow(applicationRow);
            }
            List applicationFiles = (ArrayList) applicationsMap.get("applicationsFiles");
            // The requested file list must be non-empty even on modify, so an application cannot
            // be saved without files.
            if (applicationFiles.isEmpty()) {
                throw new APIException("OSDAPPLICATIONS0005");
            }
            boolean isFilesAdded = addFiles(isModify, customerID, applicationName, applicationFiles, applicationDO, applicationRow);
            // True when any new URL row was added or any stored file was removed. The caller uses
            // this to decide on re-replication.
            applicationsMap.put("isFilesModified", isFilesAdded || isFilesRemoved);
            return applicationDO;
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Application Details..", ex);
            throw new APIException("GENERIC0005", ex.getMessage(), new String[0]);
        }
    }

    /**
     * Moves each newly referenced uploaded file from its framework location into the package
     * folder and points the file record at the new path. Files already attached to the package and
     * FILE_ID -1 are skipped, and every destination must stay inside the customer's upload folder.
     */
    private void copyFilesToApplicationsLocation(Long customerID, Map applicationsMap, Boolean isModify) throws APIException {
        try {
            List applicationFiles =(ArrayList) applicationsMap.get("applicationsFiles");
            Iterator applicationFilesIte = applicationFiles.iterator();
            String httpBaseDir = getHTTPBaseDirectory();
            // An empty name gives the customer's "osduploads" folder itself, such as
            // "5/osduploads/". Its canonical path is the boundary every destination is checked
            // against.
            String baseDirCanonicalPath = ApiFactoryProvider.getFileAccessAPI().getCanonicalPath(httpBaseDir + File.separator + getOSDUploadDirRelative(customerID, ""));
            String destFolder = httpBaseDir + File.separator + getOSDUploadDirRelative(customerID, applicationsMap.get("applicationsName").toString().trim());
            if (!OSDUtil.getInstance().whiteListPath(destFolder, baseDirCanonicalPath)) { throw new Exception("Exception in validating Application base directory..."); }
            List existingFileIDs = new ArrayList();
            if (isModify) {
                Long applicationsID = Long.parseLong(applicationsMap.get("applicationsID").toString());
                DataObject applicationDO = ApplicationsUtil.getInstance().getApplicationsFilesDO(applicationsID);
                existingFileIDs = DBUtil.getColumnValuesAsList(applicationDO.getRows("OSDPackageSourceURL"), "FILE_ID");
            }

            FileAccessAPI fileAccessAPI = ApiFactoryProvider.getFileAccessAPI();
            while (applicationFilesIte.hasNext()) {
                Map applicationFile = (HashMap) applicationFilesIte.next();
                Long fileID = Long.parseLong(applicationFile.get("fileID").toString());
                // Only in SAS mode with an uploadID: the upload cache entry is read and logged. A
                // missing or empty entry is only logged and does not stop the copy.
                if(applicationFile.containsKey("uploadID") && CustomerInfoUtil.isSAS){
                    String uploadId = applicationFile.get("uploadID").toString();
                    Object cachedUpload = ApiFactoryProvider.getCacheAccessAPI().getCache(uploadId + "_UPLOAD_CACHE",2);
                    String uploadIdCache = cachedUpload != null ? cachedUpload.toString() : null;
                    if(uploadIdCache ==  null || uploadIdCache.equalsIgnoreCase("")) {
                        osdLogger.log(Level.INFO, "File is not available in UD-Server");
                    }else{
                        JSONObject uploadCache = new JSONObject(uploadIdCache);
                        osdLogger.log(Level.INFO, "Cache value for upload id {0} is {1}", new Object[]{uploadId, uploadCache});
                        UploadedFile uploadFile = new UploadedFile(fileID,uploadCache.getString("sha256-sum"));
                        osdLogger.log(Level.INFO, "uploaded file : {0} ", uploadFile);
                    }

                }
                // On modify, IDs already stored for this package were moved on an earlier save, so
                // only new ones are handled.
                if (fileID != -1L && !existingFileIDs.contains(fileID)) {
                    DataObject fileDO = null;
                    if (customerID == -1L) {
                        fileDO = fileAccess.getFileDetailsDO(fileID, null, getModuleName());
                    } else {
                        fileDO = fileAccess.getFileDetailsDO(fileID, customerID, getModuleName());
                    }
                    if (fileDO != null && !fileDO.isEmpty()) {
                        Row filesRow = fileDO.getRow("DCFiles");
                        String sourceFilePath = filesRow.get("FILE_SYSTEM_LOCATION").toString();
                        String filename = filesRow.get("FILE_NAME").toString();
                        String destFilePath = destFolder + File.separator + filename;
                        boolean isFileAvailable = false;
                        // The move happens only when the source differs from the destination and
                        // still exists. If the source is gone but the file already sits at the
                        // destination, it is accepted as is.
                        if (!destFilePath.equals(sourceFilePath) && fileAccessAPI.isFileExists(sourceFilePath)) {
                            if (!OSDUtil.getInstance().whiteListPath(destFilePath, baseDirCanonicalPath)) { throw new Exception("Exception in validating Application base directory..."); }
                            // REPLACE_EXISTING lets a re-uploaded file of the same name overwrite
                            // the older copy in the package folder.
                            isFileAvailable = ApiFactoryProvider.getFileAccessAPI().moveFile(sourceFilePath, destFilePath, new CopyOption[]{StandardCopyOption.REPLACE_EXISTING});
                        } else if (fileAccessAPI.isFileExists(destFilePath)) {
                            isFileAvailable = true;
                        }
                        if (isFileAvailable) {
                            // The framework record is repointed only when the file is known to be
                            // at the destination, so a failed move leaves the old path recorded.
                            fileAccess.updateFilePath(fileID, destFilePath);
                        }
                    }
                }
            }
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while copying application files..", ex);
            throw new APIException("GENERIC0005", ex.getMessage(), new String[0]);
        }
    }

    /**
     * Adds one OSDPackageSourceURL row per new file. It refuses a file already used by another
     * application and skips a file whose URL is already present in this package, returning true if
     * any row was added.
     */
    private boolean addFiles(Boolean isModify, Long customerID, String applicationName, List applicationFiles, DataObject applicationDO, Row applicationRow) throws APIException {
        boolean isFilesAdded = false;
        try {
            // On add, the criteria is null, so the lookup covers every application. On modify,
            // this package's own rows are excluded.
            Criteria otherApplicationsCriteria = isModify ? new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationRow.get("PACKAGE_ID"), QueryConstants.NOT_EQUAL) : null;
            DataObject otherApplicationsDO = ApplicationsUtil.getInstance().getApplicationsFilesDO(otherApplicationsCriteria);
            // URLs are stored relative to the HTTP base, such as
            // "osdrepository/5/osduploads/App1/setup.exe" on a forward-slash platform.
            String applicationBaseDir = "osdrepository" + File.separator + getOSDUploadDirRelative(customerID, applicationName);
            Iterator applicationFilesIte = applicationFiles.iterator();
            while (applicationFilesIte.hasNext()) {
                Map applicationFile = (HashMap) applicationFilesIte.next();
                Long fileID = Long.parseLong(applicationFile.get("fileID").toString());
                if (fileID != -1L) {
                    // A file may belong to only one application
                    if (otherApplicationsDO.getRow("OSDPackageSourceURL", new Criteria(Column.getColumn("OSDPackageSourceURL", "FILE_ID"), fileID, QueryConstants.EQUAL)) != null) {
                        throw new APIException("OSDAPPLICATIONS0008");
                    }
                    String fileName = "--";
                    if(customerID == -1L){
                        fileName = fileAccess.getFileName(fileID, null, getModuleName());
                    }
                    else{
                        fileName = fileAccess.getFileName(fileID, customerID, getModuleName());
                    }
                    
                    String filePath = applicationBaseDir + File.separator + fileName;
                    // A matching URL means the file is already attached under that name, so no
                    // duplicate row is added and the file does not count as a change.
                    if (applicationDO.getRow("OSDPackageSourceURL", new Criteria(Column.getColumn("OSDPackageSourceURL", "URL"), filePath, QueryConstants.EQUAL, false)) == null) {
                        isFilesAdded = true;
                        Row fileRow = new Row("OSDPackageSourceURL");
                        fileRow.set("PACKAGE_ID", applicationRow.get("PACKAGE_ID"));
                        fileRow.set("URL", filePath);
                        fileRow.set("FILE_ID", fileID);
                        applicationDO.addRow(fileRow);
                    }
                }
            }
            return isFilesAdded;
        } catch (APIException ex) {
            throw ex;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding application files..", ex);
            throw new APIException("GENERIC0005", ex.getMessage(), new String[0]);
        }
    }

    /**
     * Removes every file row whose last URL segment is listed in "removedFiles". The framework
     * record and the file are deleted for rows with a real FILE_ID, and the DataObject row is
     * dropped regardless.
     */
    private boolean deleteRemovedFiles(Long customerID, Map applicationsMap, DataObject applicationDO) throws Exception {
        boolean isFilesRemoved = false;
        List removedFiles = (ArrayList) applicationsMap.get("removedFiles");
        String filePathRegex;
        if (File.separator.equals("\\")) {
            filePathRegex = "\\\\";
        } else {
            filePathRegex = "/";
        }
        // Rows are iterated on a clone so that deleteRow on the live DataObject does not disturb
        // the iterator.
        DataObject applicationIteDO = (DataObject) applicationDO.clone();
        Iterator<Row> filesIte = applicationIteDO.getRows("OSDPackageSourceURL");
        while (filesIte.hasNext()) {
            Row fileRow = filesIte.next();
            String[] includedFile = fileRow.get("URL").toString().split(filePathRegex);
            // Entries in removedFiles are compared as bare file names, so "setup.exe" removes
            // ".../App1/setup.exe".
            if (removedFiles.contains(includedFile[includedFile.length - 1])) {
                long fileID = (long) fileRow.get("FILE_ID");
                if (fileID != -1L) {
                    isFilesRemoved = true;
                    fileAccess.deleteFileFromTableAndLocation(fileID, customerID, getModuleName());
                }
                applicationDO.deleteRow(fileRow);
            }
        }
        return isFilesRemoved;
    }

    /**
     * Returns the ID of the HTTPRepositoryHistory row flagged IS_CURRENT_REPO. When none exists,
     * it first adds a row for the current base directory and reads the ID from that new
     * DataObject.
     */
    public Long getCurrentHTTPRepositoryID() throws APIException {
        DataObject httpRepoDO;
        try {
            Criteria criteria = new Criteria(Column.getColumn("HTTPRepositoryHistory", "IS_CURRENT_REPO"), Boolean.TRUE, QueryConstants.EQUAL);
            httpRepoDO = ApplicationsUtil.getInstance().getHTTPRepositoryDO(criteria);
            if (httpRepoDO == null || httpRepoDO.isEmpty()) {
                httpRepoDO = addNewHTTPRepository(getHTTPBaseDirectory());
            }
            return Long.parseLong(httpRepoDO.getFirstValue("HTTPRepositoryHistory", "HTTP_REPOSITORY_ID").toString());
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting current HTTP repository...", ex);
            throw new APIException("GENERIC0005", ex.getMessage(), new String[0]);
        }
    }

    /**
     * Only LOCATION is set on the new row, and the row is persisted immediately, independent of
     * the application save in progress.
     */
    private DataObject addNewHTTPRepository(String httpRepoLocation) throws Exception {

        DataObject httpRepoDO = new WritableDataObject();
        Row httpRepoRow = new Row("HTTPRepositoryHistory");
        httpRepoRow.set("LOCATION", httpRepoLocation);
        httpRepoDO.addRow(httpRepoRow);
        SyMUtil.getPersistence().add(httpRepoDO);
        return httpRepoDO;
    }

    private void logApplicationAddedOrModifiedEvent(Long applicationID, Boolean isModify, User user) {
        try {
            String i18nKey;
            int eventCode;
            // The name is re-read from the database by ID, so it reflects the saved, trimmed or
            // stored name.
            String applicationName = SyMUtil.getPersistence().get("OSDPackage", new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationID, QueryConstants.EQUAL)).getFirstValue("OSDPackage", "PACKAGE_NAME").toString();
            i18nKey = isModify ? "osd.package.MODIFY_PACKAGE_EVENT" : "osd.package.CREATE_PACKAGE_EVENT";
            Object i18nArgs = applicationName;
            // The modify event and the create event get separate codes and message keys, both
            // chosen by isModify.
            eventCode = isModify ? 10032 : 10015;
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Application added/modified event...", ex);
        }
    }

    private void logApplicationDeletedEvent(List applicationNameList, User user) {
        try {
            String i18nKey;
            int eventCode;
            // Multiple deleted names are joined with commas into one event argument, such as
            // "App1,App2".
            StringJoiner applicationNames = new StringJoiner(",");
            for (Object applicationName : applicationNameList) {
                applicationNames.add(applicationName.toString());
            }
            i18nKey = "osd.package.DELETE_PACKAGE_EVENT";
            Object i18nArgs = applicationNames.toString();
            eventCode = 10016;
            DCEventLogUtil.getInstance().addEvent(eventCode, user.getName(), null, i18nKey, i18nArgs, false);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Application deleted event...", ex);
        }
    }

    /**
     * Resolves remote office names and package names for the given IDs and writes one event. The
     * start and delete cases each have their own key and code, and a null user is logged as the
     * system user.
     */
    private void logApplicationReplicationInitiatedOrDeletedEvent(List applicationIDs, List remoteOfficeIDs, boolean isDeleteEvent, User user) {
        try {
            String i18nKey;
            int eventID;
            List remoteOfficeNameList = DBUtil.getColumnValuesAsList(OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetailsDO(remoteOfficeIDs).getRows("BranchOfficeDetails"), "BRANCH_OFFICE_NAME");

            Criteria applicationsCriteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationIDs.toArray(), QueryConstants.IN);
            List applicationNameList = DBUtil.getColumnValuesAsList(OSDPackage.getInstance().getOSDPackageDO(applicationsCriteria).getRows("OSDPackage"), "PACKAGE_NAME");
            StringJoiner applicationNames = new StringJoiner(",");
            for (Object applicationName : applicationNameList) {
                applicationNames.add(applicationName.toString());
            }
            StringJoiner remoteOfficeNames = new StringJoiner(",");
            for (Object remoteOfficeName : remoteOfficeNameList) {
                remoteOfficeNames.add(remoteOfficeName.toString());
            }

            i18nKey = !isDeleteEvent ? "osd.ro.packageereplication.STARTED_EVENT" : "osd.ro.applicationReplication.DELETE_REPLICATION_EVENT";
            // Both comma-joined lists go in one argument separated by "@@@", such as
            // "App1,App2@@@Office1".
            Object i18nArgs = applicationNames+"@@@"+remoteOfficeNames;
            eventID = !isDeleteEvent ? 10057 : 10062;
            String userName = user==null ? ApiFactoryProvider.getAuthUtilAccessAPI().getSystemUserName() : user.getName();
            DCEventLogUtil.getInstance().addEvent(eventID, userName, null, i18nKey, i18nArgs, false);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while logging Application replication initiated event...", ex);
        }
    }

    /**
     * Converts repository size columns to display strings, where a negative FOLDER_SIZE or
     * FREE_SIZE is shown as "--".
     */
    public Map getApplicationRepositoryDetails(Row applicationRepoRow) {
        Map applicationRepoMap = new HashMap();
        applicationRepoMap.put("isDiskSpaceLow", applicationRepoRow.get("IS_LOW_DISK_SPACE"));

        Long folderSize = Long.parseLong(applicationRepoRow.get("FOLDER_SIZE").toString());
        String folderSizeStr = folderSize >= 0L ? SYMClientUtil.convertBytesToGBorMB(folderSize) : "--";
        applicationRepoMap.put("totalSpace", folderSizeStr);

        Long freeSize = Long.parseLong(applicationRepoRow.get("FREE_SIZE").toString());
        String freeSizeStr = freeSize >= 0L ? SYMClientUtil.convertBytesToGBorMB(freeSize) : "--";
        applicationRepoMap.put("repositoryFreeSpace", freeSizeStr);

        return applicationRepoMap;
    }

    /**
     * Validates the remote office and the application first, then reads the non-deleted
     * replication row for that pair. The map stays empty when no row exists or when a non-API
     * error occurs, which is only logged.
     */
    public Map getApplicationReplicationDetails(Long applicationID, Long remoteOfficeID) {
        Map applicationReplicationDetails = new HashMap();
        DataObject applicationReplicationDO = null;
        List applicationsIDList = new ArrayList();
        try {
            osdRemoteOfficeService.validateExistingRemoteOffice(remoteOfficeID);
            applicationsIDList.add(applicationID);
            validateApplicationIDList(applicationsIDList);
            Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), applicationID, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeID, QueryConstants.EQUAL));
            criteria = criteria.and(new Criteria(Column.getColumn("PackageReplicationDetails", "IS_DELETED"), 0, QueryConstants.EQUAL));
            applicationReplicationDO = OSDPackageUtil.getInstance().getPackageReplicationStatusDO(criteria);
            if (applicationReplicationDO != null && !applicationReplicationDO.isEmpty()) {
                applicationReplicationDetails.put("applicationsReplicationStatus", applicationReplicationDO.getFirstValue("PackageReplicationDetails", "REPLICATION_STATUS"));
                applicationReplicationDetails.put("applicationReplicationID", applicationReplicationDO.getFirstValue("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"));
            }
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred in Application replication get status...", ex);
        }
        return applicationReplicationDetails;
    }

    /**
     * Requires non-empty "applicationsIDs" and "remoteOfficeIDs" lists. It validates both, starts
     * replication under the user's name and logs the start event, returning whether replication
     * was initiated.
     */
    public Map replicateApplication(Map applicationReplicateDetails, Boolean isForceReplicate, User user) {
        HashMap responseMap = new HashMap();
        try {
            List remoteOfficeIDs;
            List applicationIDs;
            if (applicationReplicateDetails == null || applicationReplicateDetails.isEmpty()) {
                throw APIException.noDataAvailable();
            } else if (!applicationReplicateDetails.containsKey("applicationsIDs")) {
                throw new APIException("GENERIC0003", null, new String[]{"applicationsIDs"});
            } else if (!applicationReplicateDetails.containsKey("remoteOfficeIDs")) {
                throw new APIException("GENERIC0003", null, new String[]{"remoteOfficeIDs"});
            }
            remoteOfficeIDs = (ArrayList) applicationReplicateDetails.get("remoteOfficeIDs");
            applicationIDs = (ArrayList) applicationReplicateDetails.get("applicationsIDs");
            // An empty remote office list is reported as a missing "remoteOfficeIDs" parameter.
            if (remoteOfficeIDs.size() < 1) {
                throw new APIException("GENERIC0003", null, new String[]{"remoteOfficeIDs"});
            }
            new OSDRemoteOfficeService().validateExistingRemoteOffice(remoteOfficeIDs);
            validateApplicationIDList(applicationIDs);
            boolean isReplicationInitiated = OSDPackageUtil.getInstance().initiateApplicationReplication(remoteOfficeIDs, applicationIDs, isForceReplicate, user.getName());
            logApplicationReplicationInitiatedOrDeletedEvent(applicationIDs, remoteOfficeIDs, false, user);
            responseMap.put("isReplicationInitiated", isReplicationInitiated);
            return responseMap;
        } catch (APIException ex) {
            responseMap.put("isReplicationInitiated", false);
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while replicating applications..", ex);
            throw new WebApplicationException(ex);
        }
    }

    /**
     * Looks up the given replication IDs and groups them by remote office. It logs the delete
     * event, then removes the replications from the database and the remote offices. The status
     * stays false when the grouping step reports nothing processed.
     */
    public Map deleteApplicationReplications(Map applicationReplicationIDsDetail, User user) {
        Map responseMap = new HashMap();
        boolean replicationDeletionStatus = false;
        try {
            Criteria packageCriteria;
            List applicationReplicationIDs;
            if (applicationReplicationIDsDetail == null || applicationReplicationIDsDetail.isEmpty()) {
                throw APIException.noDataAvailable();
            } else if (!applicationReplicationIDsDetail.containsKey("applicationReplicationIDs")) {
                throw new APIException("GENERIC0003", null, new String[]{"applicationReplicationIDs"});
            }
            applicationReplicationIDs = (ArrayList) applicationReplicationIDsDetail.get("applicationReplicationIDs");
            packageCriteria = new Criteria(Column.getColumn("PackageReplicationDetails", "PACKAGE_REPLICATION_ID"), applicationReplicationIDs.toArray(), QueryConstants.IN);
            DataObject packageReplicationDetailsDO = OSDPackageUtil.getInstance().getPackageReplicationRODetails(packageCriteria);
            List<Long> applicationIDsList = new ArrayList();
            Map<Long,List<Long>> remoteOfficeReplicationIDsMap = new HashMap();

            // The helper fills applicationIDsList and remoteOfficeReplicationIDsMap in place, and
            // both are read right after.
            boolean isReplicationIDsProcessed = OSDPackageUtil.getInstance().getApplicationIDsAndRemoteOfficeReplicationIDsMapping(packageReplicationDetailsDO, applicationIDsList, remoteOfficeReplicationIDsMap);
            if (isReplicationIDsProcessed) {
                // The map's keys are passed as the remote office IDs, and the event is logged
                // before the deletion runs.
                logApplicationReplicationInitiatedOrDeletedEvent(applicationIDsList, Arrays.asList(remoteOfficeReplicationIDsMap.keySet().toArray()), true, user);
                replicationDeletionStatus = OSDPackageUtil.getInstance().deletePackageReplicationDetailsFromDBandRO(remoteOfficeReplicationIDsMap);
            }
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting application replication..", ex);
            throw new WebApplicationException(ex);
        }
        responseMap.put("isReplicationDeleted",replicationDeletionStatus);
        return responseMap;
    }

    /**
     * Sums the on-disk sizes of the requested files, stores the total in the map as "fileSize" and
     * asks the storage API whether the "OSD_Applications" quota can hold it.
     */
    public boolean checkStorageAvailable(Map applicationsMap, Long applicationID) throws DataAccessException {

        Long fileSize = 0L;
        Object storedFileSize = null;
        if(applicationID != null){
            // On modify, the stored FILE_SIZE of this application is set to 0 while the quota is
            // checked, so its old files are not counted with the new list; it is put back after
            // the check, and a modify that goes through stores the new size.
            storedFileSize = DBUtil.getDataObjectFromDB("OSDPackage", "PACKAGE_ID", applicationID).getFirstValue("OSDPackage", "FILE_SIZE");
            FileAccess.modifyDbUpdate("OSDPackage", "FILE_SIZE", "PACKAGE_ID", applicationID, 0L);
        }
        try{
            ArrayList applicationsFiles=(ArrayList)applicationsMap.get("applicationsFiles");
            for(int i=0;i < applicationsFiles.size();i++){
                LinkedHashMap file = (LinkedHashMap) applicationsFiles.get(i);
                // String.valueOf turns a missing fileID into the text "null", and Long.valueOf
                // then fails on it, which the generic catch below handles.
                String fileID = String.valueOf(file.get("fileID"));
                if(fileID != null){
                    String filePath = FileAccess.getFilePath(Long.valueOf(fileID));  //To get file path using file ID
                    if(filePath != null && !filePath.isEmpty()) {
                        fileSize += ApiFactoryProvider.getFileAccessAPI().getFileSize(filePath);  //To get file size
                    }
                }
            }
            // If a lookup fails midway, this put is skipped and the quota check uses the partial
            // sum reached so far.
            applicationsMap.put("fileSize",fileSize);
        } catch (NullPointerException e){
            osdLogger.log(Level.SEVERE,"The file not found in the applciation that deployed",e);
        } catch (Exception e){
            osdLogger.log(Level.SEVERE,"Error while calculating the Storage on applications");
        }
        boolean isSpaceAvailable = ApiFactoryProvider.getStorageAPI().isSpaceAvailable(fileSize, "OSD_Applications");
        if(applicationID != null){
            // The stored size is restored whether or not space is available, so a rejected modify
            // leaves FILE_SIZE unchanged.
            FileAccess.modifyDbUpdate("OSDPackage", "FILE_SIZE", "PACKAGE_ID", applicationID, storedFileSize);
        }
        return isSpaceAvailable;
    }

}
