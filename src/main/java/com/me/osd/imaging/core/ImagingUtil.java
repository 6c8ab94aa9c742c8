package com.me.osd.imaging.core;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.osd.imaging.api.v1.service.ImagingServiceConstants;

public class ImagingUtil {

	private static ImagingUtil imagingUtil = null;

	private ImagingUtil() {
	}

	public static ImagingUtil getInstance() {
		imagingUtil = imagingUtil == null ? new ImagingUtil() : imagingUtil;
		return imagingUtil;
	}

	/**
	 * Images whose STATUS is ACTIVE_IMAGE (the creation status is kept apart in IMAGE_STATUS).
	 */
	public Criteria getImageActiveCriteria() {
		return new Criteria(Column.getColumn("ImageDetails", "STATUS"), ImagingServiceConstants.ACTIVE_IMAGE, QueryConstants.EQUAL);
	}

	/**
	 * Replications of active images that are not deleted; the query must join ImageDetails.
	 */
	public Criteria getReplicatedImageActiveCriteria() {
		return getImageActiveCriteria().and(new Criteria(Column.getColumn("ImageReplicationDetails", "REPLICATION_STATUS"),
				ImagingServiceConstants.IMAGE_REPLICATION_DELETED, QueryConstants.NOT_EQUAL));
	}

	/**
	 * True when no active image of the current customer has this name, whatever its case.
	 */
	public boolean isImageNameAvailable(String imageName) throws DataAccessException {
		Criteria nameCriteria = new Criteria(Column.getColumn("ImageDetails", "IMAGE_NAME"), imageName, QueryConstants.EQUAL, false);
		return SyMUtil.getPersistence().get("ImageDetails", getImageActiveCriteria().and(nameCriteria)).isEmpty();
	}
}
