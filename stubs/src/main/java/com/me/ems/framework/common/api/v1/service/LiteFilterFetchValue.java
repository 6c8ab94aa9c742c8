// Stand-in for the host's quick-filter plug-in interface: a module answers the values of its named filters.
package com.me.ems.framework.common.api.v1.service;

import com.me.ems.framework.common.api.v1.model.LiteFilter;
import com.me.ems.framework.uac.api.v1.model.User;

import javax.ws.rs.core.MultivaluedMap;

public interface LiteFilterFetchValue {

	LiteFilter fetchValuesForFilter(String filterName, User user, MultivaluedMap paramMap);
}
