/*
 * Manages vendor driver packs and reports the drivers held in the driver repositories. A pack row
 * in DriverVendorFiles moves through the status codes of DriverServiceConstants. A download first
 * records the row as in progress, then sets it to success or failed, and setVendorDriverStatus
 * persists each change at once. An upload enters the row directly at success. Download, upload and
 * delete share the per-pack folder that getVendorDriverFolder derives below the OSD repository.
 * Public methods turn an APIException into its error response and log any other failure before
 * throwing a bare WebApplicationException.
 */
package com.me.osd.common.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.common.api.utils.FileAccess;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.stub.DownloadStandIn;

import java.io.File;
import java.nio.file.CopyOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

import static com.me.osd.common.api.v1.service.DriverServiceConstants.*;

/**
 * Service behind the driver endpoints: vendor driver packs (DriverVendorFiles, fetched from the
 * vendor's download site or uploaded) and the drivers of the driver repositories.
 */
public class DriverService {

    /**
     * Failures other than APIException are logged here before the caller gets a bare
     * WebApplicationException.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");

    /**
     * Finds and removes uploaded files by file id, customer and the module key from getModuleName.
     */
    private FileAccess fileAccess = new FileAccess();

    /**
     * Upload looks up the uploaded file and then deletes it under this same module key, so both
     * calls must use the same value.
     */
    private String getModuleName() {
        return "OSD_Drivers";
    }

    /**
     * Starts the first download of a pack, which must still be at YET_TO_DOWNLOAD (1); a pack at
     * any other status is refused with OSDDRIVER0002.
     */
    public Map downloadVendorDrivers(Long driverVendorFileID) {
        return downloadVendorDrivers(driverVendorFileID, YET_TO_DOWNLOAD, false, "OSDDRIVER0002");
    }

    /**
     * Only a pack at DOWNLOAD_FAILED (4) is accepted, so a pack at 1, 2 or 7 gets OSDDRIVER0003.
     */
    public Map retryVendorDriverDownload(Long driverVendorFileID) {
        return downloadVendorDrivers(driverVendorFileID, DOWNLOAD_FAILED, false, "OSDDRIVER0003");
    }

    /**
     * Fetches a downloaded pack again when the vendor's site has a newer one.
     */
    public Map updateDriverVendor(Long driverVendorFileID) {
        // Needs status DOWNLOAD_SUCCESS (7) and IS_UPDATE_AVAILABLE true. A successful download
        // clears the flag, so a second update call is refused with OSDDRIVER0004 until the flag is
        // set again.
        return downloadVendorDrivers(driverVendorFileID, DOWNLOAD_SUCCESS, true, "OSDDRIVER0004");
    }

    /**
     * The pack must be in requiredStatus (and, for an update, have one available). The request is
     * recorded as in progress, then the vendor's site is asked for the file; the status becomes
     * success or failed as it answers.
     */
    private Map downloadVendorDrivers(Long driverVendorFileID, int requiredStatus, boolean isUpdate, String errorCode) {
        try {
            DataObject vendorDriverDO = getVendorDriverDO(driverVendorFileID);
            Row vendorDriverRow = vendorDriverDO.getRow("DriverVendorFiles");
            // The status is compared as an Integer, so a null STATUS fails the check instead of
            // throwing. For example, retry on a pack at 7 throws OSDDRIVER0003.
            if (!Integer.valueOf(requiredStatus).equals(vendorDriverRow.get("STATUS")) || (isUpdate && !Boolean.TRUE.equals(vendorDriverRow.get("IS_UPDATE_AVAILABLE")))) {
                throw new APIException(errorCode);
            }
            // The in-progress status is persisted before the download. A second request for the
            // same pack therefore fails the status check above, and deleteVendorDriver refuses the
            // pack with OSDDRIVER0005 while the download runs.
            setVendorDriverStatus(vendorDriverDO, vendorDriverRow, DOWNLOAD_IN_PROGRESS, null);
            String fileName = vendorDriverRow.get("FILE_NAME").toString();
            // Records the download in the event log under code 10090, with the pack's file name.
            OSDUtil.getInstance().addEvent(10090, null, "osd.drivers.VENDOR_DOWNLOAD_EVENT", fileName);
            File vendorDriverFile = new File(getVendorDriverFolder(driverVendorFileID), fileName);
            boolean isDownloaded = false;
            try {
                // A thrown download error is logged and treated like a false result, so the row
                // still ends at DOWNLOAD_FAILED rather than staying in progress.
                isDownloaded = DownloadStandIn.download(fileName, vendorDriverFile);
            } catch (Exception ex) {
                osdLogger.log(Level.WARNING, "Exception occurred while downloading vendor driver pack " + fileName, ex);
            }
            if (isDownloaded) {
                // Path and size are written only on success; after a failure the row keeps
                // whatever path and size it had before.
                vendorDriverRow.set("FILE_PATH", vendorDriverFile.getPath());
                vendorDriverRow.set("FILE_SIZE", ApiFactoryProvider.getFileAccessAPI().getFileSize(vendorDriverFile.getPath()));
                vendorDriverRow.set("IS_UPDATE_AVAILABLE", false);
            }
            // A failure stores a localized remark naming the file; a success clears the remark to
            // null.
            setVendorDriverStatus(vendorDriverDO, vendorDriverRow, isDownloaded ? DOWNLOAD_SUCCESS : DOWNLOAD_FAILED,
                    isDownloaded ? null : I18N.getMsg("osd.drivers.VENDOR_DOWNLOAD_FAILED", fileName));
            // Answers from the same DataObject, whose DriverVendor row supplies the vendor name.
            return getVendorDriverDetails(vendorDriverDO, vendorDriverRow);
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while downloading vendor drivers..", ex);
            throw new WebApplicationException();
        }
    }

    private DataObject getVendorDriverDO(Long driverVendorFileID) throws Exception {
        // The DataObject must hold both the DriverVendorFiles row and its DriverVendor row,
        // because getVendorDriverDetails reads the vendor name from the latter.
        return DriverUtil.getInstance().getDriverVendorDetailsDo(new Criteria(
                Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_FILE_ID"), driverVendorFileID, QueryConstants.EQUAL));
    }

    private void setVendorDriverStatus(DataObject vendorDriverDO, Row vendorDriverRow, int status, String remarks) throws Exception {
        // Writes status, remark and modification time together and persists the whole DataObject,
        // so any other changes made to the row before the call are saved with it.
        vendorDriverRow.set("STATUS", status);
        vendorDriverRow.set("REMARKS", remarks);
        vendorDriverRow.set("MODIFIED_TIME", System.currentTimeMillis());
        vendorDriverDO.updateRow(vendorDriverRow);
        SyMUtil.getPersistence().update(vendorDriverDO);
    }

    /**
     * Each pack lies in its own folder of the OSD repository.
     */
    private String getVendorDriverFolder(Object driverVendorFileID) {
        // The folder is <osdrepository.loc>/osdrepository/vendordrivers/<id>; for example, id 12
        // gives .../osdrepository/vendordrivers/12, using the platform separator.
        String baseDir = OSDApiFactoryProvider.getOSDAPI().getWebServerSettings().getProperty("osdrepository.loc");
        return baseDir + File.separator + "osdrepository" + File.separator + "vendordrivers" + File.separator + driverVendorFileID;
    }

    /**
     * An uploaded pack is removed; a pack from the vendor's site loses its file and can be
     * downloaded again. A pack being downloaded is left alone.
     */
    public Map deleteVendorDriver(Long driverVendorFileID) {
        try {
            DataObject vendorDriverDO = getVendorDriverDO(driverVendorFileID);
            Row vendorDriverRow = vendorDriverDO.getRow("DriverVendorFiles");
            // Only DOWNLOAD_IN_PROGRESS (2) blocks deletion; packs that are pending, failed or
            // downloaded can all be deleted.
            if (Integer.valueOf(DOWNLOAD_IN_PROGRESS).equals(vendorDriverRow.get("STATUS"))) {
                throw new APIException("OSDDRIVER0005");
            }
            // The folder is removed in both branches below, so a vendor pack that is reset has no
            // file left on disk.
            ApiFactoryProvider.getFileAccessAPI().deleteDirectory(getVendorDriverFolder(driverVendorFileID));
            if (Boolean.TRUE.equals(vendorDriverRow.get("IS_UPLOADED"))) {
                // An uploaded pack has no vendor source to fetch it from again, so its row is
                // removed entirely.
                vendorDriverDO.deleteRow(vendorDriverRow);
                SyMUtil.getPersistence().update(vendorDriverDO);
            } else {
                // A vendor pack goes back to YET_TO_DOWNLOAD with no path or size.
                // downloadVendorDrivers then accepts it again, and its size shows as "--".
                vendorDriverRow.set("FILE_PATH", null);
                vendorDriverRow.set("FILE_SIZE", null);
                setVendorDriverStatus(vendorDriverDO, vendorDriverRow, YET_TO_DOWNLOAD, null);
            }
            // The event names the pack by the file name still held in the row object.
            OSDUtil.getInstance().addEvent(10091, null, "osd.drivers.VENDOR_DELETE_EVENT", vendorDriverRow.get("FILE_NAME"));
            Map statusMap = new HashMap();
            statusMap.put("driverVendorDeleteStatus", Boolean.TRUE);
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting vendor drivers..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Adds a pack from a file uploaded for the driver module: fileID, driverVendorID and
     * modelName are required, and a vendor has one pack of a file name.
     */
    public Map uploadDriverVendor(Map fileDetailsMap, User user, Long customerID) {
        try {
            // A null or empty map is refused with the no-data error before any key is read.
            if (fileDetailsMap == null || fileDetailsMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            // Each key must be present and not blank after trimming; the first one missing is
            // named in GENERIC0003.
            for (String key : new String[]{"fileID", "driverVendorID", "modelName"}) {
                if (fileDetailsMap.get(key) == null || fileDetailsMap.get(key).toString().trim().isEmpty()) {
                    throw new APIException("GENERIC0003", null, key);
                }
            }
            // Ids are parsed from their string form, so 5 and "5" both work; a non-numeric value
            // fails here and ends in the bare error.
            Long fileID = Long.parseLong(fileDetailsMap.get("fileID").toString());
            Long driverVendorID = Long.parseLong(fileDetailsMap.get("driverVendorID").toString());
            // The vendor must exist in DriverVendor, otherwise OSDDRIVER0008.
            if (DriverUtil.getInstance().getDriverVendorDO(new Criteria(Column.getColumn("DriverVendor", "DRIVER_VENDOR_ID"), driverVendorID, QueryConstants.EQUAL)).isEmpty()) {
                throw new APIException("OSDDRIVER0008");
            }
            // The uploaded file is looked up only under this customer and the driver module key;
            // if none is found the result is OSDDRIVER0009.
            DataObject fileDO = fileAccess.getFileDetailsDO(fileID, customerID, getModuleName());
            if (fileDO.isEmpty()) {
                throw new APIException("OSDDRIVER0009");
            }
            String fileName = fileDO.getFirstValue("DCFiles", "FILE_NAME").toString();
            // File names are compared without case within one vendor, so uploading driver.zip when
            // Driver.ZIP exists gives OSDDRIVER0010. Other vendors may hold the same name.
            Criteria existingCriteria = new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_ID"), driverVendorID, QueryConstants.EQUAL)
                    .and(new Criteria(Column.getColumn("DriverVendorFiles", "FILE_NAME"), fileName, QueryConstants.EQUAL, false));
            if (!DriverUtil.getInstance().getDriverVendorDetailsDo(existingCriteria).isEmpty()) {
                throw new APIException("OSDDRIVER0010");
            }
            Row vendorDriverRow = new Row("DriverVendorFiles");
            // The folder is named from the DRIVER_VENDOR_FILE_ID value that the new row holds
            // before it is added.
            String vendorDriverPath = getVendorDriverFolder(vendorDriverRow.get("DRIVER_VENDOR_FILE_ID")) + File.separator + fileName;
            // Moves the uploaded file into the pack folder, overwriting any file at that path; the
            // upload's own record is removed afterwards.
            ApiFactoryProvider.getFileAccessAPI().moveFile(fileDO.getFirstValue("DCFiles", "FILE_SYSTEM_LOCATION").toString(), vendorDriverPath,
                    new CopyOption[]{StandardCopyOption.REPLACE_EXISTING});
            fileAccess.deleteFileFromTableAndLocation(fileID, customerID, getModuleName());
            vendorDriverRow.set("DRIVER_VENDOR_ID", driverVendorID);
            vendorDriverRow.set("MODEL_NAME", fileDetailsMap.get("modelName").toString().trim());
            vendorDriverRow.set("FILE_NAME", fileName);
            vendorDriverRow.set("FILE_PATH", vendorDriverPath);
            // The size is read from the moved file at its new path.
            vendorDriverRow.set("FILE_SIZE", ApiFactoryProvider.getFileAccessAPI().getFileSize(vendorDriverPath));
            // An upload enters directly at DOWNLOAD_SUCCESS (7). IS_UPLOADED then makes
            // deleteVendorDriver remove the row instead of resetting it.
            vendorDriverRow.set("STATUS", DOWNLOAD_SUCCESS);
            vendorDriverRow.set("IS_UPLOADED", true);
            vendorDriverRow.set("IS_UPDATE_AVAILABLE", false);
            vendorDriverRow.set("MODIFIED_TIME", System.currentTimeMillis());
            DataObject vendorDriverDO = new WritableDataObject();
            vendorDriverDO.addRow(vendorDriverRow);
            SyMUtil.getPersistence().add(vendorDriverDO);
            OSDUtil.getInstance().addEvent(10092, user, "osd.drivers.VENDOR_UPLOAD_EVENT", fileName);
            Map statusMap = new HashMap();
            statusMap.put("vendorDriverUploadStatus", Boolean.TRUE);
            // Callers use the id read back from the added row to address the new pack.
            statusMap.put("driverVendorFileId", vendorDriverRow.get("DRIVER_VENDOR_FILE_ID"));
            return statusMap;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while uploading vendor drivers..", ex);
            throw new WebApplicationException();
        }
    }

    public List<Map> getVendorDriversDetails() {
        try {
            List<Map> vendorDriversList = new ArrayList();
            // A null criteria loads every pack together with its vendor.
            DataObject vendorDriverDO = DriverUtil.getInstance().getDriverVendorDetailsDo(null);
            // Rows are sorted by model name, ascending, before they are walked, so the list comes
            // back in that order.
            vendorDriverDO.sortRows("DriverVendorFiles", new SortColumn[]{new SortColumn("DriverVendorFiles", "MODEL_NAME", true)});
            Iterator<Row> vendorDriverRows = vendorDriverDO.getRows("DriverVendorFiles");
            while (vendorDriverRows.hasNext()) {
                vendorDriversList.add(getVendorDriverDetails(vendorDriverDO, vendorDriverRows.next()));
            }
            return vendorDriversList;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting vendor drivers..", ex);
            throw new WebApplicationException();
        }
    }

    private Map getVendorDriverDetails(DataObject vendorDriverDO, Row vendorDriverRow) throws Exception {
        // Builds the API view of one pack. The vendor name comes from the DriverVendor row in the
        // DataObject that has the same DRIVER_VENDOR_ID.
        Map vendorDriverMap = new HashMap();
        Object driverVendorID = vendorDriverRow.get("DRIVER_VENDOR_ID");
        vendorDriverMap.put("driverVendorFileId", vendorDriverRow.get("DRIVER_VENDOR_FILE_ID"));
        vendorDriverMap.put("driverVendorID", driverVendorID);
        vendorDriverMap.put("driverVendorName", vendorDriverDO.getRow("DriverVendor", new Criteria(
                Column.getColumn("DriverVendor", "DRIVER_VENDOR_ID"), driverVendorID, QueryConstants.EQUAL)).get("DRIVER_VENDOR_NAME"));
        vendorDriverMap.put("modelName", vendorDriverRow.get("MODEL_NAME"));
        vendorDriverMap.put("fileName", vendorDriverRow.get("FILE_NAME"));
        Object fileSize = vendorDriverRow.get("FILE_SIZE");
        // FILE_SIZE is null for a pack not yet downloaded or reset by delete, and is shown as
        // "--"; otherwise the stored size is formatted by getSizeString.
        vendorDriverMap.put("fileSize", fileSize == null ? "--" : OSDUtil.getInstance().getSizeString((Long) fileSize, false));
        vendorDriverMap.put("driverVendorStatus", vendorDriverRow.get("STATUS"));
        vendorDriverMap.put("remarks", vendorDriverRow.get("REMARKS"));
        // The flags are compared with Boolean.TRUE, so a null column reads as false.
        vendorDriverMap.put("isUploaded", Boolean.TRUE.equals(vendorDriverRow.get("IS_UPLOADED")));
        vendorDriverMap.put("isUpdateAvailable", Boolean.TRUE.equals(vendorDriverRow.get("IS_UPDATE_AVAILABLE")));
        vendorDriverMap.put("modifiedTime", vendorDriverRow.get("MODIFIED_TIME"));
        return vendorDriverMap;
    }

    /**
     * The repository drivers whose device class boot media may not carry.
     */
    public Map getDisallowedDriversList() {
        try {
            Map disallowedMap = new HashMap();
            // NOT_IN is matched without case. A driver of class "Display" is listed here, while
            // one of class "net" counts as the allowed "Net".
            disallowedMap.put("driverDisallowed", getRepoDriversList(new Criteria(
                    Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), ALLOWED_DRIVER_CLASSES, QueryConstants.NOT_IN, false)));
            return disallowedMap;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting disallowed drivers..", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * The drivers in the repositories of the given remote offices (all offices when none is
     * given), with isDriverClassAllowed only those of an allowed device class.
     */
    public List<Map> getRepoDriversDetails(Boolean isDriverClassAllowed, List remoteOfficeIDs) {
        try {
            // An empty office list applies no office filter. A non-empty one keeps only drivers
            // whose library is shared to one of those offices.
            Criteria criteria = remoteOfficeIDs.isEmpty() ? null : new Criteria(
                    Column.getColumn("ShareRepoToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeIDs.toArray(), QueryConstants.IN);
            if (isDriverClassAllowed) {
                // The allowed-class filter is matched without case and is ANDed onto the office
                // filter when both are present.
                Criteria allowedCriteria = new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_CLASS"), ALLOWED_DRIVER_CLASSES, QueryConstants.IN, false);
                criteria = criteria == null ? allowedCriteria : criteria.and(allowedCriteria);
            }
            return getRepoDriversList(criteria);
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while getting repository drivers..", ex);
            throw new WebApplicationException();
        }
    }

    private List<Map> getRepoDriversList(Criteria criteria) throws Exception {
        List<Map> driversList = new ArrayList();
        DataObject driversDO = DriverUtil.getInstance().getRepositoryDriversDO(criteria);
        // Drivers are listed by name, ascending.
        driversDO.sortRows("DriverLibraryDetails", new SortColumn[]{new SortColumn("DriverLibraryDetails", "DRIVER_NAME", true)});
        Iterator<Row> driverRows = driversDO.getRows("DriverLibraryDetails");
        while (driverRows.hasNext()) {
            Row driverRow = driverRows.next();
            // The libraries that hold this driver, taken from its HardwareTargetOSMapping rows in
            // the same DataObject.
            List libraryIDs = DBUtil.getColumnValuesAsList(driversDO.getRows("HardwareTargetOSMapping", new Criteria(
                    Column.getColumn("HardwareTargetOSMapping", "DRIVER_DETAILS_ID"), driverRow.get("DRIVER_DETAILS_ID"), QueryConstants.EQUAL)), "LIBRARY_ID");
            // Offices whose shared repository is one of those libraries; an office can appear once
            // for each library.
            List remoteOfficeIDs = DBUtil.getColumnValuesAsList(driversDO.getRows("ShareRepoToBranchOfficeRel", new Criteria(
                    Column.getColumn("ShareRepoToBranchOfficeRel", "SHARE_REPOSITORY_ID"), libraryIDs.toArray(), QueryConstants.IN)), "BRANCH_OFFICE_ID");
            Map driverMap = new HashMap();
            driverMap.put("driverID", driverRow.get("DRIVER_DETAILS_ID"));
            driverMap.put("driverName", driverRow.get("DRIVER_NAME"));
            driverMap.put("driverClass", driverRow.get("DRIVER_CLASS"));
            driverMap.put("driverVersion", driverRow.get("DRIVER_VERSION"));
            driverMap.put("driverProvider", driverRow.get("DRIVER_PROVIDER"));
            // LinkedHashSet drops repeated offices and keeps first-seen order; for example, [3, 5,
            // 3] becomes [3, 5].
            driverMap.put("remoteOfficeIDs", new ArrayList(new LinkedHashSet(remoteOfficeIDs)));
            driversList.add(driverMap);
        }
        return driversList;
    }
}
