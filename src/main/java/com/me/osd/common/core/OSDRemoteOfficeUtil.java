/*
 * Reads branch office records for OS deployment and derives replication state and schedule answers
 * from them. Most getters build one SelectQuery from a base table, a fixed chain of joins and the
 * caller's Criteria, selecting every column; the five Criteria-based getters log a
 * DataAccessException and return null, while getRemoteOfficeDetailsDO and getDSDo log and rethrow.
 * getImageReplicationCount reads through getRemoteOfficeReplicationsDO, and its JSON is the input
 * getImageReplicationStatus expects. The schedule helpers share getMinuteOfDay to turn "HH:mm"
 * text into minutes since midnight.
 */
package com.me.osd.common.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OSDRemoteOfficeUtil {

    /**
     * All warnings from this class go to the named "OSDLogger" logger.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");

    private static OSDRemoteOfficeUtil remoteOfficeUtil = null;

    private OSDRemoteOfficeUtil(){}

    /**
     * Creates the instance on the first call and reuses the stored one once it exists; the
     * constructor is private, so this is the only way to obtain one.
     */
    public static OSDRemoteOfficeUtil getInstance(){
        remoteOfficeUtil = (remoteOfficeUtil == null) ? new OSDRemoteOfficeUtil() : remoteOfficeUtil;
        return remoteOfficeUtil;
    }

    /**
     * Starts from BranchOfficeDetails and left joins the OSD status and distribution server
     * tables, so offices lacking either still return their BranchOfficeDetails row. The Criteria
     * may name columns of any joined table. Callers must check for null, which is returned when
     * the query fails.
     */
    public DataObject getRemoteOfficeDO(Criteria remoteOfficeCriteria) {
        DataObject remoteOfficeDO = null;
        try {
            SelectQuery remoteOfficeQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            remoteOfficeQuery.addJoin(new Join("BranchOfficeDetails", "BranchOfficeStatusForOSD", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
            remoteOfficeQuery.setCriteria(remoteOfficeCriteria);
            // Column null with "*" selects the columns of every joined table, so each joined
            // table's rows are fetched.
            remoteOfficeQuery.addSelectColumn(new Column(null, "*"));
            remoteOfficeDO = SyMUtil.getPersistence().get(remoteOfficeQuery);
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office DO", e);
        }
        return remoteOfficeDO;
    }

    /**
     * Inner joins keep only offices that have a distribution server row, an OSD status row and a
     * replication policy; the repository joins are left, so an office with no share repository
     * still appears.
     */
    public DataObject getCompleteRemoteOfficeDO(Criteria remoteOfficeCriteria) {
        DataObject remoteOfficeDO = null;
        try {
            SelectQuery remoteOfficeQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
            remoteOfficeQuery.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            remoteOfficeQuery.addJoin(new Join("BranchOfficeDetails", "BranchOfficeStatusForOSD", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            remoteOfficeQuery.addJoin(new Join("OSDDSDetails", "OSDPolicyToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            remoteOfficeQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel", "ReplicationPolicyDetails", new String[] { "POLICY_ID" },new String[]{"POLICY_ID"}, Join.INNER_JOIN));
            remoteOfficeQuery.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[] { "SHARE_REPOSITORY_ID" },new String[]{"SHARE_REPOSITORY_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.setCriteria(remoteOfficeCriteria);
            remoteOfficeQuery.addSelectColumn(new Column(null, "*"));
            remoteOfficeDO = SyMUtil.getPersistence().get(remoteOfficeQuery);
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office DO", e);
        }
        return remoteOfficeDO;
    }


    /**
     * Left joins throughout, starting from BranchOfficeDetails, so every office matching the
     * criteria is returned together with whatever distribution server resource, policy,
     * repository, PE media and HTTP repository rows exist for it.
     */
    public DataObject getCompleteDCRemoteOfficeDO(Criteria criteria) {
        DataObject remoteOfficeDO = null;
        try {
            SelectQuery remoteOfficeQuery = new SelectQueryImpl(Table.getTable("BranchOfficeDetails"));
            remoteOfficeQuery.addJoin(new Join("BranchOfficeDetails", "BranchOfficeStatusForOSD", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("BranchOfficeDetails", "DisServerDetails", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("DisServerDetails", "Resource", new String[] { "RESOURCE_ID" },new String[]{"RESOURCE_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("BranchOfficeDetails", "OSDDSDetails", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("OSDDSDetails", "OSDPolicyToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("OSDPolicyToBranchOfficeRel", "ReplicationPolicyDetails", new String[] { "POLICY_ID" },new String[]{"POLICY_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[] { "SHARE_REPOSITORY_ID" },new String[]{"SHARE_REPOSITORY_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("OSDDSDetails", "PeMediaToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" }, new String[] { "BRANCH_OFFICE_ID" }, Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("PeMediaToBranchOfficeRel","PEMediaDetails",new String[]{"PE_MEDIA_ID"},new String[]{"PE_MEDIA_ID"},Join.LEFT_JOIN));
            remoteOfficeQuery.addJoin(new Join("OSDDSDetails","OSDHTTPRepositoryDetails",new String[]{"BRANCH_OFFICE_ID"},new String[]{"BRANCH_OFFICE_ID"},Join.LEFT_JOIN));
            remoteOfficeQuery.setCriteria(criteria);
            remoteOfficeQuery.addSelectColumn(new Column(null, "*"));
            remoteOfficeDO = SyMUtil.getPersistence().get(remoteOfficeQuery);
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office DO", e);
        }
        return remoteOfficeDO;
    }

    /**
     * The repository relation is an inner join, so offices without a share repository yield
     * nothing; replications are left joined by SHARE_REPOSITORY_ID, so a repository with no
     * replications gives no ImageReplicationDetails rows.
     */
    public DataObject getRemoteOfficeReplicationsDO(Criteria remoteOfficeCriteria) {
        DataObject remoteOfficeDO = null;
        try {
            SelectQuery remoteOfficeQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
            remoteOfficeQuery.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            remoteOfficeQuery.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            remoteOfficeQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ImageReplicationDetails", new String[] { "SHARE_REPOSITORY_ID" },new String[]{"SHARE_REPOSITORY_ID"}, Join.LEFT_JOIN));
            remoteOfficeQuery.setCriteria(remoteOfficeCriteria);
            remoteOfficeQuery.addSelectColumn(new Column(null, "*"));
            remoteOfficeDO = SyMUtil.getPersistence().get(remoteOfficeQuery);
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office replications DO", e);
        }
        return remoteOfficeDO;
    }

    /**
     * Both joins are inner, so only distribution servers linked to a share repository are
     * returned.
     */
    public DataObject getRemoteOfficeRepositoryDO(Criteria remoteOfficeCriteria) {
        DataObject remoteOfficeDO = null;
        try {
            SelectQuery remoteOfficeQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
            remoteOfficeQuery.addJoin(new Join("OSDDSDetails", "ShareRepoToBranchOfficeRel", new String[] { "BRANCH_OFFICE_ID" },new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            remoteOfficeQuery.addJoin(new Join("ShareRepoToBranchOfficeRel", "ShareRepository", new String[] { "SHARE_REPOSITORY_ID" },new String[]{"SHARE_REPOSITORY_ID"}, Join.INNER_JOIN));
            remoteOfficeQuery.setCriteria(remoteOfficeCriteria);
            remoteOfficeQuery.addSelectColumn(new Column(null, "*"));
            remoteOfficeDO = SyMUtil.getPersistence().get(remoteOfficeQuery);
        }catch(DataAccessException e){
            osdLogger.log(Level.WARNING, "Exception occurred while get Remote Office repository DO", e);
        }
        return remoteOfficeDO;
    }

    public DataObject getRemoteOfficeDetailsDO(Long roID) throws Exception {
        // Wraps the single ID so both overloads run the same IN query.
        List roIDList = new ArrayList(Collections.singletonList(roID));
        return getRemoteOfficeDetailsDO(roIDList);
    }

    public DataObject getRemoteOfficeDetailsDO(List roIDList) throws Exception {
        try{
            // Fetches only BranchOfficeDetails rows whose ID is in the list, with no joins; unlike
            // the Criteria getters, a failure is logged and rethrown.
            return SyMUtil.getPersistence().get("BranchOfficeDetails",new Criteria(Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), roIDList.toArray(), QueryConstants.IN));
        }
        catch(DataAccessException e)
        {
            osdLogger.log(Level.WARNING,"Exception while getting Branch Office DO..."+e);
            throw e;
        }
    }

    public DataObject getDSDo(Long roID) throws Exception {
        try {
            SelectQuery dsQuery = new SelectQueryImpl(Table.getTable("OSDDSDetails"));
            // Error codes are left joined, so a server with no error row is still returned; the
            // inner join to BranchOfficeDetails drops servers whose office row is missing.
            dsQuery.addJoin(new Join("OSDDSDetails", "OSDDSErrorCode", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.LEFT_JOIN));
            dsQuery.addJoin(new Join("OSDDSDetails", "BranchOfficeDetails", new String[]{"BRANCH_OFFICE_ID"}, new String[]{"BRANCH_OFFICE_ID"}, Join.INNER_JOIN));
            // A null roID leaves the query without criteria, so every distribution server is
            // fetched.
            if(roID != null) {
                dsQuery.setCriteria(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), roID, QueryConstants.EQUAL));
            }
            dsQuery.addSelectColumn(Column.getColumn(null, "*"));
            return SyMUtil.getPersistence().get(dsQuery);
        } catch (DataAccessException e) {
            osdLogger.log(Level.WARNING, "Exception caught while getting OSD DS DO..." + e);
            throw e;
        }
    }

    /**
     * Returns true or throws, never false: a rate not in the allowed list raises APIException
     * "OSDCOMMON0037" with the rate, as text, as its only argument.
     */
    public boolean validateDataTransferRate(long dataTransferRate) throws APIException {
        // A rate of 0 is accepted; any other rate must be one of the allowed values
        if(dataTransferRate !=0 && !Arrays.stream(OSDConstants.ALLOWED_DATA_TRANSFER_RATE_LIST).anyMatch(allowedBandwidth -> (dataTransferRate == allowedBandwidth))){
            throw new APIException("OSDCOMMON0037",null,new String[]{String.valueOf(dataTransferRate)});
        }
        return true;
    }

    /**
     * Counts of the office's image replications by state (deleted replications left out):
     * total, success, failed and inProgress (any state that has not ended).
     */
    public JSONObject getImageReplicationCount(Long remoteOfficeId) throws Exception {
        // The counters are independent: a row adds to success, failed or inProgress only when its
        // status matches that test, so a status matching none of them counts only toward total.
        // Example: statuses SUCCESS, SUCCESS and DELETED give total 2 and success 2.
        int total = 0, success = 0, failed = 0, inProgress = 0;
        DataObject replicationsDO = getRemoteOfficeReplicationsDO(new Criteria(Column.getColumn("OSDDSDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
        Iterator<Row> replicationRows = replicationsDO.getRows("ImageReplicationDetails");
        while (replicationRows.hasNext()) {
            // Read through Number so the value works whether it comes back as an Integer or a
            // Long.
            int status = ((Number) replicationRows.next().get("REPLICATION_STATUS")).intValue();
            if (status == ImagingServiceConstants.IMAGE_REPLICATION_DELETED) {
                continue;
            }
            total++;
            success += status == ImagingServiceConstants.IMAGE_REPLICATION_SUCCESS ? 1 : 0;
            failed += status == ImagingServiceConstants.IMAGE_REPLICATION_FAILED ? 1 : 0;
            inProgress += Arrays.stream(ImagingServiceConstants.NON_TERMINATED_REPLICATIONS).anyMatch(each -> each == status) ? 1 : 0;
        }
        return new JSONObject().put("total", total).put("success", success).put("failed", failed).put("inProgress", inProgress);
    }

    /**
     * One status for the counts of getImageReplicationCount: not started when there are none,
     * else failed, in progress, success (all succeeded) or stopped, in that order.
     */
    public int getImageReplicationStatus(JSONObject replicationCount) {
        if (replicationCount.getInt("total") == 0) {
            return ImagingServiceConstants.IMAGE_REPLICATION_NOT_STARTED;
        } else if (replicationCount.getInt("failed") > 0) {
            return ImagingServiceConstants.IMAGE_REPLICATION_FAILED;
        } else if (replicationCount.getInt("inProgress") > 0) {
            return ImagingServiceConstants.IMAGE_REPLICATION_IN_PROGRESS;
        }
        // Example: total 4, failed 1, inProgress 2 gives FAILED, since failures are checked first;
        // total 3, success 2 with no failed or in-progress rows gives STOPPED, because not every
        // replication succeeded.
        return replicationCount.getInt("success") == replicationCount.getInt("total") ? ImagingServiceConstants.IMAGE_REPLICATION_SUCCESS : ImagingServiceConstants.IMAGE_REPLICATION_STOPPED;
    }

    /**
     * Whether now lies in the replication window: days are Calendar day-of-week numbers ("2,3,4"
     * for Monday to Wednesday), times "HH:mm". A window whose end is not after its start runs
     * past midnight into the next day.
     */
    public boolean isReplicationPolicyWindowOpen(String daysOfWeek, String startTime, String endTime) {
        Calendar now = Calendar.getInstance();
        // Minutes since midnight in the default time zone; 14:30 gives 870.
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        int start = getMinuteOfDay(startTime);
        int end = getMinuteOfDay(endTime);
        // Day entries are compared as exact strings, so they must carry no spaces: in "2, 3" the
        // entry " 3" never matches Tuesday.
        List<String> days = Arrays.asList(daysOfWeek.split(","));
        boolean today = days.contains(String.valueOf(now.get(Calendar.DAY_OF_WEEK)));
        // Same-day window: open only on a listed day, from start up to but not including end.
        if (start < end) {
            return today && minute >= start && minute < end;
        }
        // Turns today's day number into yesterday's within Calendar's 1 (Sunday) to 7 (Saturday):
        // Monday 2 gives (2+5)%7+1 = 1, and Sunday 1 gives 7.
        boolean yesterday = days.contains(String.valueOf((now.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1));
        // Overnight window, for example 22:00 to 06:00 with only Tuesday listed: open Tuesday from
        // 22:00 and Wednesday before 06:00. Equal start and end also land here, giving a full 24
        // hours from the start on each listed day.
        return (today && minute >= start) || (yesterday && minute < end);
    }

    /**
     * When the window next opens, as the views show times, or "--" when it names no day.
     */
    public String getNextReplicationPeriod(String daysOfWeek, String startTime) {
        List<String> days = Arrays.asList(daysOfWeek.split(","));
        Calendar next = Calendar.getInstance();
        long now = next.getTimeInMillis();
        // Moves the calendar to today at the start time with seconds and milliseconds zeroed; the
        // loop then walks forward one day at a time.
        next.set(Calendar.HOUR_OF_DAY, getMinuteOfDay(startTime) / 60);
        next.set(Calendar.MINUTE, getMinuteOfDay(startTime) % 60);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        // Eight candidates, today through the same weekday next week, so a window that already
        // opened earlier today on the only listed day is found seven days on. Each step adds one
        // day after its check.
        for (int day = 0; day <= 7; day++, next.add(Calendar.DAY_OF_MONTH, 1)) {
            // Strictly after now, so a start equal to the current millisecond is skipped.
            if (next.getTimeInMillis() > now && days.contains(String.valueOf(next.get(Calendar.DAY_OF_WEEK)))) {
                return OSDUtil.getInstance().getTimeForTransformer(next.getTimeInMillis());
            }
        }
        // Reached when no candidate day is listed, for example for an empty string or numbers
        // outside 1 to 7.
        return "--";
    }

    /**
     * Example: "09:15" gives 555. Only the first two colon-separated parts are read, so "09:15:30"
     * also gives 555; text with no colon throws ArrayIndexOutOfBoundsException, and non-digits
     * throw NumberFormatException.
     */
    private int getMinuteOfDay(String time) {
        String[] hourAndMinute = time.trim().split(":");
        return Integer.parseInt(hourAndMinute[0]) * 60 + Integer.parseInt(hourAndMinute[1]);
    }
}
