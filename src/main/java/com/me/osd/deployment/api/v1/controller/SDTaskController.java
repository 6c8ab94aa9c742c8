/*
 * Exposes REST resources under osdeployer/sdTasks to create, modify, inspect and delete SD tasks,
 * get their auth codes, and produce and download their tool and media. Each handler delegates to
 * one SDTaskService owned by the controller and returns its result directly. Creation and
 * modification both work out a customer ID from the X-Customer request property, and the acting
 * User is read from the security principal. The two download routes return a Response built by the
 * service and also hand it the servlet request injected into the controller.
 */
package com.me.osd.deployment.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.deployment.api.v1.service.SDTaskService;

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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("osdeployer/sdTasks")
@OSDEnabled(checkOSDEnabled = true)
public class SDTaskController {

    /**
     * JAX-RS injects the current servlet request into this field; it is read only by the tool and
     * media download handlers, which pass it on to the service.
     */
    @Context
    private HttpServletRequest servletRequest;
    /**
     * The service instance that every handler here delegates to; the controller itself holds no
     * other state.
     */
    SDTaskService sdTaskService = new SDTaskService();

    @Path("status")
    @GET
    @Produces("application/sdTaskCreatedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map isSDTaskCreated() {
        return sdTaskService.isSDTaskCreated();
    }

    /**
     * Unlike the deployment-task equivalent, the default-name and status routes take no task type,
     * so the service is called with no arguments.
     */
    @Path("defaultName")
    @GET
    @Produces("application/defaultSDTaskName.v1+json")
    public Map getNextSDTaskName() {
        return sdTaskService.getNextSDTaskName();
    }

    @Path("checkName")
    @GET
    @Produces("application/sdTaskNameAvailability.v1+json")
    public Map checkSDTaskName(@QueryParam("sdTaskName") String sdTaskName) {
        return  sdTaskService.checkSDTaskNameAvailability(sdTaskName);
    }

    @Path("authCode")
    @GET
    @Produces("application/sdTaskAuthCode.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getAuthCodeForSDTask() {
        // Passing null selects the auth code with no SD task in scope; the overload below passes a
        // validated task ID instead.
        return sdTaskService.getAuthCodeForSDTask(null);
    }

    @Path("{sdTaskID}/authCode")
    @GET
    @Produces("application/sdTaskAuthCode.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "sdTaskID", resourceType = "sdTaskID")
    public Map getAuthCodeForSDTask(@PathParam("sdTaskID") Long sdTaskID) {
        return sdTaskService.getAuthCodeForSDTask(sdTaskID);
    }

    @POST
    @Path("")
    @Produces("application/sdTaskCreatedStatus.v1+json")
    @Consumes("application/SDTaskDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, payload = "templateID", resourceType = "templateID"),
            @OSDValidation(checkCustomerRel = true, payload = "mediaId", resourceType = "media")})
    public Map createSDTask(@Context ContainerRequestContext containerRequestContext, Map sdTaskMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        // A null or "all" (any case) X-Customer value gives a null customer ID; any other value
        // must parse as a long, so "7" becomes 7L and text such as "abc" throws
        // NumberFormatException.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        return sdTaskService.addSDTask(sdTaskMap, user, customerID);
    }

    @Path("{sdTaskID}")
    @PUT
    @Produces("application/sdTaskCreatedStatus.v1+json")
    @Consumes("application/SDTaskDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, pathParam = "sdTaskID", resourceType = "sdTaskID"),
            @OSDValidation(checkCustomerRel = true, payload = "templateID", resourceType = "templateID"),
            @OSDValidation(checkCustomerRel = true, payload = "mediaId", resourceType = "media"),
    })
    public Map modifySDTask(@Context ContainerRequestContext containerRequestContext, @PathParam("sdTaskID") Long sdTaskID, Map sdTaskMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        // This repeats the customer ID derivation used at creation, so both create and modify give
        // the service the same kind of value.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        return sdTaskService.modifySDTask(sdTaskID, sdTaskMap, user, customerID);
    }


    /**
     * GET, PUT and DELETE share the {sdTaskID} path and are told apart by HTTP method; this GET
     * returns the details map.
     */
    @Path("{sdTaskID}")
    @GET
    @Produces("application/SDTaskDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "sdTaskID", resourceType = "sdTaskID")
    public Map getSDTaskDetails(@PathParam("sdTaskID") Long sdTaskID) {
        return sdTaskService.getSDTaskDetails(sdTaskID);
    }

    @Path("{sdTaskID}")
    @DELETE
    @Produces("application/sdTaskDeleteStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "sdTaskID", resourceType = "sdTaskID")
    public Map deleteSDTask(@Context ContainerRequestContext containerRequestContext, @PathParam("sdTaskID") Long sdTaskID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return sdTaskService.deleteSDTask(sdTaskID, user);
    }

    /**
     * Bulk deletion sits at the collection root, shared with the POST that creates an SD task, and
     * reads its IDs from the body's "sdTaskIDs" key.
     */
    @Path("")
    @DELETE
    @Produces("application/sdTaskDeleteStatus.v1+json")
    @Consumes("application/sdTaskIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "sdTaskIDs", resourceType = "sdTaskID")
    public Map deleteSDTasks(@Context ContainerRequestContext containerRequestContext, Map sdTaskMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return sdTaskService.deleteSDTask(sdTaskMap, user);
    }

    @Path("{sdTaskID}/toolDownload")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "sdTaskID", resourceType = "sdTaskID")
    public Response downloadSDTool(@Context ContainerRequestContext containerRequestContext, @PathParam("sdTaskID") Long sdTaskID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // The service builds the whole octet-stream Response, so headers and status for the tool
        // file come from it, using the injected servlet request.
        return sdTaskService.downloadSDTool(sdTaskID, user, servletRequest);
    }

    @Path("{sdTaskID}/createMedia")
    @GET
    @Produces("application/sdMediaZipCreationStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "sdTaskID", resourceType = "sdTaskID")
    public Map createSDMedia(@Context ContainerRequestContext containerRequestContext, @PathParam("sdTaskID") Long sdTaskID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Despite being a GET, this route produces a JSON status for building the media zip rather
        // than the file itself; downloading is a separate route.
        return sdTaskService.createSDMedia(sdTaskID, user);
    }

    @Path("{sdTaskID}/mediaDownload")
    @GET
    @Produces(MediaType.APPLICATION_OCTET_STREAM)
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "sdTaskID", resourceType = "sdTaskID")
    public Response downloadSDMedia(@Context ContainerRequestContext containerRequestContext, @PathParam("sdTaskID") Long sdTaskID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        // Like the tool download, the service returns the complete Response for the media file and
        // receives both the user and the injected servlet request.
        return sdTaskService.downloadSDMedia(sdTaskID, user,servletRequest);
    }

    @Path("{sdTaskID}/imageDetails")
    @GET
    @Produces("application/sdImageDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "sdTaskID", resourceType = "sdTaskID")
    public Map getSDImageDetails(@PathParam("sdTaskID") Long sdTaskID) {
        // Returns the image details map for the validated SD task, with no user involved.
        return sdTaskService.getSDImageDetails(sdTaskID);
    }

}
