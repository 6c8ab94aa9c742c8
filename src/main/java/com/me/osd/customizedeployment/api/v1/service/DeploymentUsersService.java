/*
 * Lists, adds and deletes deployment user records through DeploymentUsersUtil and turns the rows
 * into Hashtable or Map responses for the REST layer. The add path checks the request map, checks
 * the group against a fixed list, rejects an existing name and group pair, stores the user and
 * then writes an audit event through OSDUtil. The delete path reads the row before deleting it so
 * that the event can name the removed user. Validation failures become WebApplicationException
 * with an APIResponse error body; any other failure is logged to OSDLogger and rethrown with no
 * body.
 */
package com.me.osd.customizedeployment.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.v1.service.OSDCommonService;
import com.me.osd.customizedeployment.core.DeploymentUsersUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

/**
 * Service behind the deployment user endpoints: the local accounts created on a machine during
 * deployment, each with a password and a group.
 */
public class DeploymentUsersService {

    /**
     * Each service instance has its own fields; commonService is used only to trim input in
     * addDeploymentUser.
     */
    Logger osdLogger = Logger.getLogger("OSDLogger");
    OSDCommonService commonService = new OSDCommonService();

    /** The local groups a deployment user may be put in. */
    private static final String[] ALLOWED_GROUPS = {"Administrators", "Users"};

    /**
     * The customer's active users, sorted by name; passwords are never returned.
     */
    public List<Hashtable> getDeploymentUsersList() {
        List<Hashtable> usersList = new ArrayList();
        try {
            // Only rows whose DEPLOYMENT_USER_STATUS equals 1 are fetched.
            DataObject usersDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), 1, QueryConstants.EQUAL));
            // The true flag sorts USER_NAME in ascending order, so the list follows name order
            // rather than storage order.
            usersDO.sortRows("DeploymentUsers", new SortColumn[]{new SortColumn("DeploymentUsers", "USER_NAME", true)});
            Iterator<Row> usersItr = usersDO.getRows("DeploymentUsers");
            while (usersItr.hasNext()) {
                Row userRow = usersItr.next();
                Hashtable userHash = new Hashtable();
                userHash.put("userID", userRow.get("DEPLOYMENT_USER_ID"));
                userHash.put("userName", userRow.get("USER_NAME"));
                userHash.put("groupName", userRow.get("GROUP_NAME"));
                // The flag is true only when the column holds Integer 1; null, 0 or any other
                // value gives false.
                userHash.put("isPasswordComplexityEnabled", Integer.valueOf(1).equals(userRow.get("PASSWORD_COMLPEXITY")));
                usersList.add(userHash);
            }
            return usersList;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Caught exception while getting Deployment Users list from db", ex);
            throw new WebApplicationException();
        }
    }

    /**
     * Wraps each allowed name in a one-entry Hashtable and keeps the array order, giving
     * [{groupName=Administrators}, {groupName=Users}].
     */
    public List<Hashtable> getAllowedGroups() {
        List<Hashtable> groupsList = new ArrayList();
        for (String groupName : ALLOWED_GROUPS) {
            Hashtable groupHash = new Hashtable();
            groupHash.put("groupName", groupName);
            groupsList.add(groupHash);
        }
        return groupsList;
    }

    /**
     * The password comes as the client sends it, Base64 of its UTF-16LE text. The same user name
     * and group (ignoring case) may be added once per customer.
     */
    public Hashtable addDeploymentUser(Map userMap, User user, Long customerID) {
        try {
            // A null or empty body fails before any field is read.
            if (userMap == null || userMap.isEmpty()) {
                throw APIException.noDataAvailable();
            }
            // Every field must be present and non-blank; for example "userName": "   " trims to
            // empty and raises GENERIC0003 naming userName. isPasswordComplexityEnabled is only
            // checked here and reaches addUser inside userMap.
            for (String param : new String[]{"userName", "password", "groupName", "isPasswordComplexityEnabled"}) {
                if (userMap.get(param) == null || userMap.get(param).toString().trim().isEmpty()) {
                    throw new APIException("GENERIC0003", null, new String[]{param});
                }
            }
            commonService.trimValues(userMap, new String[]{"userName"});
            String userName = userMap.get("userName").toString();
            String groupName = userMap.get("groupName").toString();
            // List.contains compares exactly, so "administrators" fails with OSDUSER0002;
            // groupName is not in the trim list, so "Users " also fails.
            if (!Arrays.asList(ALLOWED_GROUPS).contains(groupName)) {
                throw new APIException("OSDUSER0002");
            }
            // A null or empty result lets the add go ahead; any matching row raises OSDUSER0001.
            DataObject existingUserDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(userName, groupName);
            if (existingUserDO != null && !existingUserDO.isEmpty()) {
                throw new APIException("OSDUSER0001");
            }
            // The response takes the new DEPLOYMENT_USER_ID from the DataObject that addUser
            // returns.
            DataObject userDO = DeploymentUsersUtil.getInstance().addUser(userMap, customerID);
            Hashtable statusHash = new Hashtable();
            statusHash.put("addDeploymentUserStatus", Boolean.TRUE);
            statusHash.put("userID", userDO.getFirstValue("DeploymentUsers", "DEPLOYMENT_USER_ID"));
            // The audit event is written only after the insert returns, and it records the acting
            // user and the new user name.
            OSDUtil.getInstance().addEvent(10120, user, "osd.deploymentuser.ADD_USER_EVENT", userName);
            return statusHash;
        } catch (APIException ex) {
            throw new WebApplicationException(APIResponse.errorResponse(ex));
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while adding Deployment User", ex);
            throw new WebApplicationException();
        }
    }

    public Map deleteDeploymentUser(Long userID) {
        try {
            // The row is read before the delete so that the user name is still available for the
            // audit event afterwards.
            DataObject userDO = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_ID"), userID, QueryConstants.EQUAL));
            Map statusMap = new HashMap();
            // The util's result is reported unchanged, and the event is written only when it is
            // true.
            Boolean isDeleted = DeploymentUsersUtil.getInstance().deleteDeploymentUser(userID);
            statusMap.put("deploymentUserDeletedStatus", isDeleted);
            // The endpoint is not given the acting user, so the event names the system user.
            if (isDeleted) {
                OSDUtil.getInstance().addEvent(10121, null, "osd.deploymentuser.DELETE_USER_EVENT", userDO.getFirstValue("DeploymentUsers", "USER_NAME"));
            }
            return statusMap;
        } catch (Exception ex) {
            osdLogger.log(Level.WARNING, "Exception occurred while deleting Deployment User", ex);
            throw new WebApplicationException();
        }
    }
}
