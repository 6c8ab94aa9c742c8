/*
 * Serves the REST endpoints under osdeployer/deploymentusers to list deployment users, list
 * allowed groups, add a user and delete one by ID. Each method delegates to the one
 * DeploymentUsersService field and returns its result. Adding a user also passes the caller's User
 * principal and a customer ID taken from the "X-Customer" request property.
 */
package com.me.osd.customizedeployment.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.customizedeployment.api.v1.service.DeploymentUsersService;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.Context;

@Path("osdeployer/deploymentusers")
@OSDEnabled(checkOSDEnabled = true)
public class DeploymentUsersController {

    /**
     * Created with new once per controller instance and shared by all four endpoints of that
     * instance.
     */
    DeploymentUsersService deploymentUsersService = new DeploymentUsersService();

    @GET
    @Path("")
    @Produces("application/deploymentUsers.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public List<Hashtable> getDeploymentUsers()
    {
        return deploymentUsersService.getDeploymentUsersList();
    }

    /**
     * Unlike the other endpoints here, allowedGroups carries no CustomerSegmented annotation.
     */
    @GET
    @Path("allowedGroups")
    @Produces("application/allowedGroups.v1+json")
    public List<Hashtable> getAllowedGroupsForDeployment()
    {
        return deploymentUsersService.getAllowedGroups();
    }

    @POST
    @Path("")
    @Produces("application/addDeploymentUserStatus.v1+json")
    @Consumes("application/deploymentUserDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Hashtable addDeploymentUser(@Context ContainerRequestContext containerRequestContext, Map userMap)
    {
    	User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
		// Follows the same rule as the template controller: an absent value or "all" in any case
		// gives null, and anything else goes through Long.parseLong, which throws on non-numeric
		// text.
		Long customerID = (customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")) ? Long.parseLong(customerIDStr) : null;
        // The body map is passed on as received; only the delete endpoint declares a customer
        // check on an ID.
        return deploymentUsersService.addDeploymentUser(userMap, user, customerID);
    }

    @DELETE
    @Path("{userID}")
    @Produces("application/deploymentUserDeletedStatus.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, pathParam = "userID", resourceType = "userID")
    public Map deleteDeploymentUser(@PathParam("userID") Long userID)
    {
        // Deletion takes only the ID, and no acting user is read from the request.
        return deploymentUsersService.deleteDeploymentUser(userID);
    }
}
