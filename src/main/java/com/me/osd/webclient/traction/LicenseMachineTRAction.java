/*
 * Filters the license machine view from request parameters before the parent action builds its
 * query. Live status is always required; managed state and machine type are optional, and on the
 * MSP summary page for users with Settings_Write, customer joins and customer filters are added
 * too. It also places the retrieval policy, blocked machine IDs and license-limit flags on the
 * request. For MSP users with Settings_Write, the thread's skip-customer-filter flag is "true"
 * during the parent call and is restored afterwards only when a current customer ID exists.
 */
package com.me.osd.webclient.traction;

import com.adventnet.client.components.table.web.DMViewRetrieverAction;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.osd.license.core.LicenseUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.license.OSDLicenseUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class LicenseMachineTRAction extends DMViewRetrieverAction {
	private Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Shared codes for the licenseApplied and customerStatus parameters: -1 turns the filter off,
	 * and for customerStatus 1 selects machines with a customer while any other value selects
	 * machines without one.
	 */
	public static final Integer CUSTOMER_STATUS_FILTER_DELETED = 0;
	public static final Integer CUSTOMER_STATUS_FILTER_ACTIVE = 1;
	public static final Integer CUSTOMER_STATUS_FILTER_STATIC = -1;
	
	@Override
	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
		// Saved so the thread-local flag can be put back after the parent call below.
		String  prevSkipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		if(CustomerInfoUtil.getInstance().isMSP()&& viewCtx.getRequest().isUserInRole("Settings_Write")){
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
		}
		try{
			HttpServletRequest request = viewCtx.getRequest();
			// A missing or non-numeric licenseStatus throws here, before any criteria are set,
			// leaving the query's criteria unchanged.
			Integer licenseStatus = Integer.valueOf(request.getParameter("licenseStatus"));
			String machineTypeFilter =  request.getParameter("machineType");
			String licenseAppliedFilter = request.getParameter("licenseApplied");
			Criteria baseCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"),licenseStatus, QueryConstants.EQUAL);
			// The set holds machines in deployed or retired target status; licenseApplied 1 keeps
			// only those, 2 excludes them, and any other value except -1 fetches the set but adds
			// no filter.
			if(licenseAppliedFilter != null && (Integer.parseInt(licenseAppliedFilter) != CUSTOMER_STATUS_FILTER_STATIC)){
				HashSet<Long> managedMachinesSet = OSDUtil.getInstance().getManagedMachinesSet(new Integer[]{OSDConstants.TARGET_DEPLOYED_STATUS,OSDConstants.TARGET_RETIRED_STATUS});
				if(Integer.parseInt(licenseAppliedFilter) == 1){
					Criteria managedMachineCrit = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"),managedMachinesSet.toArray(),QueryConstants.IN);
					baseCrit = baseCrit.and(managedMachineCrit);
				}else if(Integer.parseInt(licenseAppliedFilter) == 2){
					Criteria notManagedMachineCrit = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"),managedMachinesSet.toArray(),QueryConstants.NOT_IN);
					baseCrit = baseCrit.and(notManagedMachineCrit);
				}
			}
			
			// -1 means all machine types; otherwise the raw string is compared with MACHINE_TYPE.
			if (machineTypeFilter != null && Integer.valueOf(machineTypeFilter) != -1) {
				Criteria machineTypeCrit = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_TYPE"), machineTypeFilter, QueryConstants.EQUAL);
				baseCrit = baseCrit.and(machineTypeCrit);
			}
			
			// Customer columns and joins are added only on the summary page; all are LEFT joins so
			// machines without a customer or deletion record still appear.
			if(CustomerInfoUtil.getInstance().isMSP()&&request.isUserInRole("Settings_Write")&& CustomerInfoThreadLocal.getSummaryPage().equalsIgnoreCase("true")){
				Join deployedMachinesAndCustomerInfoLeftJoin = new Join("DeployedMachines", "CustomerInfo", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"},Join.LEFT_JOIN);
				Join deployedMachinesAndDeletedCustomerToMachineMappingLeftJoin = new Join("DeployedMachines", "DeletedCustomerToMachineMapping", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"},Join.LEFT_JOIN);
				Join deletedCustomerMachineMappingToOSDDeletedCustomerLeftJoin = new Join("DeletedCustomerToMachineMapping", "OSDDeletedCustomerDetails", new String[]{"CUSTOMER_ID"}, new String[]{"CUSTOMER_ID"},Join.LEFT_JOIN);

				query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_ID", "CustomerInfo.CUSTOMER_ID"));
				query.addSelectColumn(Column.getColumn("CustomerInfo", "CUSTOMER_NAME", "CustomerInfo.CUSTOMER_NAME"));
				query.addSelectColumn(Column.getColumn("OSDDeletedCustomerDetails", "CUSTOMER_ID", "OSDDeletedCustomerDetails.CUSTOMER_ID"));
				query.addSelectColumn(Column.getColumn("OSDDeletedCustomerDetails", "CUSTOMER_NAME", "OSDDeletedCustomerDetails.CUSTOMER_NAME"));
				query.addSelectColumn(Column.getColumn("OSDDeletedCustomerDetails", "DELETED_TIME", "OSDDeletedCustomerDetails.DELETED_TIME"));
				
				query.addJoin(deployedMachinesAndCustomerInfoLeftJoin);
				query.addJoin(deployedMachinesAndDeletedCustomerToMachineMappingLeftJoin);
				query.addJoin(deletedCustomerMachineMappingToOSDDeletedCustomerLeftJoin);
				
				String customerStatusFilter = request.getParameter("customerStatus");
				if(customerStatusFilter != null && (Integer.parseInt(customerStatusFilter) != CUSTOMER_STATUS_FILTER_STATIC)){
					// Compares CUSTOMER_ID with null, using NOT_EQUAL for status 1 and EQUAL for
					// any other value such as 0.
					baseCrit = baseCrit.and(new Criteria(Column.getColumn("DeployedMachines", "CUSTOMER_ID"), null, Integer.parseInt(customerStatusFilter) == CUSTOMER_STATUS_FILTER_ACTIVE ? QueryConstants.NOT_EQUAL : QueryConstants.EQUAL));
				}
				// The customerName parameter carries an ID, matched against either an active or a
				// deleted customer.
				String customerID = request.getParameter("customerName");
				if (customerID != null && !customerID.equalsIgnoreCase("-1")) {
					Criteria activeCustomerIDCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
					Criteria deletedCustomerIDCriteria = new Criteria(Column.getColumn("OSDDeletedCustomerDetails", "CUSTOMER_ID"), customerID, QueryConstants.EQUAL);
					baseCrit = baseCrit.and((activeCustomerIDCriteria).or(deletedCustomerIDCriteria));
				}
			}
			
			// Replaces any criteria already on the query instead of ANDing onto them.
			query.setCriteria(baseCrit);
			String retrievalPolicy = LicenseUtil.getInstance().getTypeOfRetrievalRestriction();
			List blockedMachineIds = null;
			// Blocked IDs are computed only under this policy; otherwise the attribute below is
			// null.
			if(retrievalPolicy.equalsIgnoreCase("RETRIEVAL_ENABLED_WITH_LIMIT"))
			{		
				blockedMachineIds = LicenseUtil.getInstance().getLicenseModificationExceededMachineIDS(0, LicenseUtil.getInstance().getLicenseModificationLimitPerMachine());
				
			}
			request.setAttribute("RetrievalPolicy", retrievalPolicy);
			request.setAttribute("blockedMachinesIds", blockedMachineIds);
			// True when retiring one more machine is not enabled.
			request.setAttribute("isRetireLimitExceeded", !OSDLicenseUtil.getInstance().checkIfRetiredEnabled(1));
			request.setAttribute("workstationLicenseLimitExceeded", LicenseUtil.getInstance().isLicenseLimitExceeded(OSDConstants.DESKTOP_OS_STATUS, 1));
			request.setAttribute("serverLicenseLimitExceeded", LicenseUtil.getInstance().isLicenseLimitExceeded(OSDConstants.SERVER_OS_STATUS, 1));
		}catch(Exception e){
			osdLogger.log(Level.WARNING, "Caught Exception in LicenseMachineTRAction...",e);
			
		}
		super.setCriteria(query, viewCtx);
		// With no current customer ID the flag is not restored and keeps whatever value it had
		// during the parent call.
		if(CustomerInfoUtil.getInstance().getCustomerId()!=null){
			CustomerInfoThreadLocal.setSkipCustomerFilter(prevSkipCustomerFilter);	
		}		
	}

}
