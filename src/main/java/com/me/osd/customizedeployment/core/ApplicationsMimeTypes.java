/*
 * Collects versioned JSON media type strings, one for each kind of applications request or
 * response body. Each follows the pattern application/<name>.v1+json, so a producer and a consumer
 * agree on a body format by comparing the exact string.
 */
package com.me.osd.customizedeployment.core;

public class ApplicationsMimeTypes {
	public static final String APPLICATIONS_STATUS_JSON = "application/applicationsStatus.v1+json";
	public static final String APPLICATIONS_DEFAULT_NAME_JSON = "application/defaultApplicationName.v1+json";
	public static final String APPLICATIONS_NAME_EXISTS_STATUS_JSON = "application/applicationNameExistsStatus.v1+json";
	public static final String APPLICATIONS_ADDED_STATUS_JSON = "application/applicationsAddedStatus.v1+json";
	public static final String APPLICATIONS_MODIFIED_STATUS_JSON = "application/applicationsModifiedStatus.v1+json";
	public static final String APPLICATIONS_DELETED_STATUS_JSON = "application/applicationsDeletedStatus.v1+json";
	public static final String APPLICATIONS_DETAILS_JSON = "application/applicationsDetails.v1+json";
	public static final String APPLICATIONS_JSON = "application/applications.v1+json";
	public static final String APPLICATION_TYPES_JSON = "application/applicationTypes.v1+json";
	/**
	 * Unlike the entries above it, this type's name marks a body of several application
	 * identifiers, not one record or status.
	 */
	public static final String APPLICATIONS_MULTIPLE_ID_JSON = "application/applicationsIDs.v1+json";
	/**
	 * The five replication types share a prefix and the v1 suffix and differ only in the middle
	 * segment, so each value must stay distinct from the others for the types to be told apart.
	 */
	public static final String APPLICATION_REPLICATION_INITIATED_STATUS_JSON = "application/applicationReplicationInitiatedStatus.v1+json";
	public static final String APPLICATION_REPLICATION_DELETED_STATUS_JSON = "application/applicationReplicationDeletedStatus.v1+json";
	public static final String APPLICATION_REPLICATION_DETAILS_JSON = "application/applicationReplicationDetails.v1+json";
	public static final String APPLICATION_REPLICATION_DELETE_DETAILS_JSON = "application/applicationReplicationDeleteDetails.v1+json";
	public static final String APPLICATION_REPLICATION_STATUS_DETAILS_JSON = "application/applicationReplicationStatusDetails.v1+json";
}
