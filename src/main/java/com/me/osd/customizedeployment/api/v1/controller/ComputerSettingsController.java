/*
 * Exposes REST endpoints under osdeployer/computersettings for checking, creating, reading,
 * modifying, deleting and CSV-importing computer settings, and for reading and adding MAC
 * addresses. Every handler goes through the one ComputerSettingsService field and carries
 * CustomerSegmented with requireCustomerID set. Handlers needing a user cast the security
 * principal to User, while create and import also derive a customer ID from the "X-Customer"
 * request property. The single-ID and bulk forms of modify and delete call separate service
 * overloads, and the bulk forms pass the whole body map.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.customizedeployment.api.v1.service.ComputerSettingsService;

import java.io.File;
import java.util.Hashtable;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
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
import javax.ws.rs.core.Response;

@Path("osdeployer/computersettings")
@OSDEnabled(checkOSDEnabled = true)
public class ComputerSettingsController {

    /**
     * All handlers of this controller share this one service instance; the controller itself holds
     * no other state.
     */
    ComputerSettingsService computerSettingsService = new ComputerSettingsService();
    
    @GET
    @Path("status")
    @Produces("application/computerSettingsStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Hashtable isComputerSettingsConfigured() {
        return computerSettingsService.isComputerSettingsConfigured();
    }
    
    @POST
    @Path("")
    @Produces("application/computerSettingsAddedStatus.v1+json")
    @Consumes("application/computerSettingsDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Hashtable addComputerSettings(@Context ContainerRequestContext containerRequestContext, Map computerSettingsMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        // A missing value, or "all" in any case, becomes null here, so addComputerSettings may
        // receive a null customer. "5" becomes 5L, and a non-numeric value makes Long.parseLong
        // throw NumberFormatException.
        Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : null;
        return computerSettingsService.addComputerSettings(computerSettingsMap, user, customerId);
    }
    
    @PUT
    @Path("{computerSettingsID}")
    @Produces("application/computerSettingsModifiedStatus.v1+json")
    @Consumes("application/computerSettingsDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "computerSettingsID", resourceType = "computerSettingsID")
    public Hashtable modifyComputerSettings(@Context ContainerRequestContext containerRequestContext, @PathParam("computerSettingsID") Long computerSettingsID, Map computerSettingsMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The path ID goes to the service as its own argument, not inserted into the body map, and
        // no customer ID is read.
        return computerSettingsService.modifyComputerSettings(computerSettingsID,computerSettingsMap, user);
    }
    
    @DELETE
    @Path("{computerSettingsID}")
    @Produces("application/computerSettingsDeletedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "computerSettingsID", resourceType = "computerSettingsID")
    public Map deleteComputerSettings(@Context ContainerRequestContext containerRequestContext, @PathParam("computerSettingsID") Long computerSettingsID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return computerSettingsService.deleteComputerSettings(computerSettingsID, user);
    }

    @GET
    @Path("{computerSettingsID}")
    @Produces("application/computerSettingsDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "computerSettingsID", resourceType = "computerSettingsID")
    public Map getComputerSettingsDetails(@Context ContainerRequestContext containerRequestContext, @PathParam("computerSettingsID") Long computerSettingsID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Reading details also passes the user, unlike most read handlers in this controller.
        return computerSettingsService.getComputerSettingsDetails(computerSettingsID, user);
    }
    
    @PUT
    @Path("")
    @Produces("application/computerSettingsModifiedStatus.v1+json")
    @Consumes("application/computerSettingsDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "computerSettingsIDs", resourceType = "computerSettingsID")
    public Hashtable modifyMultipleComputerSettings(@Context ContainerRequestContext containerRequestContext, Map computerSettingsMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // With no path ID, the body map goes to the two-argument overload; the annotation names
        // "computerSettingsIDs" as the payload key holding the IDs to modify.
        return computerSettingsService.modifyComputerSettings(computerSettingsMap, user);
    }
    
    @DELETE
    @Path("")
    @Produces("application/computerSettingsDeletedStatus.v1+json")
    @Consumes("application/computerSettingsIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "computerSettingsIDs", resourceType = "computerSettingsID")
    public Map deleteMultipleComputerSettings(@Context ContainerRequestContext containerRequestContext, Map computerSettingsMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return computerSettingsService.deleteComputerSettings(computerSettingsMap, user);
    }
    
    @POST
    @Path("import")
    @Produces("application/computerSettingsImportStatus.v1+json")
    @Consumes("multipart/form-data")
    @CustomerSegmented(requireCustomerID = true)
    public Response importComputerSettings(@Context ContainerRequestContext containerRequestContext, @Context HttpServletRequest request, @QueryParam("isFrom") String isFrom) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The uploaded file is pulled from the raw servlet request under form field
        // "computerSettingsCSVFile" rather than bound as a method parameter. That is why both the
        // servlet request and the request context are injected.
        File computerSettingsCSVFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request,"computerSettingsCSVFile");
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerId = (customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIdStr) : null;
        // isFrom is null when the query parameter is absent; it is passed through with the file,
        // the user and the customer ID.
        Map importResponse =  computerSettingsService.importComputerSettings(computerSettingsCSVFile, user, isFrom,customerId);
        // The builder starts as 204 No Content. It switches to 200 with the map as entity only
        // when the service returned at least one entry, so an empty result gives a reply with no
        // body.
        Response.ResponseBuilder response = Response.noContent();
        if(!importResponse.isEmpty()) {
            response = Response.ok().entity(importResponse);
        }
        return response.build();
    }
    
    @GET
    @Path("macAddress")
    @Produces("application/macAddressWithComputerSettingsIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getMacAddressWithComputerSettings() {
        // No user or customer ID is passed, so the service works without request-specific
        // arguments.
        return computerSettingsService.getMacAddressWithComputerSettings();
    }
    
    @POST
    @Path("macAddress")
    @Produces("application/macAddressCreatedStatus.v1+json")
    @Consumes("application/macAddressDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map addMacAddress(Map macAddressMap) {
        // Only the body map is passed; no user or customer ID is read, and no OSDValidation
        // annotation applies to this handler.
        return computerSettingsService.addMacAddress(macAddressMap);
    }
    
    @POST
    @Path("associatedSDTask")
    @Produces("application/computerSettingsUsedInSDStatus.v1+json")
    @Consumes("application/computerSettingsIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "computerSettingsIDs", resourceType = "computerSettingsID")
    public Map checkMacSettingsUsedInSD(Map computerSettingsMap) {
        // The ID list travels in the POST body under "computerSettingsIDs", the key the annotation
        // names. The map goes to the service unchanged and no user is read.
        return computerSettingsService.checkMacSettingsUsedInSD(computerSettingsMap);
    }
    
}
