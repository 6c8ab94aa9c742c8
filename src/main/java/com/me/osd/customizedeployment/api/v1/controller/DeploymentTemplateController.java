/*
 * Serves the REST endpoints under osdeployer/templates for deployment templates: status and name
 * checks, option lists for disk, machine and SID actions, and create, modify, bulk modify, delete
 * and lookup of templates. It also serves reads and updates of the device-type and remote-office
 * machine name patterns and their limits. Each method is a thin adapter that hands its input to
 * the one DeploymentTemplateService field and returns that service's table, map or list as the
 * response body. Write and detail methods read the caller's User from the request security
 * context. Create, modify and bulk modify also derive a customer ID from the "X-Customer" request
 * property. Annotations on each method declare customer segmentation and which path, query or
 * payload value gets a customer relation check.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.customizedeployment.api.v1.service.DeploymentTemplateService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/templates")
@OSDEnabled(checkOSDEnabled = true)
public class DeploymentTemplateController {

    /**
     * Created with new once per controller instance, so every endpoint of that instance calls the
     * same service object; the field is package-private and not injected.
     */
    DeploymentTemplateService deploymentTemplateService = new DeploymentTemplateService();


    @GET
    @Path("status")
    @Produces("application/deploymentTemplateStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Hashtable isDeploymentTemplateCreated()
    {
        return deploymentTemplateService.isDeploymentTemplateCreated();
    }

    /**
     * Unlike the status endpoint above, this one and the name-check and three action-list
     * endpoints carry no CustomerSegmented annotation.
     */
    @GET
    @Path("defaultName")
    @Produces("application/defaultDeploymentTemplateName.v1+json")
    public Hashtable getNextDeploymentTemplateName()
    {
        return deploymentTemplateService.getNextDeploymentTemplateName();
    }

    @GET
    @Path("checkName")
    @Produces("application/deploymentTemplateNameAvailability.v1+json")
    public Hashtable checkTemplateNameAvailability(@QueryParam("templateName") String templateName)
    {
        // When the templateName query parameter is absent, JAX-RS supplies null, and that null is
        // forwarded unchanged to the service.
        return deploymentTemplateService.checkDeploymentTemplateAvailability(templateName);
    }

    @GET
    @Path("diskAdjustmentActions")
    @Produces("application/diskAdjustmentActions.v1+json")
    public List<Hashtable> getAvailableDiskAdjustmentActions()
    {
        return deploymentTemplateService.getAvailableDiskAdjustmentActions();
    }

    @GET
    @Path("postDeploymentMachineActions")
    @Produces("application/postDeploymentMachineActions.v1+json")
    public List<Hashtable> getAvailableMachineActions()
    {
        return deploymentTemplateService.getAvailableMachineActions();
    }

    @GET
    @Path("postDeploymentSIDActions")
    @Produces("application/postDeploymentSIDActions.v1+json")
    public List<Hashtable> getAvailableSIDActions()
    {
        return deploymentTemplateService.getAvailableSIDActions();
    }

    @POST
    @Path("")
    @Produces("application/deploymentTemplateCreatedStatus.v1+json")
    @Consumes("application/deploymentTemplateDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "imageID", resourceType = "image")
    public Hashtable createDeploymentTemplate(@Context ContainerRequestContext containerRequestContext, Map deploymentTemplateMap)
    {
        // The principal is cast to User, so the security layer must have installed a User
        // principal; any other principal type makes the cast throw ClassCastException.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
		// A missing property, or "all" in any letter case, means no single customer and yields
		// null. Any other value must be a decimal long: "12" becomes 12L, while "abc" makes
		// Long.parseLong throw NumberFormatException.
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : null;
        // Boolean.FALSE tells the shared create-or-modify service method to treat the map as a new
        // template; the PUT handler passes TRUE.
        return deploymentTemplateService.createOrModifyDeploymentTemplate(deploymentTemplateMap, user, Boolean.FALSE, customerId);
    }

    @PUT
    @Path("{templateID}")
    @Produces("application/deploymentTemplateModifiedStatus.v1+json")
    @Consumes("application/deploymentTemplateDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer(
		{
			// Two checks are declared: the templateID from the path and the imageID from the body,
			// each against the customer.
			@OSDValidation(checkCustomerRel = true, pathParam = "templateID", resourceType = "templateID"),
			@OSDValidation(checkCustomerRel = true, payload = "imageID", resourceType = "image")
		}
	)
    public Hashtable modifyDeploymentTemplate(@Context ContainerRequestContext containerRequestContext, Map deploymentTemplateMap, @PathParam("templateID") Long templateID)
    {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Copies the path ID into the body map, so the service reads the template ID from the map
        // alone. Any templateID sent in the body is overwritten, and the map is changed in place.
        deploymentTemplateMap.put("templateID", templateID);
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : null;
		// TRUE selects the modify branch of the same service method that create calls.
		return deploymentTemplateService.createOrModifyDeploymentTemplate(deploymentTemplateMap, user, Boolean.TRUE, customerId);
    }

    @DELETE
    @Path("{templateID}")
    @Produces("application/deploymentTemplateDeletedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "templateID", resourceType = "templateID")
    public Map deleteDeploymentTemplate(@Context ContainerRequestContext containerRequestContext, @PathParam("templateID") Long templateID)
    {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Deleting one template passes just the path ID. The overloaded service method used by the
        // bulk delete below takes the whole body map, whose templateIDs key is the one its
        // validation annotation names.
        return deploymentTemplateService.deleteDeploymentTemplate(templateID, user);
    }

    @DELETE
    @Path("")
    @Produces("application/deploymentTemplatesDeletedStatus.v1+json")
    @Consumes("application/deploymentTemplateIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "templateIDs", resourceType = "templateID")
    public Map deleteMultipleDeploymentTemplate(@Context ContainerRequestContext containerRequestContext, Map deploymentTemplateMap)
    {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return deploymentTemplateService.deleteDeploymentTemplate(deploymentTemplateMap, user);
    }

    @GET
    @Path("{templateID}")
    @Produces("application/deploymentTemplateDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "templateID", resourceType = "templateID")
    public Map getDeploymentTemplateDetails(@Context ContainerRequestContext containerRequestContext, @PathParam("templateID")Long templateID)
    {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Only the user is passed to the service; no customer ID is derived for this read.
        return deploymentTemplateService.getDeploymentTemplateDetails(templateID, user);
    }

    @GET
    @Path("{templateID}/associatedDetails")
    @Produces("application/deploymentTemplateAssociatedDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "templateID", resourceType = "templateID")
    public Map getDeploymentTemplateMappedTasks(@PathParam("templateID")Long templateID)
    {
        // Takes no request context, so the service gets the template ID alone, without a user or
        // customer.
        return deploymentTemplateService.getDeploymentTemplateMappedTasks(templateID);
    }

    @GET
    @Path("associatedTemplates")
    @Produces("application/deploymentTemplateIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, queryParam = "templateIDs", resourceType = "templateID")
    public Map getDeploymentTemplatesMappedInTasks(@QueryParam("templateIDs") String templateIDs)
    {
        // Splits the comma-separated query value into a fixed-size list of strings: "4,7" gives
        // ["4","7"], and String.split drops trailing empty pieces, so "4,7," gives the same two
        // entries. Null or empty input gives a new empty ArrayList. The IDs stay strings and are
        // not parsed to numbers here.
        List templatesList = (templateIDs != null && !templateIDs.isEmpty()) ? Arrays.asList(templateIDs.split(",")) : new ArrayList<>();
        return deploymentTemplateService.getDeploymentTemplatesMappedInTasks(templatesList);
    }

    @GET
    @Path("")
    @Produces("application/deploymentTemplates.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public List getActiveTemplates()
    {
        // Takes no user or customer argument; the list comes from the service as is.
        return deploymentTemplateService.getActiveTemplates();
    }

    @PUT
    @Path("")
    @Produces("application/deploymentTemplateBulkModifiedStatus.v1+json")
    @Consumes("application/deploymentTemplateDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer(
		{
			// The bulk PUT declares customer checks on both the imageID and the templateIDs values
			// in the body.
			@OSDValidation(checkCustomerRel = true, payload = "imageID", resourceType = "image"),
			@OSDValidation(checkCustomerRel = true, payload = "templateIDs", resourceType = "templateID")
		}
	)
    public Map modifyBulkDeploymentTemplate(@Context ContainerRequestContext containerRequestContext, Map deploymentTemplateMap)
    {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();

		String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
		Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : null;
        // Unlike the single modify, no create-or-modify flag and no path ID is passed; the service
        // finds the targets in the map's templateIDs entry.
        return deploymentTemplateService.bulkModifyDeploymentTemplate(deploymentTemplateMap, user, customerId);
    }

    @GET
    @Path("deviceTypeMachinePatterns")
    @Produces("application/deviceTypeMachinePatterns.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getDeviceTypeCodeDetails()
    {
        return deploymentTemplateService.getDeviceTypeCodeDetails();
    }

    @PUT
    @Path("deviceTypeMachinePatterns")
    @Consumes("application/deviceTypeMachinePatterns.v1+json")
    @Produces("application/deviceTypeMachinePatternsUpdatedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map updateDeviceTypeCodeDetails(Map deviceTypeCodeDetails)
    {
        // The pattern map goes straight to the service with no user or customer ID; the
        // remote-office update below works the same way.
        return deploymentTemplateService.updateDeviceTypePatterns(deviceTypeCodeDetails);
    }

    @GET
    @Path("remoteOfficeMachinePatterns")
    @Produces("application/remoteOfficeMachinePatterns.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getRemoteOfficeCodeDetails()
    {
        return deploymentTemplateService.getROMachinePatternDetails();
    }

    @PUT
    @Path("remoteOfficeMachinePatterns")
    @Consumes("application/remoteOfficeMachinePatterns.v1+json")
    @Produces("application/remoteOfficeMachinePatternsUpdatedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map updateRemoteOfficeCodeDetails(Map remoteOfficeCodeDetails)
    {
        return deploymentTemplateService.updateRemoteOfficePatterns(remoteOfficeCodeDetails);
    }


    @GET
    @Path("machinePatternsLimits")
    @Produces("application/machinePatternsLimitStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getComputerNameCodeLimits()
    {
        // Read-only lookup of the machine pattern limits, with no input from the request.
        return deploymentTemplateService.getMachinePatternLimits();
    }
}
