/*
 * Exposes license operations for deployment targets as map-in, map-out calls: retiring and
 * retrieving machine licenses, warning before a retrieval on machines past the per-machine
 * modification limit, listing modification reasons, and summarizing purchased, deployed and
 * available counts. Retire and retrieve stamp the incoming map with a modification type and the
 * caller's name, then pass it to LicenseUtil together with the validated machine ID list. Calls
 * that widen lookups across customers change a thread-local skip-customer-filter flag and put the
 * earlier value back in a finally block. Failures reach the caller as WebApplicationException,
 * with an APIException turned into an error response body.
 */
package com.me.osd.license.api.v1.service;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.license.core.LicenseUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDCustomerUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.ws.rs.WebApplicationException;

import static com.me.osd.license.api.v1.service.LicenseServiceConstants.*;

public class LicenseService {

	/**
	 * Shared logger for the warnings and severe errors written when a call fails unexpectedly.
	 */
	Logger osdLogger = Logger.getLogger("OSDLogger");

	/**
	 * Retires the licenses of the listed machines and returns a map holding LicenseUtil's result
	 * under RETIREMENT_STATUS. The request map must carry a machineIds list, and it is changed in
	 * place, so the caller sees the added type and user name keys afterwards.
	 */
	public Map retireMachines(Map licenseModificationDetails, User user) {
		// The previous skip-customer-filter value is kept so it can be put back once the
		// retirement ends, failed or not; machine lookups in between are not limited to one
		// customer.
		String prevFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		CustomerInfoThreadLocal.setSkipCustomerFilter("true");
		try {
			// An empty request fails before any key is checked, so the missing-machineIds error
			// only shows up for a non-empty map.
			if (licenseModificationDetails.isEmpty()) {
				throw APIException.noDataAvailable();
			}
			Map retireLicenseStatusMap = new HashMap();

			if (!licenseModificationDetails.containsKey("machineIds")) {
				throw new APIException("GENERIC0003", null, "macAddressIDs");
			}
			// Only the IDs that LicenseUtil accepts as valid go on to the managed check and the
			// retirement; the raw list stays in the map under machineIds.
			List machineIDList = LicenseUtil.getInstance().getValidMachineIDSInList((List) licenseModificationDetails.get("machineIds"));

			// Type 0 marks a retirement; retrieveMachines writes 1 under the same key.
			licenseModificationDetails.put(LICENSE_MODIFICATION_TYPE, 0);
			licenseModificationDetails.put(USER_NAME, user.getName());
			boolean uemEnabled = LicenseProvider.getGeneralLicenseAPI().isEndpointServiceEnabled();
			// With endpoint service enabled, machines that are still managed reject the whole
			// request with OSDLICENSE0002 instead of being skipped one by one.
			if (uemEnabled && LicenseUtil.getInstance().areMachinesManaged(machineIDList)) {
				throw new APIException("OSDLICENSE0002");
			}
			retireLicenseStatusMap.put(RETIREMENT_STATUS, LicenseUtil.getInstance().retireMachines(licenseModificationDetails, machineIDList));
			return retireLicenseStatusMap;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while retiring license..", e);
			throw new WebApplicationException();
		} finally {
			CustomerInfoThreadLocal.setSkipCustomerFilter(prevFilter);
		}
	}

	/**
	 * Reverses a retirement for the listed machines, following the same steps as retireMachines
	 * but with no managed-machine check and with the result under RETRIEVAL_STATUS.
	 */
	public Map retrieveMachines(Map licenseModificationDetails, User user) {
		String prevFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		// The customer filter is widened and later restored in the same way as in retireMachines.
		CustomerInfoThreadLocal.setSkipCustomerFilter("true");
		try {
			if (licenseModificationDetails.isEmpty()) {
				throw APIException.noDataAvailable();
			}
			Map licenseModificationStatus = new HashMap();
			if (!licenseModificationDetails.containsKey("machineIds")) {
				throw new APIException("GENERIC0003", null, "machineIds");
			}
			List machineIDList = LicenseUtil.getInstance().getValidMachineIDSInList((List) licenseModificationDetails.get("machineIds"));
			// Type 1 marks a retrieval.
			licenseModificationDetails.put(LICENSE_MODIFICATION_TYPE, 1);
			licenseModificationDetails.put(USER_NAME, user.getName());
			licenseModificationStatus.put(RETRIEVAL_STATUS, LicenseUtil.getInstance().retrieveMachineIDS(licenseModificationDetails, machineIDList));
			return licenseModificationStatus;
		} catch (APIException e) {
			throw new WebApplicationException(APIResponse.errorResponse(e));
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception occurred while retrieving license..", e);
			throw new WebApplicationException();
		} finally {
			CustomerInfoThreadLocal.setSkipCustomerFilter(prevFilter);
		}
	}

	/**
	 * Tells the caller whether retrieving the given machines should show a warning, without
	 * changing any license. The answer is false unless the restriction type is
	 * RETRIEVAL_ENABLED_WITH_LIMIT; only then are the requested IDs compared against those already
	 * over the per-machine limit. Unlike retire and retrieve, this runs with the current customer
	 * filter and the IDs are not validated first.
	 */
	public Map getRetrievalWarningStatus(Map licenseModificationDetails) {
		try {
			if (licenseModificationDetails.isEmpty()) {
				throw APIException.noDataAvailable();
			}
			Map licenseModificationWarningStatus = new HashMap();
			licenseModificationWarningStatus.put(IS_RETRIEVAL_WARNING_REQUIRED, false);

			if (!licenseModificationDetails.containsKey("machineIds")) {
				throw new APIException("GENERIC0003", null, "machineIds");
			}
			// The value must be an ArrayList, or the cast throws and the call ends in the generic
			// error path.
			List machineIDList = (ArrayList) licenseModificationDetails.get("machineIds");

			licenseModificationWarningStatus.put(IS_RETRIEVAL_WARNING_REQUIRED, false);
			// If condition true, check whether limit of the currently selected machineID is exceeded or not
			if (LicenseUtil.getInstance().getTypeOfRetrievalRestriction().equalsIgnoreCase("RETRIEVAL_ENABLED_WITH_LIMIT")) {
				// Fetches the machine IDs that are already over the configured per-machine
				// modification limit.
				List blockedMachineIds = LicenseUtil.getInstance().getLicenseModificationExceededMachineIDS(0, LicenseUtil.getInstance().getLicenseModificationLimitPerMachine());
				List blockedMachines = new ArrayList();
				Boolean warningFlag = false;
				for (Object machineID : machineIDList) {
					// Each requested ID is parsed through its string form so that Integer, Long or
					// String entries are all looked up as Long; for example an Integer 42 becomes
					// 42L. A non-numeric entry throws NumberFormatException and falls to the
					// generic error.
					Long machineId = Long.valueOf(machineID.toString());
					if (blockedMachineIds.contains(machineId)) {
						warningFlag = true;
						// The entry as sent, not the parsed Long, goes into the returned list, so
						// the caller gets back IDs in the form it supplied.
						blockedMachines.add(machineID);
					}
				}
				licenseModificationWarningStatus.put(IS_RETRIEVAL_WARNING_REQUIRED, warningFlag);
				licenseModificationWarningStatus.put(LAST_RETRIEVAL_MACHINE_LIST, blockedMachines);
			}

			return licenseModificationWarningStatus;
		} catch (APIException warningException) {
			throw new WebApplicationException(APIResponse.errorResponse(warningException));
		} catch (Exception e) {
			throw new WebApplicationException();
		}
	}

	/**
	 * Lists the reasons stored for one modification type, each as a map of ID and description,
	 * under EXISTING_LICENSE_MODIFICATION_REASONS. A null isDefault or searchValue drops that
	 * filter; searchValue is matched as a prefix of the description.
	 */
	public Map getLicenseModificationReasons(Integer modificationType, String searchValue, Boolean isDefault) {
		// 0 = equal, 10 = starts with
		Criteria reasonFetchCrit = new Criteria(Column.getColumn("LicenseModificationReasons", "MODIFICATION_TYPE"), modificationType, 0);
		if (isDefault != null) {
			Criteria defaultReasonCrit = new Criteria(Column.getColumn("LicenseModificationReasons", "IS_DEFAULT"), isDefault, 0);
			reasonFetchCrit = reasonFetchCrit.and(defaultReasonCrit);
		}
		if (searchValue != null) {
			Criteria searchValueCrit = new Criteria(Column.getColumn("LicenseModificationReasons", "REASON_DESCRIPTION"), searchValue, 10, false);
			reasonFetchCrit = reasonFetchCrit.and(searchValueCrit);
		}
		List reasonList = new ArrayList();
		try {
			SelectQuery selectQuery = QueryConstructor.get("LicenseModificationReasons", reasonFetchCrit);
			DataObject modificationReasonsDO = SyMUtil.getPersistence().get(selectQuery);
			// No matching rows give an empty list, not an error.
			Iterator iterator = modificationReasonsDO.getRows("LicenseModificationReasons");
			while (iterator.hasNext()) {
				Row reasonRow = (Row) iterator.next();
				Long reasonID = ((Long) reasonRow.get("REASON_ID"));
				String reasonDescription = (String) reasonRow.get("REASON_DESCRIPTION");
				HashMap reasonObj = new HashMap();
				reasonObj.put(REASON_ID, reasonID);
				reasonObj.put(REASON_DESCRIPTION, reasonDescription);
				reasonList.add(reasonObj);
			}
			Map responseMap = new HashMap();
			responseMap.put(EXISTING_LICENSE_MODIFICATION_REASONS, reasonList);
			return responseMap;
		} catch (Exception e) {
			osdLogger.log(Level.SEVERE, "Exception while getLicenseModificationReasons: ", e);
			throw new WebApplicationException();
		}
	}

	/**
	 * Builds the license summary under LICENSE_DETAILS: a license type label, purchased, deployed
	 * and available counts for servers and workstations, counts of active, retired and managed
	 * machines, and the active and retired ID lists when includeMachineDetails is true.
	 */
	public Map getLicenseDetails(Boolean isAdmin, Long customerID, Boolean includeMachineDetails) {
		Map licenseMap = new HashMap();
		Map licenseDetailsMap = new HashMap();
		String licenseType = "";
		Long purchasedServers = (long) LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(OSDConstants.SERVER_OS_STATUS.intValue());
		Long purchasedWorkstations = (long) LicenseProvider.getInstance().getOSDLicenseAPI().getLicensedMachineCount(OSDConstants.DESKTOP_OS_STATUS.intValue());
		Long deployedServers = (long) LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS.intValue());
		Long deployedWorkstations = (long) LicenseProvider.getInstance().getOSDLicenseAPI().getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS.intValue());
		// A deployed count of -1 is read as 0, so available then equals purchased; for example 10
		// purchased and -1 deployed gives 10 available.
		deployedServers = deployedServers == -1 ? 0 : deployedServers;
		deployedWorkstations = deployedWorkstations == -1 ? 0 : deployedWorkstations;
		// The checks run in order and the first match wins, so a free license always gets the free
		// label whatever else is set; if none match, the label stays empty.
		if (LicenseProvider.getGeneralLicenseAPI().isFreeLicense()) {
			licenseType = I18N.getMsg("dc.addon.free_type");
		} else if (LicenseProvider.getInstance().getOSDLicenseAPI().isDCAddOnPresent("OSDeployer") && LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense() || LicenseProvider.getGeneralLicenseAPI().isUEMEdition()) {
			licenseType = I18N.getMsg("dc.admin.registered");
		} else if (LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()) {
			licenseType = I18N.getMsg("dc.addon.trial_type");
		} else if (LicenseProvider.getGeneralLicenseAPI().isRegisteredLicense()) {
			licenseType = I18N.getMsg("dc.addon.free_type");
		}
		// Available can go below zero when more are deployed than purchased, for example 5
		// purchased and 7 deployed gives -2.
		Long availableServers = purchasedServers - deployedServers;
		Long availbleWorkstations = purchasedWorkstations - deployedWorkstations;
		licenseMap.put("licenseType", licenseType);
		licenseMap.put("purchasedServers", purchasedServers);
		licenseMap.put("purchasedWorkstations", purchasedWorkstations);
		licenseMap.put("deployedServers", deployedServers);
		licenseMap.put("deployedWorkstations", deployedWorkstations);
		licenseMap.put("availableServers", availableServers);
		licenseMap.put("availableWorkstations", availbleWorkstations);
		// A null flag counts as false.
		includeMachineDetails = (((includeMachineDetails != null) && includeMachineDetails) ? true : false);
		String prevSkipCustomerFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
		// Only an admin on the MSP summary page sees machines across all customers; the previous
		// filter is restored once the lookups end, failed or not.
		if (CustomerInfoUtil.getInstance().isMSP() && CustomerInfoThreadLocal.getSummaryPage().equalsIgnoreCase("true") && isAdmin) {
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
		}
		try {
			List<Long> activeMachines = LicenseUtil.getInstance().getMachineDetailsWithLiveStatus(OSDConstants.TARGET_DEPLOYED_STATUS, customerID);
			List<Long> retiredMachines = LicenseUtil.getInstance().getMachineDetailsWithLiveStatus(OSDConstants.TARGET_RETIRED_STATUS, customerID);
			int noOfActiveMachines = activeMachines.size() < 0 ? 0 : activeMachines.size();
			int noOfRetiredMachines = retiredMachines.size() < 0 ? 0 : retiredMachines.size();
			licenseMap.put(NO_OF_ACTIVE_MACHINES, noOfActiveMachines);
			licenseMap.put(NO_OF_RETIRED_MACHINES, noOfRetiredMachines);
			// The managed count takes no customerID argument, unlike the two lookups above.
			licenseMap.put(NO_OF_MANAGED_MACHINES, OSDUtil.getInstance().getManagedMachinesSet(new Integer[]{OSDConstants.TARGET_DEPLOYED_STATUS}).size());
			if (includeMachineDetails) {
				licenseMap.put(ACTIVE_MACHINES, activeMachines);
				licenseMap.put(RETIRED_MACHINES, retiredMachines);
			}
			licenseDetailsMap.put(LICENSE_DETAILS, licenseMap);
		} finally {
			CustomerInfoThreadLocal.setSkipCustomerFilter(prevSkipCustomerFilter);
		}
		return licenseDetailsMap;
	}

	/**
	 * Returns the license summary for one customer without machine lists, adding the customer-name
	 * suggestions from OSDCustomerUtil only when action equals "deletion", ignoring case. The
	 * suggestions are fetched for every action, and a null action throws and is reported as a bare
	 * WebApplicationException.
	 */
	public Map getCustomerOSDDetails(Boolean isAdmin, Long customerID, String action) {
		try{
			Map customerInfoMap = getLicenseDetails(isAdmin, customerID, false);
			String customerName = CustomerInfoUtil.getInstance().getCustomerName(customerID);
			ArrayList<String> customerNameSuggestionsList = OSDCustomerUtil.getInstance().getCustomerNameSuggestionsForDeletion(customerName, customerID);
			if (action.equalsIgnoreCase(CUSTOMER_DELETION_ACTION)) {
				customerInfoMap.put(SUGGESTED_CUSTOMER_NAMES_FOR_DELETION,customerNameSuggestionsList);
			}
			return customerInfoMap;
		}catch(Exception e){
			osdLogger.log(Level.SEVERE, "Exception while getOSDInfoForCustomerDeletion", e);
			throw new WebApplicationException();
		}
	}
}
