package com.me.osd.common.api.v1.service;

import com.adventnet.persistence.DataObject;
import com.me.ems.framework.common.api.utils.APIException;
import com.me.osd.common.core.OSDRemoteOfficeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Checks on the remote offices a request names.
 */
public class OSDRemoteOfficeService {

	public Boolean validateExistingRemoteOffice(Long remoteOfficeID) throws Exception {
		return validateExistingRemoteOffice(new ArrayList(Collections.singletonList(remoteOfficeID)));
	}

	/**
	 * Every id must be an office of the current customer; a missing or repeated id gives
	 * OSDCOMMON0015.
	 */
	public Boolean validateExistingRemoteOffice(List remoteOfficeIDs) throws Exception {
		DataObject remoteOfficeDO = OSDRemoteOfficeUtil.getInstance().getRemoteOfficeDetailsDO(remoteOfficeIDs);
		if (remoteOfficeDO.size("BranchOfficeDetails") != remoteOfficeIDs.size()) {
			throw new APIException("OSDCOMMON0015");
		}
		return Boolean.TRUE;
	}
}
