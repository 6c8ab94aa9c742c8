/*
 * Rewrites cell values of a customer summary table, but only while exporting; normal renders keep
 * the default output. A row counts as active when its CustomerInfo.CUSTOMER_NAME is present. When
 * a Settings_Write user asks to see both active and deleted customers, the name and machine-count
 * columns of deleted rows are read from DeletedCustomerToMachineMapping instead. Every other
 * column shows its value or "0" for active rows, and "--" for deleted ones.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class OSDCustomerSummaryTransformer extends DefaultTransformer {

	static Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * customerStatus value asking for active and deleted customers together; only this value turns
	 * on the per-row column remapping below.
	 */
	public static final int SHOW_BOTH_ACTIVE_AND_DELETED_CUSTOMERS=2;
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
			super.renderCell(tableContext);
			HttpServletRequest request = tableContext.getViewContext().getRequest();
			String isExport = request.getParameter("isExport");
			String columnName = tableContext.getPropertyName();
			Object columnValue = tableContext.getAssociatedPropertyValue(columnName);
			if(isExport != null && isExport.equalsIgnoreCase("true"))
			{
				HashMap columnProperties = tableContext.getRenderedAttributes();
				Boolean isCustomerStatusActive = tableContext.getAssociatedPropertyValue("CustomerInfo.CUSTOMER_NAME") != null;
				String customerNameColumn = "CustomerInfo.CUSTOMER_NAME";
				String deployedMachinesColumn = "DeployedMachines.MACHINE_ID";
				String deployedServerMachinesColumn = "DeployedMachines.SERVER";
				String deployedWorkstationMachinesColumn = "DeployedMachines.WORKSTATION";
				if(request.isUserInRole("Settings_Write") )	{
					if (request.getParameter("customerStatus") != null && Integer.valueOf(request.getParameter("customerStatus"))==SHOW_BOTH_ACTIVE_AND_DELETED_CUSTOMERS)
					{
						customerNameColumn = isCustomerStatusActive ? "CustomerInfo.CUSTOMER_NAME" : "DeletedCustomerToMachineMapping.CUSTOMER_NAME";
						deployedMachinesColumn = isCustomerStatusActive ? "DeployedMachines.MACHINE_ID" : "DeletedCustomerToMachineMapping.MACHINE_ID";
						deployedServerMachinesColumn = isCustomerStatusActive ? "DeployedMachines.SERVER" : "DeletedCustomerToMachineMapping.SERVER";
						deployedWorkstationMachinesColumn = isCustomerStatusActive ? "DeployedMachines.WORKSTATION" : "DeletedCustomerToMachineMapping.WORKSTATION";
					}
				}
				switch (columnName) {
				case "CustomerInfo.CUSTOMER_NAME":
					// A null value in the chosen column makes toString throw; the catch then
					// leaves VALUE as the default rendering set it.
					columnValue = tableContext.getAssociatedPropertyValue(customerNameColumn).toString();
					break;
				case "DeployedMachines.MACHINE_ID":
					columnValue = tableContext.getAssociatedPropertyValue(deployedMachinesColumn).toString();
					break;
				case "DeployedMachines.SERVER":
					columnValue = tableContext.getAssociatedPropertyValue(deployedServerMachinesColumn).toString();
					break;
				case "DeployedMachines.WORKSTATION":
					columnValue = tableContext.getAssociatedPropertyValue(deployedWorkstationMachinesColumn).toString();
					break;
				default:
					// For example, an active row with a null value exports "0", and any deleted
					// row exports "--" whatever its value.
					columnValue = isCustomerStatusActive ? (columnValue != null ? (columnValue.toString()) : "0") : "--";
					break;
				}
				columnProperties.put("VALUE", columnValue);
			}
		}catch(Exception e) {
			osdLogger.log(Level.WARNING, "Exception in LicenseMachineViewColmnTransformer : renderCell", e);
		}
	}
}
