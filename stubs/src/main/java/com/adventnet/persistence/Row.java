// Stand-in for the framework's row: the column values of one table row, keyed by column name.
package com.adventnet.persistence;

import com.adventnet.db.api.QueryBuilder;
import com.adventnet.db.api.RelationalAPI;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Row implements Cloneable {

	private final String tableName;
	private LinkedHashMap<String, Object> values = new LinkedHashMap<>();
	boolean dirty;

	/** A new row; a table whose key is generated gets its next key at once. */
	public Row(String tableName) {
		this.tableName = tableName;
		RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(tableName);
		if (meta != null && meta.identity) {
			values.put(meta.primaryKey.get(0), RelationalAPI.getInstance().nextKey(tableName));
		}
	}

	Row(String tableName, Map<String, Object> loadedValues) {
		this.tableName = tableName;
		this.values.putAll(loadedValues);
	}

	public String getTableName() {
		return tableName;
	}

	public Object get(String columnName) {
		return values.get(columnName.toUpperCase(Locale.ROOT));
	}

	public void set(String columnName, Object value) {
		RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(tableName);
		String column = columnName.toUpperCase(Locale.ROOT);
		values.put(column, QueryBuilder.convert(value, meta == null ? null : meta.columns.get(column)));
		dirty = true;
	}

	public List<String> getColumns() {
		return new ArrayList<>(values.keySet());
	}

	Map<String, Object> values() {
		return values;
	}

	/** The key values, or null when the table has no key or a key column is unset. */
	List<Object> keyValues() {
		RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(tableName);
		if (meta == null || meta.primaryKey.isEmpty()) {
			return null;
		}
		List<Object> keys = new ArrayList<>();
		for (String column : meta.primaryKey) {
			Object value = values.get(column);
			if (value == null) {
				return null;
			}
			keys.add(value instanceof Number ? ((Number) value).longValue() : value);
		}
		return keys;
	}

	boolean isSameRow(Row other) {
		if (this == other) {
			return true;
		}
		if (other == null || !tableName.equalsIgnoreCase(other.tableName)) {
			return false;
		}
		List<Object> keys = keyValues();
		return keys != null && keys.equals(other.keyValues());
	}

	@Override
	public Row clone() {
		try {
			Row copy = (Row) super.clone();
			copy.values = new LinkedHashMap<>(values);
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
