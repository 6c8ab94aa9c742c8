// Stand-in for the framework's database access: a pooled H2 connection, table metadata and generated keys.
package com.adventnet.db.api;

import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.h2.jdbcx.JdbcConnectionPool;

public class RelationalAPI {

	private static final RelationalAPI INSTANCE = new RelationalAPI();

	private JdbcConnectionPool pool;
	private final Map<String, TableMeta> tables = new HashMap<>();
	private final Map<String, Long> lastKeys = new HashMap<>();

	/** Columns (with their java.sql.Types), primary key, identity flag and foreign keys of one table. */
	public static class TableMeta {
		public String name;
		public final Map<String, Integer> columns = new LinkedHashMap<>();
		public final List<String> primaryKey = new ArrayList<>();
		public boolean identity;
		/** The key's default when it draws from a sequence (CustomerInfo and OSDDeletedCustomerDetails share one). */
		public String sequence;
		/** Each entry: child column, parent table, parent column. */
		public final List<String[]> foreignKeys = new ArrayList<>();
	}

	public static RelationalAPI getInstance() {
		return INSTANCE;
	}

	public synchronized void init(String jdbcUrl) {
		if (pool != null) {
			pool.dispose();
		}
		pool = JdbcConnectionPool.create(jdbcUrl, "sa", "");
		pool.setMaxConnections(50);
		tables.clear();
		lastKeys.clear();
	}

	public synchronized void shutdown() {
		if (pool != null) {
			try (Connection connection = pool.getConnection(); Statement statement = connection.createStatement()) {
				statement.execute("SHUTDOWN");
			} catch (SQLException e) {
				// the database is gone already
			}
			pool.dispose();
			pool = null;
		}
	}

	public Connection getConnection() throws SQLException {
		if (pool == null) {
			throw new SQLException("Database not initialised");
		}
		return pool.getConnection();
	}

	/** Runs the statements of a script separated by ';' at line ends. */
	public void runScript(String script) throws SQLException {
		try (Connection connection = getConnection(); Statement statement = connection.createStatement()) {
			for (String sql : script.split(";\\s*(\\r?\\n|$)")) {
				if (!sql.trim().isEmpty()) {
					statement.execute(sql);
				}
			}
		}
		synchronized (this) {
			tables.clear();
		}
	}

	public DataSet executeQuery(SelectQuery query, Connection connection) throws SQLException {
		QueryBuilder.Built built = QueryBuilder.select(query, true);
		PreparedStatement statement = connection.prepareStatement(built.sql);
		QueryBuilder.bind(statement, built.params);
		return new DataSet(statement, statement.executeQuery(), built.labels());
	}

	/** Metadata of a table, or null when the schema has no such table. */
	public synchronized TableMeta getTableMeta(String tableName) {
		if (tableName == null || pool == null) {
			return null;
		}
		String key = tableName.toUpperCase(Locale.ROOT);
		if (!tables.containsKey(key)) {
			tables.put(key, loadMeta(key));
		}
		return tables.get(key);
	}

	private TableMeta loadMeta(String key) {
		try (Connection connection = getConnection()) {
			DatabaseMetaData metaData = connection.getMetaData();
			TableMeta meta = new TableMeta();
			meta.name = key;
			try (ResultSet columns = metaData.getColumns(null, "PUBLIC", key, null)) {
				while (columns.next()) {
					meta.columns.put(columns.getString("COLUMN_NAME"), columns.getInt("DATA_TYPE"));
					if ("YES".equals(columns.getString("IS_AUTOINCREMENT"))) {
						meta.identity = true;
					}
					if (String.valueOf(columns.getString("COLUMN_DEF")).startsWith("NEXT VALUE FOR")) {
						meta.identity = true;
						meta.sequence = columns.getString("COLUMN_DEF");
					}
				}
			}
			if (meta.columns.isEmpty()) {
				return null;
			}
			Map<Short, String> keyColumns = new java.util.TreeMap<>();
			try (ResultSet keys = metaData.getPrimaryKeys(null, "PUBLIC", key)) {
				while (keys.next()) {
					keyColumns.put(keys.getShort("KEY_SEQ"), keys.getString("COLUMN_NAME"));
				}
			}
			meta.primaryKey.addAll(keyColumns.values());
			meta.identity = meta.identity && meta.primaryKey.size() == 1;
			try (ResultSet foreignKeys = metaData.getImportedKeys(null, "PUBLIC", key)) {
				while (foreignKeys.next()) {
					meta.foreignKeys.add(new String[] { foreignKeys.getString("FKCOLUMN_NAME"),
							foreignKeys.getString("PKTABLE_NAME"), foreignKeys.getString("PKCOLUMN_NAME") });
				}
			}
			return meta;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The next key of a table whose single key column is generated: its sequence's next value, else above both the stored rows and the keys handed out. */
	public synchronized Long nextKey(String tableName) {
		TableMeta meta = getTableMeta(tableName);
		if (meta == null || !meta.identity) {
			return null;
		}
		String keyColumn = meta.primaryKey.get(0);
		long stored = 0;
		try (Connection connection = getConnection(); Statement statement = connection.createStatement();
				ResultSet resultSet = statement.executeQuery(meta.sequence != null ? "SELECT " + meta.sequence : "SELECT MAX(\"" + keyColumn + "\") FROM \"" + meta.name + "\"")) {
			if (resultSet.next()) {
				stored = resultSet.getLong(1);
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		if (meta.sequence != null) {
			return stored;
		}
		long next = Math.max(stored, lastKeys.getOrDefault(meta.name, 0L)) + 1;
		lastKeys.put(meta.name, next);
		return next;
	}
}
