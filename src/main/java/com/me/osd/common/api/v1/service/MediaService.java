/*
 * Takes boot media from request to file. A request is checked and saved, and the WinPE kit builds
 * the media at once from the server's tools, the selected drivers and vendor packs, and the
 * keyboard layout. The media is then linked to remote offices, and a PXE media is replicated there
 * through each office's distribution server. The caller picks a four-entry status array for
 * creation, update or modification: index 0 before the build, 1 while building, 2 when built and 3
 * when the build failed. In SelectedPEDrivers, status 2 marks a driver for removal, which a
 * successful build then deletes.
 */
package com.me.osd.common.api.v1.service;

import static com.me.osd.common.api.v1.service.MediaServiceConstants.*;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.i18n.I18N;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.DBUtil;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.ems.framework.uac.api.v1.model.User;
import com.me.osd.common.core.MediaUtil;
import com.me.osd.deployment.core.DeploymentUtil;
import com.me.osd.server.constants.OSDConstants;
import com.me.osd.server.factory.OSDApiFactoryProvider;
import com.me.osd.server.util.OSDConfSanitizer;
import com.me.osd.server.util.OSDPEMediaUtil;
import com.me.osd.server.util.OSDUtil;
import com.me.osd.server.util.OSDZipUtil;
import com.me.osd.stub.DistributionServerStandIn;
import com.me.osd.stub.DownloadStandIn;
import com.me.osd.stub.WinPeKitStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service behind the media endpoints: boot media (1 PXE, 2 USB, 3 ISO) built by the WinPE kit from
 * the WinPE tools of the server, with drivers and a keyboard layout, published and replicated to
 * remote offices, zipped and downloaded. APIException reaches the caller as its error response,
 * any other failure as a bare WebApplicationException.
 */
public class MediaService {

	Logger osdLogger = Logger.getLogger("OSDLogger");
	/**
	 * Provides the default-name counter and the value trimming used by getDefaultMediaName and
	 * createMedia.
	 */
	OSDCommonService commonService = new OSDCommonService();

	/**
	 * Branch office id that stands for this server; office() puts it in place of a null office
	 * argument.
	 */
	private static final Long LOCAL = OSDConstants.LOCAL_OFFICE;
	/** Tables naming a media that keep a deleted media's row (marked -3) rather than letting it go. */
	private static final String[] MEDIA_USERS = { "SDTaskDetails", "TaskToPEMediaRel", "ToolDownloadToMediaMapping", "SDMediaDownloadDetails" };
	/**
	 * deleteMedia deletes the rows of these tables outright for every media in a batch, whether
	 * the media row is kept or removed.
	 */
	private static final String[] MEDIA_PARTS = { "SelectedPEDrivers", "PXEPEMedia", "PEMediaToKeyboardLayoutRel", "PeMediaToBranchOfficeRel", "PEMediaErrorCode", "MediaReplicationDetails", "MediaZipFileDetails" };

	public Map mediaCreatedStatus(String mediaType) {
		try {
			// True when at least one created media exists, restricted to the type when
			// getMediaTypeCriteria returns a filter. A null type filter counts media of every
			// type.
			Criteria criteria = MediaUtil.getInstance().getMediaCreatedCriteria();
			Criteria typeCriteria = MediaUtil.getInstance().getMediaTypeCriteria(mediaType);
			Map statusMap = new HashMap();
			statusMap.put("isMediaCreated", !MediaUtil.getInstance().getMediaDO(typeCriteria == null ? criteria : criteria.and(typeCriteria)).isEmpty());
			return statusMap;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting media created status", ex);
			throw new WebApplicationException();
		}
	}

	public Map mediaStatus(long mediaId) {
		try {
			// Works for any media, created or not; an unknown id gives OSDMEDIA0010 from mediaRow.
			Row media = mediaRow(mediaId);
			Map statusMap = new HashMap();
			statusMap.put("mediaStatus", media.get("MEDIA_STATUS"));
			statusMap.put("mediaRemarks", media.get("REMARKS"));
			statusMap.put("isMediaCreated", isCreated(media));
			return statusMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting media status", ex);
			throw new WebApplicationException();
		}
	}

	public Map getDefaultMediaName(int mediaType) {
		try {
			// Type 1 reads MEDIA_TYPE_NAMES[0], type 2 reads index 1, and so on; a type outside
			// MEDIA_TYPE_FILTERS is refused before the array is indexed.
			String typeName = MEDIA_TYPE_NAMES[validateMediaType(mediaType) - 1];
			Map nameMap = new HashMap();
			// For a type name X the base name is "X-Media" and the counter key is
			// "x-media-suffix", so each type numbers its default names on its own counter.
			nameMap.put("defaultMediaName", commonService.getNextDefaultName(typeName + "-Media", typeName.toLowerCase() + "-media-suffix"));
			return nameMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting default media name", ex);
			throw new WebApplicationException();
		}
	}

	public Map getLatestMediaVersionDetails() {
		Map versionMap = new HashMap();
		// The configured media version; getMediaDetails compares each media's MEDIA_VERSION
		// against it.
		versionMap.put("latestMediaVersion", OSDApiFactoryProvider.getOSDUtilAPI().getMediaVersionConfProperty());
		return versionMap;
	}

	public List getMediaCreatedList(String mediaType) {
		try {
			Criteria criteria = MediaUtil.getInstance().getMediaCreatedCriteria();
			Criteria typeCriteria = MediaUtil.getInstance().getMediaTypeCriteria(mediaType);
			DataObject mediaDO = MediaUtil.getInstance().getMediaDO(typeCriteria == null ? criteria : criteria.and(typeCriteria));
			// Created media are listed by name, ascending.
			mediaDO.sortRows("PEMediaDetails", new SortColumn[] { new SortColumn("PEMediaDetails", "PE_MEDIA_NAME", true) });
			List mediaList = new ArrayList();
			mediaDO.getRows("PEMediaDetails").forEachRemaining(media -> mediaList.add(mediaMap(media)));
			return mediaList;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting created media list", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * With isDriverCacheNeeded the library drivers also come with their INF file and folder as the
	 * server's driver repository holds them ("driverCache").
	 */
	public Map getMediaDetails(Long mediaId, boolean isDriverCacheNeeded) {
		try {
			Row media = mediaRow(mediaId);
			Map details = mediaMap(media);
			details.put("mediaRemarks", media.get("REMARKS"));
			details.put("mediaSize", media.get("MEDIA_FILE_SIZE") == null ? "--" : OSDUtil.getInstance().getSizeString((Long) media.get("MEDIA_FILE_SIZE"), false));
			details.put("createdBy", media.get("CREATED_BY"));
			details.put("createdTime", media.get("CREATED_TIME"));
			details.put("updatedTime", media.get("UPDATED_TIME"));
			// Compared with equals, so the stored MEDIA_VERSION must equal the configured value,
			// type included, for the media to count as latest.
			details.put("isLatestMediaVersion", getLatestMediaVersionDetails().get("latestMediaVersion").equals(media.get("MEDIA_VERSION")));
			// Library drivers (type 1) and vendor packs (type 2), without those marked for
			// removal.
			details.put("driverIds", mediaDrivers(mediaId, 1));
			details.put("vendorDriverIds", mediaDrivers(mediaId, 2));
			// Remote offices only; a link to LOCAL created by publishing is not listed.
			details.put("remoteOfficeIds", mediaOffices(mediaId));
			DataObject layoutDO = MediaUtil.getInstance().getPEMediaToLocaleRelDO(new Criteria(Column.getColumn("PEMediaToKeyboardLayoutRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
			// The layout keys are present only when a layout is linked.
			if (!layoutDO.isEmpty()) {
				details.put("keyboardLayoutId", layoutDO.getFirstValue("OSDKeyboardLayout", "OSD_KEYBOARD_LAYOUT_ID"));
				details.put("keyboardLayoutName", layoutDO.getFirstValue("OSDKeyboardLayout", "KEYBOARD_LAYOUT_NAME"));
			}
			// Hosting applies only to PXE media (type 1) and is read from the media's PXEPEMedia
			// row.
			if ((Long) media.get("PE_MEDIA_TYPE") == 1L) {
				details.put("isHosted", DBUtil.getDataObjectFromDB("PXEPEMedia", "PE_MEDIA_ID", mediaId).getFirstValue("PXEPEMedia", "IS_HOSTED"));
			}
			if (isDriverCacheNeeded) {
				List driverCache = new ArrayList();
				// Only drivers found in the server's repository appear here; a selected driver
				// that is missing there has no entry.
				driverFiles(mediaId).forEach((driverId, driverFile) -> {
					Map driverMap = new HashMap();
					driverMap.put("driverId", driverId);
					driverMap.put("driverFile", driverFile);
					driverCache.add(driverMap);
				});
				details.put("driverCache", driverCache);
			}
			return details;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting media details", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * Creates a media from mediaName, mediaType, architecture and winPeVersion, with optional
	 * driverIds, vendorDriverIds, keyboardLayoutId and remoteOfficeId. With oldMediaID the named
	 * media is built again instead, to the latest media version.
	 */
	public Map createMedia(Map mediaMap, User user, Long customerID, Boolean excludeDisallowedDrivers) {
		try {
			if (mediaMap == null || mediaMap.isEmpty()) {
				throw APIException.noDataAvailable();
			}
			// When oldMediaID is present the named media is built again. The required-field, name
			// and architecture checks below are skipped, and the stored name, type and version are
			// kept.
			boolean isUpdate = mediaMap.get("oldMediaID") != null;
			Row media;
			if (isUpdate) {
				media = mediaRow(Long.valueOf(mediaMap.get("oldMediaID").toString()));
			} else {
				for (String key : new String[] { "mediaName", "mediaType", "architecture", "winPeVersion" }) {
					if (mediaMap.get(key) == null || mediaMap.get(key).toString().trim().isEmpty()) {
						throw new APIException("GENERIC0003", null, new String[] { key });
					}
				}
				commonService.trimValues(mediaMap, new String[] { "mediaName" });
				// A name-check result of 1 or 2 is refused with its own code; any other result
				// lets the name through.
				switch (MediaUtil.getInstance().validatePEMediaName(mediaMap.get("mediaName").toString())) {
				case 1:
					throw new APIException("OSDMEDIA0001");
				case 2:
					throw new APIException("OSDMEDIA0002");
				}
				// The architecture must be one of MEDIA_ARCHITECTURE_TYPE_FILTERS, otherwise
				// OSDMEDIA0004; a non-numeric value ends in the bare error.
				int architecture = Integer.parseInt(mediaMap.get("architecture").toString());
				if (IntStream.of(MEDIA_ARCHITECTURE_TYPE_FILTERS).noneMatch(known -> known == architecture)) {
					throw new APIException("OSDMEDIA0004");
				}
				media = new Row("PEMediaDetails");
				media.set("PE_MEDIA_NAME", mediaMap.get("mediaName"));
				// Stored as a long because the rest of the class reads PE_MEDIA_TYPE as a Long and
				// compares it with 1L.
				media.set("PE_MEDIA_TYPE", (long) validateMediaType(Integer.parseInt(mediaMap.get("mediaType").toString())));
				media.set("ARCHITECTURE", architecture);
				media.set("WINPE_VERSION", mediaMap.get("winPeVersion"));
				media.set("CUSTOMER_ID", customerID);
				media.set("CREATED_BY", user.getName());
				media.set("CREATED_TIME", System.currentTimeMillis());
				media.set("UPDATED_TIME", System.currentTimeMillis());
				// A new media starts at the first creation status until saveAndBuild moves it on.
				media.set("MEDIA_STATUS", MEDIA_CREATION_STATUSES[0]);
				media.set("REMARKS", I18N.getMsg("osd.media.common.YET_TO_CREATE_MEDIA"));
			}
			// The constant array itself must be passed, because saveAndBuild recognises creation
			// by reference and inserts the row only for MEDIA_CREATION_STATUSES. A null exclude
			// flag counts as false.
			saveAndBuild(media, mediaMap, isUpdate ? MEDIA_UPDATE_STATUSES : MEDIA_CREATION_STATUSES, Boolean.TRUE.equals(excludeDisallowedDrivers));
			// The event is logged under 10085 for a rebuild and 10080 for a creation.
			OSDUtil.getInstance().addEvent(isUpdate ? 10085 : 10080, user, isUpdate ? "osd.media.UPDATE_MEDIA_EVENT" : "osd.media.CREATE_MEDIA_EVENT", media.get("PE_MEDIA_NAME"));
			Map responseMap = new HashMap();
			responseMap.put("mediaCreatedStatus", true);
			// The id is read after saveAndBuild has stored the row.
			responseMap.put("mediaId", media.get("PE_MEDIA_ID"));
			return responseMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while creating media", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * Changes the drivers, keyboard layout or remote offices of mediaId and builds it again.
	 */
	public Map modifyMedia(Map mediaMap, boolean excludeDisallowedDrivers) {
		try {
			if (mediaMap == null || mediaMap.isEmpty()) {
				throw APIException.noDataAvailable();
			}
			if (mediaMap.get("mediaId") == null || mediaMap.get("mediaId").toString().trim().isEmpty()) {
				throw new APIException("GENERIC0003", null, new String[] { "mediaId" });
			}
			Row media = mediaRow(Long.valueOf(mediaMap.get("mediaId").toString()));
			// Modification never inserts a row, and saveAndBuild refuses it with OSDMEDIA0009
			// while the media is being built.
			saveAndBuild(media, mediaMap, MEDIA_MODIFICATION_STATUSES, excludeDisallowedDrivers);
			OSDUtil.getInstance().addEvent(10081, null, "osd.media.MODIFY_MEDIA_EVENT", media.get("PE_MEDIA_NAME"));
			Map responseMap = new HashMap();
			responseMap.put("mediaModifiedStatus", true);
			return responseMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while modifying media", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * Every check runs before anything is written. Library drivers must be in the server's driver
	 * repository: with excludeDisallowed the others are left out, else they are refused.
	 */
	private void saveAndBuild(Row media, Map mediaMap, int[] statuses, boolean excludeDisallowed) throws Exception {
		Long mediaId = (Long) media.get("PE_MEDIA_ID");
		// Reference comparison: only the MEDIA_CREATION_STATUSES array itself marks a new media,
		// so a copy of it would count as an existing one.
		boolean isNew = statuses == MEDIA_CREATION_STATUSES;
		boolean isPXE = (Long) media.get("PE_MEDIA_TYPE") == 1L;
		// An existing media is refused with OSDMEDIA0009 while it is still in progress.
		if (!isNew && !MediaUtil.getInstance().getMediaDO(MediaUtil.getInstance().getMediaInProgressCriteria().and(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)).isEmpty()) {
			throw new APIException("OSDMEDIA0009");
		}
		// The build uses the server's tool folder for the media's WinPE version, so the request is
		// refused with OSDMEDIA0005 when those tools are not installed.
		String toolPath = installedToolPath(Integer.parseInt(media.get("WINPE_VERSION").toString()));
		Long layoutId = mediaMap.get("keyboardLayoutId") == null ? null : Long.valueOf(mediaMap.get("keyboardLayoutId").toString());
		// A given layout must exist in OSDKeyboardLayout, otherwise OSDMEDIA0007.
		if (layoutId != null && MediaUtil.getInstance().getKeyboardLayoutDO(new Criteria(Column.getColumn("OSDKeyboardLayout", "OSD_KEYBOARD_LAYOUT_ID"), layoutId, QueryConstants.EQUAL)).isEmpty()) {
			throw new APIException("OSDMEDIA0007");
		}
		// An absent key gives null, which leaves the selection unchanged. A key holding null or an
		// empty list gives an empty list, which later marks every selected library driver for
		// removal.
		List<Long> driverIds = mediaMap.containsKey("driverIds")
				? Stream.ofNullable((List<Object>) mediaMap.get("driverIds")).flatMap(List::stream).map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()) : null;
		if (driverIds != null && !driverIds.isEmpty()) {
			// The ids are looked up in this server's repository. For example, ids [4, 9] with only
			// 4 available fail with OSDMEDIA0008; with excludeDisallowed the request goes on with
			// [4].
			List available = DBUtil.getColumnValuesAsList(MediaUtil.getInstance().getDriversDetailsDO(new ArrayList(driverIds), LOCAL).getRows("DriverLibraryDetails"), "DRIVER_DETAILS_ID");
			if (!available.containsAll(driverIds) && !excludeDisallowed) {
				throw new APIException("OSDMEDIA0008");
			}
			driverIds.retainAll(available);
		}
		// remoteOfficeIds takes precedence over the single remoteOfficeId, which is wrapped in a
		// list; when neither is given the result is null.
		Object officeIds = mediaMap.containsKey("remoteOfficeIds") ? mediaMap.get("remoteOfficeIds")
				: mediaMap.get("remoteOfficeId") != null ? Arrays.asList(mediaMap.get("remoteOfficeId")) : null;
		// When no offices are given, a PXE media keeps its current remote offices and is
		// replicated to them again after the build. Other types get an empty list that is never
		// applied.
		List<Long> offices = officeIds != null ? ((List<Object>) officeIds).stream().map(id -> Long.valueOf(id.toString())).collect(Collectors.toList())
				: isPXE ? mediaOffices(mediaId) : new ArrayList<>();
		// Only PXE media need a distribution server at each office; the first office without one
		// stops the request with OSDMEDIA0014 before anything is written.
		for (Long officeId : isPXE ? offices : new ArrayList<Long>()) {
			requireDistributionServer(officeId);
		}
		if (isNew) {
			DataObject mediaDO = new WritableDataObject();
			mediaDO.addRow(media);
			// A PXE media gets its PXEPEMedia row, marked not hosted, in the same add as the media
			// row.
			if (isPXE) {
				Row pxe = new Row("PXEPEMedia");
				pxe.set("PE_MEDIA_ID", mediaId);
				pxe.set("IS_HOSTED", false);
				mediaDO.addRow(pxe);
			}
			SyMUtil.getPersistence().add(mediaDO);
		} else {
			// An existing media moves to the first status of the array it was given.
			MediaUtil.getInstance().updatePeMediaStatus(mediaId, statuses[0], null);
		}
		// Selections are written after the media row exists; a null list leaves that driver type
		// untouched.
		setDrivers(mediaId, 1, driverIds);
		setDrivers(mediaId, 2, mediaMap.containsKey("vendorDriverIds")
				? Stream.ofNullable((List<Object>) mediaMap.get("vendorDriverIds")).flatMap(List::stream).map(id -> Long.valueOf(id.toString())).collect(Collectors.toList()) : null);
		if (layoutId != null) {
			// Any existing layout link is replaced, so a media has at most one; without
			// keyboardLayoutId the current link stays.
			SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("PEMediaToKeyboardLayoutRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
			Row layout = new Row("PEMediaToKeyboardLayoutRel");
			layout.set("PE_MEDIA_ID", mediaId);
			layout.set("OSD_KEYBOARD_LAYOUT_ID", layoutId);
			DataObject layoutDO = new WritableDataObject();
			layoutDO.addRow(layout);
			SyMUtil.getPersistence().add(layoutDO);
		}
		// The build runs synchronously before offices are set, so replication starts only from a
		// finished build.
		boolean built = build(media, toolPath, statuses);
		// Offices are applied when the request gives them, and always for PXE media so that their
		// links and replications follow the build.
		if (officeIds != null || isPXE) {
			setOffices(media, offices, built);
		}
	}

	/**
	 * Hands the media to the WinPE kit; the status goes to in progress, then to done or failed.
	 * Drivers marked for removal leave the media once it is built.
	 */
	private boolean build(Row media, String toolPath, int[] statuses) throws Exception {
		Long mediaId = (Long) media.get("PE_MEDIA_ID");
		long mediaType = (Long) media.get("PE_MEDIA_TYPE");
		// Index 1 is the in-progress status.
		MediaUtil.getInstance().updatePeMediaStatus(mediaId, statuses[1], I18N.getMsg("osd.media.common.MEDIA_IN_PROGRESS"));
		String path = OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(media);
		boolean built = false;
		List<Long> vendorFileIds = null;
		try {
			// Library driver INF paths come first, then the FILE_PATH of each selected vendor
			// pack; entries marked for removal are already excluded by mediaDrivers.
			List<String> driverFiles = new ArrayList<>(driverFiles(mediaId).values());
			vendorFileIds = mediaDrivers(mediaId, 2);
			if (!vendorFileIds.isEmpty()) {
				driverFiles.addAll(DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get("DriverVendorFiles", new Criteria(Column.getColumn("DriverVendorFiles", "DRIVER_VENDOR_FILE_ID"),
						vendorFileIds.toArray(), QueryConstants.IN)).getRows("DriverVendorFiles"), "FILE_PATH"));
			}
			DataObject layoutDO = MediaUtil.getInstance().getPEMediaToLocaleRelDO(new Criteria(Column.getColumn("PEMediaToKeyboardLayoutRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL));
			// The whole parent folder of the media path is deleted, so files from an earlier build
			// do not remain in the new one.
			ApiFactoryProvider.getFileAccessAPI().deleteDirectory(new File(path).getParent());
			// An exception here or in the lookups above is logged and leaves built false, so the
			// media ends at the failed status and the error does not reach the caller.
			built = WinPeKitStandIn.INSTANCE.buildMedia(path, (int) mediaType, Integer.parseInt(media.get("ARCHITECTURE").toString()), toolPath, driverFiles,
					layoutDO.isEmpty() ? null : (String) layoutDO.getFirstValue("OSDKeyboardLayout", "KEYBOARD_LAYOUT_CODE"));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception while building media " + mediaId, ex);
		}
		if (built) {
			// Drivers marked for removal (STATUS 2) leave the selection only after a successful
			// build; after a failure they stay marked and stay out of the next build.
			SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)
					.and(Column.getColumn("SelectedPEDrivers", "STATUS"), 2, QueryConstants.EQUAL));
			// The remaining library and vendor selections are all set to status 0 in one call.
			ArrayList<Long> drivers = new ArrayList<>(mediaDrivers(mediaId, 1));
			drivers.addAll(vendorFileIds);
			if (!drivers.isEmpty()) {
				MediaUtil.getInstance().updateMediaDriverStatus(drivers, mediaId, 0);
			}
			// A built PXE media is zipped for this server straight away.
			if (mediaType == 1L) {
				zip(media, LOCAL);
			}
		}
		// Index 2 is written on success and index 3 on failure, each with its localized remark.
		MediaUtil.getInstance().updatePeMediaStatus(mediaId, built ? statuses[2] : statuses[3], I18N.getMsg(built ? "osd.media.common.MEDIA_BUILT" : "osd.media.common.MEDIA_BUILD_FAILED"));
		return built;
	}

	/**
	 * Library drivers of the media found in the server's driver repository, by id, with their
	 * INF file's path.
	 */
	private Map<Long, String> driverFiles(Long mediaId) throws Exception {
		Map<Long, String> driverFiles = new HashMap<>();
		List drivers = mediaDrivers(mediaId, 1);
		if (!drivers.isEmpty()) {
			DataObject driversDO = MediaUtil.getInstance().getDriversDetailsDO(new ArrayList(drivers), LOCAL);
			// One entry per HardwareTargetOSMapping row; a driver with several rows keeps the path
			// of the last row read.
			Iterator<Row> paths = driversDO.getRows("HardwareTargetOSMapping");
			while (paths.hasNext()) {
				Row path = paths.next();
				Long driverId = (Long) path.get("DRIVER_DETAILS_ID");
				// The path is storage location, library path and INF file name joined by the
				// platform separator; for example, S, L and x.inf give S/L/x.inf.
				driverFiles.put(driverId, driversDO.getRow("ShareRepository", path).get("STORAGE_LOCATION") + File.separator + driversDO.getRow("DriverLibraryPath", path).get("DRIVER_LIBRARY_PATH")
						+ File.separator + driversDO.getRow("DriverLibraryDetails", path).get("DRIVER_INF_FILE_NAME"));
			}
		}
		return driverFiles;
	}

	/**
	 * Sets the drivers of one type (1 library, 2 vendor pack) to the list: new ones wait to be
	 * added, dropped ones are marked for removal. A null list changes nothing.
	 */
	private void setDrivers(Long mediaId, int driverType, List<Long> driverIds) throws Exception {
		if (driverIds == null) {
			return;
		}
		DataObject driversDO = SyMUtil.getPersistence().get("SelectedPEDrivers", new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)
				.and(Column.getColumn("SelectedPEDrivers", "DRIVER_TYPE"), driverType, QueryConstants.EQUAL));
		// Working copy, so each existing row can use up one matching id.
		List<Long> added = new ArrayList<>(driverIds);
		Iterator<Row> rows = driversDO.getRows("SelectedPEDrivers");
		while (rows.hasNext()) {
			Row driver = rows.next();
			// An existing row whose id is not in the list is marked for removal (STATUS 2) instead
			// of being deleted, so build can tell which drivers to drop. Rows with a listed id are
			// left as they are.
			if (!added.remove(driver.get("PE_MEDIA_DRIVER_ID"))) {
				driver.set("STATUS", 2);
				driver.set("REMARKS", I18N.getMsg("osd.media.driver.DRIVER_MARKED_FOR_DELETION"));
				driversDO.updateRow(driver);
			}
		}
		// Ids not matched by an existing row become new rows at STATUS -1, awaiting the build. For
		// example, current [1, 2] with list [2, 3] marks 1 and adds 3.
		for (Long driverId : added) {
			Row driver = new Row("SelectedPEDrivers");
			driver.set("PE_MEDIA_ID", mediaId);
			driver.set("PE_MEDIA_DRIVER_ID", driverId);
			driver.set("DRIVER_TYPE", driverType);
			driver.set("STATUS", -1);
			driver.set("REMARKS", I18N.getMsg("osd.media.driver.YET_TO_ADD"));
			driversDO.addRow(driver);
		}
		// Marks and additions are persisted together in one update.
		SyMUtil.getPersistence().update(driversDO);
	}

	private List<Long> mediaDrivers(Long mediaId, int driverType) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("SelectedPEDrivers", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)
				.and(Column.getColumn("SelectedPEDrivers", "DRIVER_TYPE"), driverType, QueryConstants.EQUAL);
		// STATUS 2 rows are skipped, so drivers marked for removal never count as selected.
		return DBUtil.getColumnValuesAsList(SyMUtil.getPersistence().get("SelectedPEDrivers", criteria.and(Column.getColumn("SelectedPEDrivers", "STATUS"), 2, QueryConstants.NOT_EQUAL))
				.getRows("SelectedPEDrivers"), "PE_MEDIA_DRIVER_ID");
	}

	/** Remote offices the media is linked to, the local office left out. */
	private List<Long> mediaOffices(Long mediaId) throws Exception {
		List<Long> offices = DBUtil.getColumnValuesAsList(MediaUtil.getInstance().getPeToRORel(mediaId).getRows("PeMediaToBranchOfficeRel"), "BRANCH_OFFICE_ID");
		// LOCAL is a Long, so remove(Object) drops the first equal entry rather than treating it
		// as an index.
		offices.remove(LOCAL);
		return offices;
	}

	/**
	 * Links the media to exactly these remote offices. A PXE media, the only one an office serves,
	 * is replicated to each (when built) and its copy is deleted where it is unlinked.
	 */
	private void setOffices(Row media, List<Long> offices, boolean replicate) throws Exception {
		Long mediaId = (Long) media.get("PE_MEDIA_ID");
		boolean isPXE = (Long) media.get("PE_MEDIA_TYPE") == 1L;
		// The current remote links are read before any change, for the comparisons below.
		List<Long> current = mediaOffices(mediaId);
		// Links missing from the new list are deleted, and for a PXE media so is its replicated
		// copy at that office.
		for (Long officeId : current) {
			if (!offices.contains(officeId)) {
				SyMUtil.getPersistence().delete(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)
						.and(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), officeId, QueryConstants.EQUAL));
				if (isPXE) {
					OSDPEMediaUtil.getInstance().deleteReplicatedMediaFolder(mediaId, officeId);
				}
			}
		}
		for (Long officeId : offices) {
			if (isPXE) {
				// A PXE media's link is added or refreshed for every listed office, new or old;
				// replication runs only when the build succeeded.
				MediaUtil.getInstance().addOrUpdatePeMediaToRO(officeId, mediaId, true);
				if (replicate) {
					replicate(media, officeId);
				}
			} else if (!current.contains(officeId)) {
				Row link = new Row("PeMediaToBranchOfficeRel");
				link.set("PE_MEDIA_ID", mediaId);
				link.set("BRANCH_OFFICE_ID", officeId);
				DataObject linkDO = new WritableDataObject();
				linkDO.addRow(link);
				SyMUtil.getPersistence().add(linkDO);
			}
		}
	}

	/** Records the replication as handed over and hands the media folder to the office's distribution server. */
	private void replicate(Row media, Long officeId) throws Exception {
		Long mediaId = (Long) media.get("PE_MEDIA_ID");
		// There is one replication row per media and office: an existing row is reused and reset,
		// otherwise a new one is added.
		DataObject replicationDO = OSDPEMediaUtil.getInstance().getMediaReplicationDO(new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)
				.and(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), officeId, QueryConstants.EQUAL));
		Row replication = replicationDO.getFirstRow("MediaReplicationDetails");
		if (replication == null) {
			replication = new Row("MediaReplicationDetails");
			replicationDO.addRow(replication);
		}
		replication.set("PE_MEDIA_ID", mediaId);
		replication.set("BRANCH_OFFICE_ID", officeId);
		// The status is set to yet-to-start and persisted before the send, so the row exists
		// whatever the distribution server does with the message.
		replication.set("REPLICATION_STATUS", REPLICATION_YET_TO_START);
		replication.set("REMARKS", I18N.getMsg("osd.media.replication.YET_TO_START"));
		replication.set("UPDATED_TIME", System.currentTimeMillis());
		replicationDO.updateRow(replication);
		SyMUtil.getPersistence().update(replicationDO);
		// The message carries the media's temporary folder path.
		DistributionServerStandIn.INSTANCE.send(officeId, "replicateMedia", OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(media));
	}

	/**
	 * Publishes a created PXE media to remoteOfficeIds (replicated there) and, with
	 * publishToLocalOffice, hosts it on this server's PXE/TFTP server in place of any other.
	 */
	public Map publishMedia(long mediaId, Map mediaMap, Long customerID) {
		try {
			// Only a created media can be published; the next check also limits it to PXE (type
			// 1), otherwise OSDMEDIA0011.
			Row media = createdMediaRow(mediaId);
			if ((Long) media.get("PE_MEDIA_TYPE") != 1L) {
				throw new APIException("OSDMEDIA0011");
			}
			// A missing map or key gives an empty list; ids are parsed from any type.
			List<Long> offices = Stream.ofNullable(mediaMap == null ? null : (List<Object>) mediaMap.get("remoteOfficeIds")).flatMap(List::stream).map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
			boolean local = mediaMap != null && Boolean.TRUE.equals(mediaMap.get("publishToLocalOffice"));
			// At least one target is needed, either offices or the local flag, otherwise
			// GENERIC0003 naming remoteOfficeIds.
			if (offices.isEmpty() && !local) {
				throw new APIException("GENERIC0003", null, new String[] { "remoteOfficeIds" });
			}
			// Every office is checked before any change, so an office without a distribution
			// server stops the request before anything is published.
			for (Long officeId : offices) {
				requireDistributionServer(officeId);
			}
			boolean published = true;
			if (local) {
				// Local publishing links LOCAL, removes the default mark from the other PXE media,
				// then hosts this one. published reflects only this hosting step and stays true
				// when only offices are targeted.
				MediaUtil.getInstance().addOrUpdatePeMediaToRO(LOCAL, mediaId, true);
				MediaUtil.getInstance().unMarkAllPXEMediaDefault(mediaId);
				published = MediaUtil.getInstance().hostPXEMedia(mediaId);
			}
			for (Long officeId : offices) {
				MediaUtil.getInstance().addOrUpdatePeMediaToRO(officeId, mediaId, true);
				replicate(media, officeId);
			}
			OSDUtil.getInstance().addEvent(10083, null, "osd.media.PUBLISH_MEDIA_EVENT", media.get("PE_MEDIA_NAME"));
			Map responseMap = new HashMap();
			responseMap.put("mediaPublishStatus", published);
			return responseMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while publishing media", ex);
			throw new WebApplicationException();
		}
	}

	public Map getPublishedPxeMediaDetails(Long remoteOfficeId) {
		try {
			// Takes the first PXE media linked to the office; an office with none gets only
			// isPxeMediaPublished set to false.
			DataObject mediaDO = MediaUtil.getInstance().getRoPeMediaDO(new Criteria(Column.getColumn("PeMediaToBranchOfficeRel", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL)
					.and(Column.getColumn("PEMediaDetails", "PE_MEDIA_TYPE"), 1L, QueryConstants.EQUAL));
			if (mediaDO.isEmpty()) {
				Map details = new HashMap();
				details.put("isPxeMediaPublished", false);
				return details;
			}
			Map details = mediaMap(mediaDO.getFirstRow("PEMediaDetails"));
			details.put("isPxeMediaPublished", true);
			// The replication status of that media at this office.
			details.put("replicationStatus", OSDPEMediaUtil.getInstance().getMediaReplicationDO(new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), details.get("mediaId"), QueryConstants.EQUAL)
					.and(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL)).getFirstValue("MediaReplicationDetails", "REPLICATION_STATUS"));
			return details;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting published PXE media details", ex);
			throw new WebApplicationException();
		}
	}

	public List getMediaReplicationDetails(Long mediaId, Long remoteOfficeId) {
		try {
			Criteria criteria = new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL);
			// A null office lists the media's replications at every office.
			DataObject replicationDO = OSDPEMediaUtil.getInstance().getMediaReplicationDO(remoteOfficeId == null ? criteria
					: criteria.and(Column.getColumn("MediaReplicationDetails", "BRANCH_OFFICE_ID"), remoteOfficeId, QueryConstants.EQUAL));
			List replications = new ArrayList();
			Iterator<Row> rows = replicationDO.getRows("MediaReplicationDetails");
			while (rows.hasNext()) {
				Row row = rows.next();
				Map replication = new HashMap();
				replication.put("mediaReplicationId", row.get("MEDIA_REPLICATION_ID"));
				replication.put("remoteOfficeId", row.get("BRANCH_OFFICE_ID"));
				replication.put("replicationStatus", row.get("REPLICATION_STATUS"));
				replication.put("replicationRemarks", row.get("REMARKS"));
				replication.put("updatedTime", row.get("UPDATED_TIME"));
				replications.add(replication);
			}
			return replications;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting media replication details", ex);
			throw new WebApplicationException();
		}
	}

	public Map getMediaReplicationInProgressDetails(Long mediaId) {
		try {
			DataObject replicationDO = MediaUtil.getInstance().getMediaReplicationInProgress(mediaId);
			Map replicationMap = new HashMap();
			replicationMap.put("isMediaReplicationInProgress", !replicationDO.isEmpty());
			replicationMap.put("remoteOfficeIds", DBUtil.getColumnValuesAsList(replicationDO.getRows("MediaReplicationDetails"), "BRANCH_OFFICE_ID"));
			return replicationMap;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting media replication in progress details", ex);
			throw new WebApplicationException();
		}
	}

	/** Hands failed and stopped replications of the task's media to the distribution servers again. */
	public Map retryReplication(Long taskId) {
		try {
			// The media of the deployment task. With none, an empty DataObject is used, so nothing
			// is retried and the answer is false.
			List mediaIds = DBUtil.getColumnValuesAsList(DBUtil.getDataObjectFromDB("TaskToPEMediaRel", "DEPLOYMENT_TASK_ID", taskId).getRows("TaskToPEMediaRel"), "PE_MEDIA_ID");
			DataObject replicationDO = mediaIds.isEmpty() ? new WritableDataObject() : OSDPEMediaUtil.getInstance().getMediaReplicationDO(
					new Criteria(Column.getColumn("MediaReplicationDetails", "PE_MEDIA_ID"), mediaIds.toArray(), QueryConstants.IN)
							.and(Column.getColumn("MediaReplicationDetails", "REPLICATION_STATUS"), REPLICATION_RETRY_STATUSES, QueryConstants.IN));
			Iterator<Row> rows = replicationDO.getRows("MediaReplicationDetails");
			while (rows.hasNext()) {
				Row row = rows.next();
				// Each failed or stopped replication is handed over again, and replicate resets it
				// to yet-to-start. A media that is no longer found stops the loop with
				// OSDMEDIA0010.
				replicate(mediaRow((Long) row.get("PE_MEDIA_ID")), (Long) row.get("BRANCH_OFFICE_ID"));
			}
			Map responseMap = new HashMap();
			responseMap.put("mediaRetryReplication", !replicationDO.isEmpty());
			return responseMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while retrying media replication", ex);
			throw new WebApplicationException();
		}
	}

	public Map stopMediaReplication(Long mediaId) {
		try {
			DataObject replicationDO = MediaUtil.getInstance().getMediaReplicationInProgress(mediaId);
			Iterator<Row> rows = replicationDO.getRows("MediaReplicationDetails");
			while (rows.hasNext()) {
				Row row = rows.next();
				row.set("REPLICATION_STATUS", REPLICATION_STOPPED);
				row.set("REMARKS", I18N.getMsg("osd.media.replication.STOPPED"));
				row.set("UPDATED_TIME", System.currentTimeMillis());
				replicationDO.updateRow(row);
				// Each office gets its stop message inside the loop; the rows are persisted
				// together after it.
				DistributionServerStandIn.INSTANCE.send(row.get("BRANCH_OFFICE_ID"), "stopMediaReplication", mediaId);
			}
			SyMUtil.getPersistence().update(replicationDO);
			Map responseMap = new HashMap();
			// True when at least one replication was in progress.
			responseMap.put("stopMediaReplication", !replicationDO.isEmpty());
			return responseMap;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while stopping media replication", ex);
			throw new WebApplicationException();
		}
	}

	public Map deleteMedia(Long mediaId, User user) {
		try {
			return deleteMedia(Arrays.asList(mediaId), user);
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while deleting media", ex);
			throw new WebApplicationException();
		}
	}

	public Map deleteMultipleMedia(Map mediaMap, User user) {
		try {
			// mediaIds must be a non-empty list; a value of any other type is refused like a
			// missing key.
			if (mediaMap == null || !(mediaMap.get("mediaIds") instanceof List) || ((List) mediaMap.get("mediaIds")).isEmpty()) {
				throw new APIException("GENERIC0003", null, new String[] { "mediaIds" });
			}
			return deleteMedia((List) mediaMap.get("mediaIds"), user);
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while deleting multiple media", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * Unpublishes the media and deletes their files and parts. A media a task or tool still names
	 * keeps its row, marked deleted (-3); the others go. Media being built are refused.
	 */
	private Map deleteMedia(List mediaIdList, User user) throws Exception {
		// Ids are parsed from their string form, so a mix of numbers and numeric strings works.
		Object[] mediaIds = ((List<Object>) mediaIdList).stream().map(id -> Long.valueOf(id.toString())).toArray();
		Criteria mediaCriteria = new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"), mediaIds, QueryConstants.IN);
		// One media still in progress refuses the whole batch before anything is deleted.
		if (!MediaUtil.getInstance().getMediaDO(MediaUtil.getInstance().getMediaInProgressCriteria().and(mediaCriteria)).isEmpty()) {
			throw new APIException("OSDMEDIA0009");
		}
		// Loads each media with its rows in the MEDIA_USERS tables; these rows decide below which
		// media rows are kept.
		DataObject mediaDO = MediaUtil.getInstance().getMediaMappingsDetailsDO(mediaCriteria);
		// The names are taken before any change, for the event.
		List names = DBUtil.getColumnValuesAsList(mediaDO.getRows("PEMediaDetails"), "PE_MEDIA_NAME");
		// Changes go to a clone, so deleting rows does not disturb the iteration over mediaDO.
		DataObject deleteDO = (DataObject) mediaDO.clone();
		Iterator<Row> rows = mediaDO.getRows("PEMediaDetails");
		while (rows.hasNext()) {
			Row media = rows.next();
			Long mediaId = (Long) media.get("PE_MEDIA_ID");
			if ((Long) media.get("PE_MEDIA_TYPE") == 1L) {
				// A PXE media is unpublished and deleted before its folder goes.
				MediaUtil.getInstance().pxeMediaUnPublishAndDelete(mediaId);
			}
			ApiFactoryProvider.getFileAccessAPI().deleteDirectory(new File(OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(media)).getParent());
			boolean isUsed = false;
			for (String table : MEDIA_USERS) {
				// Short-circuit: once one table names the media, the remaining tables are not
				// looked up.
				isUsed = isUsed || mediaDO.getRow(table, media) != null;
			}
			if (isUsed) {
				// A used media stays as a row marked MEDIA_MARKED_FOR_DELETE, so the rows that
				// name it keep their target.
				media.set("MEDIA_STATUS", MEDIA_MARKED_FOR_DELETE);
				deleteDO.updateRow(media);
			} else {
				deleteDO.deleteRow(media);
			}
		}
		// The parts of every media in the batch are deleted by id before the media rows are
		// written.
		for (String table : MEDIA_PARTS) {
			SyMUtil.getPersistence().delete(new Criteria(Column.getColumn(table, "PE_MEDIA_ID"), mediaIds, QueryConstants.IN));
		}
		SyMUtil.getPersistence().update(deleteDO);
		// The event lists all names of the batch, joined by commas.
		OSDUtil.getInstance().addEvent(10082, user, "osd.media.DELETE_MEDIA_EVENT", String.join(",", (List<String>) names));
		Map responseMap = new HashMap();
		responseMap.put("deletedMediaStatus", true);
		return responseMap;
	}

	/** Of the given media, those standalone or deployment tasks use ("mediaIds"), with the tasks. */
	public Map getMediaMappedTasks(List mediaIDList) {
		try {
			List mappedIds = new ArrayList();
			List mappedTasks = new ArrayList();
			// An empty list returns empty results without a query.
			if (!mediaIDList.isEmpty()) {
				DataObject mediaDO = MediaUtil.getInstance().getMediaMappingsDetailsDO(new Criteria(Column.getColumn("PEMediaDetails", "PE_MEDIA_ID"),
						((List<Object>) mediaIDList).stream().map(id -> Long.valueOf(id.toString())).toArray(), QueryConstants.IN));
				Iterator<Row> rows = mediaDO.getRows("PEMediaDetails");
				while (rows.hasNext()) {
					Row media = rows.next();
					Long mediaId = (Long) media.get("PE_MEDIA_ID");
					// The standalone (SD) and deployment task ids of this media, taken from the
					// rows loaded with it.
					List sdTasks = DBUtil.getColumnValuesAsList(mediaDO.getRows("SDTaskDetails", new Criteria(Column.getColumn("SDTaskDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)), "SD_TASK_ID");
					List tasks = DBUtil.getColumnValuesAsList(mediaDO.getRows("TaskToPEMediaRel", new Criteria(Column.getColumn("TaskToPEMediaRel", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)), "DEPLOYMENT_TASK_ID");
					// Only media used by at least one task appear in either result list.
					if (!sdTasks.isEmpty() || !tasks.isEmpty()) {
						mappedIds.add(mediaId);
						Map mappedTask = new HashMap();
						mappedTask.put("mediaId", mediaId);
						mappedTask.put("mediaName", media.get("PE_MEDIA_NAME"));
						mappedTask.put("sdTaskIds", sdTasks);
						mappedTask.put("deploymentTaskIds", tasks);
						mappedTasks.add(mappedTask);
					}
				}
			}
			Map responseMap = new HashMap();
			responseMap.put("mediaIds", mappedIds);
			responseMap.put("mediaMappedTasks", mappedTasks);
			return responseMap;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting media mapped tasks", ex);
			throw new WebApplicationException();
		}
	}

	/** Copies the media's files into copyToDir (a USB drive), emptying it first with formatDisk. */
	public Map copyMediaToUsb(Long mediaId, Boolean formatDisk, String copyToDir) {
		try {
			if (copyToDir == null || copyToDir.trim().isEmpty()) {
				throw new APIException("GENERIC0003", null, new String[] { "copyToDir" });
			}
			Row media = createdMediaRow(mediaId);
			File usbDrive = new File(copyToDir);
			// The target must be an existing directory, otherwise OSDMEDIA0016.
			if (!usbDrive.isDirectory()) {
				throw new APIException("OSDMEDIA0016");
			}
			// With formatDisk, everything inside the target is deleted first; without it, the
			// files are copied over what is already there.
			if (Boolean.TRUE.equals(formatDisk)) {
				FileUtils.cleanDirectory(usbDrive);
			}
			// Copies the contents of the media folder, not the folder itself, into the target.
			FileUtils.copyDirectory(new File(OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(media)), usbDrive);
			Map responseMap = new HashMap();
			responseMap.put("mediaCopyStatus", true);
			return responseMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while copying media to USB", ex);
			throw new WebApplicationException();
		}
	}

	/** The media's ISO (ISO media) or zip; with a remote office, the zip made for that office. */
	public Response downloadMedia(Long mediaId, Long remoteOfficeId, User user, HttpServletRequest servletRequest) {
		try {
			Row media = createdMediaRow(mediaId);
			// An ISO is served only for an ISO media (type 3) requested without an office;
			// everything else gets a zip. For example, office 5 reads <media path>-5.zip and no
			// office reads <media path>.zip.
			boolean isISO = remoteOfficeId == null && (Long) media.get("PE_MEDIA_TYPE") == 3L;
			File mediaFile = new File(isISO ? OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(media) + ".iso" : zipPath(media, office(remoteOfficeId)));
			// A file not made yet is answered with OSDMEDIA0012.
			if (!mediaFile.isFile()) {
				throw new APIException("OSDMEDIA0012");
			}
			return fileResponse(mediaFile, media.get("PE_MEDIA_NAME") + (isISO ? ".iso" : ".zip"));
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while downloading media", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * Zips the media for the remote office (the server's own zip without one) unless a zip is made
	 * or being made, and answers the zip's status.
	 */
	public Map createZipFile(Long mediaId, Long remoteOfficeId, Long customerID) {
		try {
			Row media = createdMediaRow(mediaId);
			DataObject zipDO = SyMUtil.getPersistence().get("MediaZipFileDetails", zipCriteria(mediaId, office(remoteOfficeId)));
			Object status = zipDO.getFirstValue("MediaZipFileDetails", "ZIP_STATUS");
			// && binds before ||, so the media is zipped again when there is no row, the last try
			// failed, or the zip is done but its file is gone. A zip in progress, or a done zip
			// whose file exists, is reported as it is.
			if (status == null || Integer.valueOf(FAILED).equals(status) || Integer.valueOf(DONE).equals(status) && !new File(zipPath(media, office(remoteOfficeId))).isFile()) {
				// Zipping runs synchronously, so the status returned is DONE or FAILED.
				status = zip(media, office(remoteOfficeId));
			}
			Map responseMap = new HashMap();
			responseMap.put("mediaZipCreationStatus", status);
			responseMap.put("isMediaZipCreated", Integer.valueOf(DONE).equals(status));
			return responseMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while creating media zip file", ex);
			throw new WebApplicationException();
		}
	}

	private int zip(Row media, Long officeId) throws Exception {
		Long mediaId = (Long) media.get("PE_MEDIA_ID");
		String zipPath = zipPath(media, officeId);
		DataObject zipDO = SyMUtil.getPersistence().get("MediaZipFileDetails", zipCriteria(mediaId, officeId));
		Row zip = zipDO.getFirstRow("MediaZipFileDetails");
		// One zip row per media and office, reused when it exists.
		if (zip == null) {
			zip = new Row("MediaZipFileDetails");
			zipDO.addRow(zip);
		}
		zip.set("PE_MEDIA_ID", mediaId);
		zip.set("BRANCH_OFFICE_ID", officeId);
		// In progress is persisted before zipping, so a concurrent createZipFile sees it and does
		// not start a second zip of the same file.
		zip.set("ZIP_STATUS", IN_PROGRESS);
		zip.set("ZIP_FILE_PATH", zipPath);
		zip.set("REMARKS", null);
		zip.set("UPDATED_TIME", System.currentTimeMillis());
		zipDO.updateRow(zip);
		SyMUtil.getPersistence().update(zipDO);
		String remarks = zipFolder(OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(media), zipPath);
		// A null remark means the zip succeeded.
		int status = remarks == null ? DONE : FAILED;
		zip.set("ZIP_STATUS", status);
		zip.set("REMARKS", remarks);
		zip.set("UPDATED_TIME", System.currentTimeMillis());
		zipDO.updateRow(zip);
		SyMUtil.getPersistence().update(zipDO);
		return status;
	}

	/**
	 * Zips the folder with the project's zipper (OSDZipUtil), one job {"source", "zipFile"}; null
	 * when the zip is there, else why not.
	 */
	private String zipFolder(String folder, String zipPath) {
		try {
			// The old zip is deleted first, so the check below sees only what this run produced.
			new File(zipPath).delete();
			OSDZipUtil.getInstance().createZipFileByExecJar(new JSONArray().put(new JSONObject().put("source", folder).put("zipFile", zipPath)).toString());
			// Success is judged only by the zip file existing afterwards.
			return new File(zipPath).isFile() ? null : "The zipper made no zip file.";
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception while zipping " + folder, ex);
			// The exception's message becomes the stored remark.
			return ex.getMessage();
		}
	}

	private static String zipPath(Row media, Long officeId) {
		// This server's zip has no suffix; an office's zip carries "-<office id>" before ".zip".
		return OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(media) + (LOCAL.equals(officeId) ? "" : "-" + officeId) + ".zip";
	}

	private static Criteria zipCriteria(Long mediaId, Long officeId) {
		return new Criteria(Column.getColumn("MediaZipFileDetails", "PE_MEDIA_ID"), mediaId, QueryConstants.EQUAL)
				.and(Column.getColumn("MediaZipFileDetails", "BRANCH_OFFICE_ID"), officeId, QueryConstants.EQUAL);
	}

	/**
	 * The server's media downloader tool (OSDeployer/tools/OSDMediaDownloader.exe) zipped with a
	 * MediaDownloader.conf naming this media and this server; each download is recorded.
	 */
	public Response downloadMediaDownloaderTool(Long mediaID, User user, HttpServletRequest servletRequest) {
		try {
			Row media = createdMediaRow(mediaID);
			// The tool must exist on the server, otherwise OSDMEDIA0015.
			File tool = new File(DeploymentUtil.getInstance().getOSDDataPath("tools", "OSDMediaDownloader.exe"));
			if (!tool.isFile()) {
				throw new APIException("OSDMEDIA0015");
			}
			// The tool is staged in a downloader folder next to the media folder, which each
			// download of this media reuses.
			File toolDir = new File(new File(OSDPEMediaUtil.getInstance().getTemporaryPEMediaPath(media)).getParent(), "downloader");
			FileUtils.copyFileToDirectory(tool, toolDir);
			Properties toolConf = new Properties();
			toolConf.setProperty("mediaId", mediaID.toString());
			toolConf.setProperty("mediaName", media.get("PE_MEDIA_NAME").toString());
			toolConf.setProperty("serverUrl", servletRequest.getScheme() + "://" + servletRequest.getServerName() + ":" + servletRequest.getServerPort());
			// The conf file is closed before the folder is zipped.
			try (OutputStream out = new FileOutputStream(new File(toolDir, "MediaDownloader.conf"))) {
				toolConf.store(out, null);
			}
			if (zipFolder(toolDir.getPath(), toolDir.getPath() + ".zip") != null) {
				throw new APIException("OSDMEDIA0015");
			}
			// Recording the download also makes deleteMedia keep this media's row, since
			// ToolDownloadToMediaMapping is one of MEDIA_USERS.
			Row toolDownload = new Row("ToolDownloadToMediaMapping");
			toolDownload.set("PE_MEDIA_ID", mediaID);
			toolDownload.set("DOWNLOADED_BY", user.getName());
			toolDownload.set("DOWNLOADED_TIME", System.currentTimeMillis());
			DataObject toolDownloadDO = new WritableDataObject();
			toolDownloadDO.addRow(toolDownload);
			SyMUtil.getPersistence().add(toolDownloadDO);
			return fileResponse(new File(toolDir.getPath() + ".zip"), "OSDMediaDownloader.zip");
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while downloading media downloader tool", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * For the server, checks that each downloaded WinPE tool is still in its folder; for a remote
	 * office, asks its distribution server for its tools and records the request.
	 */
	public Map sendWinPeToolListRequest(Long remoteOfficeId) {
		try {
			if (remoteOfficeId == null) {
				DataObject toolDO = toolDO(LOCAL, null);
				Iterator<Row> rows = toolDO.getRows("PEToolInstallationDetails");
				while (rows.hasNext()) {
					Row tool = rows.next();
					// A tool counts as installed only when its download finished (DONE) and its
					// folder still exists; a removed folder turns IS_INSTALLED off.
					tool.set("IS_INSTALLED", Integer.valueOf(DONE).equals(tool.get("DOWNLOAD_STATUS")) && new File(tool.get("INSTALLATION_PATH").toString()).isDirectory());
					toolDO.updateRow(tool);
				}
				SyMUtil.getPersistence().update(toolDO);
			} else {
				DataObject dsDO = requireDistributionServer(remoteOfficeId);
				Row ds = dsDO.getFirstRow("OSDDSDetails");
				// The request is marked in progress with its time before the message goes out.
				ds.set("WINPE_TOOLS_REQUEST_STATUS", IN_PROGRESS);
				ds.set("WINPE_TOOLS_REQUEST_TIME", System.currentTimeMillis());
				dsDO.updateRow(ds);
				SyMUtil.getPersistence().update(dsDO);
				DistributionServerStandIn.INSTANCE.send(remoteOfficeId, "getInstalledWinPeTools", null);
			}
			Map responseMap = new HashMap();
			responseMap.put("installedWinPeToolsRequest", true);
			return responseMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while requesting installed WinPE tools", ex);
			throw new WebApplicationException();
		}
	}

	/** The WinPE tools known at the office; fields (comma separated) keeps only the named keys. */
	public List<Map> getWinPeToolList(String fields, Long remoteOfficeId) {
		try {
			List<Map> tools = new ArrayList<>();
			// A tool row with no WINPE_VERSION still yields a map, keyed by a null version.
			toolDO(office(remoteOfficeId), null).getRows("PEToolInstallationDetails").forEachRemaining(tool -> tools.add(toolMap((Integer) tool.get("WINPE_VERSION"), tool)));
			if (fields != null && !fields.isEmpty()) {
				// Keys are matched exactly after splitting on commas, so
				// "winPeVersion,isInstalled" keeps both keys while "winPeVersion, isInstalled"
				// keeps only winPeVersion.
				tools.forEach(tool -> tool.keySet().retainAll(Arrays.asList(fields.split(","))));
			}
			return tools;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting WinPE tool list", ex);
			throw new WebApplicationException();
		}
	}

	public Map getWinPeDetails(int winPeVersion, Long remoteOfficeId) {
		try {
			// The version must be listed in winpe.versions, otherwise OSDMEDIA0006.
			validateWinPeVersion(winPeVersion);
			// With no tool row, the map shows the tool as not installed with download status 0.
			return toolMap(winPeVersion, toolDO(office(remoteOfficeId), winPeVersion).getFirstRow("PEToolInstallationDetails"));
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting WinPE details", ex);
			throw new WebApplicationException();
		}
	}

	/** WinPE versions installed at the office. */
	public List getWinPeVersions(Long remoteOfficeId) {
		try {
			// Only tools marked IS_INSTALLED are counted.
			DataObject toolDO = MediaUtil.getInstance().getPeToolInstallationDO(toolCriteria(office(remoteOfficeId), null)
					.and(Column.getColumn("PEToolInstallationDetails", "IS_INSTALLED"), true, QueryConstants.EQUAL));
			return DBUtil.getColumnValuesAsList(toolDO.getRows("PEToolInstallationDetails"), "WINPE_VERSION");
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting WinPE versions", ex);
			throw new WebApplicationException();
		}
	}

	/** The newest known WinPE version and where its tools go (at a remote office, below its distribution server's folder). */
	public Map getWinPeDownloadDefaultSettings(Long remoteOfficeId) {
		try {
			List<Integer> versions = winPeVersions();
			Map settingsMap = new HashMap();
			// The last entry of winpe.versions is used, so the order in the conf decides. An empty
			// list makes get(-1) throw, which is answered with the bare error.
			settingsMap.put("winPeVersion", versions.get(versions.size() - 1));
			settingsMap.put("downloadLocation", defaultToolLocation(office(remoteOfficeId)));
			return settingsMap;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting WinPE download default settings", ex);
			throw new WebApplicationException();
		}
	}

	public List<Map> getDeploymentKits(Long remoteOfficeID) {
		try {
			List<Map> kits = new ArrayList<>();
			// One kit per version in the conf, even when the office has no row for it.
			for (Integer version : winPeVersions()) {
				kits.add(toolMap(version, toolDO(office(remoteOfficeID), version).getFirstRow("PEToolInstallationDetails")));
			}
			return kits;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting deployment kits", ex);
			throw new WebApplicationException();
		}
	}

	/**
	 * Downloads the kit of winPeVersion into downloadLocation (or the default one). The server
	 * fetches it itself (from the download folder); a remote office's distribution server is
	 * asked to, and its status stays in progress until that server reports.
	 */
	public Map startWinPeDownload(Map winPeDownloadMap, User user, Long remoteOfficeId) {
		try {
			if (winPeDownloadMap == null || winPeDownloadMap.isEmpty()) {
				throw APIException.noDataAvailable();
			}
			if (winPeDownloadMap.get("winPeVersion") == null || winPeDownloadMap.get("winPeVersion").toString().trim().isEmpty()) {
				throw new APIException("GENERIC0003", null, new String[] { "winPeVersion" });
			}
			int version = validateWinPeVersion(Integer.parseInt(winPeDownloadMap.get("winPeVersion").toString()));
			Long office = office(remoteOfficeId);
			if (remoteOfficeId != null) {
				// A remote office needs a distribution server, otherwise OSDMEDIA0014.
				requireDistributionServer(remoteOfficeId);
			}
			DataObject toolDO = toolDO(office, version);
			// A download of this version already in progress at the office is refused with
			// OSDMEDIA0013.
			if (Integer.valueOf(IN_PROGRESS).equals(toolDO.getFirstValue("PEToolInstallationDetails", "DOWNLOAD_STATUS"))) {
				throw new APIException("OSDMEDIA0013");
			}
			Object location = winPeDownloadMap.get("downloadLocation");
			// The version becomes the last folder. For example, at this server with no location
			// and no winpe.download.dir, version 10 gives <install dir>/OSDeployer/WinPETools/10.
			String toolPath = (location == null ? defaultToolLocation(office) : location) + File.separator + version;
			// The file name comes from the conf key winpe.<version>.file, with an empty string
			// when the key is absent.
			String fileName = mediaConf().getValue("winpe." + version + ".file", "");
			Row tool = toolDO.getFirstRow("PEToolInstallationDetails");
			if (tool == null) {
				tool = new Row("PEToolInstallationDetails");
				toolDO.addRow(tool);
			}
			tool.set("BRANCH_OFFICE_ID", office);
			tool.set("WINPE_VERSION", version);
			tool.set("INSTALLATION_PATH", toolPath);
			tool.set("IS_INSTALLED", false);
			tool.set("DOWNLOAD_STATUS", IN_PROGRESS);
			tool.set("REMARKS", I18N.getMsg("osd.media.winpe.DOWNLOAD_STARTED"));
			tool.set("DOWNLOADED_BY", user.getName());
			tool.set("UPDATED_TIME", System.currentTimeMillis());
			toolDO.updateRow(tool);
			// The in-progress row is persisted before any download starts.
			SyMUtil.getPersistence().update(toolDO);
			if (remoteOfficeId != null) {
				// A remote office is sent the request and stays in progress until its server
				// reports; no outcome is written here.
				DistributionServerStandIn.INSTANCE.send(remoteOfficeId, "downloadWinPeTools", fileName + " to " + toolPath);
			} else {
				boolean downloaded = false;
				try {
					// This server downloads synchronously; a thrown error is logged and counts as
					// a failed download.
					downloaded = DownloadStandIn.download(fileName, new File(toolPath, fileName));
				} catch (Exception ex) {
					osdLogger.log(Level.WARNING, "Exception while downloading " + fileName, ex);
				}
				tool.set("IS_INSTALLED", downloaded);
				tool.set("DOWNLOAD_STATUS", downloaded ? DONE : FAILED);
				tool.set("REMARKS", I18N.getMsg(downloaded ? "osd.media.winpe.DOWNLOADED" : "osd.media.winpe.NOT_DOWNLOADED", fileName));
				tool.set("UPDATED_TIME", System.currentTimeMillis());
				toolDO.updateRow(tool);
				SyMUtil.getPersistence().update(toolDO);
			}
			OSDUtil.getInstance().addEvent(10084, user, "osd.media.WINPE_DOWNLOAD_EVENT", version);
			Map responseMap = new HashMap();
			responseMap.put("winPeToolDownloadStartStatus", true);
			return responseMap;
		} catch (APIException ex) {
			throw new WebApplicationException(APIResponse.errorResponse(ex));
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while starting WinPE download", ex);
			throw new WebApplicationException();
		}
	}

	/** The download of winPeVersion, or without one the latest download, at the office. */
	public Map getWinPeDownloadStatus(Integer winPeVersion, Long remoteOfficeId) {
		try {
			DataObject toolDO = toolDO(office(remoteOfficeId), winPeVersion);
			// Sorted with the newest UPDATED_TIME first, so without a version the most recently
			// updated download is reported.
			toolDO.sortRows("PEToolInstallationDetails", new SortColumn[] { new SortColumn("PEToolInstallationDetails", "UPDATED_TIME", false) });
			Row tool = toolDO.getFirstRow("PEToolInstallationDetails");
			if (tool != null) {
				return toolMap((Integer) tool.get("WINPE_VERSION"), tool);
			}
			Map statusMap = new HashMap();
			statusMap.put("winPeVersion", winPeVersion);
			// Status 0 stands for no download recorded.
			statusMap.put("downloadStatus", 0);
			return statusMap;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while getting WinPE download status", ex);
			throw new WebApplicationException();
		}
	}

	public Map stopWinPeDownload(Integer winPeVersion, Long remoteOfficeId) {
		try {
			UpdateQuery stopQuery = new UpdateQueryImpl("PEToolInstallationDetails");
			// Only in-progress rows change; a null version stops every in-progress download at the
			// office.
			stopQuery.setCriteria(toolCriteria(office(remoteOfficeId), winPeVersion).and(Column.getColumn("PEToolInstallationDetails", "DOWNLOAD_STATUS"), IN_PROGRESS, QueryConstants.EQUAL));
			stopQuery.setUpdateColumn("DOWNLOAD_STATUS", STOPPED);
			stopQuery.setUpdateColumn("REMARKS", I18N.getMsg("osd.media.winpe.DOWNLOAD_STOPPED"));
			stopQuery.setUpdateColumn("UPDATED_TIME", System.currentTimeMillis());
			// Counts as stopped only when the update changed at least one row.
			boolean stopped = SyMUtil.getPersistence().update(stopQuery) > 0;
			if (stopped && remoteOfficeId != null) {
				// The office is told to stop only when a row changed and the office is remote.
				DistributionServerStandIn.INSTANCE.send(remoteOfficeId, "stopWinPeToolsDownload", winPeVersion);
			}
			Map responseMap = new HashMap();
			responseMap.put("winPeToolDownloadStopStatus", stopped);
			return responseMap;
		} catch (Exception ex) {
			osdLogger.log(Level.WARNING, "Exception occurred while stopping WinPE download", ex);
			throw new WebApplicationException();
		}
	}

	private Map toolMap(Integer version, Row tool) {
		OSDConfSanitizer conf = mediaConf();
		Map toolMap = new HashMap();
		toolMap.put("winPeVersion", version);
		// The tool name and file name are read from the conf for the version, with empty strings
		// when absent.
		toolMap.put("winPeToolName", conf.getValue("winpe." + version + ".name", ""));
		toolMap.put("fileName", conf.getValue("winpe." + version + ".file", ""));
		toolMap.put("isInstalled", tool != null && Boolean.TRUE.equals(tool.get("IS_INSTALLED")));
		// Status 0 when there is no tool row.
		toolMap.put("downloadStatus", tool == null ? 0 : tool.get("DOWNLOAD_STATUS"));
		if (tool != null) {
			toolMap.put("installationPath", tool.get("INSTALLATION_PATH"));
			toolMap.put("remarks", tool.get("REMARKS"));
			toolMap.put("updatedTime", tool.get("UPDATED_TIME"));
		}
		return toolMap;
	}

	private DataObject toolDO(Long office, Integer version) {
		return MediaUtil.getInstance().getPeToolInstallationDO(toolCriteria(office, version));
	}

	private static Criteria toolCriteria(Long office, Integer version) {
		// A null version matches every version at the office.
		Criteria criteria = new Criteria(Column.getColumn("PEToolInstallationDetails", "BRANCH_OFFICE_ID"), office, QueryConstants.EQUAL);
		return version == null ? criteria : criteria.and(Column.getColumn("PEToolInstallationDetails", "WINPE_VERSION"), version, QueryConstants.EQUAL);
	}

	/** Folder of the server's installed WinPE tools of the version; refused when they are not installed. */
	private String installedToolPath(int version) throws Exception {
		// Media are built on this server, so only its own installed tools count here.
		DataObject toolDO = MediaUtil.getInstance().getPeToolInstallationDO(toolCriteria(LOCAL, version)
				.and(Column.getColumn("PEToolInstallationDetails", "IS_INSTALLED"), true, QueryConstants.EQUAL));
		if (toolDO.isEmpty()) {
			throw new APIException("OSDMEDIA0005");
		}
		return (String) toolDO.getFirstValue("PEToolInstallationDetails", "INSTALLATION_PATH");
	}

	private String defaultToolLocation(Long office) {
		// Uses the conf value or OSDeployer/WinPETools. This server prefixes the installation
		// directory; a remote office gets the value as it is.
		String location = mediaConf().getValue("winpe.download.dir", "OSDeployer" + File.separator + "WinPETools");
		return LOCAL.equals(office) ? SyMUtil.getInstallationDir() + File.separator + location : location;
	}

	private OSDConfSanitizer mediaConf() {
		// A new reader of osd-media.conf is made on each call.
		return new OSDConfSanitizer(OSDApiFactoryProvider.confPath("OSDeployer", "osd-media.conf"));
	}

	private List<Integer> winPeVersions() {
		// A comma list with blank entries skipped; for example, "4, 10,," gives [4, 10], and a
		// non-numeric entry throws NumberFormatException.
		return Arrays.stream(mediaConf().getValue("winpe.versions", "").split(",")).filter(version -> !version.trim().isEmpty()).map(version -> Integer.valueOf(version.trim()))
				.collect(Collectors.toList());
	}

	private int validateWinPeVersion(int version) throws APIException {
		if (!winPeVersions().contains(version)) {
			throw new APIException("OSDMEDIA0006");
		}
		return version;
	}

	private static int validateMediaType(int mediaType) throws APIException {
		// Only types in MEDIA_TYPE_FILTERS pass, otherwise OSDMEDIA0003.
		if (IntStream.of(MEDIA_TYPE_FILTERS).noneMatch(known -> known == mediaType)) {
			throw new APIException("OSDMEDIA0003");
		}
		return mediaType;
	}

	private DataObject requireDistributionServer(Long remoteOfficeId) throws Exception {
		// An office without a distribution server is refused with OSDMEDIA0014.
		DataObject dsDO = MediaUtil.getInstance().getDSDO(remoteOfficeId);
		if (dsDO.isEmpty()) {
			throw new APIException("OSDMEDIA0014");
		}
		return dsDO;
	}

	private Row mediaRow(Long mediaId) throws Exception {
		// An unknown media id is refused with OSDMEDIA0010.
		DataObject mediaDO = MediaUtil.getInstance().getMediaDO(mediaId);
		if (mediaDO.isEmpty()) {
			throw new APIException("OSDMEDIA0010");
		}
		return mediaDO.getRow("PEMediaDetails");
	}

	private Row createdMediaRow(Long mediaId) throws Exception {
		Row media = mediaRow(mediaId);
		// A media that exists but is not created is refused with OSDMEDIA0012.
		if (!isCreated(media)) {
			throw new APIException("OSDMEDIA0012");
		}
		return media;
	}

	private static boolean isCreated(Row media) {
		// Created means MEDIA_STATUS is one of MEDIA_CREATED_STATUSES, compared with equals, so
		// the stored value's type must match.
		return Arrays.asList(MEDIA_CREATED_STATUSES).contains(media.get("MEDIA_STATUS"));
	}

	/**
	 * The fields shared by the list, details and published-media answers.
	 */
	private static Map mediaMap(Row media) {
		Map mediaMap = new HashMap();
		mediaMap.put("mediaId", media.get("PE_MEDIA_ID"));
		mediaMap.put("mediaName", media.get("PE_MEDIA_NAME"));
		mediaMap.put("mediaType", media.get("PE_MEDIA_TYPE"));
		mediaMap.put("architecture", media.get("ARCHITECTURE"));
		mediaMap.put("winPeVersion", media.get("WINPE_VERSION"));
		mediaMap.put("mediaStatus", media.get("MEDIA_STATUS"));
		mediaMap.put("mediaVersion", media.get("MEDIA_VERSION"));
		return mediaMap;
	}

	private static Response fileResponse(File file, String fileName) {
		// Sent as an attachment with the file name in quotes, typed as an octet stream.
		return Response.ok(file, MediaType.APPLICATION_OCTET_STREAM).header("Content-Disposition", "attachment; filename=\"" + fileName + "\"").build();
	}

	private static Long office(Long remoteOfficeId) {
		// A null office means this server (LOCAL).
		return remoteOfficeId == null ? LOCAL : remoteOfficeId;
	}
}
