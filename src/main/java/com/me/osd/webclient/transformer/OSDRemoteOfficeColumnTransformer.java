/*
 * Renders cells of a remote-office table. The branch office ID and replication policy ID are read
 * from the row once and shared by the column branches. The remarks column picks a message from the
 * distribution server status and remarks, and puts it in both VALUE and a PAYLOAD that also
 * carries a failure flag. The replication-status column builds a payload from per-office image
 * replication counts. The schedule column reports an open window or the next replication period,
 * and the policy column shows configured or not. checkIfColumnRendererable hides columns during
 * export, in SAS mode, or outside MSP, and gates the Action column on a role.
 */
package com.me.osd.webclient.transformer;

import com.adventnet.client.components.table.web.DefaultTransformer;
import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.i18n.I18N;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.I18NUtil;
import com.me.osd.server.util.DCOSDUtil;
import com.me.osd.common.core.OSDRemoteOfficeUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class OSDRemoteOfficeColumnTransformer extends DefaultTransformer {
	
	static Logger                osdLogger     = Logger.getLogger("OSDLogger");
	@Override
	public void renderCell(TransformerContext tableContext) {
		try {
		super.renderCell(tableContext);
		HttpServletRequest request = tableContext.getViewContext().getRequest();
		String osdReplicationPolicyIdColumn = "OSDPolicyToBranchOfficeRel.POLICY_ID";
		String remoteOfficeIdColumn = "BranchOfficeDetails.BRANCH_OFFICE_ID";
		String osdDsRemarksColumn   = "OSDDSDetails.REMARKS";
		String imageReplicationStatus  = "ImageReplicationStatus";
		String nextReplicationSchedule = "nextReplicationSchedule";
		String columnName = tableContext.getPropertyName();
		String value = "--";
		// Local status codes compared against DisServerDetails.DS_STATUS below.
		int AGENT_INSTALLATION_FAILURE = 29;
		int AGENT_UNINSTALLATION_FAILURE = 31;
		int AGENT_INSTALL_INPROGRESS = 27;
		
		HashMap columnProperties = tableContext.getRenderedAttributes();
		Long remoteOfficeId= (Long) tableContext.getAssociatedPropertyValue(remoteOfficeIdColumn);
		Object osdReplicationPolicyId = tableContext.getAssociatedPropertyValue(osdReplicationPolicyIdColumn);
		if(columnName.equalsIgnoreCase(osdDsRemarksColumn)){
			Integer status = (Integer)tableContext.getAssociatedPropertyValue("DisServerDetails.DS_STATUS");
			Object dcDSRemarks = tableContext.getAssociatedPropertyValue("DisServerDetails.REMARKS");
			String dcDSRemarksString=null;
			if(dcDSRemarks!=null){
				dcDSRemarksString = dcDSRemarks.toString();
				// The stored remark is split into a message key at index 0 and an optional
				// argument at index 1, which is then passed to the localized message.
				String[] remarks =I18NUtil.parseI18NString(dcDSRemarksString) ;
				dcDSRemarksString = I18N.getMsg(remarks[0]);
				if(remarks.length >1){
					dcDSRemarksString = I18N.getMsg(remarks[0],remarks[1] );
				}
			}
			boolean isInstallationFailed = false;
			// Branches are tried in order: install in progress, then an install or uninstall
			// failure that has remarks, then no policy, then the stored remarks. For example, a
			// failure status with null remarks falls through to the policy check.
			if((status != null) && (status == AGENT_INSTALL_INPROGRESS)){
				value = I18N.getMsg("dc.admin.RO.DS_Install_InProgress");
			}else if( (status != null) && (dcDSRemarksString != null) && ((status == AGENT_INSTALLATION_FAILURE) || (status == AGENT_UNINSTALLATION_FAILURE))){
				value = dcDSRemarksString;
				isInstallationFailed = true;
			}
			else if(osdReplicationPolicyId == null){
				value = I18N.getMsg("osd.ro.settings.YET_TO_ENABLE_OSD");
			}else{
				// Objects.toString keeps "--" when the row's remarks are null.
				value = Objects.toString(tableContext.getAssociatedPropertyValue(columnName), value);
			}
			JSONObject payloadJSON = new JSONObject();
			payloadJSON.put("remarks", value);
			payloadJSON.put("isInstallationFailed", isInstallationFailed);
			columnProperties.put("PAYLOAD",payloadJSON);
			columnProperties.put("VALUE", value);
		}
		else if(columnName.equalsIgnoreCase(imageReplicationStatus)){
			// The count details also become the popover data, and the status code is derived from
			// those counts.
			JSONObject popOverDetails = OSDRemoteOfficeUtil.getInstance().getImageReplicationCount(remoteOfficeId);
			int replicationStatus = OSDRemoteOfficeUtil.getInstance().getImageReplicationStatus(popOverDetails);
			JSONObject replicationStatusPayload = new JSONObject();
			replicationStatusPayload.put("imageReplicationStatus", replicationStatus);
			replicationStatusPayload.put("imageReplicationStatusDetails", popOverDetails);
			columnProperties.put("PAYLOAD",replicationStatusPayload);
		}else if(columnName.equalsIgnoreCase(nextReplicationSchedule)){
			// Without a policy the schedule stays "--".
			if(osdReplicationPolicyId != null){
			Hashtable<String,Object> replicationPolicyHash =  DCOSDUtil.getInstance().getReplicationPolicyDetails((Long)osdReplicationPolicyId);
			// Each policy field is converted with toString, so a missing key throws and the catch
			// logs it, leaving the default VALUE.
			if(OSDRemoteOfficeUtil.getInstance().isReplicationPolicyWindowOpen(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(), replicationPolicyHash.get("REP_WINDOW_START_TIME").toString(), replicationPolicyHash.get("REP_WINDOW_END_TIME").toString())){
				value = I18N.getMsg("osd.ro.common.REPLICATION_WINDOW_OPEN");
			}else{
				value = OSDRemoteOfficeUtil.getInstance().getNextReplicationPeriod(replicationPolicyHash.get("REP_DAYS_OF_WEEK").toString(), replicationPolicyHash.get("REP_WINDOW_START_TIME").toString());
			}
		
			}
			columnProperties.put("VALUE", value);
		}else if(columnName.equalsIgnoreCase(osdReplicationPolicyIdColumn)){
			columnProperties.put("VALUE", osdReplicationPolicyId != null ? I18N.getMsg("osd.common.CONFIGURED") : I18N.getMsg("osd.common.NOT_CONFIGURED"));
		}
		}catch(Exception e) {
			osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : renderCell", e);
		}
	}

	
	@Override
	public void renderHeader(TransformerContext tableContext) {
		 try {
		super.renderHeader(tableContext);
		    } catch (Exception e) {
			osdLogger.log(Level.WARNING,
					"Exception in OSDRemoteOfficeColumnTransformer : renderHeader", e);
		}
	}

	@Override
	protected boolean checkIfColumnRendererable(TransformerContext tableContext)
			throws Exception {
		try{
			String columnAlias = tableContext.getPropertyName();
			HttpServletRequest request = tableContext.getViewContext()
					.getRequest();
			String isExport = request.getParameter("isExport");
			String[] replicationDetailsColumns = { "nextReplicationSchedule", "ImageReplicationStatus", "ReplicationPolicyDetails.POLICY_NAME" };
			String[] mspSpecificColumns = { "CustomerInfo.CUSTOMER_NAME" };
			// Exports drop the Action and replication-status columns; the comparison ignores case,
			// so ImageReplicationStatus matches.
			if (isExport != null && isExport.equalsIgnoreCase("true") && (columnAlias.equalsIgnoreCase("Action") || columnAlias.equalsIgnoreCase("imageReplicationStatus"))) {
				return false;
			} 
			else if(CustomerInfoUtil.isSAS && Arrays.asList(replicationDetailsColumns).contains(columnAlias.trim())){
				return false;
			}
			else if(!CustomerInfoUtil.getInstance().isMSP() && Arrays.asList(mspSpecificColumns).contains(columnAlias.trim())){
				return false;
			}
			// Action returns the role check directly and skips the default rule.
			if (columnAlias.equalsIgnoreCase("Action")) {
				return request.isUserInRole("OSD_Deployment_Write");
			}
		} catch(Exception ex) {
			osdLogger.log(Level.WARNING, "Exception in OSDRemoteOfficeColumnTransformer : checkIfColumnRendererable ", ex);
		}
		// Reached after an exception too, so any failure above falls back to the default
		// visibility.
		return super.checkIfColumnRendererable(tableContext);
	}
}
