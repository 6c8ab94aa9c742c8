// Stand-in for the host's quick-filter model: the filter's name, key, label and its values.
package com.me.ems.framework.common.api.v1.model;

import java.util.ArrayList;
import java.util.List;

public class LiteFilter {

	private final String filterName;
	private final String filterKey;
	private final String displayName;
	private final List<LiteFilterValue> values;

	public LiteFilter(String filterName) {
		this(filterName, filterName, filterName, new ArrayList<>());
	}

	public LiteFilter(String filterName, String filterKey, String displayName, List<LiteFilterValue> values) {
		this.filterName = filterName;
		this.filterKey = filterKey;
		this.displayName = displayName;
		this.values = values;
	}

	public String getFilterName() {
		return filterName;
	}

	public String getFilterKey() {
		return filterKey;
	}

	public String getDisplayName() {
		return displayName;
	}

	public List<LiteFilterValue> getValues() {
		return values;
	}
}
