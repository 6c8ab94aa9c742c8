// Stand-in for the framework's GROUP BY clause.
package com.adventnet.ds.query;

import java.util.List;

public class GroupByClause {

	private final List<Column> groupByColumns;

	public GroupByClause(List groupByColumns) {
		this.groupByColumns = groupByColumns;
	}

	public List<Column> getGroupByColumns() {
		return groupByColumns;
	}
}
