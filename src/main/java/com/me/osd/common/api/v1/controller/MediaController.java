/*
 * Exposes media endpoints under osdeployer/media as JAX-RS resources. They cover listing,
 * creating, modifying, publishing, copying, zipping, downloading and deleting media, tracking
 * media replication, and querying or downloading WinPE tools per remote office. Each method only
 * unpacks path, query, body and request-context values, sometimes deriving a User or customer ID,
 * and delegates to one MediaService created with the controller. Annotations on most methods
 * declare which parameter or payload key carries the ID of the resource to check. The injected
 * servlet request is passed on only by the two octet-stream download endpoints.
 */
package com.me.osd.common.api.v1.controller;

import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.api.annotations.OSDEnabled;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.annotations.OSDValidationContainer;
import com.me.osd.common.api.v1.service.MediaService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("osdeployer/media")
@OSDEnabled(checkOSDEnabled = true)
public class MediaController {

	@Context
	private HttpServletRequest servletRequest;

	/**
	 * Instantiated per controller instance; no other state is shared between the endpoints.
	 */
	MediaService mediaService = new MediaService();

	/**
	 * mediaType is passed as a raw string and is null when absent. This one-segment path does not
	 * collide with /{mediaId}/status, which has two segments.
	 */
	@GET
	@Path("status")
	@Produces("application/mediaStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public Map mediaCreatedStatus(@QueryParam("mediaType") String mediaType) {
		return mediaService.mediaCreatedStatus(mediaType);
	}

	/**
	 * Shares the winPeTools path with the GET below; JAX-RS chooses between them by HTTP method.
	 * PUT calls sendWinPeToolListRequest, while GET calls getWinPeToolList.
	 */
	@PUT
	@Path("winPeTools")
	@Produces("application/installedWinPeToolsRequest.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	public Map sendWinPeToolsRequest(@QueryParam("remoteOfficeId") Long remoteOfficeId) {
		return mediaService.sendWinPeToolListRequest(remoteOfficeId);
	}

	@GET
	@Path("winPeTools")
	@Produces("application/installedWinPeTools.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	public List<Map> getWinPeTools(@QueryParam("fields") String fields,
			@QueryParam("remoteOfficeId") Long remoteOfficeId) {
		// fields is forwarded unparsed and is null when the query parameter is missing.
		return mediaService.getWinPeToolList(fields, remoteOfficeId);
	}

	@GET
	@Path("winPeTools/{winPeVersion}")
	@Produces("application/winPeVersionDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	public Map getWinPeVersionDetails(@PathParam("winPeVersion") int winPeVersion,
			@QueryParam("remoteOfficeId") Long remoteOfficeId) {
		return mediaService.getWinPeDetails(winPeVersion, remoteOfficeId);
	}

	@GET
	@Path("/{mediaId}/status")
	@Produces("application/mediaStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "mediaId", resourceType = "media")
	public Map getMediaStatus(@PathParam("mediaId") @DefaultValue("-1") long mediaId) {
		return mediaService.mediaStatus(mediaId);
	}

	/**
	 * The literal winPeTools/versions path wins over the winPeTools/{winPeVersion} template under
	 * JAX-RS matching rules, so "versions" is never parsed as a version number.
	 */
	@GET
	@Path("winPeTools/versions")
	@Produces("application/winPeToolVersions.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	public List getWinPeVersions(@QueryParam("remoteOfficeId") Long remoteOfficeId) {
		return mediaService.getWinPeVersions(remoteOfficeId);
	}

	@GET
	@Path("winPeTools/download/defaultSettings")
	@Produces("application/winPeDownloadDefaultSettings.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	public Map getWinPeDownloadDefaultSettings(@QueryParam("remoteOfficeId") Long remoteOfficeId) {
		return mediaService.getWinPeDownloadDefaultSettings(remoteOfficeId);
	}

	/**
	 * POST on winPeTools/download starts a download, while the GET on the same path,
	 * getDeploymentKits, lists download information. The request body is bound to
	 * winPeDownloadMap.
	 */
	@POST
	@Path("winPeTools/download")
	@Produces("application/winPeToolDownloadStartStatus.v1+json")
	@Consumes("application/winPeToolDownloadStartInfo.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	public Map startWinPeDownload(@Context ContainerRequestContext containerRequestContext, Map winPeDownloadMap,
			@QueryParam("remoteOfficeId") Long remoteOfficeId) {
		// The User must be the security-context principal, as in the other endpoints that cast it.
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return mediaService.startWinPeDownload(winPeDownloadMap, user, remoteOfficeId);
	}

	@GET
	@Path("winPeTools/download/status")
	@Produces("application/winPeToolDownloadProgressStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	public Map getWinPeDownloadStatus(@QueryParam("winPeVersion") Integer winPeVersion,
			@QueryParam("remoteOfficeId") Long remoteOfficeId) {
		// winPeVersion is a nullable Integer here, so a missing parameter reaches the service as
		// null rather than failing conversion.
		return mediaService.getWinPeDownloadStatus(winPeVersion, remoteOfficeId);
	}

	/**
	 * The version comes from the query string, not from a request body.
	 */
	@PUT
	@Path("winPeTools/download/stop")
	@Consumes("application/winPeVersion.v1+json")
	@Produces("application/winPeToolDownloadStopStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	public Map stopWinPeDownload(@QueryParam("winPeVersion") Integer winPeVersion,
			@QueryParam("remoteOfficeId") Long remoteOfficeId) {
		return mediaService.stopWinPeDownload(winPeVersion, remoteOfficeId);
	}

	@GET
	@Path("/{mediaId}")
	@Produces("application/mediaDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "mediaId", resourceType = "media")
	public Map getMediaDetails(@PathParam("mediaId") Long mediaId,
			@QueryParam("isDriverCacheNeeded") boolean isDriverCacheNeeded) {
		// isDriverCacheNeeded is a primitive boolean, so an absent query parameter reaches the
		// service as false.
		return mediaService.getMediaDetails(mediaId, isDriverCacheNeeded);
	}

	@GET
	@Path("/{mediaId}/copy")
	@Produces("application/mediaCopyStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "mediaId", resourceType = "media")
	public Map copyMediaToUsb(@PathParam("mediaId") Long mediaId, @DefaultValue("true") @QueryParam("formatDisk") Boolean formatDisk, @QueryParam("copyToDir") String copyToDir) {
		// formatDisk falls back to true when the query parameter is omitted, while copyToDir is
		// null in that case.
		return mediaService.copyMediaToUsb(mediaId, formatDisk, copyToDir);
	}

	@DELETE
	@Path("/{mediaId}")
	@Produces("application/deletedMediaStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "mediaId", resourceType = "media")
	public Map deleteMedia(@PathParam("mediaId") Long mediaId,
			@Context ContainerRequestContext containerRequestContext) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return mediaService.deleteMedia(mediaId, user);
	}

	/**
	 * Deletes several media by the IDs listed under the mediaIds key of the body. Single deletion
	 * instead takes the ID from the path.
	 */
	@DELETE
	@Path("")
	@Produces("application/deletedMediaStatus.v1+json")
	@Consumes("application/multipleMediaIds.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, payload = "mediaIds", resourceType = "media")
	public Map deleteMultipleMedia(@Context ContainerRequestContext containerRequestContext, Map mediaMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return mediaService.deleteMultipleMedia(mediaMap, user);
	}

	@GET
	@Path("/{mediaId}/download")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
			// Two validation declarations are grouped in the container, so both the media path ID
			// and the remoteOfficeId query value are named for checking.
			@OSDValidation (checkCustomerRel = true, pathParam =  "mediaId", resourceType = "media"),
			@OSDValidation (checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	})
	public Response downloadMedia(@Context ContainerRequestContext containerRequestContext, @PathParam("mediaId") Long mediaId, @QueryParam("remoteOfficeId") Long remoteOfficeId) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return mediaService.downloadMedia(mediaId, remoteOfficeId, user, servletRequest);
	}

	@GET
	@Path("/{mediaId}/createZipFile")
	@Produces("application/mediaZipCreationStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
			@OSDValidation (checkCustomerRel = true, pathParam = "mediaId", resourceType = "media"),
			@OSDValidation (checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	})
	public Map createMediaZipFile(@Context ContainerRequestContext containerRequestContext, @PathParam("mediaId") Long mediaId, @QueryParam("remoteOfficeId") Long remoteOfficeId) {
		String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
		// The same X-Customer parsing as createMedia is used: "42" becomes 42L, and "all" or
		// absent becomes null. Only the customer ID, not the user, reaches the service here.
		Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
		return mediaService.createZipFile(mediaId, remoteOfficeId, customerID);
	}

	@GET
	@Path("/defaultMediaName")
	@Produces("application/defaultMediaNameStatus.v1+json")
	public Map getDefaultMediaName(@QueryParam("mediaType") int mediaType) {
		return mediaService.getDefaultMediaName(mediaType);
	}

	@POST
	@Path("")
	@Produces("application/mediaCreatedStatus.v1+json")
	@Consumes("application/mediaDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer({
			// Declares checks on the payload keys remoteOfficeId, driverIds and vendorDriverIds.
			// The driverIds check also names oldMediaID, read from the payload, as its dependency
			// resource.
			@OSDValidation (checkCustomerRel = true, payload = "remoteOfficeId", resourceType = "osdRemoteOffice"),
			@OSDValidation (checkCustomerRel = true, payload = "driverIds", resourceType = "drivers", dependencyResource = "oldMediaID", dependencyResourceLocation = "payload"),
			@OSDValidation (checkCustomerRel = true, payload = "vendorDriverIds", resourceType = "driverVendorFileId")
	})
	public Map createMedia(@Context ContainerRequestContext containerRequestContext, Map mediaMap, @QueryParam("excludeDisallowedDrivers") Boolean excludeDisallowedDrivers) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
		Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
		// excludeDisallowedDrivers is passed as a nullable Boolean, whereas modifyMedia collapses
		// null to false before calling the service.
		return mediaService.createMedia(mediaMap, user, customerID, excludeDisallowedDrivers);
	}

	@PUT
	@Path("")
	@Produces("application/mediaModifiedStatus.v1+json")
	@Consumes("application/mediaDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer ({
		// Unlike createMedia, this declares the media ID from the payload and the plural
		// remoteOfficeIds key. The driverIds dependency is mediaId rather than oldMediaID.
		@OSDValidation (checkCustomerRel = true, payload = "mediaId", resourceType = "media"),
		@OSDValidation (checkCustomerRel = true, payload = "remoteOfficeIds", resourceType = "osdRemoteOffice"),
		@OSDValidation (checkCustomerRel = true, payload = "driverIds", resourceType = "drivers", dependencyResource = "mediaId", dependencyResourceLocation = "payload"),
		@OSDValidation (checkCustomerRel = true, payload = "vendorDriverIds", resourceType = "driverVendorFileId")
	})
	//There is no validation & check for boot device types too
	public Map modifyMedia(@Context ContainerRequestContext containerRequestContext, Map mediaMap, @QueryParam("excludeDisallowedDrivers") Boolean excludeDisallowedDrivers) {
		// Only the body map and the collapsed flag reach the service; an absent
		// excludeDisallowedDrivers becomes false.
		return mediaService.modifyMedia(mediaMap, excludeDisallowedDrivers != null && excludeDisallowedDrivers);
	}

	@POST
	@Path("/{mediaId}/publish")
	@Consumes("application/mediaPublishDetails.v1+json")
	@Produces("application/mediaPublishStatus.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer ({
		// Both the media ID in the path and the remoteOfficeIds listed in the body are declared
		// for checking.
		@OSDValidation (checkCustomerRel = true, pathParam = "mediaId", resourceType = "media"),
		@OSDValidation (checkCustomerRel = true, payload = "remoteOfficeIds", resourceType = "osdRemoteOffice")
	})
	public Map publishMedia(@Context ContainerRequestContext containerRequestContext,
			@PathParam("mediaId") long mediaId, Map mediaMap) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		String customerIDStr = (String) containerRequestContext.getProperty("X-Customer");
		Long customerID = customerIDStr != null && !customerIDStr.equalsIgnoreCase("all") ? Long.parseLong(customerIDStr) : null;
		// The path media ID, the request body and the parsed customer ID (null for "all" or
		// missing) are what the service receives.
		return mediaService.publishMedia(mediaId, mediaMap, customerID);
	}

	@GET
	@Path("/latestMediaVersion")
	@Produces("application/latestMediaVersionDetails.v1+json")
	public Map getLatestMediaVersion() {
		return mediaService.getLatestMediaVersionDetails();
	}

	/**
	 * A GET on the collection path lists created media, filtered by the raw mediaType string,
	 * which may be null.
	 */
	@GET
	@Path("")
	@Produces("application/createdMedia.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	public List mediaCreatedList(@QueryParam("mediaType") String mediaType) {
		return mediaService.getMediaCreatedList(mediaType);
	}

	@GET
	@Path("associatedMedia")
	@Produces("application/multipleMediaIds.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = "mediaIds", resourceType = "media")
	public Map getMediaMappedInTasks(@QueryParam("mediaIds") String mediaIDs) {
		// Splits a comma list such as "5,9" into the strings ["5","9"]; a null or empty parameter
		// yields an empty list.
		List mediaIDList = mediaIDs != null && !mediaIDs.isEmpty() ? Arrays.asList(mediaIDs.split(",")) : new ArrayList<>();
		return mediaService.getMediaMappedTasks(mediaIDList);
	}

	/**
	 * The first segment here is a remote office ID, although it occupies the same template
	 * position as mediaId in other routes. The literal publishedPxeMedia segment selects this
	 * method.
	 */
	@GET
	@Path("/{remoteOfficeId}/publishedPxeMedia")
	@Produces("application/publishedPxeMediaDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	public Map getPublishedPxeMediaDetails(@PathParam("remoteOfficeId") Long remoteOfficeId) {
		return mediaService.getPublishedPxeMediaDetails(remoteOfficeId);
	}

	@GET
	@Path("/{mediaId}/toolDownload")
	@Produces(MediaType.APPLICATION_OCTET_STREAM)
	@ProductMatched({"DCODEE", "DCODMSP"})
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "mediaId", resourceType = "media")
	public Response downloadMediaDownloaderTool(@Context ContainerRequestContext containerRequestContext, @PathParam("mediaId") Long mediaID) {
		User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();
		return mediaService.downloadMediaDownloaderTool(mediaID, user, servletRequest);
	}

	/**
	 * Shares the winPeTools/download path with the POST that starts a download; the HTTP method
	 * selects this listing.
	 */
	@GET
	@Path("winPeTools/download")
	@Produces("application/winPeToolDownloadInfo.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	public List<Map> getDeploymentKits(@QueryParam("remoteOfficeId") Long remoteOfficeID) {
		return mediaService.getDeploymentKits(remoteOfficeID);
	}

	@GET
	@Path("/{mediaId}/replicate")
	@Produces("application/mediaReplicationDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidationContainer ({
		// Replication details are scoped to both the media in the path and the remote office in
		// the query string.
		@OSDValidation (checkCustomerRel = true, pathParam = "mediaId", resourceType = "media"),
		@OSDValidation (checkCustomerRel = true, queryParam = "remoteOfficeId", resourceType = "osdRemoteOffice")
	})
	public List getMediaReplicationDetails(@PathParam("mediaId") Long mediaId, @QueryParam("remoteOfficeId") Long remoteOfficeId) {
		return mediaService.getMediaReplicationDetails(mediaId, remoteOfficeId);
	}

	/**
	 * The path segment is a task ID validated as a task resource, not a media ID, even though the
	 * route shape matches the media routes.
	 */
	@PUT
	@Path("/{taskId}/retryReplication")
	@Produces("application/mediaRetryReplication.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation (checkCustomerRel = true, pathParam = "taskId", resourceType = "task")
	public Map retryReplication(@PathParam("taskId") Long taskId) {
	  return mediaService.retryReplication(taskId);
	}

	@GET
	@Path("/{mediaId}/replicationStatus")
	@Produces("application/mediaReplicationInProgressDetails.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation (checkCustomerRel = true, pathParam = "mediaId", resourceType = "media")
	public Map getMediaReplicationInProgressDetails(@PathParam("mediaId") Long mediaId){
		// Reports in-progress replication for one media.
		return mediaService.getMediaReplicationInProgressDetails(mediaId);
	}
	
	@PUT
	@Path("/{mediaId}/stopReplication")
	@Produces("application/stopMediaReplication.v1+json")
	@CustomerSegmented(requireCustomerID = true)
	@OSDValidation(checkCustomerRel = true, pathParam = "mediaId", resourceType = "media")
	public Map stopMediaReplication(@PathParam("mediaId") Long mediaId){
		// Requests a stop of replication for the given media.
		return mediaService.stopMediaReplication(mediaId);
	}
}
