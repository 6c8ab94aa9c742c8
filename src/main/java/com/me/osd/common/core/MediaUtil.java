/*
 * A singleton helper that reads and updates media records through the persistence layer, mostly by
 * building select queries that join PEMediaDetails to related tables (error codes, branch-office
 * links, tasks, drivers, keyboard layouts). Criteria builders such as the status and type filters
 * return Criteria objects that callers pass into the read methods. The write paths (status
 * updates, branch-office publishing, PXE hosting and unhosting, driver status) first read rows
 * through the read methods here, then change rows or TFTP settings. Methods share the logger and
 * the lazily created instance, and validatePEMediaName toggles a thread-local customer filter.
 * Failure handling differs by method: some log and return null, some log and rethrow, and some
 * throw a bare WebApplicationException.
 */
package com.me.osd.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.api.v1.service.MediaServiceConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.tftp.TFTPUtil;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

public class MediaUtil {
    /**
     * Shared by every method, so all media errors land in one named log.
     */
    private static Logger mediaLogger = Logger.getLogger("OSDMediaLogger");
    private static MediaUtil mediaUtil = null;

    private MediaUtil() {

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards; the private
     * constructor makes this the only way to obtain one.
     */
    public static MediaUtil getInstance() {
        mediaUtil = (mediaUtil == null) ? new MediaUtil() : mediaUtil;
        return mediaUtil;
    }



    /**
     * Left join to PEMediaErrorCode so media with no error rows still come back; the criteria may
     * filter on columns of either table. A DataAccessException is logged and rethrown.
     */
    public DataObject getMediaDO(Criteria criteria) throws DataAccessException {
        DataObject mediaDO = null;
        try{
            SelectQuery mediaQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            mediaQuery.setCriteria(criteria);
            mediaQuery.addJoin(new Join("PEMediaDetails","PEMediaErrorCode",new String[]{"PE_MEDIA_ID"},new String[]{"PE_MEDIA_ID"},Join.LEFT_JOIN));
            mediaQuery.addSelectColumn(new Column(null,"*"));
            mediaDO = SyMUtil.getPersistence().get(mediaQuery);
        }catch(DataAccessException e){
            mediaLogger.log(Level.WARNING, "Exception occurred while getting Media DO",e);
            throw e;
        }
        return mediaDO;
    }

    /**
     * Returns the DO based on the given PE Media Id
     *
     * @param mediaId - PE MediaId
     * @return DO for the PE Media Id
     * @throws DataAccessException
     */
    public DataObject getMediaDO(long mediaId) throws DataAccessException {
        Criteria criteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
        return getMediaDO(criteria);
    }

    /**
     * Returns null instead of throwing when the read fails, so callers must check for null.
     */
    public DataObject getPeToolInstallationDO(Criteria criteria){
        DataObject peToolInstallationDO = null;
        try{
            peToolInstallationDO = SyMUtil.getPersistence().get("PEToolInstallationDetails",criteria);
        }catch(DataAccessException e){
            mediaLogger.log(Level.WARNING, "Exception occurred while getting Media DO",e);
        }
        return peToolInstallationDO;
    }

    public Criteria getMediaCreatedCriteria() {
        // The three status criteria all filter MEDIA_STATUS with IN; the in-progress set (1, 4, 7,
        // 14) and failed set (3, 6, 8) share no value.
        return new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), MediaServiceConstants.MEDIA_CREATED_STATUSES, QueryConstants.IN);
    }

    public Criteria getMediaInProgressCriteria() {
        Integer[] mediaInProgressStatuses = {1, 4, 7, 14};
        return new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), mediaInProgressStatuses, QueryConstants.IN);
    }

    public Criteria getMediaFailedCriteria() {
        Integer[] mediaFailedStatuses = {3, 6, 8};
        return new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), mediaFailedStatuses, QueryConstants.IN);
    }

    /**
     * Returns the OSDDSDetails DO for the given BranchOfficeId, or for all branch offices when it is null
     *
     * @param roID - Branch Office Id
     * @return DO for the OSD DS details
     * @throws Exception
     */
    public DataObject getDSDO(Long roID) throws Exception{
        try {
            SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
            dsQuery.addJoin(new Join("OSDDSDetails","OSDDSErrorCode",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
            // With a null roID no criteria is set, so rows for every branch office are returned.
            if(roID!=null) {
                dsQuery.setCriteria(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            }
            dsQuery.addSelectColumn(Column.getColumn(null, "*"));
            return SyMUtil.getPersistence().get(dsQuery);
        }catch(DataAccessException e){
            // The exception is appended to the message text rather than passed as the throwable,
            // so no stack trace is logged.
            mediaLogger.log(Level.WARNING,"Exception caught while getting OSD DS DO..."+e);
            throw e;
        }
    }

    /**
     * Updates the status for PE MEdia with given PE Media Id
     *
     * @param peMediaId     - PE Media Id
     * @param peMediaStatus - Status to update for the PE Media
     */
    public void updatePeMediaStatus(long peMediaId, int peMediaStatus, String mediaRemarks) {
        try {
            // An empty result means the id is unknown; the method then does nothing and reports
            // nothing.
            DataObject peMediaDetailsDO = this.getMediaDO(peMediaId);
            if (!peMediaDetailsDO.isEmpty()) {
                // Default remarks are filled in only when none were given and the status is -4, -5
                // or -6; for any other status a null mediaRemarks leaves the stored REMARKS
                // unchanged, because REMARKS is written only when non-null.
                if (mediaRemarks == null) {
                    switch (peMediaStatus) {
                        case -4:
                            mediaRemarks = I18N.getMsg("osd.media.common.YET_TO_CREATE_MEDIA");
                            break;
                        case -5:
                            mediaRemarks = I18N.getMsg("osd.media.common.YET_TO_MODIFY_MEDIA");
                            break;
                        case -6:
                            mediaRemarks = I18N.getMsg("osd.media.common.YET_TO_START_MEDIA_UPDATE");
                            break;
                    }
                }
                Row peMediaRow = peMediaDetailsDO.getRow("PEMediaDetails");
                peMediaRow.set("MEDIA_STATUS", peMediaStatus);
                // The cast unboxes the stored value; if the column does not hold a Long, the
                // ClassCastException is caught below and only logged.
                long mediaType = (long) peMediaRow.get("PE_MEDIA_TYPE");
                // For statuses 1, 2, 5 and 9 the version and sizes are recorded. The folder size
                // uses the bare temporary path; the file size uses the packaged file, so a type 3
                // path ".../M" becomes ".../M.iso", type 1 becomes ".../M.zip", and any other type
                // keeps the bare path.
                if (peMediaStatus == 2 || peMediaStatus == 9
                        || peMediaStatus == 5 || peMediaStatus == 1) {
                    String mediaStoredLocation = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(peMediaRow);
                    peMediaRow.set("MEDIA_VERSION", OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty());
                    peMediaRow.set("MEDIA_FOLDER_SIZE", OSDUtil.getInstance().getFolderSize(mediaStoredLocation, null));
                    if (mediaType == 3L) {
                        mediaStoredLocation += ".iso";
                    } else if (mediaType == 1L) {
                        mediaStoredLocation += ".zip";
                    }
                    peMediaRow.set("MEDIA_FILE_SIZE", ApiFactoryProvider.getFileAccessAPI().getFileSize(mediaStoredLocation));
                }
                if (mediaRemarks != null) {
                    peMediaRow.set("REMARKS", mediaRemarks);
                }
                // Epoch milliseconds, refreshed on every successful status write.
                peMediaRow.set("UPDATED_TIME", System.currentTimeMillis());
                peMediaDetailsDO.updateRow(peMediaRow);
                SyMUtil.getPersistence().update(peMediaDetailsDO);
            }
        } catch (Exception ex) {
            // Every failure is swallowed after logging, so callers cannot tell whether the status
            // was saved.
            mediaLogger.log(Level.WARNING, "Exception in updatePeMediaStatus() : ", ex);
        }
    }

    public void addOrUpdatePeMediaToRO(Long remoteOfficeId,Long peMediaId,Boolean isPXEMedia) throws Exception{
        try{
            // Unboxing a null isPXEMedia throws a NullPointerException, which is logged and
            // rethrown like any other failure.
            if(isPXEMedia){
                // Only one PXE media can be published per remote office, so drop the existing one first
                Criteria pxePublishedCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL);
                // Narrows to PXE media (type 1) for this office; this filter works because
                // getRoPeMediaDO(Criteria) joins PEMediaDetails. deleteRows with a null criteria
                // removes every matched link row, so if office 3 had media 5 and media 7 is
                // published, (3,5) is dropped and (3,7) is added.
                pxePublishedCriteria = pxePublishedCriteria.and(Column.getColumn("PEMediaDetails","PE_MEDIA_TYPE"),Long.valueOf(1L),QueryConstants.EQUAL);
                DataObject roPublishedPxeDO = MediaUtil.getInstance().getRoPeMediaDO(pxePublishedCriteria);
                if(!roPublishedPxeDO.isEmpty()){
                    roPublishedPxeDO.deleteRows("PeMediaToBranchOfficeRel",(Criteria) null);
                    SyMUtil.getPersistence().update(roPublishedPxeDO);
                }
            }else{
                // For non-PXE media, every existing link of this media to any office is deleted,
                // so afterwards it is linked to the given office alone.
                SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel","PE_MEDIA_ID"),peMediaId,QueryConstants.EQUAL));
            }
            mediaLogger.log(Level.INFO,"Adding PeMedia for remote office");
            DataObject remoteOfficePeMediaDO = new WritableDataObject();
            Row row = new Row("PeMediaToBranchOfficeRel");
            row.set("BRANCH_OFFICE_ID",remoteOfficeId);
            row.set("PE_MEDIA_ID",peMediaId);
            remoteOfficePeMediaDO.addRow(row);
            // The new link row is inserted in both branches, after the old rows are removed.
            SyMUtil.getPersistence().add(remoteOfficePeMediaDO);
        }catch(Exception ex){
            mediaLogger.log(Level.WARNING,"Exception while updating media for remoteOffice...",ex);
            throw ex;
        }
    }

    /**
     * A null id leaves the criteria null, which returns every link row. A literal null argument is
     * ambiguous between the two overloads and needs a cast to compile.
     */
    public DataObject getRoPeMediaDO(Long remoteOfficeId) throws Exception{
        try{
            Criteria remoteOfficeCriteria = null;
            if(remoteOfficeId!=null){
                remoteOfficeCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel","BRANCH_OFFICE_ID"),remoteOfficeId,QueryConstants.EQUAL);
            }
            return SyMUtil.getPersistence().get("PeMediaToBranchOfficeRel",remoteOfficeCriteria);
        }catch(Exception ex){
            mediaLogger.log(Level.WARNING,"Exception in getRoPeMediaDO : ",ex);
            throw ex;
        }
    }
    public DataObject getRoPeMediaDO(Criteria criteria) throws Exception{
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            // The inner join returns only media that have at least one office link; the DataObject
            // holds rows of both tables, so callers can read PeMediaToBranchOfficeRel rows from
            // it.
            selectQuery.addJoin(new Join("PEMediaDetails", "PeMediaToBranchOfficeRel", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(Column.getColumn(null, "*"));
            selectQuery.setCriteria(criteria);
            return SyMUtil.getPersistence().get(selectQuery);
        }catch(Exception ex){
            mediaLogger.log(Level.WARNING,"Exception in getRoPeMediaDO : ",ex);
            throw ex;
        }
    }

    /**
     * Updates the given status for Drivers associated to given Media Id
     *
     * @param infIds    - List of INF Ids
     * @param mediaId   - PE Media Id
     * @param driverStatus - Status to update
     */
    public void updateMediaDriverStatus(ArrayList<Long> infIds, Long mediaId, int driverStatus)  {
        try {
            UpdateQuery mediaDriversUpdateQry = new UpdateQueryImpl("SelectedPEDrivers");
            Criteria mediaDriversCriteria = new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
            // One UPDATE covers every selected driver of this media whose id is in infIds; a null
            // list throws here and the failure is only logged.
            mediaDriversCriteria = mediaDriversCriteria.and(new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_DRIVER_ID"), infIds.toArray(), QueryConstants.IN));
            mediaDriversUpdateQry.setCriteria(mediaDriversCriteria);
            mediaDriversUpdateQry.setUpdateColumn("STATUS", driverStatus);
            // Remarks are replaced only for statuses -1, 0 and 2; any other status changes STATUS
            // and keeps the old REMARKS.
            switch (driverStatus) {
                case -1:
                    mediaDriversUpdateQry.setUpdateColumn("REMARKS",I18N.getMsg("osd.media.driver.YET_TO_ADD"));
                    break;
                case 0:
                    mediaDriversUpdateQry.setUpdateColumn("REMARKS",I18N.getMsg("osd.media.driver.DRIVER_ADDED_SUCCESSFULLY"));
                    break;
                case 2:
                    mediaDriversUpdateQry.setUpdateColumn("REMARKS",I18N.getMsg("osd.media.driver.DRIVER_MARKED_FOR_DELETION"));
                    break;
            }
            SyMUtil.getPersistence().update(mediaDriversUpdateQry);
        } catch (Exception ex) {
            mediaLogger.log(Level.WARNING, "Exception in updateMediaDriverStatus() :", ex);
        }
    }

    /**
     * Checks whether the PE media name is already in use
     *
     * @param peMediaName - PE Media name
     * @return 0 if unused, 1 if used by the current customer, 2 if used by another customer
     */
    public int validatePEMediaName(String peMediaName) throws DataAccessException, APIException {
        // The customer filter is switched off so names owned by every customer are checked, and it
        // is switched back to "false" when the check ends, even when the read fails. Media with
        // status -3 are left out, so their names count as free.
        try {
            CustomerInfoThreadLocal.setSkipCustomerFilter("true");
            SelectQuery peMediaSelectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            Criteria markedForDeleteCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"), MediaServiceConstants.MEDIA_MARKED_FOR_DELETE, QueryConstants.NOT_EQUAL);
            peMediaSelectQuery.setCriteria(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_NAME"), peMediaName, QueryConstants.EQUAL, false).and(markedForDeleteCriteria));
            peMediaSelectQuery.addSelectColumn(new Column(null, "*"));
            DataObject mediaDO = SyMUtil.getPersistence().get(peMediaSelectQuery);
            if (mediaDO == null || mediaDO.isEmpty()) {
                return 0;
            } else {
                // Only the first matching row decides, so when several customers use the name, the
                // result depends on which row comes first.
                if (Long.parseLong(mediaDO.getFirstValue("PEMediaDetails", "CUSTOMER_ID").toString()) == CustomerInfoUtil.getInstance().getCustomerId()) {
                    return 1;
                } else {
                    return 2;
                }
            }
        }catch(Exception ex){
            mediaLogger.log(Level.SEVERE,"Exception in validating PEMEDIA NAME ",ex);
            throw ex;
        } finally {
            CustomerInfoThreadLocal.setSkipCustomerFilter("false");
        }
    }

    public boolean hostPXEMedia(Long peMediaID) throws Exception{
        try{
            SelectQuery pxePEMediaQuery = new SelectQueryImpl(Table.getTable("PXEPEMedia"));
            pxePEMediaQuery.addJoin(new Join("PXEPEMedia","PEMediaDetails",new String[]{"PE_MEDIA_ID"},new String[]{"PE_MEDIA_ID"},Join.INNER_JOIN));
            pxePEMediaQuery.setCriteria(new Criteria(Column.getColumn("PXEPEMedia","PE_MEDIA_ID"),peMediaID,QueryConstants.EQUAL));
            pxePEMediaQuery.addSelectColumn(Column.getColumn(null,"*"));
            DataObject pxeMediaDetailsDO = SyMUtil.getPersistence().get(pxePEMediaQuery);
            // Returns false when the media has no PXEPEMedia row; nothing is changed in that case.
            if(pxeMediaDetailsDO.isEmpty()){
                return false;
            }
            Row peMediaRow = pxeMediaDetailsDO.getFirstRow("PXEPEMedia");
            peMediaRow.set("IS_HOSTED",true);
            pxeMediaDetailsDO.updateRow(peMediaRow);
            // The hosted flag is saved before the TFTP step, so a false result from
            // modifyTFTPSettings does not reset IS_HOSTED.
            SyMUtil.getPersistence().update(pxeMediaDetailsDO);
            // With DS media creation enabled, the TFTP settings are left untouched and hosting
            // counts as done.
            if(OSDUtil.getInstance().isDSMediaCreationEnabled()){
                return true;
            }else{
                String mediaPath = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(pxeMediaDetailsDO.getFirstRow("PEMediaDetails"));
                // Points the TFTP root at "<temporary media path>/PXE_BOOT/", and the method
                // returns the result of that call.
                return TFTPUtil.getInstance().modifyTFTPSettings("TFTP_ROOT_DIRECTORY",mediaPath+File.separator+"PXE_BOOT"+File.separator);
            }
        }catch(Exception ex){
            mediaLogger.log(Level.SEVERE,"Exception in hosting PXEMedia ",ex);
            throw ex;
        }
    }

    public void pxeMediaUnPublishAndDelete(Long mediaId){
        try{
            Criteria mediaCriteria = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel","PE_MEDIA_ID"),mediaId,QueryConstants.EQUAL);
            DataObject pxeRemoteOffice = MediaUtil.getInstance().getRoPeMediaDO(mediaCriteria);
            Iterator<Row> rowIterator = pxeRemoteOffice.getRows("PeMediaToBranchOfficeRel");
            Long remoteOfficeId = -1L;
            // Handles each office the media is linked to: for the local office, every hosted flag
            // is cleared (null excludes none) and the TFTP root goes back to "/WINPE_PXE" with the
            // platform separator; for other offices, the replicated copy is deleted. The link rows
            // themselves are not removed here.
            while(rowIterator.hasNext()){
                Row row = rowIterator.next();
                remoteOfficeId = Long.parseLong(row.get("BRANCH_OFFICE_ID").toString());
                if(remoteOfficeId == OSDConstants.LOCAL_OFFICE){
                    MediaUtil.getInstance().unMarkAllPXEMediaDefault(null);
                    TFTPUtil.getInstance().modifyTFTPSettings("TFTP_ROOT_DIRECTORY",File.separator+"WINPE_PXE");
                }else{
                    OSDPEMediaUtil.getInstance().deleteReplicatedMediaFolder(mediaId,remoteOfficeId);
                }
            }
        }catch(Exception ex){
            // Errors are logged and swallowed, so later offices in the loop are skipped once one
            // fails.
            mediaLogger.log(Level.SEVERE ,"Exception in  pxeMediaUnPublishAndDelete", ex);
        }
    }

    public DataObject getMediaReplicationInProgress(Long mediaId){
        try{
            // Rows whose REPLICATION_STATUS is -1, 2 or 4 for this media are returned.
            int[] processedMediaReplicationStatus = {-1, 2, 4};
            Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails","PE_MEDIA_ID"),mediaId, QueryConstants.EQUAL);
            criteria = criteria.and(new Criteria(Column.getColumn("MediaReplicationDetails","REPLICATION_STATUS"),processedMediaReplicationStatus, QueryConstants.IN));
            DataObject mediaReplicationDO = OSDPEMediaUtil.getInstance().getMediaReplicationDO(criteria);
            return mediaReplicationDO;
        }catch(Exception e){
            // Any failure becomes an unchecked WebApplicationException with no cause attached and
            // nothing logged.
            throw new WebApplicationException();
        }
    }

    public void unMarkAllPXEMediaDefault(Long mediaId) throws Exception{
        try{
            UpdateQuery pxeMediaUpdateQuery = new UpdateQueryImpl("PXEPEMedia");
            // Clears IS_HOSTED on every hosted row except mediaId when one is given: with media 5
            // and 7 hosted and mediaId 7, only 5 is unhosted; with null, both are.
            pxeMediaUpdateQuery.setUpdateColumn("IS_HOSTED",false);
            Criteria publishCriteria = new Criteria(Column.getColumn("PXEPEMedia","IS_HOSTED"),true, QueryConstants.EQUAL);
            if(mediaId!=null){
                publishCriteria = publishCriteria.and(new Criteria(Column.getColumn("PXEPEMedia","PE_MEDIA_ID"),mediaId, QueryConstants.NOT_EQUAL));
            }
            pxeMediaUpdateQuery.setCriteria(publishCriteria);
            SyMUtil.getPersistence().update(pxeMediaUpdateQuery);
        }catch(Exception ex){
            mediaLogger.log(Level.SEVERE,"Exception in UnMarking Default PXE ", ex);
            // Although the method declares Exception, a failure reaches callers as an unchecked
            // WebApplicationException.
            throw new WebApplicationException();
        }
    }

    public DataObject getDriversDetailsDO(ArrayList infIDSArray,Long remoteOfficeID) throws Exception{
        try{
            SelectQuery infQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
            // All inner joins, so a driver is returned only if it has a target-OS mapping, a
            // library path and a share repository linked to the given branch office.
            infQuery.addJoin(new Join("DriverLibraryDetails","HardwareTargetOSMapping",new String[]{"DRIVER_DETAILS_ID"},new String[]{"DRIVER_DETAILS_ID"}, Join.INNER_JOIN));
            infQuery.addJoin(new Join("HardwareTargetOSMapping","ShareRepository",new String[]{"LIBRARY_ID"},new String[]{"SHARE_REPOSITORY_ID"},Join.INNER_JOIN));
            infQuery.addJoin(new Join("ShareRepository","ShareRepoToBranchOfficeRel",new String[]{"SHARE_REPOSITORY_ID"},new String[]{"SHARE_REPOSITORY_ID"},Join.INNER_JOIN));
            infQuery.addJoin(new Join("HardwareTargetOSMapping","DriverLibraryPath",new String[]{"DRIVER_PATH"},new String[]{"DRIVER_LIBRARY_PATH_ID"},Join.INNER_JOIN));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails","DRIVER_DETAILS_ID"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping","HW_TARGET_OS_MAPPING_ID"));
            // The only aggregate; because every other selected column is in the GROUP BY below,
            // this yields the latest creation time per distinct combination of those columns.
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping","DRIVER_CREATED_TIME").maximum());
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath","DRIVER_LIBRARY_PATH"));
            infQuery.addSelectColumn(Column.getColumn("ShareRepository","SHARE_REPOSITORY_ID"));
            infQuery.addSelectColumn(Column.getColumn("ShareRepository","STORAGE_LOCATION"));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails","DRIVER_INF_FILE_NAME"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping","DRIVER_PATH"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping","LIBRARY_ID"));
            infQuery.addSelectColumn(Column.getColumn("HardwareTargetOSMapping","DRIVER_DETAILS_ID"));
            infQuery.addSelectColumn(Column.getColumn("DriverLibraryPath","DRIVER_LIBRARY_PATH_ID"));
            Criteria mediaLocalDriversCriteria = new Criteria(Column.getColumn("DriverLibraryDetails","DRIVER_DETAILS_ID"),infIDSArray.toArray(),QueryConstants.IN);
            mediaLocalDriversCriteria = mediaLocalDriversCriteria.and(new Criteria(Column.getColumn("ShareRepoToBranchOfficeRel","BRANCH_OFFICE_ID"),remoteOfficeID, QueryConstants.EQUAL));
            infQuery.setCriteria(mediaLocalDriversCriteria);
            infQuery.setDistinct(true);
            // These ten columns must match the ten non-aggregated select columns exactly; a column
            // added to the select list must be added here too, or the grouped query is invalid
            // SQL.
            List groupList = new ArrayList();
            groupList.add(new Column("DriverLibraryPath","DRIVER_LIBRARY_PATH"));
            groupList.add(new Column("ShareRepository","SHARE_REPOSITORY_ID"));
            groupList.add(new Column("ShareRepository","STORAGE_LOCATION"));
            groupList.add(new Column("DriverLibraryDetails","DRIVER_INF_FILE_NAME"));
            groupList.add(new Column("DriverLibraryDetails","DRIVER_DETAILS_ID"));
            groupList.add(new Column("HardwareTargetOSMapping","HW_TARGET_OS_MAPPING_ID"));
            groupList.add(new Column("HardwareTargetOSMapping","LIBRARY_ID"));
            groupList.add(new Column("HardwareTargetOSMapping","DRIVER_PATH"));
            groupList.add(new Column("HardwareTargetOSMapping","DRIVER_DETAILS_ID"));
            groupList.add(new Column("DriverLibraryPath","DRIVER_LIBRARY_PATH_ID"));
            GroupByClause groupByClause = new GroupByClause(groupList);
            infQuery.setGroupByClause(groupByClause);
            return SyMUtil.getPersistence().get(infQuery);
        }catch(Exception ex){
            mediaLogger.log(Level.WARNING,"Exception in getting getDriversDetailsDO : ",ex);
            throw ex;
        }
    }

    /**
     * No try block: failures propagate unlogged. The inner join returns only links whose media row
     * exists.
     */
    public DataObject getPeToRORel(Long mediaId) throws Exception{
        Criteria peMediaCriteria  = new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PeMediaToBranchOfficeRel"));
        selectQuery.addJoin(new Join("PeMediaToBranchOfficeRel", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
        selectQuery.setCriteria(peMediaCriteria);
        selectQuery.addSelectColumn(new Column(null, "*"));
        return SyMUtil.getPersistence().get(selectQuery);
    }

    public Criteria getMediaTypeCriteria(String mediaType) {
        if(mediaType == null){
            return null;
        }
        // Tokens must match exactly, so "pxe, usb" matches only pxe because of the space. Slots in
        // mediaTypes are filled in pxe, usb, iso order: "iso,usb" gives [2,3], while "iso,foo"
        // gives [3,0], and unfilled slots stay 0 inside the IN list.
        List<String> mediaTypeList = Arrays.asList(mediaType.split(","));
        int mediaTypes[] = new int[mediaTypeList.size()];
        int count = 0;
        if(mediaTypeList.contains("pxe")){
            mediaTypes[count++] = 1;
        }
        if(mediaTypeList.contains("usb")){
            mediaTypes[count++] = 2;
        }
        if(mediaTypeList.contains("iso")){
            // No increment is needed for the last type; count never exceeds the token count,
            // because each match needs its own token.
            mediaTypes[count] = 3;
        }
        return new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), mediaTypes, QueryConstants.IN);
    }

    public DataObject getMediaDOWithBranchOffice(Criteria criteria) throws DataAccessException{
        DataObject standaloneMediaDO = null;
        try{
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            // The left join keeps media with no branch-office link; a null criteria returns all
            // media.
            selectQuery.addJoin(new Join("PEMediaDetails", "PeMediaToBranchOfficeRel", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            if(criteria!=null){
                selectQuery.setCriteria(criteria);
            }
            selectQuery.addSelectColumn(new Column(null, "*"));
            standaloneMediaDO = SyMUtil.getPersistence().get(selectQuery);
        }catch(DataAccessException e){
            mediaLogger.log(Level.WARNING,"Exception occurred in getting standalone media details Do : ",e);
            throw e;
        }
        return standaloneMediaDO;
    }

    /**
     * Returns the details of Standalone Deployment Task which is using the given Deployment Template Media
     *
     * @param mediaCriteria - Deployment Template Media criteria
     * @return DataObject - SDTaskDetails
     */

    public DataObject getMediaSDTask(Criteria mediaCriteria) {
        DataObject mediaUsedSDTaskDO = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SDTaskDetails"));
            // The inner join returns only tasks whose media exists; a failed read is logged and
            // null is returned.
            selectQuery.addJoin(new Join("SDTaskDetails", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
            selectQuery.addSelectColumn(new Column(null, "*"));
            if (mediaCriteria != null) {
                selectQuery.setCriteria(mediaCriteria);
            }
            mediaUsedSDTaskDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while getting Deployment Template used Standalone Deployment Task DO", e);
        }
        return mediaUsedSDTaskDO;
    }

    /**
     * Returns the details of Deployment Template Media associated with standolane deployment tasks, tool deployment, download deployment and media replication details
     *
     * @param mediaCriteria - Deployment Template Media criteria
     * @return DataObject - PEMediaDetails
     */

    public DataObject getMediaMappingsDetailsDO(Criteria mediaCriteria) {
        DataObject mediaMappingDetailsDO = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaDetails"));
            // Each left join keeps the media row even when it has no task, download, tool,
            // task-link or replication rows; rows found in those tables show where the media is
            // referenced. Returns null on failure.
            selectQuery.addJoin(new Join("PEMediaDetails", "SDTaskDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("PEMediaDetails", "ToolDownloadToMediaMapping", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("PEMediaDetails", "SDMediaDownloadDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("PEMediaDetails","TaskToPEMediaRel",new String[]{"PE_MEDIA_ID"},new String[]{"PE_MEDIA_ID"},Join.LEFT_JOIN));
            selectQuery.addJoin(new Join("PEMediaDetails","MediaReplicationDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.LEFT_JOIN));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(mediaCriteria);
            mediaMappingDetailsDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (DataAccessException e) {
            mediaLogger.log(Level.WARNING, "Exception occurred while getting Media mapping details DO", e);
        }
        return mediaMappingDetailsDO;
    }

    /**
     * Returns the Deployment Template Media to locale details DO based on the given criteria
     *
     * @param criteria
     * @return DataObject - PEMediaToKeyboardLayoutRel
     */

    public DataObject getPEMediaToLocaleRelDO(Criteria criteria) {
        DataObject peMediaToLocaleRel = null;
        try {
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PEMediaToKeyboardLayoutRel"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            // Both joins are inner, so a link is returned only when its media and keyboard layout
            // both exist; any exception is logged and null is returned.
            selectQuery.addJoin(new Join("PEMediaToKeyboardLayoutRel", "PEMediaDetails", new String[]{"PE_MEDIA_ID"}, new String[]{"PE_MEDIA_ID"}, Join.INNER_JOIN));
            selectQuery.addJoin(new Join("PEMediaToKeyboardLayoutRel", "OSDKeyboardLayout", new String[]{"OSD_KEYBOARD_LAYOUT_ID"}, new String[]{"OSD_KEYBOARD_LAYOUT_ID"}, Join.INNER_JOIN));
            selectQuery.setCriteria(criteria);
            peMediaToLocaleRel = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occured while getting PEMediaToLocalRelDO", e);
        }
        return peMediaToLocaleRel;
    }

    /**
     * Returns the KeyboardLayout DO based on the given criteria
     *
     * @param criteria
     * @return DataObject - OSDKeyboardLayout
     */

    public DataObject getKeyboardLayoutDO(Criteria criteria) {
        DataObject localeDO = null;
        try {
            // Any exception is logged and null is returned, so callers must check for null before
            // use.
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDKeyboardLayout"));
            selectQuery.addSelectColumn(new Column(null, "*"));
            selectQuery.setCriteria(criteria);
            localeDO = SyMUtil.getPersistence().get(selectQuery);
        } catch (Exception e) {
            mediaLogger.log(Level.WARNING, "Exception occured while getting LocaleDO", e);
        }
        return localeDO;
    }



}
