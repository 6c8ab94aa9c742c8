/*
 * Renders the cells of a machine license table. After the default rendering, each cell works out
 * which customer the row belongs to and whether the row's MAC address counts as managed. It then
 * rewrites the cell's VALUE, or for the checkbox column its PAYLOAD, according to the column name.
 * The checkbox payload reads request parameters and attributes that must already be set on the
 * request: licenseStatus, RetrievalPolicy, isRetireLimitExceeded, blockedMachinesIds and the two
 * license-limit flags. Column visibility depends on MSP mode, user roles and export. Exceptions
 * are logged and swallowed, so a failing cell keeps what the default rendering produced.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDUtil;

import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class LicenseMachineViewColumnTransformer extends DefaultTransformer {

	static Logger osdLogger = Logger.getLogger("OSDLogger");

	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getViewContext().getRequest();
			HashMap columnProperties    = tableContext.getRenderedAttributes();
			String columnName  =  tableContext.getPropertyName();

			String customerTableName = "CustomerInfo";
			Boolean isCustomerActive = true;
			Long customerID = CustomerInfoUtil.getInstance().getCustomerId();

			// The row's customer only varies on the MSP summary page for a Settings_Write user;
			// otherwise the current customer ID and the CustomerInfo table are used. A
			// customerStatus of 0 sends every row to the deleted-customer table. Otherwise a row
			// whose CustomerInfo.CUSTOMER_ID is present is active, and its customer ID is read
			// from whichever table was chosen.
			if(CustomerInfoUtil.getInstance().isMSP() && request.isUserInRole("Settings_Write") && CustomerInfoThreadLocal.getSummaryPage().equalsIgnoreCase("true")){
				if(request.getParameter("customerStatus") != null && Integer.valueOf(request.getParameter("customerStatus")) == 0 ){
					isCustomerActive = false;
					customerTableName = "OSDDeletedCustomerDetails";
				} else {
					isCustomerActive = tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_ID") != null;
					customerTableName = isCustomerActive ? "CustomerInfo" : "OSDDeletedCustomerDetails";
					customerID =  Long.valueOf(String.valueOf(tableContext.getAssociatedPropertyValue(customerTableName+"."+"CUSTOMER_ID")));
				}
			}

			Boolean isMACManaged = false;
			Boolean isUEMEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
			// The managed check runs only for the UEMDetail column, or for the checkbox column
			// when the endpoint service is on. For a deleted MSP customer it is skipped and stays
			// false.
			if((columnName.equalsIgnoreCase("checkbox") && isUEMEnabled) || columnName.equalsIgnoreCase("UEMDetail")){
				if(!CustomerInfoUtil.getInstance().isMSP() || (CustomerInfoUtil.getInstance().isMSP() && isCustomerActive)){
					// A null MAC address makes toString throw; the catch then leaves the cell as
					// the default rendering produced it.
					isMACManaged = LicenseProvider.getInstance().getDCLicenseAPI().isManagedMacAddress(tableContext.getAssociatedPropertyValue("DeployedMACAddresses.MAC_ADDRESS").toString(), customerID);
				}
			}
			if(columnName.equals("DeployedMachines.MACHINE_TYPE")){
				// VALUE holds a numeric machine type. Codes matching neither constant keep the raw
				// number.
				if(Integer.parseInt(columnProperties.get("VALUE").toString()) == OSDConstants.SERVER_OS_STATUS) {
					columnProperties.put("VALUE", I18N.getMsg("osd.license.SERVER"));
				} else if (Integer.parseInt(columnProperties.get("VALUE").toString()) == OSDConstants.DESKTOP_OS_STATUS) {
					columnProperties.put("VALUE",I18N.getMsg("osd.license.WORKSTATION"));  
				}
			} else if(columnName.equals("checkbox")) {
				JSONObject licenseJSON = new JSONObject();
				Boolean hideCheckbox =  Boolean.FALSE;
				String hideCheckboxRemarks = "";
				// A missing licenseStatus parameter makes Integer.valueOf throw, which the catch
				// logs.
				Integer licenseStatus  = Integer.valueOf(request.getParameter("licenseStatus"));
				String retrievalPolicy = String.valueOf(request.getAttribute("RetrievalPolicy"));
				Boolean uemEnabled     = LicenseProvider.getInstance().isEndpointServiceEnabled();
				// The three checks below run in order, and each one overwrites the remarks, so the
				// last true one wins. For example, a managed machine that also hits the retire
				// limit shows RETIRE_LIMIT_REACHED.
				if(licenseStatus == OSDConstants.TARGET_DEPLOYED_STATUS){ //Deployed

					Boolean isRetireLimitExceeded = Boolean.valueOf(request.getAttribute("isRetireLimitExceeded").toString());
					Long machineId = (Long) tableContext.getAssociatedPropertyValue("DeployedMachines.MACHINE_ID");

					if(uemEnabled && isMACManaged){
						hideCheckbox = Boolean.TRUE;
						hideCheckboxRemarks = I18N.getMsg("osd.license.MANAGED_COMPUTERS"); 
					}

					if(retrievalPolicy.equalsIgnoreCase("RETRIEVAL_ENABLED_WITH_LIMIT") && (((List)request.getAttribute("blockedMachinesIds")).contains(machineId))){

						hideCheckbox = Boolean.TRUE;
						hideCheckboxRemarks = I18N.getMsg("osd.license.MACHINE_RETIREMENT_LIMIT_EXCEEDED");
					}

					if(isRetireLimitExceeded ){

						hideCheckbox = Boolean.TRUE;
						hideCheckboxRemarks = I18N.getMsg("osd.license.RETIRE_LIMIT_REACHED");

					}
				} else if(licenseStatus == OSDConstants.TARGET_RETIRED_STATUS){ //Retired

					Integer machineType = Integer.valueOf(String.valueOf(tableContext.getAssociatedPropertyValue("DeployedMachines.MACHINE_TYPE")));

					// A desktop machine reads the workstation limit flag; any other type reads the
					// server flag. Either attribute missing throws on toString.
					Boolean licenseLimitExceeded = Boolean.valueOf(machineType == OSDConstants.DESKTOP_OS_STATUS ? request.getAttribute("workstationLicenseLimitExceeded").toString() : request.getAttribute("serverLicenseLimitExceeded").toString());
					if(licenseLimitExceeded){

						hideCheckbox = Boolean.TRUE;
						// Only the server type gets the server message; every other type gets the
						// workstation message.
						hideCheckboxRemarks = (machineType == OSDConstants.SERVER_OS_STATUS) ? I18N.getMsg("osd.license.NO_FREE_SERVER_LICENSE") : I18N.getMsg("osd.license.NO_FREE_WORKSTATION_LICENSE");

						// With the endpoint service on and no server property, the endpoint
						// message replaces the per-type one.
						if(uemEnabled && !LicenseProvider.getInstance().isServerPropertyPresent()){
							hideCheckboxRemarks = I18N.getMsg("osd.license.NO_FREE_ENDPOINT_LICENSE"); 
						}

					} 
					// A disabled retrieval policy hides the checkbox whatever the limit check
					// decided.
					if(retrievalPolicy.equalsIgnoreCase("RETRIEVAL_DISABLED")){

						hideCheckbox = Boolean.TRUE;
						hideCheckboxRemarks = I18N.getMsg("osd.license.RETRIEVAL_DISABLED");
					}
				}

				// The payload is written for every license status. Statuses other than deployed or
				// retired get isDisabled false and empty remarks.
				licenseJSON.put("isDisabled", hideCheckbox);
				licenseJSON.put("remarks", hideCheckboxRemarks);
				columnProperties.put("PAYLOAD", licenseJSON);
			} else if(columnName.equals("UEMDetail")) {

				String val =  I18N.getMsg("osd.common.OS_DEPLOYER");

				if(isMACManaged){ 
					val = I18N.getMsg("osd.common.SOM");
				}
				columnProperties.put("VALUE", val);
			} else if(columnName.equalsIgnoreCase("CustomerInfo.CUSTOMER_NAME")) {				
				// The name and, below, the deleted time are read from the table chosen at the top,
				// so deleted-customer rows show that table's columns.
				columnProperties.put("VALUE", String.valueOf(tableContext.getAssociatedPropertyValue(customerTableName+"."+"CUSTOMER_NAME")));	
			} else if(columnName.equalsIgnoreCase("CustomerDeletedTime")){
				columnProperties.put("VALUE", OSDUtil.getInstance().getTimeForTransformer(Long.valueOf(String.valueOf(tableContext.getAssociatedPropertyValue(customerTableName+"."+"DELETED_TIME")))));		
			} 
		}catch(Exception e) {
			osdLogger.log(Level.WARNING, "Exception in LicenseMachineViewColmnTransformer : renderCell", e);
		}
	}

	@Override
	public void renderHeader(TransformerContext tableContext) {
		try {
			super.renderHeader(tableContext);
		}catch(Exception e) {
			osdLogger.log(Level.WARNING, "Exception in LicenseMachineViewColumnTransformer : renderHeader");
		}
	}

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		String columnAlias = tableContext.getPropertyName();
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		// Export is only on when the parameter equals "true", ignoring case.
		boolean isExport = (request.getParameter("isExport") != null && request.getParameter("isExport").equalsIgnoreCase("true"));
		switch (columnAlias) {
		case "checkbox":
			// In MSP mode the checkbox needs Settings_Write. Otherwise it needs a deployment or
			// imaging write role. It is hidden in exports either way.
			return CustomerInfoUtil.getInstance().isMSP() ? (request.isUserInRole("Settings_Write") && !isExport) : (!isExport && (request.isUserInRole("OSD_Deployment_Write") || request.isUserInRole("OSD_Imaging_Write")));
		case "CustomerInfo.CUSTOMER_NAME":
		case "CustomerDeletedTime" :
			// The customer columns appear only under the same MSP summary-page condition that
			// drives the table choice in renderCell.
			return (CustomerInfoUtil.getInstance().isMSP() && request.isUserInRole("Settings_Write") && CustomerInfoThreadLocal.getSummaryPage().equalsIgnoreCase("true")) ? true : false;
		case "UEMDetail" :
			return !CustomerInfoUtil.isOSDProduct();
		}
		// Every other column falls back to the default visibility rule.
		return super.checkIfColumnRendererable(tableContext);
	}

}
