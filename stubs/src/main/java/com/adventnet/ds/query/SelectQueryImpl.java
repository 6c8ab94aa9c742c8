// Stand-in for the framework's select query implementation: a plain description the persistence turns into SQL.
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {

	private final Table baseTable;
	private final List<Join> joins = new ArrayList<>();
	private final List<Column> selectColumns = new ArrayList<>();
	private final List<SortColumn> sortColumns = new ArrayList<>();
	private Criteria criteria;
	private boolean distinct;
	private GroupByClause groupByClause;

	public SelectQueryImpl(Table baseTable) {
		this.baseTable = baseTable;
	}

	public void addJoin(Join join) {
		joins.add(join);
	}

	public void addSelectColumn(Column column) {
		selectColumns.add(column);
	}

	public void addSortColumn(SortColumn sortColumn) {
		sortColumns.add(sortColumn);
	}

	public void setCriteria(Criteria criteria) {
		this.criteria = criteria;
	}

	public Criteria getCriteria() {
		return criteria;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public void setGroupByClause(GroupByClause groupByClause) {
		this.groupByClause = groupByClause;
	}

	public Table getBaseTable() {
		return baseTable;
	}

	public List<Join> getJoins() {
		return joins;
	}

	public List<Column> getSelectColumns() {
		return selectColumns;
	}

	public List<SortColumn> getSortColumns() {
		return sortColumns;
	}

	public GroupByClause getGroupByClause() {
		return groupByClause;
	}

	public boolean isDistinct() {
		return distinct;
	}
}
