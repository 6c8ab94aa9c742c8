/*
 * Exposes deployment-task operations as REST resources under osdeployer/tasks. Each handler is a
 * thin pass-through: it hands its path, query and body values to one DeploymentTaskService held by
 * the controller and returns that service's result as the response body. Handlers that act on
 * behalf of someone read the User from the request's security principal, and task creation also
 * derives a customer ID from the X-Customer request property. Several handlers share a path and
 * are told apart only by HTTP method and media type, so adding a route on an existing path needs a
 * distinct method or content type.
 */
package com.me.osd.deployment.api.v1.controller;

import com.me.devicemanagement.framework.webclient.factory.WebclientAPIFactoryProvider;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.deployment.api.v1.service.DeploymentTaskService;

import java.io.File;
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
 * REST controller for deploying images to targets
 * This is the controller for the following APIs:
 * Get Deployment Task status (to know if a deployment task is created)
 * Get Name for new Deployment Task
 * Get Name Availability of Deployment Task
 * Create Deployment Task
 * Delete Deployment Task(s)
 * Get Deployment Task Details
 * Modify Deployment Task Details
 * Get Deployment Task Status Details
 * Execute Deployment Task(Start, Stop, Pause and Resume)
 * Retry Deploying Image to Targets
 * Add Targets to Deployment Task
 * Delete Targets from a Deployment Task
 * Import Targets to a Deployment Task
 * <p>
 * Authentication is needed only where user information is logged or required.
 * Controllers who have objects(task, media) needs OSDValidation annotation
 */
@Path("osdeployer/tasks")
@OSDEnabled(checkOSDEnabled=true)
public class DeploymentTaskController {

    /**
     * A single service instance created with the controller and shared by every handler in it; all
     * business logic and results come from this object.
     */
    DeploymentTaskService deploymentTaskService = new DeploymentTaskService();


    /**
     * If taskType is absent from the query, JAX-RS injects null and the service receives null
     * unchanged; the same holds for the other taskType parameters below.
     */
    @Path("status")
    @GET
    @Produces("application/deploymentTaskCreatedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map isDeploymentTaskCreated(@QueryParam("taskType") String taskType) {
        return deploymentTaskService.isDeploymentTaskCreated(taskType);
    }

    @Path("defaultName")
    @GET
    @Produces("application/defaultDeploymentTaskName.v1+json")
    public Map getNextDeploymentTaskName(@QueryParam("taskType") String taskType) {
        return deploymentTaskService.getNextDeploymentTaskName(taskType);
    }

    /**
     * Unlike the other task routes, this one declares neither customer segmentation nor OSD
     * validation, because it carries no existing task ID to check.
     */
    @Path("checkName")
    @GET
    @Produces("application/deploymentTaskNameAvailability.v1+json")
    public Map checkTaskNameAvailability(@QueryParam("taskName") String taskName) {
        return deploymentTaskService.checkDeploymentTaskAvailability(taskName);
    }
    
    /**
     * Two routes return an auth code with the same media type: this one has no task in scope, and
     * the overload below is keyed by a task ID.
     */
    @Path("authCode")
    @GET
    @Produces("application/deploymentTaskAuthCode.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getAuthCodeForTask() {
        // Null tells the shared service method that no task ID was given, as opposed to the
        // task-scoped overload that passes a real ID.
        return deploymentTaskService.getAuthCodeForTask(null);
    }

    /**
     * The validation names pathParam "taskID", so the value checked is the same one bound to the
     * taskID argument below.
     */
    @Path("{taskID}/authCode")
    @GET
    @Produces("application/deploymentTaskAuthCode.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map getAuthCodeForTask(@PathParam("taskID") Long taskID) {
        return deploymentTaskService.getAuthCodeForTask(taskID);
    }

    @Path("{taskID}")
    @GET
    @Produces("application/deploymentTaskDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map getTaskDetails(@PathParam("taskID") Long taskID) {
        return deploymentTaskService.getDeploymentTaskDetails(taskID);
    }

    @Path("{taskID}/status")
    @GET
    @Produces("application/deploymentTaskStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map getTaskStatusDetails(@PathParam("taskID") Long taskID) {
        return deploymentTaskService.getDeploymentTaskStatusDetails(taskID);
    }

    @Path("broadcastTypes")
    @GET
    @Produces("application/deploymentTaskBroadcastTypes.v1+json")
    public List<Map> getAvailableBroadcastTypes() {
        return deploymentTaskService.getAvailableBroadcastTypes();
    }

    //Task execution operations
    @Path("{taskID}/start")
    @PUT
    @Produces("application/deploymentTaskStartedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map startTask(@Context ContainerRequestContext containerRequestContext, @PathParam("taskID") Long taskID) {
        // The principal is cast straight to User; a principal of another class would throw
        // ClassCastException here, while a null principal is passed to the service as null.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return deploymentTaskService.startTask(taskID, user);
    }

    @Path("{taskID}/stop")
    @PUT
    @Produces("application/deploymentTaskStoppedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map stopTask(@PathParam("taskID") Long taskID) {
        return deploymentTaskService.stopTask(taskID);
    }

    @Path("{taskID}/endTimer")
    @PUT
    @Produces("application/endMultiCastTimer.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map endTimerForMultiCast(@PathParam("taskID") Long taskID) {
        return deploymentTaskService.endTimerForMultiCast(taskID);
    }

    @Path("{taskID}/pause")
    @PUT
    @Produces("application/deploymentTaskPausedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map pauseTask(@PathParam("taskID") Long taskID, @QueryParam("timeLeft") Long timeLeft) {
        // timeLeft is an optional query value: when it is omitted the Long is null and is
        // forwarded to the service as is, and the same applies in resumeTask.
        return deploymentTaskService.pauseTask(taskID, timeLeft);
    }

    @Path("{taskID}/resume")
    @PUT
    @Produces("application/deploymentTaskResumedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map resumeTask(@PathParam("taskID") Long taskID, @QueryParam("timeLeft") Long timeLeft) {
        return deploymentTaskService.resumeTask(taskID, timeLeft);
    }

    /**
     * A DELETE on a single task ID; the DELETE on the collection root below removes several tasks
     * whose IDs come in the request body instead.
     */
    @Path("{taskID}")
    @DELETE
    @Produces("application/deploymentTaskDeletedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map deleteDeploymentTask(@Context ContainerRequestContext containerRequestContext, @PathParam("taskID") Long taskID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return deploymentTaskService.deleteDeploymentTask(taskID, user);
    }

    /**
     * The empty path is the collection root, which is also where the POST that creates a task
     * lives; JAX-RS tells the two apart by HTTP method.
     */
    @Path("")
    @DELETE
    @Produces("application/deploymentTasksDeletedStatus.v1+json")
    @Consumes("application/deploymentTaskIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "taskIDs", resourceType = "task")
    public Map deleteMultipleDeploymentTask(@Context ContainerRequestContext containerRequestContext, Map taskMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return deploymentTaskService.deleteDeploymentTask(taskMap, user);
    }

    @Path("{taskID}/migrate")
    @PUT
    @Produces("application/deploymentTaskMigrationStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map moveToLiveTask(@PathParam("taskID") Long taskID, @QueryParam("retainTask") Boolean retainTask) {
        // retainTask is a boxed Boolean, so an omitted query value reaches the service as null
        // rather than false.
        return deploymentTaskService.moveToLiveTask(taskID, retainTask);
    }

    /**
     * GET, PUT and DELETE all share the {taskID}/targets path: PUT adds targets from a JSON list,
     * DELETE removes the IDs given in a body map, and GET returns target details.
     */
    @Path("{taskID}/targets")
    @PUT
    @Produces("application/deploymentTaskTargetAddedStatus.v1+json")
    @Consumes("application/deploymentTaskTargetDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map addDeploymentTaskTarget(@PathParam("taskID") Long taskID, List<Map> targetsList) {
        return deploymentTaskService.addDeploymentTaskTarget(taskID, targetsList);
    }

    /**
     * This overload shares its name with the JSON target-add method but is a separate route: a
     * deeper path that consumes multipart form data.
     */
    @Path("{taskID}/targets/import")
    @PUT
    @Produces("application/deploymentTaskTargetImportStatus.v1+json")
    @Consumes("multipart/form-data")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Response addDeploymentTaskTarget(@PathParam("taskID") Long taskID, @Context HttpServletRequest request) {
        // Reads the uploaded file from the multipart form field named taskTargetsCSVFile; that
        // field name is the contract clients must follow.
        File taskTargetsCSVFile = WebclientAPIFactoryProvider.getFormFileAPI().getUploadedFile(request, "taskTargetsCSVFile");
        Map importResponse = deploymentTaskService.importDeploymentTaskTarget(taskID, taskTargetsCSVFile);
        // The reply defaults to 204 No Content and becomes 200 with a body only when the service
        // returns a non-empty map; for example, an empty map gives 204 with no entity.
        Response.ResponseBuilder response = Response.noContent();
        if (!importResponse.isEmpty()) {
            response = Response.ok().entity(importResponse);
        }
        return response.build();
    }

    @Path("{taskID}/targets/{targetID}")
    @DELETE
    @Produces("application/deploymentTaskTargetDeletedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task"),
            @OSDValidation(checkCustomerRel = true, pathParam = "targetID", resourceType = "targetID")})
    public Map deleteDeploymentTaskTarget(@PathParam("taskID") Long taskID, @PathParam("targetID") Long targetID) {
        return deploymentTaskService.deleteDeploymentTaskTarget(taskID, targetID);
    }

    @Path("{taskID}/targets")
    @DELETE
    @Produces("application/deploymentTaskTargetsDeletedStatus.v1+json")
    @Consumes("application/deploymentTaskTargetIDs.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task"),
            @OSDValidation(checkCustomerRel = true, payload = "targetIDs", resourceType = "targetID")})
    public Map deleteMultipleDeploymentTaskTarget(@PathParam("taskID") Long taskID, Map taskTargetMap) {
        return deploymentTaskService.deleteDeploymentTaskTarget(taskID, taskTargetMap);
    }


    @POST
    @Path("")
    @Produces("application/deploymentTaskCreatedStatus.v1+json")
    @Consumes("application/deploymentTaskDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, payload = "templateID", resourceType = "templateID")
    public Map createDeploymentTask(@Context ContainerRequestContext containerRequestContext, @QueryParam("taskType") String taskType, Map deploymentTaskMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        // A missing X-Customer value, or "all" in any case, gives a null customer ID; otherwise
        // the text is parsed as a long, so "42" becomes 42L and a non-numeric value throws
        // NumberFormatException.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
        return deploymentTaskService.addDeploymentTask(deploymentTaskMap, taskType, user, customerID);
    }

    @Path("{taskID}/targets")
    @GET
    @Produces("application/deploymentTaskTargetDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task")
    public Map getFailedDeploymentTaskTargets(@PathParam("taskID") Long taskID) {
        // Although this GET shares its path with the target add and delete routes, it maps to the
        // service call for failed targets.
        return deploymentTaskService.getFailedDeploymentTaskTargets(taskID);
    }
    @PUT
    @Path("{taskID}")
    @Produces("application/deploymentTaskCreatedStatus.v1+json")
    @Consumes("application/deploymentTaskDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task"),
            @OSDValidation(checkCustomerRel = true, payload = "templateID", resourceType = "templateID"),
            @OSDValidation(checkCustomerRel = true, payload = "mediaId", resourceType = "media"),
            @OSDValidation(checkCustomerRel = true, payload = "resourceIDs", resourceType = "osdResource"),
            @OSDValidation(checkCustomerRel = true, payload = "remoteOfficeId", resourceType = "osdRemoteOffice"),
            })
    public Map modifyDeploymentTask(@Context ContainerRequestContext containerRequestContext, @QueryParam("taskType") String taskType, Map deploymentTaskMap, @PathParam("taskID") Long taskID) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return deploymentTaskService.modifyDeploymentTask(taskID, taskType, deploymentTaskMap, user);
    }

    @Path("{taskID}/targets/retry")
    @PUT
    @Produces("application/deploymentTaskTargetRetryStatusJson.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidationContainer({@OSDValidation(checkCustomerRel = true, pathParam = "taskID", resourceType = "task"),
            @OSDValidation(checkCustomerRel = true, payload = "resourceIDs", resourceType = "osdResource")})
    public Map retryDeploymentTaskTarget(@Context ContainerRequestContext containerRequestContext, @PathParam("taskID") Long taskID, Map resourceMap) {
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        return deploymentTaskService.retryTaskTargets(taskID, resourceMap, user);
    }

}
