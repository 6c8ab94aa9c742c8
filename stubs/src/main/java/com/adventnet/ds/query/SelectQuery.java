// Stand-in for the framework's select query.
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {

	void addJoin(Join join);

	void addSelectColumn(Column column);

	void addSortColumn(SortColumn sortColumn);

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	void setDistinct(boolean distinct);

	void setGroupByClause(GroupByClause groupByClause);

	Table getBaseTable();

	List<Join> getJoins();

	List<Column> getSelectColumns();

	List<SortColumn> getSortColumns();

	GroupByClause getGroupByClause();

	boolean isDistinct();
}
