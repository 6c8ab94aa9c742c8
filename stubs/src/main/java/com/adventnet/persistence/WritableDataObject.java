// Stand-in for the framework's writable data object.
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SortColumn;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class WritableDataObject implements DataObject {

	private LinkedHashMap<String, List<Row>> tables = new LinkedHashMap<>();
	private List<Row> added = new ArrayList<>();
	private List<Row> updated = new ArrayList<>();
	private List<Row> deleted = new ArrayList<>();
	private List<Join> joins = new ArrayList<>();

	public WritableDataObject() {
	}

	WritableDataObject(List<Join> joins) {
		this.joins = new ArrayList<>(joins);
	}

	private List<Row> rowsOf(String tableName) {
		return tables.computeIfAbsent(tableName.toUpperCase(Locale.ROOT), key -> new ArrayList<>());
	}

	private static int indexOf(List<Row> rows, Row row) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i) == row) {
				return i;
			}
		}
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).isSameRow(row)) {
				return i;
			}
		}
		return -1;
	}

	void addLoadedRow(Row row) {
		rowsOf(row.getTableName()).add(row);
	}

	public void addRow(Row row) {
		List<Row> rows = rowsOf(row.getTableName());
		if (indexOf(rows, row) < 0) {
			rows.add(row);
			added.add(row);
		}
	}

	public void updateRow(Row row) {
		List<Row> rows = rowsOf(row.getTableName());
		int index = indexOf(rows, row);
		if (index < 0) {
			rows.add(row);
		} else {
			Row old = rows.set(index, row);
			int addedIndex = indexOf(added, old);
			if (addedIndex >= 0) {
				added.set(addedIndex, row);
				return;
			}
		}
		if (indexOf(updated, row) < 0) {
			updated.add(row);
		}
	}

	public void deleteRow(Row row) {
		List<Row> rows = rowsOf(row.getTableName());
		int index = indexOf(rows, row);
		if (index >= 0) {
			rows.remove(index);
		}
		int addedIndex = indexOf(added, row);
		if (addedIndex >= 0) {
			added.remove(addedIndex);
			return;
		}
		int updatedIndex = indexOf(updated, row);
		if (updatedIndex >= 0) {
			updated.remove(updatedIndex);
		}
		deleted.add(row);
	}

	public void deleteRows(String tableName, Criteria criteria) {
		for (Row row : matching(tableName, criteria)) {
			deleteRow(row);
		}
	}

	private List<Row> matching(String tableName, Criteria criteria) {
		List<Row> result = new ArrayList<>();
		for (Row row : tables.getOrDefault(tableName.toUpperCase(Locale.ROOT), new ArrayList<>())) {
			if (criteria == null || matches(row, criteria)) {
				result.add(row);
			}
		}
		return result;
	}

	private List<Row> related(String tableName, Row relatedRow) {
		List<Row> result = new ArrayList<>();
		String[][] link = link(relatedRow.getTableName(), tableName);
		for (Row row : tables.getOrDefault(tableName.toUpperCase(Locale.ROOT), new ArrayList<>())) {
			boolean same = link != null;
			for (int i = 0; same && i < link[0].length; i++) {
				same = relatedRow.get(link[0][i]) != null && compare(relatedRow.get(link[0][i]), row.get(link[1][i]), true) == 0;
			}
			if (same) {
				result.add(row);
			}
		}
		return result;
	}

	/** Columns that tie rows of one table to rows of another: the query's join, a foreign key, or a shared key column. */
	private String[][] link(String fromTable, String toTable) {
		for (Join join : joins) {
			if (join.getBaseColumns() == null) {
				continue;
			}
			if (join.getBaseTable().getTableName().equalsIgnoreCase(fromTable) && join.getReferencedTable().getTableName().equalsIgnoreCase(toTable)) {
				return new String[][] { join.getBaseColumns(), join.getReferencedColumns() };
			}
			if (join.getReferencedTable().getTableName().equalsIgnoreCase(fromTable) && join.getBaseTable().getTableName().equalsIgnoreCase(toTable)) {
				return new String[][] { join.getReferencedColumns(), join.getBaseColumns() };
			}
		}
		RelationalAPI.TableMeta from = RelationalAPI.getInstance().getTableMeta(fromTable);
		RelationalAPI.TableMeta to = RelationalAPI.getInstance().getTableMeta(toTable);
		if (from == null || to == null) {
			return null;
		}
		for (String[] foreignKey : from.foreignKeys) {
			if (foreignKey[1].equals(to.name)) {
				return new String[][] { { foreignKey[0] }, { foreignKey[2] } };
			}
		}
		for (String[] foreignKey : to.foreignKeys) {
			if (foreignKey[1].equals(from.name)) {
				return new String[][] { { foreignKey[2] }, { foreignKey[0] } };
			}
		}
		for (RelationalAPI.TableMeta keyed : new RelationalAPI.TableMeta[] { from, to }) {
			if (!keyed.primaryKey.isEmpty() && from.columns.keySet().containsAll(keyed.primaryKey)
					&& to.columns.keySet().containsAll(keyed.primaryKey)) {
				String[] columns = keyed.primaryKey.toArray(new String[0]);
				return new String[][] { columns, columns };
			}
		}
		return null;
	}

	public Iterator<Row> getRows(String tableName) {
		return matching(tableName, null).iterator();
	}

	public Iterator<Row> getRows(String tableName, Criteria criteria) {
		return matching(tableName, criteria).iterator();
	}

	public Iterator<Row> getRows(String tableName, Row relatedRow) {
		return related(tableName, relatedRow).iterator();
	}

	public Row getRow(String tableName) {
		return getFirstRow(tableName);
	}

	public Row getRow(String tableName, Criteria criteria) {
		List<Row> rows = matching(tableName, criteria);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Row getRow(String tableName, Row relatedRow) {
		List<Row> rows = related(tableName, relatedRow);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Row getFirstRow(String tableName) {
		List<Row> rows = matching(tableName, null);
		return rows.isEmpty() ? null : rows.get(0);
	}

	public Object getFirstValue(String tableName, String columnName) {
		Row row = getFirstRow(tableName);
		return row == null ? null : row.get(columnName);
	}

	public void set(String tableName, String columnName, Object value) {
		for (Row row : matching(tableName, null)) {
			row.set(columnName, value);
		}
	}

	public void sortRows(String tableName, SortColumn[] sortColumns) {
		Comparator<Row> order = (a, b) -> 0;
		for (SortColumn sortColumn : sortColumns) {
			String column = sortColumn.getColumn().getColumnName();
			Comparator<Row> byColumn = (a, b) -> compare(a.get(column), b.get(column), true);
			order = order.thenComparing(sortColumn.isAscending() ? byColumn : byColumn.reversed());
		}
		rowsOf(tableName).sort(order);
	}

	public int size(String tableName) {
		List<Row> rows = tables.get(tableName.toUpperCase(Locale.ROOT));
		return rows == null || rows.isEmpty() ? -1 : rows.size();
	}

	public boolean isEmpty() {
		for (List<Row> rows : tables.values()) {
			if (!rows.isEmpty()) {
				return false;
			}
		}
		return true;
	}

	public boolean containsTable(String tableName) {
		return size(tableName) > 0;
	}

	/** Every row in table order, with what must happen to it on save. */
	List<Row> addedRows() {
		return added;
	}

	List<Row> updatedRows() {
		List<Row> changed = new ArrayList<>(updated);
		for (List<Row> rows : tables.values()) {
			for (Row row : rows) {
				if (row.dirty && indexOf(added, row) < 0 && indexOf(changed, row) < 0) {
					changed.add(row);
				}
			}
		}
		return changed;
	}

	List<Row> deletedRows() {
		return deleted;
	}

	void saved() {
		added.clear();
		updated.clear();
		deleted.clear();
		for (List<Row> rows : tables.values()) {
			for (Row row : rows) {
				row.dirty = false;
			}
		}
	}

	@Override
	public Object clone() {
		WritableDataObject copy = new WritableDataObject(joins);
		Map<Row, Row> copies = new java.util.IdentityHashMap<>();
		for (Map.Entry<String, List<Row>> entry : tables.entrySet()) {
			List<Row> rows = new ArrayList<>();
			for (Row row : entry.getValue()) {
				Row rowCopy = row.clone();
				copies.put(row, rowCopy);
				rows.add(rowCopy);
			}
			copy.tables.put(entry.getKey(), rows);
		}
		for (Row row : added) {
			copy.added.add(copies.getOrDefault(row, row));
		}
		for (Row row : updated) {
			copy.updated.add(copies.getOrDefault(row, row));
		}
		copy.deleted.addAll(deleted);
		return copy;
	}

	static boolean matches(Row row, Criteria criteria) {
		if (!criteria.isLeaf()) {
			boolean left = matches(row, criteria.getLeftCriteria());
			return "AND".equals(criteria.getOperator()) ? left && matches(row, criteria.getRightCriteria())
					: left || matches(row, criteria.getRightCriteria());
		}
		Object actual = row.get(criteria.getColumn().getColumnName());
		Object value = criteria.getValue();
		if (value instanceof Column) {
			value = row.get(((Column) value).getColumnName());
		}
		boolean caseSensitive = criteria.isCaseSensitive();
		int comparator = criteria.getComparator();
		List<Object> values = null;
		if (value instanceof Collection) {
			values = new ArrayList<>((Collection<?>) value);
		} else if (value != null && value.getClass().isArray()) {
			values = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				values.add(Array.get(value, i));
			}
		}
		if (values != null) {
			boolean found = false;
			for (Object each : values) {
				found = found || compare(actual, each, caseSensitive) == 0;
			}
			return comparator == QueryConstants.NOT_IN || comparator == QueryConstants.NOT_EQUAL ? !found : found;
		}
		switch (comparator) {
		case QueryConstants.EQUAL:
		case QueryConstants.IN:
			return compare(actual, value, caseSensitive) == 0;
		case QueryConstants.NOT_EQUAL:
		case QueryConstants.NOT_IN:
			return compare(actual, value, caseSensitive) != 0;
		// A criteria using any other comparator, such as LIKE or STARTS_WITH, never matches a row
		// in this stub, unlike the framework's data object, which evaluates those comparators when
		// filtering its rows.
		default:
			return false;
		}
	}

	/** Compares values across the types a column and a criteria value may carry (numbers, flags, text). */
	static int compare(Object a, Object b, boolean caseSensitive) {
		if (a == null || b == null) {
			return a == b ? 0 : (a == null ? -1 : 1);
		}
		if (a instanceof Boolean || b instanceof Boolean) {
			return Boolean.compare(truth(a), truth(b));
		}
		if (a instanceof Number || b instanceof Number) {
			try {
				return Double.compare(Double.parseDouble(a.toString()), Double.parseDouble(b.toString()));
			} catch (NumberFormatException e) {
				return a.toString().compareTo(b.toString());
			}
		}
		return caseSensitive ? a.toString().compareTo(b.toString()) : a.toString().compareToIgnoreCase(b.toString());
	}

	private static boolean truth(Object value) {
		return value instanceof Boolean ? (Boolean) value
				: value instanceof Number ? ((Number) value).intValue() != 0 : Boolean.parseBoolean(value.toString()) || "1".equals(value.toString());
	}
}
