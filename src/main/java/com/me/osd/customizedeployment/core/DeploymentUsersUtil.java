/*
 * Reads, inserts and deletes rows of the DeploymentUsers table, and reads DomainUserAccounts rows,
 * all through the persistence object returned by SyMUtil.getPersistence(). The lookup by user and
 * group builds an AND criteria and hands it to the criteria-based lookup, which logs a
 * DataAccessException and returns null instead of throwing. addUser copies values from a map into
 * a single new row and persists it, while deleteDeploymentUser reports the outcome as a Boolean.
 * Callers get one shared object from getInstance.
 */
package com.me.osd.customizedeployment.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeploymentUsersUtil {
	
	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	
	/**
	 * Created on the first getInstance call; the constructor is private, so getInstance is the
	 * only way to obtain an instance.
	 */
	private static DeploymentUsersUtil deploymentUsersUtil = null;

	private DeploymentUsersUtil() {
		
	}
	
	public static DeploymentUsersUtil getInstance() {
		// Builds the object only while none exists yet, then keeps returning that same object.
		deploymentUsersUtil = deploymentUsersUtil == null ? new DeploymentUsersUtil() : deploymentUsersUtil;
		return deploymentUsersUtil;
	}
	
	/**
	 * Returns null rather than an empty data object when the read throws DataAccessException, so
	 * callers must check for null.
	 */
	public DataObject getDeploymentUsersDO(Criteria criteria) {
		DataObject deploymentUsersDO = null;
		try {
			deploymentUsersDO = SyMUtil.getPersistence().get("DeploymentUsers", criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting DeploymentUsers DO", e);
		}
		return deploymentUsersDO;
	}
	
	public DataObject getDeploymentUsersDO(String userName, String groupName) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("DeploymentUsers", "USER_NAME"), userName, QueryConstants.EQUAL, false);
			criteria = criteria.and(new Criteria(Column.getColumn("DeploymentUsers", "GROUP_NAME"), groupName, QueryConstants.EQUAL, false));
			// Status 1 is the value addUser writes on new rows, so only users in that state match
			// both name and group.
			criteria = criteria.and(new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"), Integer.valueOf(1), QueryConstants.EQUAL));
			return getDeploymentUsersDO(criteria);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting DeploymentUsers DO", e);
			throw e;
		}
	}
	
	/**
	 * userMap must hold password and isPasswordComplexityEnabled; if either is absent, toString
	 * throws NullPointerException, which this catch does not handle, so it propagates.
	 */
	public DataObject addUser(Map userMap, Long customerID) throws Exception {
		DataObject userDO = null;
		try {
			userDO = SyMUtil.getPersistence().constructDataObject();
			Row userRow = new Row("DeploymentUsers");
			userRow.set("USER_NAME", userMap.get("userName"));
			userRow.set("PASSWORD", SyMUtil.decodeAsUTF16LE(userMap.get("password").toString()));
			userRow.set("GROUP_NAME", userMap.get("groupName"));
			userRow.set("CUSTOMER_ID", customerID);
			userRow.set("DEPLOYMENT_USER_STATUS", 1);
			// Boolean.parseBoolean ignores case, so "TRUE" stores 1, while "yes" or "1" store 0.
			int passwordComplexityEnabledStatus = Boolean.parseBoolean(userMap.get("isPasswordComplexityEnabled").toString()) ? 1 : 0;
			userRow.set("PASSWORD_COMLPEXITY", passwordComplexityEnabledStatus);
			userDO.addRow(userRow);
			SyMUtil.getPersistence().add(userDO);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while adding Deployment User.", e);
			throw e;
		}
		return userDO;
	}
	
	/**
	 * Returns false only on DataAccessException; an ID that matches no row still yields true.
	 */
	public Boolean deleteDeploymentUser(Long userID) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_ID"), userID, QueryConstants.EQUAL);
			SyMUtil.getPersistence().delete(criteria);
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception occurred while deleting Deployment User", e);
			return false;
		}
		return true;
	}
	
	
	/**
	 * Same null-on-failure behaviour as getDeploymentUsersDO, but against DomainUserAccounts.
	 */
	public DataObject getDomainUsersDO(Criteria criteria){
		DataObject domainUsersDO = null;
		try{
			domainUsersDO = SyMUtil.getPersistence().get("DomainUserAccounts", criteria);
		}
		catch(DataAccessException e){
			osdLogger.log(Level.WARNING, "Exception occurred while getting Domain Users DO", e);
		}
		return domainUsersDO;
	}

}
