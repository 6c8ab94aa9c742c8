/*
 * Exposes REST endpoints under osdeployer/resources, each of which unpacks request data and hands
 * it to one shared ResourceService, returning that service's map or list as the response body.
 * Many endpoints come in pairs on one path: a PUT starts work on a resource (component copy,
 * validate, install, uninstall, disk info, shrink checks) and a GET returns its status, some of
 * them taking an initiatedTime query value. Endpoints that act for a customer turn the X-Customer
 * request property into a nullable customer ID, and endpoints that act for a user take the User
 * from the security context. The annotations declare OSD enablement, customer segmentation, and
 * which path, query or payload value is checked against which resource type; that checking is not
 * done in this class.
 */
package com.me.osd.common.api.v1.controller;

import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.common.api.v1.service.ResourceService;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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

/**
 * The class-level OSDEnabled marker covers every endpoint below, so no single method repeats it.
 */
@Path("osdeployer/resources")
@OSDEnabled(checkOSDEnabled = true)
public class ResourceController {

    /**
     * Every endpoint delegates to this one service instance, which the controller builds itself
     * instead of receiving it from outside.
     */
    ResourceService resourceService = new ResourceService();

    /**
     * GET on the collection root lists resources, optionally narrowed by type, by
     * component-install state and by an explicit ID list. The resourceIDs query value is the one
     * named for the customer-relation check.
     */
    @GET
    @Path("")
    @Produces("application/resources.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,queryParam = "resourceIDs", resourceType = "osdResource")
    public List<Map> getResources(@QueryParam("resourceType") String resourceType,
                                @QueryParam("isComponentInstalled") Boolean isComponentInstalled,
                                  @QueryParam("resourceIDs") String resourceIDs)
    {
        // The resourceIDs value is split on commas only, without trimming: "3,7" gives ["3","7"],
        // while "3, 7" gives ["3"," 7"]. A null or empty value yields an empty list rather than
        // null, so the service always receives a list. The Arrays.asList result is fixed-size and
        // cannot be added to.
        List resourceIDList = ((resourceIDs != null) && !resourceIDs.isEmpty())?Arrays.asList(resourceIDs.split(",")):new ArrayList();
        // isComponentInstalled and resourceType arrive as null when their query parameters are
        // absent, and they are passed on as null.
        return resourceService.getResources(resourceType,isComponentInstalled,resourceIDList);
    }

    /**
     * Two checks are declared here: the path resourceID against osdResource and the domainName
     * query value against domainName. computerName has no declared check.
     */
    @GET
    @Path("{resourceID}")
    @Produces("application/resourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer(value = {
            @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource"),
            @OSDValidation(checkCustomerRel = true,queryParam = "domainName", resourceType = "domainName")
    })
    public Map getResourceDetails(@PathParam("resourceID") Long resourceID,
                                  @QueryParam("domainName") String domainName,
                                  @QueryParam("computerName") String computerName)
    {
        // The argument order changes here: the service takes computerName before domainName, the
        // reverse of this method's parameter order.
        return resourceService.getResourceDetails(resourceID,computerName,domainName);
    }

    /**
     * Single-resource status by path ID; the POST on /status below overloads the same Java name
     * for many resources at once.
     */
    @GET
    @Path("{resourceID}/status")
    @Produces("application/resourceStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map getResourceStatus(@PathParam("resourceID") Long resourceID)
    {
        return resourceService.getResourceStatus(resourceID);
    }

    /**
     * This batch status endpoint takes its resource list from the body and declares no
     * OSDValidation, unlike the per-ID variant.
     */
    @POST
    @Path("/status")
    @Produces("application/resourcesStatus.v1+json")
    @Consumes("application/resourcesDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public List getResourceStatus(Map resourceList) {
        return resourceService.getResourceStatus(resourceList);
    }

    /**
     * POST on the collection root adds one resource; the payload's domainName is the value named
     * for the customer check. PUT on the same path adds several.
     */
    @POST
    @Path("")
    @Produces("application/resourceAddedStatus.v1+json")
    @Consumes("application/resourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,payload = "domainName", resourceType = "domainName")
    public Map addResource(@Context ContainerRequestContext containerRequestContext,Map resourceMap)
    {
        // X-Customer is read as a request-context property, not as a header, and is cast to
        // String.
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        // A null or "all" (any case) value gives a null customer ID; anything else must parse as a
        // long. For example, "42" gives 42L and "ALL" gives null, while "abc" makes Long.parseLong
        // throw NumberFormatException.
        Long customerId =  customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")? Long.parseLong(customerIdStr) : null;
        return resourceService.addResource(resourceMap, customerId);
    }


    /**
     * Starts copying the image-creator component to the resource; the GET on the same path reports
     * on the copy.
     */
    @PUT
    @Path("{resourceID}/copy")
    @Produces("application/componentCopiedStatus.v1+json")
    @Consumes("application/componentInstallationResourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map copyImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,@PathParam("resourceID") Long resourceID,Map resourceMap)
    {
        // getUserPrincipal returns a Principal, so this cast relies on the security context
        // holding this framework's User type.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        // Same customer rule as addResource: null or "all" maps to null, otherwise the value is
        // parsed as a long.
        Long customerId =  customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")? Long.parseLong(customerIdStr) : null;
        return resourceService.copyImageCreatorComponent(resourceID,resourceMap,user, customerId);
    }

    /**
     * The isCopyRequestSentToDCAgent query value is bound under a shorter Java name and may be
     * null when it is omitted.
     */
    @GET
    @Path("{resourceID}/copy")
    @Produces("application/componentCopiedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map getComponentCopyStatus(@PathParam("resourceID") Long resourceID, @QueryParam("isCopyRequestSentToDCAgent")  Boolean isThroughDCAgent)
    {
        return resourceService.getComponentCopyStatus(resourceID, isThroughDCAgent);
    }


    /**
     * Validation needs the calling user but, unlike copy, takes no customer ID.
     */
    @PUT
    @Path("{resourceID}/validate")
    @Produces("application/componentValidationStatus.v1+json")
    @Consumes("application/componentInstallationResourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map validateImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,@PathParam("resourceID") Long resourceID,Map resourceMap)
    {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return resourceService.validateImageCreatorComponent(resourceID, resourceMap, user);
    }

    /**
     * initiatedTime is passed through unchanged and may be null if the client leaves it out.
     */
    @GET
    @Path("{resourceID}/validate")
    @Produces("application/componentValidationStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map getComponentValidateStatus(@PathParam("resourceID") Long resourceID,@QueryParam("initiatedTime") Long initiatedTime)
    {
        return resourceService.getComponentValidateStatus(resourceID, initiatedTime);
    }

    /**
     * Uninstall and install share one service method; only the boolean differs, false here.
     */
    @PUT
    @Path("{resourceID}/uninstall")
    @Produces("application/componentUninstallationStatus.v1+json")
    @Consumes("application/componentInstallationResourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map uninstallImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,@PathParam("resourceID") Long resourceID,Map resourceMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return resourceService.installOrUninstallImageCreatorComponent(resourceID, false,resourceMap,user);
    }

    /**
     * Status counterpart of the uninstall PUT, keyed by resource and the initiatedTime value the
     * client supplies.
     */
    @GET
    @Path("{resourceID}/uninstall")
    @Produces("application/componentUninstallationStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map getComponentUninstallationStatus(@PathParam("resourceID") Long resourceID,@QueryParam("initiatedTime") Long initiatedTime)
    {
        return resourceService.getComponentUninstallationStatus(resourceID, initiatedTime);
    }

    @PUT
    @Path("{resourceID}/install")
    @Produces("application/componentInstallationStatus.v1+json")
    @Consumes("application/componentInstallationResourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map installImageCreatorComponent(@Context ContainerRequestContext containerRequestContext,@PathParam("resourceID") Long resourceID,Map resourceMap)
    {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Passing true selects installation in the shared install/uninstall service method.
        return resourceService.installOrUninstallImageCreatorComponent(resourceID, true,resourceMap,user);
    }

    @GET
    @Path("{resourceID}/install")
    @Produces("application/componentInstallationStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map getComponentInstallationStatus(@PathParam("resourceID") Long resourceID,@QueryParam("initiatedTime") Long initiatedTime)
    {
        return  resourceService.getComponentInstallationStatus(resourceID, initiatedTime);
    }

    /**
     * Starts a disk-info request with no request body; the GET on the same path reads the status
     * back using initiatedTime.
     */
    @PUT
    @Path("{resourceID}/diskInfo")
    @Produces("application/diskInfoStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map initiateDiskInfoRequest(@PathParam("resourceID") Long resourceID)
    {
        return resourceService.initiateDiskInfoRequest(resourceID);
    }

    @GET
    @Path("{resourceID}/diskInfo")
    @Produces("application/diskInfoStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map getDiskInfoStatus(@PathParam("resourceID") Long resourceID,@QueryParam("initiatedTime") Long initiatedTime)
    {
        return resourceService.getDiskInfoStatus(resourceID, initiatedTime);
    }

    /**
     * The shrink-availability check takes partition details from the body, while its GET
     * counterpart takes only the resource ID.
     */
    @PUT
    @Path("{resourceID}/shrinkAvailability")
    @Produces("application/shrinkAvailabilityStatus.v1+json")
    @Consumes("application/shrinkPartitionDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map sendShrinkAvailabilityRequest(@PathParam("resourceID") Long resourceID,Map shrinkMap) {
        return resourceService.sendShrinkAvailabilityRequest(resourceID, shrinkMap);
    }

    @GET
    @Path("{resourceID}/shrinkAvailability")
    @Produces("application/shrinkAvailabilityStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map getShrinkAvailabilityStatus(@PathParam("resourceID") Long resourceID)
    {
        return resourceService.getShrinkAvailabilityStatus(resourceID);
    }

    /**
     * Sends the actual shrink request; like the availability check, its status GET has no
     * initiatedTime parameter.
     */
    @PUT
    @Path("{resourceID}/shrink")
    @Produces("application/shrinkStatus.v1+json")
    @Consumes("application/shrinkPartitionDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map sendShrinkRequest(@PathParam("resourceID") Long resourceID,Map shrinkMap) {
        return resourceService.sendShrinkRequest(resourceID, shrinkMap);
    }

    @GET
    @Path("{resourceID}/shrink")
    @Produces("application/shrinkStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map getShrinkStatus(@PathParam("resourceID") Long resourceID)
    {
        return resourceService.getShrinkStatus(resourceID);
    }

    /**
     * The new state comes from the resourceState query value and is passed on without checking; it
     * is null when omitted.
     */
    @PUT
    @Path("{resourceID}/timeout")
    @Produces("application/resourceTimeout.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map updateResourceTimeout(@PathParam("resourceID") Long resourceID, @QueryParam("resourceState") String state) {
        return resourceService.updateResourceTimeout(resourceID,state);
    }

    /**
     * Both the target resource and the payload's repositoryID are named for customer checks before
     * imaging starts.
     */
    @PUT
    @Path("{resourceID}/image")
    @Produces("application/imageCreationStatus.v1+json")
    @Consumes("application/imageResourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer(value = {
            @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource"),
            @OSDValidation(checkCustomerRel = true,payload = "repositoryID", resourceType = "imageRepository")
    })
    public Map startImageCreation(@Context ContainerRequestContext containerRequestContext,@PathParam("resourceID") Long resourceID,Map imageResourceMap)
    {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        // The customer ID is derived the same way as in addResource, so "all" means no customer
        // restriction is passed to startImaging.
        Long customerId =  customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")? Long.parseLong(customerIdStr) : null;
        return resourceService.startImaging(resourceID, imageResourceMap, user, customerId);
    }

    /**
     * PUT on the collection root is the batch form of addResource and declares no OSDValidation on
     * its payload.
     */
    @PUT
    @Path("")
    @Produces("application/resourcesAddedStatus.v1+json")
    @Consumes("application/resourcesDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map addResources(@Context ContainerRequestContext containerRequestContext,Map resourceList) {
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        Long customerId =  customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")? Long.parseLong(customerIdStr) : null;
        return resourceService.addResources(resourceList, customerId);
    }

    /**
     * Deletes by path ID; the optional resourceType query value goes to the service along with it.
     */
    @DELETE
    @Path("{resourceID}")
    @Produces("application/resourceRemovedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map removeResource(@PathParam("resourceID") Long resourceID, @QueryParam("resourceType") String resourceType) {
        return resourceService.removeResource(resourceID, resourceType);
    }

    /**
     * DELETE with a body removes the set named in the payload's resourceIDs; it overloads the Java
     * name of the path-based delete.
     */
    @DELETE
    @Path("")
    @Produces("application/resourceRemovedStatus.v1+json")
    @Consumes("application/removeResourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,payload = "resourceIDs", resourceType = "osdResource")
    public Map removeResource(Map resourceMap) {
        return resourceService.removeResource(resourceMap);
    }

    /**
     * Updates one resource from the body map; only the path ID is named for the customer check.
     */
    @PUT
    @Path("{resourceID}")
    @Produces("application/resourceUpdatedStatus.v1+json")
    @Consumes("application/resourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true,pathParam = "resourceID", resourceType = "osdResource")
    public Map updateResourceDetails(@PathParam("resourceID") Long resourceID,Map resourceMap)
    {
        return resourceService.updateResourceDetails(resourceID,resourceMap);
    }

    /**
     * Starts backing up users across the resources listed in the payload, with the payload's
     * repositoryID also named for a check.
     */
    @PUT
    @Path("backupUsers")
    @Produces("application/backupCreationStatus.v1+json")
    @Consumes("application/backupResourceDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer(value = {
            @OSDValidation(checkCustomerRel = true,payload = "resourceIDs", resourceType = "osdResource"),
            @OSDValidation(checkCustomerRel = true,payload = "repositoryID", resourceType = "imageRepository")
    })
    public Map startUserBackup(@Context ContainerRequestContext containerRequestContext,Map backupUserMap)
    {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        // The customer ID is derived here with the same null and "all" handling, before the backup
        // is started for the user.
        Long customerId =  customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")? Long.parseLong(customerIdStr) : null;
        return resourceService.startUserBackup(backupUserMap,user, customerId);
    }

    /**
     * Import reads a multipart upload, so the body is taken from the servlet request and not bound
     * to a Map parameter.
     */
    @POST
    @Path("import")
    @Produces("application/importResourceDetails.v1+json")
    @Consumes({"multipart/form-data"})
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeID", resourceType = "osdRemoteOffice")
    public Response importResources(@Context ContainerRequestContext containerRequestContext,
                                    @Context HttpServletRequest request,
                                    @QueryParam("resourceType")String resourceType,
                                    @QueryParam("remoteOfficeID") Long remoteOfficeID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The file is looked up under the form field name addResourceCSVFile, so a client must
        // send it under exactly that name.
        File resourceCSVFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request, "addResourceCSVFile");
        String customerIdStr = (String) containerRequestContext.getProperty("X-Customer");
        // A null or "all" X-Customer value gives a null customer ID here as well; any other value
        // must parse as a long.
        Long customerId =  customerIdStr != null && !customerIdStr.equalsIgnoreCase("all")? Long.parseLong(customerIdStr) : null;
        // The service's result must be non-null, because isEmpty is called on it below.
        Map importResponse = resourceService.importResource(resourceCSVFile,resourceType, remoteOfficeID, customerId);
        // The default reply is 204 No Content, used when the service returns an empty map.
        Response.ResponseBuilder response = Response.noContent();
        // A non-empty result replaces the default with 200 OK and the map as the entity, so
        // clients get either an empty 204 or a body.
        if (!importResponse.isEmpty()) {
            response = Response.ok().entity(importResponse);
        }
        return response.build();
    }
}
