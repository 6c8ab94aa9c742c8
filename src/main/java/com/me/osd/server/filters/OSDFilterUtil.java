/*
 * Checks that the resource IDs a REST request names exist, and stops the request with an error
 * response when they don't. getParamList reads the request through getresourceList, which takes
 * the IDs from a path parameter, a query parameter or a JSON body field. It collects the IDs for
 * the main resource and for each dependency the OSDValidation annotation lists.
 * validatePathQueryPayload picks one isValid* check by resource type string. Each check runs a
 * database query and compares the number of rows found with the number of IDs requested. When
 * checkCustomerRel is false, the checks share the thread-local skip-customer-filter flag and set
 * it only for their lookup.
 */
package com.me.osd.server.filters;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.customer.CustomerInfoUtil;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.api.annotations.OSDValidation;
import com.me.osd.common.api.v1.service.MediaServiceConstants;
import com.me.osd.common.api.v1.service.RepositoryServiceConstants;
import com.me.osd.common.core.DriverUtil;
import com.me.osd.customizedeployment.core.ApplicationsUtil;
import com.me.osd.customizedeployment.core.ComputerSettingsUtil;
import com.me.osd.customizedeployment.core.DeploymentTemplateUtil;
import com.me.osd.customizedeployment.core.DeploymentUsersUtil;
import com.me.osd.deployment.api.v1.service.DeploymentTaskServiceConstants;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.imaging.core.ImagingUtil;
import com.me.osd.imaging.core.USMTBackupUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.util.OSDPEMediaUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.message.internal.ReaderWriter;
import org.json.JSONArray;
import org.json.JSONObject;

public class OSDFilterUtil {

	/**
	 * Shared logger. validatePathQueryPayload writes one SEVERE line through it before it rejects
	 * a request.
	 */
	private static Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * setSkipCustomerFilter takes a string, so the flag values are kept as the text forms of the
	 * two booleans.
	 */
	private static final String BOOLEAN_TRUE = Boolean.TRUE.toString();
	private static final String BOOLEAN_FALSE = Boolean.FALSE.toString();

	/**
	 * All members are static, so the private constructor stops instances from being made.
	 */
	private OSDFilterUtil() {
	}

	/**
	 * Reads the whole request body into memory and parses it as a JSON object. It then gives the
	 * request a fresh stream over the same bytes, so the resource method and any later call can
	 * read the body again. getresourceList calls this once for each payload lookup, and each call
	 * reads the stream the previous call left in place. An empty body parses as an empty object. A
	 * body that isn't a JSON object makes the JSONObject constructor throw.
	 */
	public static JSONObject getEntityBodyAsJsonObject(ContainerRequestContext requestContext) throws Exception {
		ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		InputStream payloadInputStream = requestContext.getEntityStream();

		// Default for an empty body, so a request with no entity yields an empty JSONObject and
		// not a parse error.
		String payload = "{}";
		// Copies every byte from the entity stream. This drains the stream, so it has to be
		// replaced below.
		ReaderWriter.writeTo(payloadInputStream, byteArrayOutputStream);
		byte[] requestEntity = byteArrayOutputStream.toByteArray();
		if (requestEntity.length != 0) {
			payload = new String(requestEntity, StandardCharsets.UTF_8);
		}
		// The stream is replaced before the parse, so the body can still be read later even when
		// the JSONObject constructor throws on bad JSON.
		requestContext.setEntityStream(new ByteArrayInputStream(requestEntity));
		return new JSONObject(payload);
	}

	/**
	 * Builds the map that validatePathQueryPayload works from. "resourceList" holds the IDs of the
	 * main resource, and "resourceDependencyMap" maps each dependency name to its own ID list. The
	 * loop walks dependencyResourceLocation and reads dependencyResource at the same index, so the
	 * two annotation arrays are parallel and the name array needs at least as many entries. A
	 * location other than the three known strings leaves all three lookup names empty, and that
	 * dependency maps to an empty list.
	 */
	public static Map getParamList(ContainerRequestContext containerRequestContext, OSDValidation osdValidation)
			throws Exception {

		Map paramMap = new HashMap();

		List resourceIDList = getresourceList(containerRequestContext, osdValidation.pathParam(),
				osdValidation.queryParam(), osdValidation.payload());
		Map dependencyMap = new HashMap();
		// One lookup per dependency. Only the entry for the matching location is filled in, and
		// getresourceList skips the others because their names are empty.
		for (int index = 0; index < osdValidation.dependencyResourceLocation().length; index++) {
			String value = osdValidation.dependencyResource()[index];
			String dependenceLocation = osdValidation.dependencyResourceLocation()[index];
			String pathParam = "";
			String queryParam = "";
			String payload = "";
			if (dependenceLocation.equals("pathParam")) {
				pathParam = value;
			} else if (dependenceLocation.equals("queryParam")) {
				queryParam = value;
			} else if (dependenceLocation.equals("payload")) {
				payload = value;
			}
			// The dependency name serves as both the lookup key and the map key, so a repeated
			// name keeps only its last list. Example: dependencyResource {"mediaId"}, location
			// {"payload"}, body {"mediaId":["5","6"]} gives {"mediaId": ["5","6"]}, which
			// isValidDriverWithDependencies reads later.
			dependencyMap.put(value, getresourceList(containerRequestContext, pathParam, queryParam, payload));
		}
		// The main resource list goes in as is, even when it is empty. An empty list makes every
		// isValid* check return true.
		paramMap.put("resourceList", resourceIDList);
		paramMap.put("resourceDependencyMap", dependencyMap);
		return paramMap;
	}

	/**
	 * Returns the IDs from the first source that is both named and present, in this order: path
	 * parameter, then query parameter, then JSON body field. An empty name means that source is
	 * not looked at. When no source matches, the result is an empty modifiable list.
	 */
	public static List getresourceList(ContainerRequestContext containerRequestContext, String pathParam,
			String queryParam, String payload) throws Exception {

		MultivaluedMap<String, String> pathParameters = containerRequestContext.getUriInfo().getPathParameters();
		MultivaluedMap<String, String> queryParameters = containerRequestContext.getUriInfo().getQueryParameters();
		List resourceIDList = new ArrayList();
		// For a path parameter, only the first value is taken.
		if (!pathParam.isEmpty() && pathParameters.containsKey(pathParam)) {
			// Arrays.asList gives a fixed-size list. The callers only read it or copy it.
			resourceIDList = Arrays.asList(new String[] { pathParameters.get(pathParam).toArray()[0].toString() });
		} else if (!queryParam.isEmpty() && queryParameters.containsKey(queryParam)) {
			// For a query parameter, only the first value is used, and it is split on commas.
			// Example: ?ids=3,4 gives ["3","4"], and ?ids= gives one empty string.
			String queryString = queryParameters.get(queryParam).toArray()[0].toString();
			resourceIDList = Arrays.asList(queryString.split(","));
		} else if (!payload.isEmpty()) {
			// The body is read only when neither parameter supplied the IDs, because
			// getEntityBodyAsJsonObject parses the whole entity.
			JSONObject requestBody = getEntityBodyAsJsonObject(containerRequestContext);
			if (requestBody.has(payload)) {
				Object obj = requestBody.get(payload);
				// A string field becomes a one-element list. A field of any other type, such as a
				// bare number or an object, leaves the list empty.
				if (obj instanceof String) {
					// add works here because resourceIDList is still the ArrayList created above.
					resourceIDList.add(String.valueOf(obj));
				} else if (obj instanceof JSONArray) {
					// toList keeps JSON numbers as number objects, so the list can hold a mix of
					// strings and numbers, depending on what the client sent.
					resourceIDList = ((JSONArray) obj).toList();
				}
			}
		}
		return resourceIDList;
	}

	/**
	 * Checks OSD_RESOURCE_ID values against the OSDResource table. This method shows the pattern
	 * the other checks follow: an empty list passes, otherwise the result must be non-empty and
	 * hold exactly one row per listed ID. When checkCustomerRel is true, the query runs with the
	 * thread's customer filter left as it is.
	 */
	public static boolean isValidOSDResource(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("OSDResource",
						new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), paramList.toArray(), QueryConstants.IN));
			} else {
				// Without checkCustomerRel, the customer filter on this thread is skipped only
				// around the lookup. It is then set back to false, even when the lookup fails, so
				// the next queries on the thread are filtered again.
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("OSDResource",
							new Criteria(Column.getColumn("OSDResource", "OSD_RESOURCE_ID"), paramList.toArray(), QueryConstants.IN));
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			// Matching by count means any ID that is missing makes the result false. Example:
			// ["1","2","9"] with only rows 1 and 2 gives 3 != 2. If each ID matches at most one
			// row, a repeated ID such as ["1","1"] also gives 2 != 1 and fails.
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("OSDResource"));
		}
		// Nothing was requested for this resource, so there is nothing to reject.
		return Boolean.TRUE;
	}

	/**
	 * Same count check against BranchOfficeDetails by BRANCH_OFFICE_ID. The criteria is built once
	 * and used in both branches.
	 */
	public static boolean isValidRemoteOffice(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria remoteOfficeCriteria = new Criteria(
					Column.getColumn("BranchOfficeDetails", "BRANCH_OFFICE_ID"), paramList.toArray(), QueryConstants.IN);
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("BranchOfficeDetails", remoteOfficeCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("BranchOfficeDetails", remoteOfficeCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("BranchOfficeDetails"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check against PEMediaDetails. Media whose status is MEDIA_MARKED_FOR_DELETE are
	 * left out, so naming such a media fails the check just like naming one that doesn't exist.
	 */
	public static boolean isValidMedia(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "MEDIA_STATUS"),
					MediaServiceConstants.MEDIA_MARKED_FOR_DELETE, QueryConstants.NOT_EQUAL);
			mediaCriteria = mediaCriteria
					.and(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), paramList.toArray(), QueryConstants.IN));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("PEMediaDetails", mediaCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("PEMediaDetails", mediaCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("PEMediaDetails"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check against ShareRepository. Repositories with the disabled storage status are
	 * excluded, so a disabled repository counts as missing.
	 */
	public static boolean isValidRepository(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria activeShareRepositoryCriteria = new Criteria(
					Column.getColumn("ShareRepository", "STATUS"), OSDConstants.STORAGE_STATUS_DISABLED, QueryConstants.NOT_EQUAL);
			activeShareRepositoryCriteria = activeShareRepositoryCriteria.and(new Criteria(
					Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), paramList.toArray(), QueryConstants.IN));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("ShareRepository", activeShareRepositoryCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("ShareRepository", activeShareRepositoryCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("ShareRepository"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check against ImageDetails. It combines ImagingUtil's active-image criteria with
	 * the ID list, so only images that criteria accepts are counted.
	 */
	public static boolean isValidImage(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria activeImageCriteria = ImagingUtil.getInstance().getImageActiveCriteria();
			activeImageCriteria = activeImageCriteria
					.and(new Criteria(Column.getColumn("ImageDetails", "IMAGE_ID"), paramList.toArray(), QueryConstants.IN));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("ImageDetails", activeImageCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("ImageDetails", activeImageCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("ImageDetails"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check against USMTBackupDetails. The query is done by
	 * USMTBackupUtil.getActiveBackupVersionDO, which gets the ID criteria, and the
	 * USMTBackupDetails rows in its result are counted.
	 */
	public static boolean isValidUSMT(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria usmtIDCriteria = new Criteria(Column.getColumn("USMTBackupDetails", "USMT_BACKUP_ID"),
					paramList.toArray(), QueryConstants.IN);
			if (osdValidation.checkCustomerRel()) {
				dataObject = USMTBackupUtil.getInstance().getActiveBackupVersionDO(usmtIDCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = USMTBackupUtil.getInstance().getActiveBackupVersionDO(usmtIDCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("USMTBackupDetails"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check on ImageReplicationDetails. An inner join with ImageDetails and the
	 * replicated-image active criteria mean a replication row is counted only when it has a
	 * matching image and passes that criteria.
	 */
	public static boolean isValidReplication(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("ImageReplicationDetails"));
			Join join = new Join("ImageReplicationDetails", "ImageDetails", new String[] { "IMAGE_ID" },
					new String[] { "IMAGE_ID" }, Join.INNER_JOIN);
			Criteria activeReplicationCriteria = ImagingUtil.getInstance().getReplicatedImageActiveCriteria();
			activeReplicationCriteria = activeReplicationCriteria.and(new Criteria(
					Column.getColumn("ImageReplicationDetails", "IMAGE_REPLICATION_ID"), paramList.toArray(), QueryConstants.IN));
			selectQuery.addJoin(join);
			selectQuery.setCriteria(activeReplicationCriteria);
			// Selects every column of the joined tables, so that the DataObject holds
			// ImageReplicationDetails rows to count.
			selectQuery.addSelectColumn(Column.getColumn(null, "*"));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get(selectQuery);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get(selectQuery);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("ImageReplicationDetails"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check against ShareRepository, with two extra conditions. The repository must not
	 * be disabled, and its STORAGE_TYPE must be one of
	 * RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES. An active repository of another type
	 * therefore fails.
	 */
	public static boolean isValidDriverRepository(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria activeDriverRepository = new Criteria(Column.getColumn("ShareRepository", "STATUS"),
					OSDConstants.STORAGE_STATUS_DISABLED, QueryConstants.NOT_EQUAL);
			activeDriverRepository = activeDriverRepository.and(new Criteria(
					Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), paramList.toArray(), QueryConstants.IN));
			activeDriverRepository = activeDriverRepository
					.and(new Criteria(Column.getColumn("ShareRepository", "STORAGE_TYPE"),
							RepositoryServiceConstants.DRIVER_REPOSITORY_TYPES, QueryConstants.IN));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("ShareRepository", activeDriverRepository);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("ShareRepository", activeDriverRepository);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("ShareRepository"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Checks domain names, not IDs, against Resource rows of the domain resource type that are not
	 * inactive. The NAME criteria has a fourth argument of false, which the other criteria in this
	 * class don't pass. The count rule still needs exactly one row for each name in the list.
	 */
	public static boolean isValidDomainName(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria activeResourcecriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"),
					Integer.valueOf(OSDConstants.DOMAIN_RESOURCE_TYPE), QueryConstants.EQUAL);
			activeResourcecriteria = activeResourcecriteria
					.and(new Criteria(new Column("Resource", "IS_INACTIVE"), Boolean.FALSE, QueryConstants.EQUAL));
			activeResourcecriteria = activeResourcecriteria.and(
					new Criteria(Column.getColumn("Resource", "NAME"), paramList.toArray(), QueryConstants.IN, false));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("Resource", activeResourcecriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("Resource", activeResourcecriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("Resource"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same domain filter as isValidDomainName, matched on RESOURCE_ID instead of NAME.
	 */
	public static boolean isValidDomainId(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria activeResourcecriteria = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"),
					Integer.valueOf(OSDConstants.DOMAIN_RESOURCE_TYPE), QueryConstants.EQUAL);
			activeResourcecriteria = activeResourcecriteria
					.and(new Criteria(new Column("Resource", "IS_INACTIVE"), Boolean.FALSE, QueryConstants.EQUAL));
			activeResourcecriteria = activeResourcecriteria.and(
					new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), paramList.toArray(), QueryConstants.IN));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("Resource", activeResourcecriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("Resource", activeResourcecriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("Resource"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check against ShareRepository, for repositories that are not disabled and whose
	 * STORAGE_TYPE equals 0.
	 */
	public static boolean isValidImageRepository(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria activerImageRepositoryCriteria = new Criteria(Column.getColumn("ShareRepository", "STATUS"),
					OSDConstants.STORAGE_STATUS_DISABLED, QueryConstants.NOT_EQUAL);
			activerImageRepositoryCriteria = activerImageRepositoryCriteria.and(new Criteria(
					Column.getColumn("ShareRepository", "SHARE_REPOSITORY_ID"), paramList.toArray(), QueryConstants.IN));
			activerImageRepositoryCriteria = activerImageRepositoryCriteria.and(new Criteria(
					Column.getColumn("ShareRepository", "STORAGE_TYPE"), Integer.valueOf(0), QueryConstants.EQUAL));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("ShareRepository", activerImageRepositoryCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("ShareRepository", activerImageRepositoryCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("ShareRepository"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Counts DriverLibraryDetails rows that inner-join through HardwareTargetOSMapping to a
	 * ShareRepository row. A driver with no mapping, or a mapping to a library that has no
	 * repository row, is not counted and fails the check.
	 */
	public static boolean isValidDriver(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("DriverLibraryDetails"));
			selectQuery.addJoin(new Join("DriverLibraryDetails", "HardwareTargetOSMapping",
					new String[] { "DRIVER_DETAILS_ID" }, new String[] { "DRIVER_DETAILS_ID" }, Join.INNER_JOIN));
			selectQuery.addJoin(new Join("HardwareTargetOSMapping", "ShareRepository",
					new String[] { "LIBRARY_ID" }, new String[] { "SHARE_REPOSITORY_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"),
					paramList.toArray(), QueryConstants.IN));
			// Only the driver ID column is selected. The count still comes from the
			// DriverLibraryDetails rows.
			selectQuery.addSelectColumn(Column.getColumn("DriverLibraryDetails", "DRIVER_DETAILS_ID"));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get(selectQuery);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get(selectQuery);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("DriverLibraryDetails"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check on DriverVendorFiles by DRIVER_VENDOR_FILE_ID. The lookup is done by
	 * DriverUtil.getDriverVendorDetailsDo, and the DriverVendorFiles rows in its result are
	 * counted.
	 */
	public static boolean isValidVendorDriver(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria criteria = new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_FILE_ID"),
					paramList.toArray(), QueryConstants.IN);
			if (osdValidation.checkCustomerRel()) {
				dataObject = DriverUtil.getInstance().getDriverVendorDetailsDo(criteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = DriverUtil.getInstance().getDriverVendorDetailsDo(criteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("DriverVendorFiles"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Checks driver installation IDs in PDDriverInstallation. The inner join with
	 * DeploymentDetails on DEPLOYMENT_ID means an installation is counted only when its deployment
	 * row exists.
	 */
	public static boolean isValidDevice(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("PDDriverInstallation"));
			selectQuery.addJoin(new Join("PDDriverInstallation", "DeploymentDetails",
					new String[] { "DEPLOYMENT_ID" }, new String[] { "DEPLOYMENT_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("PDDriverInstallation", "DRIVER_INSTALLATION_ID"),
					paramList.toArray(), QueryConstants.IN));
			selectQuery.addSelectColumn(Column.getColumn("PDDriverInstallation", "DRIVER_INSTALLATION_ID"));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get(selectQuery);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get(selectQuery);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("PDDriverInstallation"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check against DriverMigrationStatus by DRIVER_MIGRATION_STATUS_ID.
	 */
	public static boolean isValidDriverMigrationID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria criteria = new Criteria(
					Column.getColumn("DriverMigrationStatus", "DRIVER_MIGRATION_STATUS_ID"), paramList.toArray(), QueryConstants.IN);
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("DriverMigrationStatus", criteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("DriverMigrationStatus", criteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("DriverMigrationStatus"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Passes the raw ID list to ComputerSettingsUtil.getComputerSettingsDO and counts the
	 * MACToComputerSettings rows it returns. The match depends on how that method turns the list
	 * into a query.
	 */
	public static boolean isValidComputerSettingsID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			if (osdValidation.checkCustomerRel()) {
				dataObject = ComputerSettingsUtil.getInstance().getComputerSettingsDO(paramList);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = ComputerSettingsUtil.getInstance().getComputerSettingsDO(paramList);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("MACToComputerSettings"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check on DeploymentUsers, for users whose DEPLOYMENT_USER_STATUS equals 1. The
	 * query is done by DeploymentUsersUtil.getDeploymentUsersDO.
	 */
	public static boolean isValidUserID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria activeUsersCriteria = new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_STATUS"),
					Integer.valueOf(1), QueryConstants.EQUAL);
			activeUsersCriteria = activeUsersCriteria.and(
					new Criteria(Column.getColumn("DeploymentUsers", "DEPLOYMENT_USER_ID"), paramList.toArray(), QueryConstants.IN));
			if (osdValidation.checkCustomerRel()) {
				dataObject = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(activeUsersCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = DeploymentUsersUtil.getInstance().getDeploymentUsersDO(activeUsersCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("DeploymentUsers"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check on DeploymentTemplate by TEMPLATE_ID, through
	 * DeploymentTemplateUtil.getDeploymentTemplatesDO.
	 */
	public static boolean isValidTemplateID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria criteria = new Criteria(Column.getColumn("DeploymentTemplate", "TEMPLATE_ID"), paramList.toArray(),
					QueryConstants.IN);
			if (osdValidation.checkCustomerRel()) {
				dataObject = DeploymentTemplateUtil.getInstance().getDeploymentTemplatesDO(criteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = DeploymentTemplateUtil.getInstance().getDeploymentTemplatesDO(criteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("DeploymentTemplate"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Unlike the other checks, this one ignores checkCustomerRel and never sets the skip flag. It
	 * loads active applications and then compares each OSDPackageToCustRel row's CUSTOMER_ID with
	 * the customer of the current thread. The first row for another customer returns false. If
	 * every relation row matches, or there are none, the usual count check on OSDPackage decides
	 * the result.
	 */
	public static boolean isValidApplicationID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Long localThreadCustomerID = CustomerInfoUtil.getInstance().getCustomerId();
			Criteria criteria = new Criteria(Column.getColumn("OSDPackage", "PACKAGE_ID"), paramList.toArray(), QueryConstants.IN);
			dataObject = ApplicationsUtil.getInstance().getActiveApplicationsDO(criteria);
			Iterator customerApplicationsItr = dataObject.getRows("OSDPackageToCustRel");
			while (customerApplicationsItr.hasNext()) {
				Row customerApplicationsItrRow = (Row) customerApplicationsItr.next();
				// The thread's customer ID is the receiver of equals, so the comparison needs that
				// ID to be set for the request.
				if (!localThreadCustomerID.equals(customerApplicationsItrRow.get("CUSTOMER_ID"))) {
					return Boolean.FALSE;
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("OSDPackage"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Validates driver IDs after removing those already attached to a media named in the
	 * dependencies. mediaId is used first, and oldMediaID only when mediaId is absent. With
	 * neither key, all requested IDs are checked. If every ID is already on the media, the list
	 * becomes empty and isValidDriver returns true.
	 */
	public static boolean isValidDriverWithDependencies(OSDValidation osdValidation, List paramList, Map dependences)
			throws Exception {
		List driverList = null;
		if (dependences.containsKey("mediaId")) {
			driverList = exculingExistingMediaDriverID((List) dependences.get("mediaId"), paramList);
		} else if (dependences.containsKey("oldMediaID")) {
			driverList = exculingExistingMediaDriverID((List) dependences.get("oldMediaID"), paramList);
		} else {
			driverList = paramList;
		}
		return isValidDriver(osdValidation, driverList);
	}

	/**
	 * Returns a copy of driverIdList without the IDs already selected as PE drivers for the given
	 * media. Both inputs are copied into new ArrayLists, so the caller's lists are left unchanged.
	 * Example: drivers ["10","11"] and media whose SelectedPEDrivers include 10 give ["11"].
	 */
	public static List exculingExistingMediaDriverID(List mediaIDs, List driverIdList) throws Exception {
		DataObject mediaDriversDO = null;
		ArrayList<Long> mediaDrivers = new ArrayList<Long>();
		ArrayList<String> driverToValidate = (ArrayList<String>) driverIdList.stream()
				.collect(Collectors.toCollection(ArrayList::new));
		ArrayList<String> mediaList = (ArrayList<String>) mediaIDs.stream()
				.collect(Collectors.toCollection(ArrayList::new));
		if (mediaList != null) {
			Criteria mediaIDCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"),
					mediaList.toArray(), QueryConstants.IN);
			// OSDPEMediaUtil loads the drivers selected for the media. When nothing is found,
			// mediaDrivers stays empty and the driver list comes back as it was copied.
			mediaDriversDO = OSDPEMediaUtil.getInstance().getMediaDriversDO(mediaIDCriteria);
			if (mediaDriversDO != null && !mediaDriversDO.isEmpty()) {
				mediaDrivers = (ArrayList<Long>) DBUtil.getColumnValuesAsList(
						mediaDriversDO.getRows("SelectedPEDrivers"), "PE_MEDIA_DRIVER_ID");
			}
		}
		// Each media driver ID is compared as its decimal string, so only list elements that are
		// that exact string are removed. remove takes out one occurrence at a time, so a repeated
		// ID in the request still appears once in the result.
		for (Long mediaDriver : mediaDrivers) {
			if (driverToValidate.contains(String.valueOf(mediaDriver))) {
				driverToValidate.remove(String.valueOf(mediaDriver));
			}
		}
		return driverToValidate;
	}

	/**
	 * Same count check on OSDDeploymentTaskInfo. Tasks whose COMMITTED value equals TASK_DELETED
	 * are excluded, so a deleted task counts as missing.
	 */
	public static boolean isValidTaskID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria activeTaskCriteria = new Criteria(Column.getColumn("OSDDeploymentTaskInfo", "COMMITTED"),
					Integer.valueOf(DeploymentTaskServiceConstants.TASK_DELETED), QueryConstants.NOT_EQUAL);
			activeTaskCriteria = activeTaskCriteria.and(new Criteria(
					Column.getColumn("OSDDeploymentTaskInfo", "DEPLOYMENT_TASK_ID"), paramList.toArray(), QueryConstants.IN));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("OSDDeploymentTaskInfo", activeTaskCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("OSDDeploymentTaskInfo", activeTaskCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("OSDDeploymentTaskInfo"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Checks TARGET_MACHINE_ID values in OSDTaskTargetMachines. The inner join on MACHINE_ID means
	 * a target is counted only when its machine has a DeployedMachines row.
	 */
	public static boolean isValidTargetID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("OSDTaskTargetMachines"));
			selectQuery.addJoin(new Join("OSDTaskTargetMachines", "DeployedMachines", new String[] { "MACHINE_ID" },
					new String[] { "MACHINE_ID" }, Join.INNER_JOIN));
			selectQuery.setCriteria(new Criteria(Column.getColumn("OSDTaskTargetMachines", "TARGET_MACHINE_ID"),
					paramList.toArray(), QueryConstants.IN));
			selectQuery.addSelectColumn(Column.getColumn("OSDTaskTargetMachines", "TARGET_MACHINE_ID"));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get(selectQuery);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get(selectQuery);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("OSDTaskTargetMachines"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check on DeploymentDetails, combined with DeploymentUtil's active-deployment
	 * criteria.
	 */
	public static boolean isValidDeploymentID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria activeDeployment = DeploymentUtil.getInstance().getActiveDeploymentCriteria();
			activeDeployment = activeDeployment
					.and(new Criteria(Column.getColumn("DeploymentDetails", "DEPLOYMENT_ID"), paramList.toArray(), QueryConstants.IN));
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("DeploymentDetails", activeDeployment);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("DeploymentDetails", activeDeployment);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("DeploymentDetails"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check against SDTaskDetails by SD_TASK_ID.
	 */
	public static boolean isValidSDTaskID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria SDTaskIDCriteria = new Criteria(Column.getColumn("SDTaskDetails", "SD_TASK_ID"),
					paramList.toArray(), QueryConstants.IN);
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("SDTaskDetails", SDTaskIDCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("SDTaskDetails", SDTaskIDCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("SDTaskDetails"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check against DeployedMachines by MACHINE_ID.
	 */
	public static boolean isValidMachineID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria MachineIDCriteria = new Criteria(Column.getColumn("DeployedMachines", "MACHINE_ID"),
					paramList.toArray(), QueryConstants.IN);
			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("DeployedMachines", MachineIDCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("DeployedMachines", MachineIDCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("DeployedMachines"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check against LicenseModificationReasons by REASON_ID.
	 */
	public static boolean isValidReasonID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria ReasonIDCriteria = new Criteria(
					Column.getColumn("LicenseModificationReasons", "REASON_ID"), paramList.toArray(), QueryConstants.IN);

			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("LicenseModificationReasons", ReasonIDCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("LicenseModificationReasons", ReasonIDCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("LicenseModificationReasons"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Same count check against CustomerInfo by CUSTOMER_ID. It follows the same checkCustomerRel
	 * branching as the other table checks.
	 */
	public static boolean isValidCustomerID(OSDValidation osdValidation, List paramList) throws Exception {
		if (!paramList.isEmpty()) {
			DataObject dataObject = null;
			Criteria CustomerIDCriteria = new Criteria(Column.getColumn("CustomerInfo", "CUSTOMER_ID"),
					paramList.toArray(), QueryConstants.IN);

			if (osdValidation.checkCustomerRel()) {
				dataObject = SyMUtil.getPersistence().get("CustomerInfo", CustomerIDCriteria);
			} else {
				CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_TRUE);
				try {
					dataObject = SyMUtil.getPersistence().get("CustomerInfo", CustomerIDCriteria);
				} finally {
					CustomerInfoThreadLocal.setSkipCustomerFilter(BOOLEAN_FALSE);
				}
			}
			return (!dataObject.isEmpty() && paramList.size() == dataObject.size("CustomerInfo"));
		}
		return Boolean.TRUE;
	}

	/**
	 * Picks the check for resourceType. When the check fails, it logs at SEVERE, sets an error
	 * response on the request with abortWith, and then throws APIException with the same code, so
	 * the caller gets both the aborted response and the exception. dependences is read only for
	 * "drivers". Several types share one error code: the three repository types use OSDREPO0002,
	 * and the two domain types use OSDCOMMON0002.
	 */
	public static void validatePathQueryPayload(ContainerRequestContext containerRequestContext,
			OSDValidation osdValidation, String resourceType, List paramList, Map dependences) throws Exception {

		switch (resourceType) {
		case "osdResource":
			boolean isValidOSDResource = isValidOSDResource(osdValidation, paramList);
			if (!isValidOSDResource) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Resource not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDRESOURCE0001"));
				// The throw comes after abortWith, so the response is already set on the request
				// when the exception reaches the caller.
				throw new APIException("OSDRESOURCE0001");
			}
			break;
		case "osdRemoteOffice":
			boolean isValidRemoteOffice = isValidRemoteOffice(osdValidation, paramList);
			if (!isValidRemoteOffice) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : RemoteOffice not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDCOMMON0015"));
				throw new APIException("OSDCOMMON0015");
			}
			break;
		case "shareRepository":
			boolean isValidRepository = isValidRepository(osdValidation, paramList);
			if (!isValidRepository) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Repository not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDREPO0002"));
				throw new APIException("OSDREPO0002");
			}
			break;
		case "imageRepository":
			boolean isValidImageRepository = isValidImageRepository(osdValidation, paramList);
			if (!isValidImageRepository) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Image Repository not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDREPO0002"));
				throw new APIException("OSDREPO0002");
			}
			break;
		// The two driver repository types fall through to the same check, which accepts any type
		// in DRIVER_REPOSITORY_TYPES.
		case "manualDriverRepository":
		case "automaticDriverRepository":
			boolean isValidDriverRepository = isValidDriverRepository(osdValidation, paramList);
			if (!isValidDriverRepository) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Driver Repository not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDREPO0002"));
				throw new APIException("OSDREPO0002");
			}
			break;
		case "domainName":
			boolean isValidDomainName = isValidDomainName(osdValidation, paramList);
			if (!isValidDomainName) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Domain not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDCOMMON0002"));
				throw new APIException("OSDCOMMON0002");
			}
			break;
		case "domainId":
			boolean isValidDomainId = isValidDomainId(osdValidation, paramList);
			if (!isValidDomainId) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Domain not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDCOMMON0002"));
				throw new APIException("OSDCOMMON0002");
			}
			break;
		case "image":
			boolean isValidImage = isValidImage(osdValidation, paramList);
			if (!isValidImage) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Image not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDIMAGE0001"));
				throw new APIException("OSDIMAGE0001");
			}
			break;
		case "replication":
			boolean isValidReplication = isValidReplication(osdValidation, paramList);
			if (!isValidReplication) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Replication not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDIMAGE0011"));
				throw new APIException("OSDIMAGE0011");
			}
			break;
		case "USMT":
			boolean isValidUSMT = isValidUSMT(osdValidation, paramList);
			if (!isValidUSMT) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : USMT not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDUSMT0001"));
				throw new APIException("OSDUSMT0001");
			}
			break;

		case "media":
			boolean isValidMedia = isValidMedia(osdValidation, paramList);
			if (!isValidMedia) {
				osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Media not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDMEDIA0010"));
				throw new APIException("OSDMEDIA0010");
			}
			break;
		case "drivers":
			// The only case that passes the dependency map, so IDs already on the referenced media
			// skip the driver lookup.
			boolean isValidDriver = isValidDriverWithDependencies(osdValidation, paramList, dependences);
			if (!isValidDriver) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Driver not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDDRIVER0007"));
				throw new APIException("OSDDRIVER0007");
			}
			break;
		case "driverVendorFileId":
			boolean isValidVendorDriver = isValidVendorDriver(osdValidation, paramList);
			if (!isValidVendorDriver) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Vendor Driver not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDDRIVER0001"));
				throw new APIException("OSDDRIVER0001");
			}
			break;
		case "deviceID":
			boolean isValidDeviceID = isValidDevice(osdValidation, paramList);
			if (!isValidDeviceID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Deployed Driver not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDDEPLOYMENT0001"));
				throw new APIException("OSDDEPLOYMENT0001");
			}
			break;
		case "driverMigrationID":
			boolean isValidDriverMigrationID = isValidDriverMigrationID(osdValidation, paramList);
			if (!isValidDriverMigrationID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Invalid Driver Migration ID");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDDRIVER0006"));
				throw new APIException("OSDDRIVER0006");
			}
			break;
		case "computerSettingsID":
			boolean isValidComputerSettingsID = isValidComputerSettingsID(osdValidation, paramList);
			if (!isValidComputerSettingsID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : computerSettingsID not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDCOMPSETTINGS0001"));
				throw new APIException("OSDCOMPSETTINGS0001");
			}
			break;
		case "userID":
			boolean isValidUserID = isValidUserID(osdValidation, paramList);
			if (!isValidUserID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : userID not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDUSER0015"));
				throw new APIException("OSDUSER0015");
			}
			break;
		case "templateID":
			boolean isValidTemplateID = isValidTemplateID(osdValidation, paramList);
			if (!isValidTemplateID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : templateID not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDTEMPLATE0002"));
				throw new APIException("OSDTEMPLATE0002");
			}
			break;
		case "applicationsID":
			boolean isValidApplicationID = isValidApplicationID(osdValidation, paramList);
			if (!isValidApplicationID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : applicationID not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDAPPLICATIONS0001"));
				throw new APIException("OSDAPPLICATIONS0001");
			}
			break;
		case "task":
			boolean isValidTaskID = isValidTaskID(osdValidation, paramList);
			if (!isValidTaskID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : TaskId not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDTASK0001"));
				throw new APIException("OSDTASK0001");
			}
			break;
		case "targetID":
			boolean isValidTargetID = isValidTargetID(osdValidation, paramList);
			if (!isValidTargetID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Task TargetID not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDTASK0022"));
				throw new APIException("OSDTASK0022");
			}
			break;
		case "deploymentID":
			boolean isValidDeploymentID = isValidDeploymentID(osdValidation, paramList);
			if (!isValidDeploymentID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : DeploymentID not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDDEPLOYMENT0002"));
				throw new APIException("OSDDEPLOYMENT0002");
			}
			break;
		case "sdTaskID":
			boolean isValidSDTaskID = isValidSDTaskID(osdValidation, paramList);
			if (!isValidSDTaskID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : SDTaskID not valid for the customer.");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDSDTASK0003"));
				throw new APIException("OSDSDTASK0003");
			}
			break;
		case "machineID":
			boolean isValidMachineID = isValidMachineID(osdValidation, paramList);
			if (!isValidMachineID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Invalid Machine ID");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDLICENSE0012"));
				throw new APIException("OSDLICENSE0012");
			}
			break;
		case "reasonID":
			boolean isValidReasonID = isValidReasonID(osdValidation, paramList);
			if (!isValidReasonID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Invalid Reason ID");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDLICENSE0013"));
				throw new APIException("OSDLICENSE0013");
			}
			break;
		case "customerID":
			boolean isValidCustomerID = isValidCustomerID(osdValidation, paramList);
			if (!isValidCustomerID) {
				osdLogger.log(Level.SEVERE,
						"OSDCommonAuthorization Filter : Invalid Customer ID");
				containerRequestContext.abortWith(APIResponse.errorResponse("OSDLICENSE0014"));
				throw new APIException("OSDLICENSE0014");
			}
			break;
		// An unknown resource type throws OSDCOMMON0036 without calling abortWith, unlike a failed
		// check.
		default:
			osdLogger.log(Level.SEVERE, "OSDCommonAuthorization Filter : Resource Type not matched");
			throw new APIException("OSDCOMMON0036");
		}
	}

	/**
	 * True when the URL exactly equals an entry in COMMON_CONTROLLER_EXCLUDE_API, or when it fully
	 * matches any pattern in COMMON_CONTROLLER_EXCLUDE_REGEX. String.matches needs the whole URL
	 * to match, not just part of it.
	 */
	public static boolean isExcludedOSDAPI(String requestUrl) {
		return Arrays.asList(OSDFilterConstants.COMMON_CONTROLLER_EXCLUDE_API).contains(requestUrl)
				|| Arrays.stream(OSDFilterConstants.COMMON_CONTROLLER_EXCLUDE_REGEX)
						.anyMatch(regex -> requestUrl.matches(regex));
	}

	/**
	 * Exact-match lookup in NO_CX_EXCLUDE_API only. This list has no regex patterns, unlike
	 * isExcludedOSDAPI.
	 */
	public static boolean isExcludedOSDNoCXAPI(String requestUrl) {
		return Arrays.asList(OSDFilterConstants.NO_CX_EXCLUDE_API).contains(requestUrl);
	}

}
