// Stand-in for the framework's persistence service over H2: queries become SQL with '?' parameters.
package com.adventnet.persistence;

import com.adventnet.db.api.QueryBuilder;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PersistenceImpl implements Persistence {

	private static final PersistenceImpl INSTANCE = new PersistenceImpl();

	public static PersistenceImpl getInstance() {
		return INSTANCE;
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return get(QueryConstructor.get(tableName, criteria));
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		QueryBuilder.Built built = QueryBuilder.select(query, true);
		WritableDataObject dataObject = new WritableDataObject(query.getJoins());
		Map<String, Set<List<Object>>> seen = new HashMap<>();
		try (Connection connection = RelationalAPI.getInstance().getConnection();
				PreparedStatement statement = connection.prepareStatement(built.sql)) {
			QueryBuilder.bind(statement, built.params);
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					Map<String, Map<String, Object>> valuesPerAlias = new LinkedHashMap<>();
					Map<String, String> tablePerAlias = new HashMap<>();
					for (int i = 0; i < built.items.size(); i++) {
						QueryBuilder.Item item = built.items.get(i);
						if (item.table != null) {
							valuesPerAlias.computeIfAbsent(item.alias, key -> new LinkedHashMap<>()).put(item.column, resultSet.getObject(i + 1));
							tablePerAlias.put(item.alias, item.table);
						}
					}
					for (Map.Entry<String, Map<String, Object>> entry : valuesPerAlias.entrySet()) {
						Row row = new Row(tablePerAlias.get(entry.getKey()), entry.getValue());
						List<Object> identity = row.keyValues();
						RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(row.getTableName());
						boolean keySelected = meta != null && !meta.primaryKey.isEmpty() && entry.getValue().keySet().containsAll(meta.primaryKey);
						if (keySelected ? identity == null : !entry.getValue().values().stream().anyMatch(value -> value != null)) {
							continue;
						}
						if (identity == null) {
							identity = new ArrayList<>(entry.getValue().values());
						}
						if (seen.computeIfAbsent(row.getTableName().toUpperCase(Locale.ROOT), key -> new HashSet<>()).add(identity)) {
							dataObject.addLoadedRow(row);
						}
					}
				}
			}
		} catch (SQLException | RuntimeException e) {
			throw new DataAccessException("Query failed: " + built.sql, e);
		}
		return dataObject;
	}

	public DataObject constructDataObject() {
		return new WritableDataObject();
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return update(dataObject);
	}

	/** Saves the data object's pending deletions, additions and updates in one transaction. */
	public DataObject update(DataObject dataObject) throws DataAccessException {
		WritableDataObject writable = (WritableDataObject) dataObject;
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			connection.setAutoCommit(false);
			try {
				List<Row> deleted = new ArrayList<>(writable.deletedRows());
				sortByDependency(deleted, true);
				for (Row row : deleted) {
					execute(connection, "DELETE FROM " + quote(row.getTableName()) + keyClause(row), keyParams(row));
				}
				List<Row> added = new ArrayList<>(writable.addedRows());
				sortByDependency(added, false);
				for (Row row : added) {
					List<String> columns = new ArrayList<>();
					List<String> marks = new ArrayList<>();
					for (String column : row.values().keySet()) {
						columns.add(quote(column));
						marks.add("?");
					}
					execute(connection, "INSERT INTO " + quote(row.getTableName()) + " (" + String.join(", ", columns) + ") VALUES ("
							+ String.join(", ", marks) + ")", new ArrayList<>(row.values().values()));
				}
				for (Row row : writable.updatedRows()) {
					if (row.keyValues() == null) {
						continue;
					}
					List<String> sets = new ArrayList<>();
					List<Object> params = new ArrayList<>();
					for (Map.Entry<String, Object> entry : row.values().entrySet()) {
						sets.add(quote(entry.getKey()) + " = ?");
						params.add(entry.getValue());
					}
					params.addAll(keyParams(row));
					execute(connection, "UPDATE " + quote(row.getTableName()) + " SET " + String.join(", ", sets) + keyClause(row), params);
				}
				connection.commit();
			} catch (SQLException | RuntimeException e) {
				connection.rollback();
				throw e;
			}
		} catch (SQLException | RuntimeException e) {
			throw new DataAccessException("Saving failed: " + e.getMessage(), e);
		}
		writable.saved();
		return dataObject;
	}

	public int update(UpdateQuery query) throws DataAccessException {
		List<String> sets = new ArrayList<>();
		List<Object> params = new ArrayList<>();
		RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(query.getTableName());
		for (Map.Entry<String, Object> entry : query.getUpdateColumns().entrySet()) {
			sets.add(quote(entry.getKey()) + " = ?");
			params.add(QueryBuilder.convert(entry.getValue(), meta == null ? null : meta.columns.get(entry.getKey().toUpperCase(Locale.ROOT))));
		}
		return executeUpdate("UPDATE " + quote(query.getTableName()) + " SET " + String.join(", ", sets), query.getTableName(), query.getCriteria(), params);
	}

	public int delete(Criteria criteria) throws DataAccessException {
		Criteria leaf = criteria;
		while (!leaf.isLeaf()) {
			leaf = leaf.getLeftCriteria();
		}
		String tableName = leaf.getColumn().getTableAlias();
		return executeUpdate("DELETE FROM " + quote(tableName), tableName, criteria, new ArrayList<>());
	}

	public int delete(DeleteQuery query) throws DataAccessException {
		return executeUpdate("DELETE FROM " + quote(query.getTableName()), query.getTableName(), query.getCriteria(), new ArrayList<>());
	}

	private int executeUpdate(String sql, String tableName, Criteria criteria, List<Object> params) throws DataAccessException {
		if (criteria != null) {
			Map<String, String> aliases = new HashMap<>();
			aliases.put(tableName.toUpperCase(Locale.ROOT), tableName);
			sql = sql + " WHERE " + QueryBuilder.criteriaSql(criteria, params, aliases);
		}
		try (Connection connection = RelationalAPI.getInstance().getConnection()) {
			return execute(connection, sql, params);
		} catch (SQLException | RuntimeException e) {
			throw new DataAccessException("Statement failed: " + sql, e);
		}
	}

	private static int execute(Connection connection, String sql, List<Object> params) throws SQLException {
		try (PreparedStatement statement = connection.prepareStatement(sql)) {
			QueryBuilder.bind(statement, params);
			return statement.executeUpdate();
		}
	}

	private static String quote(String identifier) {
		return "\"" + identifier.toUpperCase(Locale.ROOT) + "\"";
	}

	private static String keyClause(Row row) {
		List<String> conditions = new ArrayList<>();
		for (String column : RelationalAPI.getInstance().getTableMeta(row.getTableName()).primaryKey) {
			conditions.add(quote(column) + " = ?");
		}
		return " WHERE " + String.join(" AND ", conditions);
	}

	private static List<Object> keyParams(Row row) {
		List<Object> params = new ArrayList<>();
		for (String column : RelationalAPI.getInstance().getTableMeta(row.getTableName()).primaryKey) {
			params.add(row.get(column));
		}
		return params;
	}

	/** Orders rows so that a table comes after the tables its foreign keys point to (before them when deleting). */
	private static void sortByDependency(List<Row> rows, boolean childrenFirst) {
		Map<String, Integer> depth = new HashMap<>();
		for (Row row : rows) {
			depth.put(row.getTableName().toUpperCase(Locale.ROOT), depthOf(row.getTableName().toUpperCase(Locale.ROOT), new HashSet<>()));
		}
		rows.sort((a, b) -> {
			int order = Integer.compare(depth.get(a.getTableName().toUpperCase(Locale.ROOT)), depth.get(b.getTableName().toUpperCase(Locale.ROOT)));
			return childrenFirst ? -order : order;
		});
	}

	private static int depthOf(String tableName, Set<String> visiting) {
		RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(tableName);
		if (meta == null || !visiting.add(tableName)) {
			return 0;
		}
		int depth = 0;
		for (String[] foreignKey : meta.foreignKeys) {
			if (!foreignKey[1].equals(tableName)) {
				depth = Math.max(depth, 1 + depthOf(foreignKey[1], visiting));
			}
		}
		visiting.remove(tableName);
		return depth;
	}
}
