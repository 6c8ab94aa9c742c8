/*
 * Maps REST calls under osdeployer/deployments onto one DeploymentService, returning the service's
 * Map as the response body. Each handler copies path parameters, query parameters or the request
 * body into a single service call. For stop, force stop, details and status, it also passes the
 * calling User, taken from the request's security context principal. The checks are declared only
 * as annotations: OSDEnabled on the class, and CustomerSegmented, OSDValidation and sometimes
 * ProductMatched on methods. The handler bodies perform no checks of their own.
 */
package com.me.osd.deployment.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.deployment.api.v1.service.DeploymentService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/deployments")
@OSDEnabled(checkOSDEnabled = true)
public class DeploymentController {

	/**
	 * A single service object per controller instance, shared by every handler below.
	 */
	DeploymentService deploymentService = new DeploymentService();



	@GET
	@Path("status")
	@Produces("application/deployedStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map getDeployedStatus() {
		return deploymentService.getDeployedStatus();
	}


	@GET
	@Path("devices/{deviceID}")
	@Produces("application/deploymentDeviceDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "deviceID", resourceType = "deviceID")
	public Map getDeploymentDriverDetails(@PathParam("deviceID") Long deviceID) {
		return deploymentService.getDeploymentDeviceDetails(deviceID);
	}
	
	/**
	 * PUT and GET share the {deploymentID}/stop path, and the HTTP method selects the action: PUT
	 * requests a stop, GET reads the stopped state.
	 */
	@PUT
	@Path("{deploymentID}/stop")
	@Produces("application/deploymentStoppedStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "deploymentID", resourceType = "deploymentID")
	public Map stopDeployment(@Context ContainerRequestContext containerRequestContext, @PathParam("deploymentID") Long deploymentID) {
		// The cast requires the security context's principal to be the framework User type; any
		// other principal type raises ClassCastException.
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return deploymentService.stopDeployment(deploymentID, user);
	}
	
	@GET
	@Path("{deploymentID}/stop")
	@Produces("application/deploymentStoppedStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "deploymentID", resourceType = "deploymentID")
	public Map isDeploymentStopped(@PathParam("deploymentID") Long deploymentID) {
		return deploymentService.isDeploymentStopped(deploymentID);
	}
	
	/**
	 * Uses its own forcestop path and the separate forceStopDeployment service call, but otherwise
	 * has the same shape as the ordinary stop.
	 */
	@PUT
	@Path("{deploymentID}/forcestop")
	@Produces("application/deploymentStoppedStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "deploymentID", resourceType = "deploymentID")
	public Map forceStopDeployment(@Context ContainerRequestContext containerRequestContext, @PathParam("deploymentID") Long deploymentID) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return deploymentService.forceStopDeployment(deploymentID, user);
	}




	@DELETE
	@Path("{deploymentID}")
	@Produces("application/deploymentDeleteStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "deploymentID", resourceType = "deploymentID")
	public Map deleteDeployment(@PathParam("deploymentID") Long deploymentID) {
		return deploymentService.deleteDeployment(deploymentID);
	}

	/**
	 * Bulk variant of the single delete: the IDs come in the request body, so OSDValidation names
	 * the payload key deploymentIDs instead of a path parameter. The whole map is passed on
	 * unchanged.
	 */
	@DELETE
	@Path("")
	@Produces("application/deploymentDeleteStatus.v1+json")
	@Consumes("application/deploymentIDs.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, payload = "deploymentIDs", resourceType = "deploymentID")
	public Map deleteMultipleDeployments(Map deploymentsMap) {
		return deploymentService.deleteDeployments(deploymentsMap);
	}

	@GET
	@Path("{deploymentID}")
	@Produces("application/deploymentDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "deploymentID", resourceType = "deploymentID")
	public Map getDeploymentDetails(@Context ContainerRequestContext containerRequestContext ,@PathParam("deploymentID") Long deploymentID) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return deploymentService.getDeploymentDetails(deploymentID, user);
	}

	@GET
	@Path("{deploymentID}/status")
	@Produces("application/deploymentStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "deploymentID", resourceType = "deploymentID")
	public Map getDeploymentStatusDetails(@Context ContainerRequestContext containerRequestContext, @PathParam("deploymentID") Long deploymentID) {

		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return deploymentService.getDeploymentStatusDetails(deploymentID,user);
	}

	@GET
	@Path("{deploymentID}/logs")
	@Produces("application/deploymentLogInfo.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "deploymentID", resourceType = "deploymentID")
	public Map getDeploymentLogDetails(@PathParam("deploymentID") Long deploymentID) {
		// Returns log information for the deployment without a logFile selector, whereas the two
		// endpoints below take one.
		return deploymentService.getDeploymentLogDetails(deploymentID);
	}

	@GET
	@Path("{deploymentID}/deploymentLogs")
	@Produces("application/deploymentLogs.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@ProductMatched({"DCEE","OSD"})
	@OSDValidation(checkCustomerRel = true, pathParam = "deploymentID", resourceType = "deploymentID")
	public Map getDeploymentLogs(@PathParam("deploymentID") Long deploymentID, @QueryParam("logFile") Integer logFile) {
		return deploymentService.getDeploymentLogs(deploymentID,logFile);
	}
	
	@GET
	@Path("{deploymentID}/postDeploymentLogs")
	@Produces("application/postDeploymentLogs.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@ProductMatched({"DCEE","OSD"})
	@OSDValidation(checkCustomerRel = true, pathParam = "deploymentID", resourceType = "deploymentID")
	public Map getPostDeploymentLogs(@PathParam("deploymentID") Long deploymentID, @QueryParam("logFile") Integer logFile) {
		return deploymentService.getPostDeploymentLogs(deploymentID,logFile);
	}

}
