/*
 * Exposes license endpoints under osdeployer/license through JAX-RS. Each handler takes the User
 * from the request's security context and passes the request values to one LicenseService held by
 * the controller. Every handler except getLicenseDetails first rejects non-admin users with a 401
 * APIException when the install is MSP, and only then reaches the service. The class-level
 * OSDEnabled annotation and the per-method OSDValidation annotations declare further checks on the
 * request.
 */
package com.me.osd.license.api.v1.controller;

import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.license.api.v1.service.LicenseService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

@Path("osdeployer/license")
@OSDEnabled(checkOSDEnabled = true)
public class LicenseController {

	@Context
	SecurityContext securityContext;

	/**
	 * Created along with the controller and shared by all of its handlers rather than injected.
	 */
	LicenseService licenseService = new LicenseService();

	@GET
	@Produces("application/licenseDetails.v1+json")
	public Map getLicenseDetails(@Context ContainerRequestContext containerRequestContext,
			@QueryParam("includeMachineDetails") Boolean includeMachineDetails) {
		// The cast assumes the principal is a User; any other principal type throws
		// ClassCastException here.
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		// There is no MSP admin check here, unlike in the other handlers. Instead the admin flag
		// goes to the service, along with a customer id taken from CustomerInfoUtil rather than
		// from the request.
		return licenseService.getLicenseDetails(user.isAdminUser(), CustomerInfoUtil.getInstance().getCustomerId(), includeMachineDetails);
	}

	@PUT
	@Path("/retire")
	@Produces("application/machineListRetiredStatus.v1+json")
	@Consumes("application/licenseModificationDetails.v1+json")
	@OSDValidationContainer({
			// Both validations set checkCustomerRel to false; the values declared for checking are
			// the machineIds and reasonID keys of the body map.
			@OSDValidation(checkCustomerRel = false, payload = "machineIds", resourceType = "machineID"),
			@OSDValidation(checkCustomerRel = false, payload = "reasonID", resourceType = "reasonID") })
	public Map retireMachines(@Context ContainerRequestContext containerRequestContext, Map licenseModificationDetails) throws APIException {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		// The check runs before delegating, so a non-admin MSP user never reaches retireMachines
		// in the service. On a non-MSP install any user passes.
		if(CustomerInfoUtil.getInstance().isMSP() && !user.isAdminUser()){
			throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "ems.rest.authentication.unauthorized");
		}
		// The full User is passed on here, not just its admin flag.
		return licenseService.retireMachines(licenseModificationDetails, user);
	}

	@PUT
	@Path("/retrieve")
	@Produces("application/machineListRetrievedStatus.v1+json")
	@Consumes("application/licenseModificationDetails.v1+json")
	@OSDValidationContainer({
			@OSDValidation(checkCustomerRel = false, payload = "machineIds", resourceType = "machineID"),
			@OSDValidation(checkCustomerRel = false, payload = "reasonID", resourceType = "reasonID") })
	public Map retrieveMachines(@Context ContainerRequestContext containerRequestContext, Map licenseModificationDetails) throws APIException {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		if(CustomerInfoUtil.getInstance().isMSP() && !user.isAdminUser()){
			throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "ems.rest.authentication.unauthorized");
		}
		// Uses the same guard and body shape as retireMachines; only the service call differs.
		return licenseService.retrieveMachines(licenseModificationDetails, user);
	}

	@POST
	@Path("/warning")
	@Produces("application/retrievalWarningStatus.v1+json")
	@Consumes("application/machineIds.v1+json")
	@OSDValidation(checkCustomerRel = false, payload = "machineIds", resourceType = "machineID")
	public Map isLastRetrievalWarningRequired(@Context ContainerRequestContext containerRequestContext, Map licenseModificationDetails) throws APIException {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		if(CustomerInfoUtil.getInstance().isMSP() && !user.isAdminUser()){
			throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "ems.rest.authentication.unauthorized");
		}
		// The user serves only the guard and is not passed to the service.
		return licenseService.getRetrievalWarningStatus(licenseModificationDetails);
	}

	@GET
	@Path("/modificationReasons")
	@Produces("application/licenseModificationReasons.v1+json")
	public Map getLicenseModificationReasons(@Context ContainerRequestContext containerRequestContext,
										@QueryParam("licenseModificationType") Integer modificationType,
										@QueryParam("searchValue") String searchValue,
										@QueryParam("isDefault") Boolean isDefault) throws APIException {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		if(CustomerInfoUtil.getInstance().isMSP() && !user.isAdminUser()){
			throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "ems.rest.authentication.unauthorized");
		}
		return licenseService.getLicenseModificationReasons(modificationType, searchValue, isDefault);
	}

	@GET
	@Path("/customer/{customerID}")
	@Produces("application/customerDetails.v1+json")
	@OSDValidation(checkCustomerRel = false, pathParam = "customerID", resourceType = "customerID")
	public Map getCustomerDetails(@Context ContainerRequestContext containerRequestContext,
								  @PathParam("customerID") Long customerID,
								  @DefaultValue("") @QueryParam("action") String action) throws APIException {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		if(CustomerInfoUtil.getInstance().isMSP() && !user.isAdminUser()){
			throw new APIException(Response.Status.UNAUTHORIZED, "USER0005", "ems.rest.authentication.unauthorized");
		}
		// After the guard, user.isAdminUser() is true whenever the install is MSP, so false can
		// reach the service only on a non-MSP install.
		return licenseService.getCustomerOSDDetails(user.isAdminUser(), customerID, action);
	}

}
