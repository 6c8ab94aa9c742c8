/*
 * Exposes driver endpoints under the osdeployer/drivers path as JAX-RS resources. Each method
 * unpacks path, query, body or request-context values and hands them to one DriverService, whose
 * maps and lists are returned as the response bodies. Vendor driver file operations are addressed
 * by a driverVendorFileId path segment. Uploads also take the calling user and customer from the
 * request context.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.v1.service.DriverService;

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

@Path("osdeployer/drivers")
@OSDEnabled(checkOSDEnabled = true)
public class DriverController {
    @Context
    private HttpServletRequest servletRequest;
    /**
     * Created directly rather than injected, so each controller instance owns its own
     * DriverService and every endpoint below delegates to it.
     */
    DriverService driverService = new DriverService();

    /**
     * The four vendor-file endpoints that follow share the same validation declaration on the
     * driverVendorFileId path segment with checkCustomerRel false. They differ only in HTTP verb,
     * sub-path and the service method called.
     */
    @PUT
    @Path("/{driverVendorFileId}/download")
    @Produces("application/driverVendorDownloadDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = false, pathParam = "driverVendorFileId", resourceType = "driverVendorFileId")
    public Map downloadDriverVendor(@PathParam("driverVendorFileId") Long driverVendorFileID) {
        return driverService.downloadVendorDrivers(driverVendorFileID);
    }

    @PUT
    @Path("/{driverVendorFileId}/retry")
    @Produces("application/driverVendorRetryDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = false, pathParam = "driverVendorFileId", resourceType = "driverVendorFileId")
    public Map retryDriverVendorDownload(@PathParam("driverVendorFileId") Long driverVendorFileID) {
        return driverService.retryVendorDriverDownload(driverVendorFileID);
    }

    @PUT
    @Path("/{driverVendorFileId}/update")
    @Produces("application/driverVendorUpdateDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = false, pathParam = "driverVendorFileId", resourceType = "driverVendorFileId")
    public Map driverVendorUpdate(@PathParam("driverVendorFileId") Long driverVendorFileID) {
        return driverService.updateDriverVendor(driverVendorFileID);
    }

    @DELETE
    @Path("/driverVendor/{driverVendorFileId}")
    @Produces("application/driverVendorDeleteDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = false, pathParam = "driverVendorFileId", resourceType = "driverVendorFileId")
    public Map deleteDriverVendor(@PathParam("driverVendorFileId") Long driverVendorFileID) {
        return driverService.deleteVendorDriver(driverVendorFileID);
    }

    @POST
    @Path("/uploadDriverVendor")
    @Produces("application/vendorDriverUploadStatus.v1+json")
    @Consumes("application/vendorDriverUploadDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map uploadDriverVendor(@Context ContainerRequestContext containerRequestContext, Map fileDetailsMap) {
        // The principal is cast to the framework User type, so the security context must carry a
        // User for this request or the cast throws ClassCastException.
        User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
        String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
        // The X-Customer property becomes an ID only when it is present and not "all" in any
        // letter case. For example "42" gives 42L, while "ALL" or a missing property gives null. A
        // non-numeric value makes Long.parseLong throw NumberFormatException.
        Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all")
                ? Long.parseLong(customerIDStr) : null;
        return driverService.uploadDriverVendor(fileDetailsMap, user, customerID);
    }

    @GET
    @Path("/disallowed")
    @Produces("application/driverDisallowed.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public Map getDisallowedDrivers() {
        return driverService.getDisallowedDriversList();
    }

    @GET
    @Path("/driverVendor")
    @Produces("application/vendorDriverDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    public List<Map> getVendorDriversDetails() {
        return driverService.getVendorDriversDetails();
    }

    @GET
    @Path("/driverRepo")
    @Produces("application/repoDriverDetails.v1+json")
    @CustomerSegmented(requireCustomerID = true)
    @OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeIDs", resourceType = "osdRemoteOffice")
    public List<Map> getRepoDriversDetails(@QueryParam("remoteOfficeIDs") String remoteOfficeIds,
            @QueryParam("isAllowedDriverClass") Boolean isAllowedDriverClass) {
        // A comma list such as "3,7" becomes the strings ["3","7"] without trimming or numeric
        // parsing. Arrays.asList returns a fixed-size list, while a null or empty parameter yields
        // an empty ArrayList.
        List remoteOfficeIdsList = remoteOfficeIds != null && !remoteOfficeIds.isEmpty()
                ? Arrays.asList(remoteOfficeIds.split(",")) : new ArrayList<>();
        // Collapses an absent query parameter to false, so the service never receives a null flag.
        Boolean isDriverClassAllowed = isAllowedDriverClass != null && isAllowedDriverClass;
        return driverService.getRepoDriversDetails(isDriverClassAllowed, remoteOfficeIdsList);
    }
}
