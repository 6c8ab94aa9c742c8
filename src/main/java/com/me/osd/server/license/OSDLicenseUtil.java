/*
 * Answers OSD license questions (how many workstation and server deployments are allowed, used and
 * left) and changes the LIVE_STATUS of DeployedMachines rows as licenses are taken, freed or
 * restored. Limits come from getLicenseDetails, which chooses between endpoint-service counts, the
 * OSDeployer module properties, the OSDDefaultLicenseCount table, the trial parameters and
 * free-edition counts; getLicenseLimit maps a machine type to the property name it asks for. Usage
 * counts come from OSDDeploymentUtil while the thread's customer filter is switched off and then
 * set back, so they span all customers. getMachineDeploymentLeft, getTotalLicenseCount,
 * getTotalLicenseLeft and checkIfRetiredEnabled combine limits and usage, with -1 standing for an
 * unlimited limit or a failed count.
 */
package com.me.osd.server.license;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.license.FreeEditionHandler;
import com.me.devicemanagement.framework.server.license.LicenseProvider;
import com.me.devicemanagement.framework.server.license.OSDLicenseAPI;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDDeploymentUtil;
import com.me.osd.server.util.OSDUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class OSDLicenseUtil implements OSDLicenseAPI {
	
	/**
	 * Created lazily by getInstance; the synchronized accessor makes concurrent first calls share
	 * one instance.
	 */
	private static OSDLicenseUtil osdLicenseUtil=null;	
	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	
	public static synchronized OSDLicenseUtil getInstance(){
		if(osdLicenseUtil==null){
			osdLicenseUtil = new OSDLicenseUtil();
		}
		return osdLicenseUtil;
	}
		
	/**
	 * Checks run in a fixed order. With endpoint service enabled, only "NumberOfServerMachines"
	 * with a server property present gets the server count, and every other request gets the
	 * workstation endpoint count. Otherwise, with no module properties, an evaluation license goes
	 * to getDefaultLicenseDetails, an applied trial to getTrialLicenseValue, and anything else to
	 * the free-edition count. With module properties, an applied trial still takes precedence over
	 * them. Any exception, such as a property absent from the module properties, ends in null.
	 */
	public String getLicenseDetails(String licenseProperty) {
		Properties osdLicenseProperties = OSDLicenseUtil.getInstance().getOSDLicenseDetails();
		try {
			if(LicenseProvider.getInstance().isEndpointServiceEnabled()) {
				if(LicenseProvider.getInstance().isServerPropertyPresent()) {
					if(licenseProperty.equalsIgnoreCase("NumberOfServerMachines")) {
						return LicenseProvider.getInstance().getNoOfServersLicense();
					}
				}
				return LicenseProvider.getInstance().getNoOfWorkstationEndpointLicense();
			}else if (osdLicenseProperties == null || osdLicenseProperties.isEmpty()) {
				if (LicenseProvider.getGeneralLicenseAPI().isEvaluationLicense()){
					return getDefaultLicenseDetails(licenseProperty);
				} else {
					// Boolean.valueOf on the string form means only "true", in any letter case,
					// counts as an applied trial; a missing parameter or any other text falls
					// through.
					Object isTrialLicense = OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED");
					if (isTrialLicense != null && Boolean.valueOf(isTrialLicense.toString())) {
						return getTrialLicenseValue(licenseProperty);
					}
					return String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments(licenseProperty));
				}
			} else {
				Object isTrialLicense = OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED");
				if (isTrialLicense != null && Boolean.valueOf(isTrialLicense.toString())) {
					return getTrialLicenseValue(licenseProperty);
				}
				return osdLicenseProperties.get(licenseProperty).toString();
			}

		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getLicensedDeploymentCount : ", e);
		}
		return null;
	}

	/**
	 * The result may be null or empty; callers treat both as having no module properties and fall
	 * back to defaults, trial or free-edition values.
	 */
	public Properties getOSDLicenseDetails() {
		Properties osdLicenseProperties = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
		return osdLicenseProperties;
	}
 		         
	/**
	 * Returns every OSDDefaultLicenseCount row whose LICENSE_TYPE matches the property name; a
	 * DataAccessException is logged and rethrown so callers decide how to recover.
	 */
	public DataObject getOSDLicenseDO(String licenseProperty) throws Exception{
		try {
			DataObject licenseDO = SyMUtil.getPersistence().get("OSDDefaultLicenseCount", 
					new Criteria(Column.getColumn("OSDDefaultLicenseCount", "LICENSE_TYPE"), licenseProperty,QueryConstants.EQUAL, false));
			return licenseDO;
		} catch (DataAccessException e) {
			osdLogger.log(Level.WARNING, "Exception in getOSDLicenseDO : ", e);
			throw e;
		}
	}
	
	/**
	 * An applied trial takes precedence over the stored default. Otherwise the first LICENSE_COUNT
	 * of the matching row is returned; if no row matches, the resulting exception is caught and
	 * null is returned.
	 */
	public String getDefaultLicenseDetails(String licenseProperty) {
		try {
			Object isTrialLicense = OSDUtil.getInstance().getOSDParameter("TRIAL_APPLIED");
			if (isTrialLicense!=null && Boolean.valueOf(isTrialLicense.toString())) {
				//get the trial licensed workstation
				return getTrialLicenseValue(licenseProperty);
			}else {
				return getOSDLicenseDO(licenseProperty).getFirstValue("OSDDefaultLicenseCount", "LICENSE_COUNT").toString();
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getDefaultLicenseDetails : ", e);
		}
		return null;
	}

	/**
	 * Workstations come from the TRIAL_WORKSTATIONS parameter and servers are fixed at 10. Any
	 * other property uses the module properties, or the OSDDefaultLicenseCount table when those
	 * are null or empty. Failures return null.
	 */
	public String getTrialLicenseValue(String licenseProperty) {
		try {
			if(licenseProperty.equalsIgnoreCase("NumberOfWorkstationMachines")){
				return OSDUtil.getInstance().getOSDParameter("TRIAL_WORKSTATIONS");
			}else if(licenseProperty.equalsIgnoreCase("NumberOfServerMachines")){
				return String.valueOf(10);
			}else{
				Properties osdLicenseProperties = OSDLicenseUtil.getInstance().getOSDLicenseDetails();
				if (osdLicenseProperties == null || osdLicenseProperties.isEmpty()) {
					return getOSDLicenseDO(licenseProperty).getFirstValue("OSDDefaultLicenseCount", "LICENSE_COUNT").toString();
				}else {
					return osdLicenseProperties.get(licenseProperty).toString(); 
				}
					
			}
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getDefaultLicenseDetails : ", e);
		}
		return null;
	}
	
	/**
	 * Returns -1 only when an exception occurs. A negative server count is clamped to 0, and a
	 * negative workstation count drops workstations from the sum. Example: 4 workstations and -1
	 * servers give 4; -1 workstations and 3 servers give 3.
	 */
	public int getDeployedMachinesCount() {
		int deployedMachinesCount = -1;
		try {
			// The filter value is saved, set to "true" so counts cover all customers, and restored
			// once both counts are read.
			String prevFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			int deployedWorkStationCount = OSDDeploymentUtil.getInstance().getDeployedTargetsCount(OSDConstants.DESKTOP_OS_STATUS);
			int deployedServersCount = OSDDeploymentUtil.getInstance().getDeployedTargetsCount(OSDConstants.SERVER_OS_STATUS);
			CustomerInfoThreadLocal.setSkipCustomerFilter(prevFilter);
			deployedServersCount=( deployedServersCount < 0 ) ? 0 : deployedServersCount ;
			deployedMachinesCount = ( deployedWorkStationCount < 0 ) ? deployedServersCount : ( deployedWorkStationCount + deployedServersCount );
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getDeployedMachinesCount : ", e);
		}
		return deployedMachinesCount;
	}
	
	/**
	 * Counts deployed targets of one machine type across all customers; the value from
	 * getDeployedTargetsCount is returned as is, and -1 is returned if it throws.
	 */
	public  int getDeployedMachinesCount(int machineType){
		int deployedMachinesCount = -1;
		try {
			String prevFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			deployedMachinesCount = OSDDeploymentUtil.getInstance().getDeployedTargetsCount(machineType);
			CustomerInfoThreadLocal.setSkipCustomerFilter(prevFilter);
		
		} catch (Exception e) {
			osdLogger.log(Level.WARNING, "Exception in getDeployedMachinesCount : ", e);
		}
		return  deployedMachinesCount;
	}
	
	/**
	 * Computes limit minus used for one type. Example: a limit of "25" with 7 deployed gives 18;
	 * with a failed count of -1 it gives the full 25; a null or "unlimited" limit gives -1. The
	 * result goes negative when usage exceeds the limit. A non-numeric limit other than
	 * "unlimited" throws NumberFormatException to the caller.
	 */
	public int getMachineDeploymentLeft(int machineType){
		int machineDeploymentLeft = getInstance().getDeployedMachinesCount(machineType);
		String limit =getLicenseLimit(machineType);
		
		if ( limit != null && !limit.equalsIgnoreCase("unlimited")) {
			if(machineDeploymentLeft!=-1)
				machineDeploymentLeft = Integer.parseInt(limit)- machineDeploymentLeft;
			else
				machineDeploymentLeft=Integer.parseInt(limit);
		}else{
			machineDeploymentLeft = -1;
		}
		return machineDeploymentLeft;
	}
	
	/**
	 * Every type other than DESKTOP_OS_STATUS, not just SERVER_OS_STATUS, is read as the server
	 * property.
	 */
	private String getLicenseLimit(int osType){
		String licensePropertyName = (osType == OSDConstants.DESKTOP_OS_STATUS)?"NumberOfWorkstationMachines":"NumberOfServerMachines"; 
		return getLicenseDetails(licensePropertyName);		
	}
	
	/**
	 * Adds the requested retirements to the machines already retired across all customers and
	 * compares the total with an allowance derived from the limits. Any exception, including a
	 * null limit from getLicenseDetails, returns FALSE.
	 */
	public Boolean checkIfRetiredEnabled(int retirementsRequired){
		try{
			Criteria retiredCrit = new Criteria(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_RETIRED_STATUS, QueryConstants.EQUAL);
			int retiredMachines = 0;
			String prevFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			retiredMachines = SyMUtil.getPersistence().get("DeployedMachines", retiredCrit).size("DeployedMachines");
			CustomerInfoThreadLocal.setSkipCustomerFilter(prevFilter);
			// A -1 from size is taken as zero retired machines.
			retiredMachines = (retiredMachines==-1)?0:retiredMachines;
			
			/*Taking these calls here to avoid repeatedly calling in the method to check if deleted machines are less.*/
			String workStationCount = OSDLicenseUtil.getInstance().getLicenseLimit(OSDConstants.DESKTOP_OS_STATUS);
			String serverCount = OSDLicenseUtil.getInstance().getLicenseLimit(OSDConstants.SERVER_OS_STATUS);
			
			int totalRetirements = retirementsRequired+retiredMachines;
			// Either limit being "unlimited" allows the retirement without counting further.
			if ( workStationCount.equalsIgnoreCase("unlimited") || serverCount.equalsIgnoreCase("unlimited")){
				return Boolean.TRUE;
			}
			int allowedMachines = Integer.parseInt(workStationCount);
			boolean isEndpointServiceEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
			if(!isEndpointServiceEnabled) {
				// Without endpoint licensing, one retirement is allowed per five licensed machines
				allowedMachines += Integer.parseInt(serverCount);
				// Example: 12 workstations and 3 servers give ceil(15 / 5.0) = 3 retirements; 16
				// machines give ceil(3.2) = 4.
				allowedMachines = (int)Math.ceil(allowedMachines/5.0);
			}
			// With endpoint service, the allowance is the raw workstation limit, plus the server
			// limit only when a server property is present; the one-in-five rule does not apply.
			if(LicenseProvider.getInstance().isServerPropertyPresent() && isEndpointServiceEnabled) {
				allowedMachines += Integer.parseInt(serverCount);
			}
			if (totalRetirements <= allowedMachines){
				return Boolean.TRUE;
			} else {
				return Boolean.FALSE;
			}
		}
		catch(Exception e){
			osdLogger.log(Level.SEVERE,"Exception in checkIfRetiredEnabled:",e);
			return Boolean.FALSE;
		}
	}
	
	/**
	 * Reads workstation and server limits from the module properties, or from the free edition
	 * when there are none, then moves every deployed machine of a type out of the deployed status
	 * when that type's deployed count exceeds its limit. Failures are logged and not passed on.
	 */
	public void freeLicensesForTrialMachines() throws Exception{
		try{
			Properties osdLicenseProperties = null;
			int workstationLimit = 0;
			int serverLimit = 0;
			osdLicenseProperties = LicenseProvider.getInstance().getModuleProperties("OSDeployer");
			if(osdLicenseProperties!=null){
				workstationLimit = Integer.parseInt(osdLicenseProperties.getProperty("NumberOfWorkstationMachines"));
				serverLimit = Integer.parseInt(osdLicenseProperties.getProperty("NumberOfWorkstationMachines"));
			}else{
				workstationLimit = Integer.parseInt(String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments("NumberOfWorkstationMachines")));
				serverLimit = Integer.parseInt(String.valueOf(FreeEditionHandler.getInstance().getFreeEditionOSDeployments("NumberOfServerMachines")));
			}
			int deployedWorkstations = 0;
		    int deployedServers = 0;
		    
			String prevFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
			CustomerInfoThreadLocal.setSkipCustomerFilter("true");
			 // These counts run with the customer filter already disabled here;
			 // getDeployedMachinesCount saves and restores the same "true" value itself.
			 deployedWorkstations = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.DESKTOP_OS_STATUS);
			 deployedServers = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS);
			 
			 if(deployedWorkstations > workstationLimit){
				 moveToNonDeployedStatus(OSDConstants.DESKTOP_OS_STATUS, workstationLimit);
			 }
			 if(serverLimit < deployedServers){
				 moveToNonDeployedStatus(OSDConstants.SERVER_OS_STATUS, serverLimit);
			 }
			 CustomerInfoThreadLocal.setSkipCustomerFilter(prevFilter);
		}
		catch(Exception e){
			osdLogger.log(Level.SEVERE,"Exception in freeing licenses for trial machines:",e);
		}
	}
	/**
	 * Loads all DeployedMachines rows of the given machine type that are in the deployed status,
	 * sets each to TARGET_NOT_DEPLOYED_STATUS, and writes them back in one update. No matching
	 * rows means no write. Exceptions are logged here and not rethrown.
	 */
	public void moveToNonDeployedStatus(int licenseType,int limit) throws Exception{
		try{
			Criteria trialLicenseCrit = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_TYPE"), licenseType,QueryConstants.EQUAL);
			trialLicenseCrit = trialLicenseCrit.and(Column.getColumn("DeployedMachines", "LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
			DataObject dataObject = SyMUtil.getPersistence().get("DeployedMachines", trialLicenseCrit);
			if (!dataObject.isEmpty()) {
				Row row;
				Iterator<Row> rowIterator = dataObject.getRows("DeployedMachines");
				while (rowIterator.hasNext()) {
					row = rowIterator.next();
					row.set("LIVE_STATUS", OSDConstants.TARGET_NOT_DEPLOYED_STATUS);
					dataObject.updateRow(row);
				}
				SyMUtil.getPersistence().update(dataObject);
			}
			
			
		}
		catch(Exception e){
			osdLogger.log(Level.SEVERE,"Exception in moving licenses to non deployed statuses on removing trial period:",e);
		}
	}
	
	/**
	 * Releases a machine's licenses only when the given status is in the first list and the
	 * machine has no DeploymentDetails row with a status in the second list. Example: status 5
	 * with no stored row in statuses such as 1 or 6 triggers releaseLicenses; a status outside the
	 * first list does nothing.
	 */
	public void checkLicenseRemoval(int deploymentStatus,Long machineId){
		try{
			osdLogger.log(Level.INFO,"checkLicenseRemoval:"+ deploymentStatus);
			Integer[] terminateFailedStatuses = new Integer[] {-3, 0, 5, 13, 15,17};
			Integer[] terminateLicensedStatuses = new Integer[] {-2, 1, 6, 7, 8, 9, 10, 11, 12, 19, 20, 21, 37, 36};
			
			// The int is autoboxed, and contains compares by equals, so it matches the boxed
			// Integer entries.
			if (Arrays.asList(terminateFailedStatuses).contains(deploymentStatus)){
				Criteria successCrit = new Criteria(Column.getColumn("DeploymentDetails", "MACHINE_ID"), machineId, QueryConstants.EQUAL);
				successCrit = successCrit.and(Column.getColumn("DeploymentDetails", "DEPLOYMENT_STATUS"), terminateLicensedStatuses, QueryConstants.IN);	
				DataObject dataObject = SyMUtil.getPersistence().get("DeploymentDetails", successCrit);
				if (dataObject ==null || dataObject.isEmpty()){
					OSDDeploymentUtil.getInstance().releaseLicenses(machineId);
				}
			} 
		}
		catch(Exception e){
			osdLogger.log(Level.SEVERE," EXception in checkLicenseRemoval:",e);
		}
		
	}
	
	/**
	 * Returns the workstation limit plus the server limit, except under endpoint service without a
	 * server property, where only workstations count. Example: "50" and "10" without endpoint
	 * service give 60. If a parse fails, for instance on "unlimited", the value set so far is
	 * returned: 0 if the workstation limit failed, or the workstation limit alone if the server
	 * limit failed.
	 */
	public Integer getTotalLicenseCount(){
		Integer licenseCount=0;
		try{
			String workStationCount = OSDLicenseUtil.getInstance().getLicenseLimit(OSDConstants.DESKTOP_OS_STATUS);
			String serverCount = OSDLicenseUtil.getInstance().getLicenseLimit(OSDConstants.SERVER_OS_STATUS);	
			boolean isEndpointServiceEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
			licenseCount = Integer.parseInt(workStationCount);
			if(!isEndpointServiceEnabled || (LicenseProvider.getInstance().isServerPropertyPresent() && (isEndpointServiceEnabled))) {
				licenseCount = licenseCount + Integer.parseInt(serverCount);
			}
			
		}
		catch(Exception e){
			osdLogger.log(Level.SEVERE,"exception getTotalLicenseCount:",e);
		}
		return licenseCount;
	}
	
	/**
	 * Starts from the workstations left, with -1 (unlimited) or any negative clamped to 0. Servers
	 * left are added, also clamped, in the same cases getTotalLicenseCount adds server limits.
	 * Under endpoint service without a server property, deployed servers are subtracted instead,
	 * so they use up the workstation figure. Example: 20 workstations left and 3 deployed servers
	 * give 17.
	 */
	public Integer getTotalLicenseLeft(){
		Integer licenseCount=getInstance().getMachineDeploymentLeft(OSDConstants.DESKTOP_OS_STATUS);
		licenseCount = licenseCount <0 ? 0 : licenseCount;
		int serverCount = getInstance().getMachineDeploymentLeft(OSDConstants.SERVER_OS_STATUS);
		boolean isEndpointServiceEnabled = LicenseProvider.getInstance().isEndpointServiceEnabled();
		if(!isEndpointServiceEnabled || (LicenseProvider.getInstance().isServerPropertyPresent() && (isEndpointServiceEnabled))) {
			licenseCount = licenseCount + (serverCount <0 ? 0 : serverCount);
		}else if(isEndpointServiceEnabled){
			serverCount = OSDLicenseUtil.getInstance().getDeployedMachinesCount(OSDConstants.SERVER_OS_STATUS);
			licenseCount = licenseCount - (serverCount <0 ? 0 : serverCount);
		}
		return licenseCount;
	}
	
	/**
	 * Resolves each id to a MAC address and then to a machine id. It then moves deployed rows
	 * whose machine id is in that list, or not in it when inverse is true, optionally limited to
	 * one machine type, to NON_COMMITTED_TARGETS. Exceptions are logged and rethrown.
	 */
	public void invalidateMacAddressIds(List macAddressIDList, boolean inverse,Integer machineType) throws Exception {
    	String prevFilter = CustomerInfoThreadLocal.getSkipCustomerFilter();
    	CustomerInfoThreadLocal.setSkipCustomerFilter("true");
    	try {
    		ArrayList<Long> machineIdList = new ArrayList<>();
    		for(int i=0;i<macAddressIDList.size();i++){
    			String macAddress = OSDUtil.getInstance().getMACAddressFromId(Long.parseLong(macAddressIDList.get(i).toString()));
    			machineIdList.add(OSDUtil.getInstance().getMachineId(macAddress, null, null));
    		}
    		Criteria licenseCriteria = new Criteria(Column.getColumn("DeployedMachines","LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
    		
    		// With inverse true, every deployed machine except the listed ones is selected.
    		int queryComparator = ((inverse) ? QueryConstants.NOT_IN : QueryConstants.IN);
    		Criteria macAddressCriteria = new Criteria(Column.getColumn("DeployedMachines","MACHINE_ID"), machineIdList.toArray(),queryComparator);
    		if(machineType != null){
    			macAddressCriteria = macAddressCriteria.and(new Criteria(Column.getColumn("DeployedMachines","MACHINE_TYPE"), machineType, QueryConstants.EQUAL));
    		}
    		DataObject existingLicensesDO = SyMUtil.getPersistence().get("DeployedMachines", licenseCriteria.and(macAddressCriteria));
			// Nothing is written when no deployed row matches, and no success message is logged.
			if(!existingLicensesDO.isEmpty()){
				existingLicensesDO.set("DeployedMachines","LIVE_STATUS", OSDConstants.NON_COMMITTED_TARGETS);
				SyMUtil.getPersistence().update(existingLicensesDO);
				osdLogger.log(Level.INFO,"License released successfully for macaddress ids : "+macAddressIDList);
			}
			CustomerInfoThreadLocal.setSkipCustomerFilter(prevFilter);
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Exception occurred while releasing Licenses...",e);
			throw e;
		}
	}

	/**
	 * Resolves each entry under "macAddressIDs" to a machine id. A null or -1 result puts the
	 * entry on the returned rejected list, and resolved ids are set back to
	 * TARGET_DEPLOYED_STATUS. An exception stops processing and returns the rejections gathered so
	 * far.
	 */
	public static ArrayList revertOSDLicense(Map macAddressJson) {
		ArrayList rejectedMacId= new ArrayList();
		ArrayList machineIdList = new ArrayList();
		try {
			List macAddressList = (ArrayList)macAddressJson.get("macAddressIDs");
			osdLogger.log(Level.INFO, "Mac Address ID's to be reverted are {0}", macAddressList);
			for(Object macAddress : macAddressList) {
				Long machineId = OSDUtil.getInstance().getMachineId(macAddress.toString(), null, null);		
				if(machineId != null && machineId!=-1){
					machineIdList.add(machineId);
				}
				else{
					rejectedMacId.add(macAddress);
				}
				// This check sits inside the loop, so the update runs after each entry with every
				// id gathered up to that point.
				if (!machineIdList.isEmpty()) {
					OSDLicenseUtil.modifyOSDLicenseStatus(machineIdList, OSDConstants.TARGET_DEPLOYED_STATUS);
				}
			}
		}
		catch(Exception e) {
			osdLogger.log(Level.WARNING, "Exception in reverting OSDLicense ", e);
		}
		return rejectedMacId;
	}
	
	/**
	 * Issues a single UpdateQuery that sets LIVE_STATUS to the given value for every listed
	 * machine id. An exception leaves the count at 0, so the method returns false.
	 */
	public static boolean modifyOSDLicenseStatus(List<Long> machineIDList, int licenseStatus) {
		int updatedLicensesCount = 0;
		try {
			UpdateQuery deployedMachinesUpdateQuery = new UpdateQueryImpl("DeployedMachines");
			deployedMachinesUpdateQuery.setCriteria(new Criteria(Column.getColumn("DeployedMachines","MACHINE_ID"), machineIDList.toArray(), QueryConstants.IN));
			deployedMachinesUpdateQuery.setUpdateColumn("LIVE_STATUS", licenseStatus);
			updatedLicensesCount = SyMUtil.getPersistence().update(deployedMachinesUpdateQuery);
			osdLogger.log(Level.WARNING,"Changed OSDLicense status to {0} for {1} licenses with machine IDS - {2}", new Object[]{licenseStatus, updatedLicensesCount, machineIDList});
		} catch (Exception e) {
			osdLogger.log(Level.WARNING,"Caught exception while changing OSD License status...",e);
		}
		
		return updatedLicensesCount != 0; //Returning true if atleast one row is updated
		
	}
	
	/**
	 * A null, empty or listed-invalid serial number returns false without a query. Otherwise
	 * DeployedMachines is joined to DeploymentDetails on MACHINE_ID, and true is returned when a
	 * machine in the deployed status has a detail row with that serial number.
	 */
	public boolean isServiceTagDeployedByOSD(String serviceTag){
    	// The parameter is split on commas without trimming, so an entry written after ", " keeps
    	// its leading space and matches only that exact string.
    	String[] invalidServiceTags = OSDUtil.getInstance().getOSDParameter("INVALID_SERVICE_TAG_ENTRIES").split(",");
		if (serviceTag!=null && !serviceTag.isEmpty() && !Arrays.stream(invalidServiceTags).anyMatch(serviceTag::equals)){
			SelectQuery activeServiceTagsSelectQuery = new SelectQueryImpl(Table.getTable("DeployedMachines"));
        	activeServiceTagsSelectQuery.addJoin(new Join("DeployedMachines", "DeploymentDetails", new String[]{"MACHINE_ID"}, new String[]{"MACHINE_ID"}, 2));
        	activeServiceTagsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"));
        	activeServiceTagsSelectQuery.addSelectColumn(Column.getColumn("DeploymentDetails", "SERIAL_NUMBER"));
        	Criteria deployedMachinesCriteria = new Criteria(Column.getColumn("DeployedMachines","LIVE_STATUS"), OSDConstants.TARGET_DEPLOYED_STATUS, QueryConstants.EQUAL);
        	Criteria serviceTagCriteria = new Criteria(Column.getColumn("DeploymentDetails","SERIAL_NUMBER"), serviceTag, QueryConstants.EQUAL, false);
        	activeServiceTagsSelectQuery.setCriteria(serviceTagCriteria.and(deployedMachinesCriteria));
        	try {
    			return !SyMUtil.getPersistence().get(activeServiceTagsSelectQuery).isEmpty(); 
    		} catch (DataAccessException e) {
    			osdLogger.log(Level.WARNING, "exception in isServiceTagDeployedByOSD", e);
    		}
		}
		return false;
	}
	/**
	 * True when any one of the conditions holds: endpoint service with a server property,
	 * enterprise edition, professional edition, a server property on its own, or an MSP setup.
	 */
	public boolean isOSDServerProp() {
		return ((LicenseProvider.getInstance().isEndpointServiceEnabled() && LicenseProvider.getInstance().isServerPropertyPresent()) || LicenseProvider.getGeneralLicenseAPI().isEnterpriseEdition() || LicenseProvider.getGeneralLicenseAPI().isProfessionalEdition() || LicenseProvider.getInstance().isServerPropertyPresent() || CustomerInfoUtil.getInstance().isMSP());
	}

	/**
	 * Maps the limit for one type to a number: null gives 0, "unlimited" gives -1, and anything
	 * else is parsed, which throws if it is not numeric.
	 */
	public int getLicensedMachineCount(int machineType) {
		String limit = getLicenseLimit(machineType);
		return (limit == null) ? 0 : limit.equalsIgnoreCase("unlimited") ? -1 : Integer.parseInt(limit);
	}
	/**
	 * An add-on counts as present when the license provider returns non-null, non-empty module
	 * properties under its name.
	 */
	public boolean isDCAddOnPresent(String addOnName) {
		Properties addOnProperties = LicenseProvider.getInstance().getModuleProperties(addOnName);
		return addOnProperties != null && !addOnProperties.isEmpty();
	}
}
