/*
 * Keeps OSD data in step with the customer lifecycle through one lazily created shared instance.
 * populateDefaultCustomerSpecificData seeds per-customer rows from a JSON file whose keys are
 * table names. On customer deletion, handleDeletedCustomerLicense acts only if isCustomerUsedOSD
 * finds a deployed or retired machine. It then stores the customer under a free "(Deleted)" name,
 * found by getCustomerNameSuggestionsForDeletion, which asks getValidNameSuggestionsList to check
 * candidates against active and deleted names, and adds mapping rows for the customer's machines.
 * customerDeletionFailedHandling removes that stored record again.
 */
package com.me.osd.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.fileaccess.FileAccessUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDCustomerUtil
{
	private static Logger logger = Logger.getLogger( "OSDLogger" );
	private static OSDCustomerUtil osdCustomerUtil= null;

	/**
	 * Synchronized so that two first calls at the same time cannot create two instances.
	 */
	public static synchronized OSDCustomerUtil getInstance()
	{
		if(osdCustomerUtil ==null)
		{
			osdCustomerUtil = new OSDCustomerUtil();
		}
		return osdCustomerUtil;
	}

	/**
	 * Errors are logged and swallowed. Each table is added on its own, so tables written before a
	 * failure stay written. Running it again does not duplicate rows, because tables that already
	 * have rows for the customer are skipped.
	 */
	public void populateDefaultCustomerSpecificData(final Long customerID) {
		try {
			String filePath = SyMUtil.getInstallationDir() + File.separator + "conf" + File.separator + "OSDeployer" + File.separator + "osd-default-data.json";
			String jsonTxt;
			try (InputStream is = FileAccessUtil.readFileFromServer(filePath)) {
				jsonTxt = IOUtils.toString(is, "UTF-8");
			}
			JSONObject defaultDataJson = new JSONObject(jsonTxt);

			if (defaultDataJson == null) {
				logger.log(Level.SEVERE, "Cannot load osd-default-data.json");
				return;
			}

			Iterator<String> tables = defaultDataJson.keySet().iterator();

			while (tables.hasNext()) {

				String tableName = tables.next();	
				
				SelectQuery selectQuery = null;
				Criteria customerCriteria = new Criteria(Column.getColumn(tableName, "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
				
				DataObject dobj = null;
				selectQuery = new SelectQueryImpl(Table.getTable(tableName));
				selectQuery.addSelectColumn(Column.getColumn(tableName, "*"));
				// Reads only this customer's rows; any row found means the table was seeded
				// before, so the whole table is skipped rather than merged.
				dobj  = SyMUtil.getPersistence().get(tableName, customerCriteria); 
				List<Long> customerIdList = DBUtil.getColumnValuesAsList(dobj.getRows(tableName), "CUSTOMER_ID");
                if(!customerIdList.isEmpty())
                {
                	continue;//already data present.
                }

				JSONArray tableRows = defaultDataJson.getJSONArray(tableName);
				DataObject tableDO = new WritableDataObject();

				for (int i = 0; i < tableRows.length(); i++) {

					JSONObject rowObj = (JSONObject) tableRows.get(i);
					// Each JSON object becomes one row, with its keys used directly as column
					// names. CUSTOMER_ID is set after every column, so it always ends as this
					// customer even if the file gives another value.
					Row tableRow = new Row(tableName);
					Iterator it = rowObj.keySet().iterator();
					while(it.hasNext())
					{
						String columnName = (String)it.next();
						Object columnVal = rowObj.get(columnName);
						tableRow.set(columnName, columnVal);
						tableRow.set("CUSTOMER_ID", customerID);
					}
					tableDO.addRow(tableRow);
				}
				SyMUtil.getPersistence().add(tableDO);
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Exception in populateDefaultCustomerSpecificData", e);
		}
	}

	/**
	 * Does nothing for customers without a deployed or retired machine. Errors are logged, not
	 * thrown, so the caller cannot tell whether the record was stored.
	 */
	public void handleDeletedCustomerLicense(final Long customerID) {
		if (!isCustomerUsedOSD(customerID))
			return;

		try {
			final Properties customerProps = CustomerInfoUtil.getInstance().getCustomerInfo(customerID);
			Row deletedCustomerRow = new Row("OSDDeletedCustomerDetails");
			// This picks the first free name, for example "Lab (Deleted)", then "Lab-02
			// (Deleted)". If the name lookup fails, its error is thrown, and nothing is stored.
			String updatedCustomerNameForOSD = getCustomerNameSuggestionsForDeletion(customerProps.get("CUSTOMER_NAME").toString(), customerID).get(0);
			Boolean isCustomerNamePresentInDeletedCustomerList = DBUtil.getRecordCount("OSDDeletedCustomerDetails", "CUSTOMER_NAME",
					new Criteria(Column.getColumn("OSDDeletedCustomerDetails", "CUSTOMER_NAME"), updatedCustomerNameForOSD,
							QueryConstants.EQUAL)) > 0;
			// If the chosen name is already stored, the count of rows matching it is appended
			// after an underscore; for example "Lab (Deleted)" with one match becomes "Lab
			// (Deleted)_1".
			if (isCustomerNamePresentInDeletedCustomerList) {
				int noOfCustomersWithSimilarName = DBUtil.getRecordCount("OSDDeletedCustomerDetails", "CUSTOMER_NAME",
						new Criteria(Column.getColumn("OSDDeletedCustomerDetails", "CUSTOMER_NAME"), updatedCustomerNameForOSD,
								QueryConstants.LIKE));
				updatedCustomerNameForOSD = updatedCustomerNameForOSD + "_" + noOfCustomersWithSimilarName;
			}

			deletedCustomerRow.set("ORIGINAL_CUSTOMER_ID", customerID);
			deletedCustomerRow.set("CUSTOMER_NAME", updatedCustomerNameForOSD);
			deletedCustomerRow.set("DELETED_TIME", SyMUtil.getCurrentTimeInMillis());

			DataObject customerDetailsDO = new WritableDataObject();
			customerDetailsDO.addRow(deletedCustomerRow);
			// Every machine row of the customer is mapped, whatever its LIVE_STATUS. The details
			// row and all mapping rows are written in the single add call that follows.
			DataObject deployedMachineIDListDO = DBUtil.getDataObjectFromDB("DeployedMachines", "CUSTOMER_ID", customerID);
			Iterator deployedMachineIDListIterator = deployedMachineIDListDO.getRows("DeployedMachines");

			while (deployedMachineIDListIterator.hasNext()) {
				Row newMappingEntry = new Row("DeletedCustomerToMachineMapping");
				newMappingEntry.set("CUSTOMER_ID", deletedCustomerRow.get("CUSTOMER_ID"));
				newMappingEntry.set("MACHINE_ID", Long.valueOf(((Row) (deployedMachineIDListIterator.next())).get("MACHINE_ID").toString()));
				customerDetailsDO.addRow(newMappingEntry);
			}

			SyMUtil.getPersistence().add(customerDetailsDO);
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "exception while handleDeletedCustomerLicense", e);
		}

	}

	/**
	 * Matches on ORIGINAL_CUSTOMER_ID, the id saved by handleDeletedCustomerLicense. A failure is
	 * logged only.
	 */
	public void customerDeletionFailedHandling(final Long customerID) {

		try {
			final DeleteQuery deleteQuery = new DeleteQueryImpl("OSDDeletedCustomerDetails");
			final Criteria criteria = new Criteria(Column.getColumn("OSDDeletedCustomerDetails", "ORIGINAL_CUSTOMER_ID"), customerID,
					QueryConstants.EQUAL);
			deleteQuery.setCriteria(criteria);
			SyMUtil.getPersistence().delete(deleteQuery);
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "exception while customerDeletionFailedHandling", e);
		}
	}

	/**
	 * A database error is logged and reported as false, which makes handleDeletedCustomerLicense
	 * skip the customer.
	 */
	public boolean isCustomerUsedOSD(final Long customerID) {
		try {
			Criteria customerIDCriteria = new Criteria(Column.getColumn("DeployedMachines", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
			Criteria deployedOrRetiredCriteria = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),
					new Integer[] { OSDConstants.TARGET_DEPLOYED_STATUS, OSDConstants.TARGET_RETIRED_STATUS }, QueryConstants.IN);

			return DBUtil.getRecordCount("DeployedMachines", "MACHINE_ID", customerIDCriteria.and(deployedOrRetiredCriteria)) > 0;
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "exception while isCustomerUsedOSD", e);
			return false;
		}
	}

	/**
	 * Returns null rather than an empty object when the read fails, so callers must check for
	 * null.
	 */
	public DataObject getDeletedCustomersDO() {

		try {
			return DBUtil.getDataObjectFromDB("OSDDeletedCustomerDetails", new String[] { "CUSTOMER_ID", "CUSTOMER_NAME",
					"DELETED_TIME" });
		} catch (final Exception e) {
			logger.log(Level.SEVERE, "exception while getDeletedCustomersDO", e);
			return null;
		}
	}

	/**
	 * Candidates are tried in batches of five per needed suggestion. The first batch is the plain
	 * "name (Deleted)", then name-02 to name-04; later batches cover name-05 to name-09, name-10
	 * to name-14, and so on. Numbers below 10 get a leading zero. The loop ends only when enough
	 * free names are found and has no upper limit.
	 */
	public ArrayList<String> getCustomerNameSuggestionsForDeletion(String customerName, Long customerID) throws DataAccessException
	{
		// To select the count of suggestions needed
		int countOfSuggestionNeeded = 1;

		// Initializing the final list of valid name suggestions needed for deleting the customer
		ArrayList<String> validSuggestionList = new ArrayList<String>();

		// To ignore the customer name-<00> and name-<01>, starting with name-<02>
		int initialIndex = 2;

		int startIndex = 2;

		int endIndex = countOfSuggestionNeeded * 5;

		while (true) {

			// Resetting the potential name suggestion list to empty
			ArrayList<String> potentialCustomerNameSuggestionList = new ArrayList<String>();

			for (int i = startIndex; i < endIndex; i++) {
				String prefix0Needed = i < 10 ? "0" : "";
				potentialCustomerNameSuggestionList.add(customerName + "-" + prefix0Needed + i + " (Deleted)");
			}

			// Only the first batch gets the unnumbered name, and it goes at index 0 so that it
			// wins whenever it is free.
			if (startIndex == initialIndex)
				potentialCustomerNameSuggestionList.add(0, customerName + " (Deleted)");

			validSuggestionList.addAll(getValidNameSuggestionsList(potentialCustomerNameSuggestionList, customerID));
			// If valid name suggestion list has contains the count of
			// suggestions
			// needed for deletion, coming out of the loop to return the list
			if (validSuggestionList.size() >= countOfSuggestionNeeded){

				break;
			}

			// Incrementing the start and end index by how many count of
			// deleting customer suggestions needed
			startIndex = endIndex;
			endIndex = endIndex + (countOfSuggestionNeeded * 5);
		}

		// Checking the valid suggestion list length to ensure the list has no extra elements on top of countOfSuggestionNeeded
		return validSuggestionList.stream().limit(countOfSuggestionNeeded).collect(Collectors.toCollection(ArrayList::new));
	}
	
	/**
	 * Removes every candidate already used in CustomerInfo or OSDDeletedCustomerDetails. It
	 * changes the passed list in place, keeps its order, and returns that same list. A
	 * DataAccessException is logged and thrown on.
	 */
	public ArrayList<String> getValidNameSuggestionsList(ArrayList<String> potentialNameSuggestionsList, Long customerID) throws DataAccessException {
	try {

		List invalidNameSuggestions = null;

		// Pulling the customers with similar names from Current Active Customers list - CustomerInfo
		SelectQuery checkInActiveCustomerList = new SelectQueryImpl(Table.getTable("CustomerInfo"));
		Criteria similarNameCriteriaActive = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"),
				potentialNameSuggestionsList.toArray(), QueryConstants.IN);
		checkInActiveCustomerList.setCriteria(similarNameCriteriaActive);
		checkInActiveCustomerList.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID"));
		checkInActiveCustomerList.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME"));
		
		// The in-use names from both tables end up in this one list, since the second query's
		// names are appended to it.
		invalidNameSuggestions = DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get(checkInActiveCustomerList).getRows("CustomerInfo"),
				"CUSTOMER_NAME");

		// Pulling the customers with similar names from Deleted customers list - OSDDeletedCustomerDetails
		SelectQuery checkInDeletedCustomerList = new SelectQueryImpl(Table.getTable("OSDDeletedCustomerDetails"));
		Criteria similarNameCriteriaDeleted = new Criteria(Column.getColumn("OSDDeletedCustomerDetails", "CUSTOMER_NAME"),
				potentialNameSuggestionsList.toArray(), QueryConstants.IN);
		checkInDeletedCustomerList.addSelectColumn(Column.getColumn("OSDDeletedCustomerDetails", "CUSTOMER_ID"));
		checkInDeletedCustomerList.addSelectColumn(Column.getColumn("OSDDeletedCustomerDetails", "CUSTOMER_NAME"));
		checkInDeletedCustomerList.setCriteria(similarNameCriteriaDeleted);

		invalidNameSuggestions.addAll(
				DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get(checkInDeletedCustomerList).getRows("OSDDeletedCustomerDetails"), "CUSTOMER_NAME"));

		if (invalidNameSuggestions != null) {
			for (Object nameObj : invalidNameSuggestions) {
				// List.remove(Object) drops only the first equal entry. That is enough here,
				// because each generated candidate occurs once.
				potentialNameSuggestionsList.remove(nameObj.toString());
			}
		}

		return potentialNameSuggestionsList;
		}
		catch(DataAccessException e){
			logger.log(Level.SEVERE,"exception in getValidNameSuggestionsList");
			throw e;
		}
	}

}
