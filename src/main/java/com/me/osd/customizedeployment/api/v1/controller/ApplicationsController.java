/*
 * Exposes REST endpoints under osdeployer/applications that list, look up, name-check, add,
 * modify, delete and replicate applications. Every handler hands its work to the one
 * ApplicationsService held in a field. Handlers that act for a user cast the request's security
 * principal to User, and several also turn the "X-Customer" request property into a customer ID
 * before calling the service. The OSDValidation annotations say which path parameter, query
 * parameter or payload key holds IDs, and of which resource type. The handler bodies do no such
 * checking themselves.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.customizedeployment.api.v1.service.ApplicationsService;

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

@Path("osdeployer/applications")
@OSDEnabled(checkOSDEnabled = true)
public class ApplicationsController {
    
    /**
     * Every handler of this controller shares this one service instance, and all business logic
     * sits behind it; the controller only adapts request data into its arguments.
     */
    ApplicationsService applicationsService = new ApplicationsService();
    
    @GET
    @Path("status")
    @Produces("application/applicationsStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Hashtable isApplicationsAdded() {
        return applicationsService.isApplicationsAdded();
    }
    
    @GET
    @Path("defaultName")
    @Produces("application/defaultApplicationName.v1+json")
    public Hashtable getNextApplicationName() {
        return applicationsService.getNextApplicationName();
    }
    
    @GET
    @Path("checkName")
    @Produces("application/applicationNameExistsStatus.v1+json")
    public Hashtable checkApplicationNameAvailability(@Context ContainerRequestContext containerRequestContext, @QueryParam("applicationsName") String applicationName) {
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        // The customer comes from the "X-Customer" property on the request context, not from a
        // header parameter. A missing value, or "all" in any letter case, gives null; "12" parses
        // to 12L, and a non-numeric string makes Long.parseLong throw NumberFormatException.
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : null;
        return applicationsService.checkApplicationNameAvailability(customerID,applicationName);
    }
    
    @GET
    @Path("")
    @Produces("application/applications.v1+json")
    public List<Hashtable> getApplications() {
        return applicationsService.getApplicationsList();
    }
    
    @GET
    @Path("{applicationsID}")
    @Produces("application/applicationsDetails.v1+json")
    @OSDValidation(checkCustomerRel = true, pathParam = "applicationsID", resourceType = "applicationsID")
    public Map getApplicationDetails(@PathParam("applicationsID") Long applicationID) {
        return applicationsService.getApplicationDetails(applicationID);
    }
    
    @DELETE
    @Path("{applicationsID}")
    @Produces("application/applicationsDeletedStatus.v1+json")
    @OSDValidation(checkCustomerRel = true, pathParam = "applicationsID", resourceType = "applicationsID")
    public Map deleteApplications(@Context ContainerRequestContext containerRequestContext,@PathParam("applicationsID") Long applicationID) {
        // The single-ID form and the payload form below call two overloads of deleteApplications
        // that differ only in the second argument: a Long ID here, the whole body map there.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : null;
        return applicationsService.deleteApplications(customerID, applicationID, user);
    }
    
    @DELETE
    @Path("")
    @Produces("application/applicationsDeletedStatus.v1+json")
    @Consumes("application/applicationsIDs.v1+json")
    @OSDValidation(checkCustomerRel = true, payload = "applicationsIDs", resourceType = "applicationsID")
    public Map deleteMultipleApplications(@Context ContainerRequestContext containerRequestContext, Map applicationsMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : null;
        // The body map is handed on unchanged; the annotation names "applicationsIDs" as the
        // payload key that holds the IDs.
        return applicationsService.deleteApplications(customerID,applicationsMap,user);
    }
    
    @GET
    @Path("types")
    @Produces("application/applicationTypes.v1+json")
    public List<Hashtable> getAvailableApplicationTypes() {
        return applicationsService.getAvailableApplicationTypes();
    }
    
    @POST
    @Path("")
    @Produces("application/applicationsAddedStatus.v1+json")
    @Consumes("application/applicationsDetails.v1+json")
    public Map addApplications(@Context ContainerRequestContext containerRequestContext, Map applicationsMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        // Unlike the lookup and delete handlers, add and modify turn a missing or "all" customer
        // into -1L instead of null, so addOrModifyApplication always gets a non-null ID: "all"
        // gives -1L and "7" gives 7L.
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : -1L;
        // The last argument selects the mode: FALSE here creates an application, while
        // modifyApplications passes TRUE.
        return applicationsService.addOrModifyApplication(customerID,applicationsMap, user, Boolean.FALSE);
    }
    
    @PUT
    @Path("{applicationsID}")
    @Produces("application/applicationsModifiedStatus.v1+json")
    @Consumes("application/applicationsDetails.v1+json")
    @OSDValidation(checkCustomerRel = true, pathParam = "applicationsID", resourceType = "applicationsID")
    public Map modifyApplications(@Context ContainerRequestContext containerRequestContext,Map applicationsMap, @PathParam("applicationsID") Long applicationsID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : -1L;
        // The ID from the path is written into the body map under "applicationsID", replacing any
        // value the client sent there. The service therefore sees the URL's ID as the application
        // to modify.
        applicationsMap.put("applicationsID",applicationsID);
        return applicationsService.addOrModifyApplication(customerID,applicationsMap, user, Boolean.TRUE);
    }
    
    @POST
    @Path("replicate")
    @Produces("application/applicationReplicationInitiatedStatus.v1+json")
    @Consumes("application/applicationReplicationDetails.v1+json")
    @OSDValidationContainer({
        // Two checks apply to one payload: "remoteOfficeIDs" as remote offices and
        // "applicationsIDs" as applications.
        @OSDValidation(checkCustomerRel = true, payload = "remoteOfficeIDs", resourceType = "osdRemoteOffice"),
        @OSDValidation(checkCustomerRel = true, payload = "applicationsIDs", resourceType = "applicationsID")
    })
    public Map replicateApplications(@Context ContainerRequestContext containerRequestContext, Map applicationReplicationDetails, @QueryParam("isForceReplicate") Boolean isForceReplicate) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // isForceReplicate is a boxed Boolean and is null when the query parameter is absent; it
        // is passed on as is, and no customer ID is read for replication.
        return applicationsService.replicateApplication(applicationReplicationDetails, isForceReplicate, user);
    }
    
    @DELETE
    @Path("replicate")
    @Produces("application/applicationReplicationDeletedStatus.v1+json")
    @Consumes("application/applicationReplicationDeleteDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "applicationsIDs", resourceType = "applicationsID")
    public Map deleteReplicatedApplications(@Context ContainerRequestContext containerRequestContext, Map applicationReplicationIDsDetail) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Unlike the other deletes, this one reads no X-Customer value and passes only the request
        // map and the user.
        return applicationsService.deleteApplicationReplications(applicationReplicationIDsDetail, user);
    }
    
    @GET
    @Path("{applicationsID}/replicate")
    @Produces("application/applicationReplicationStatusDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({
        @OSDValidation(checkCustomerRel = true, pathParam = "applicationsID", resourceType = "applicationsID"),
        @OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    })
    public Map getApplicationReplicationDetails(@PathParam("applicationsID") Long applicationID, @QueryParam("remoteOfficeID") Long remoteOfficeID) {
        // remoteOfficeID arrives as null when the query parameter is absent; both IDs go to the
        // service without a user or customer ID.
        return applicationsService.getApplicationReplicationDetails(applicationID,remoteOfficeID);
    }
}
