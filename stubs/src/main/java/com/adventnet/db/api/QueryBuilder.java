// Stand-in helper of the framework's persistence: turns query objects into H2 SQL with '?' parameters.
package com.adventnet.db.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedTable;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;

import java.lang.reflect.Array;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public final class QueryBuilder {

	/** One selected value: for a plain column, its table alias, real table and column. */
	public static final class Item {
		public final String alias;
		public final String table;
		public final String column;
		public final String label;

		Item(String alias, String table, String column, String label) {
			this.alias = alias;
			this.table = table;
			this.column = column;
			this.label = label;
		}
	}

	public static final class Built {
		public String sql;
		public final List<Object> params = new ArrayList<>();
		public final List<Item> items = new ArrayList<>();
		public final Map<String, String> aliases = new LinkedHashMap<>();

		public List<String> labels() {
			List<String> labels = new ArrayList<>();
			for (Item item : items) {
				labels.add(item.label);
			}
			return labels;
		}
	}

	static String quote(String identifier) {
		return "\"" + identifier.toUpperCase(Locale.ROOT) + "\"";
	}

	private static String realName(Table table) {
		return table instanceof DerivedTable ? null : table.getTableName();
	}

	public static Built select(SelectQuery query, boolean customerFilter) {
		Built built = new Built();
		List<Object> fromParams = new ArrayList<>();
		StringBuilder from = new StringBuilder(tableSql(query.getBaseTable(), fromParams));
		built.aliases.put(query.getBaseTable().getTableAlias().toUpperCase(Locale.ROOT), realName(query.getBaseTable()));
		for (Join join : query.getJoins()) {
			Table joined = join.getReferencedTable();
			if (built.aliases.containsKey(joined.getTableAlias().toUpperCase(Locale.ROOT))) {
				joined = join.getBaseTable();
			}
			from.append(join.getJoinType() == Join.INNER_JOIN ? " INNER JOIN " : " LEFT JOIN ").append(tableSql(joined, fromParams));
			built.aliases.put(joined.getTableAlias().toUpperCase(Locale.ROOT), realName(joined));
			from.append(" ON ");
			if (join.getCriteria() != null) {
				from.append(criteriaSql(join.getCriteria(), fromParams, built.aliases));
			} else {
				List<String> pairs = new ArrayList<>();
				for (int i = 0; i < join.getBaseColumns().length; i++) {
					pairs.add(quote(join.getBaseTable().getTableAlias()) + "." + quote(join.getBaseColumns()[i]) + " = "
							+ quote(join.getReferencedTable().getTableAlias()) + "." + quote(join.getReferencedColumns()[i]));
				}
				from.append(String.join(" AND ", pairs));
			}
		}

		List<Object> selectParams = new ArrayList<>();
		List<String> expressions = new ArrayList<>();
		List<Column> columns = query.getSelectColumns().isEmpty() ? List.of(new Column(null, "*")) : query.getSelectColumns();
		for (Column column : columns) {
			if (column.getFunction() == null && "*".equals(column.getColumnName())) {
				for (Map.Entry<String, String> alias : built.aliases.entrySet()) {
					RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(alias.getValue());
					if (meta == null || (column.getTableAlias() != null && !alias.getKey().equalsIgnoreCase(column.getTableAlias()))) {
						continue;
					}
					for (String name : meta.columns.keySet()) {
						expressions.add(quote(alias.getKey()) + "." + quote(name));
						built.items.add(new Item(alias.getKey(), alias.getValue(), name, name));
					}
				}
			} else if (column.getFunction() == null) {
				expressions.add(columnSql(column));
				String alias = column.getTableAlias() == null ? null : column.getTableAlias().toUpperCase(Locale.ROOT);
				String table = alias == null ? null : built.aliases.get(alias);
				built.items.add(new Item(alias, table, column.getColumnName().toUpperCase(Locale.ROOT), column.getColumnAlias()));
			} else {
				expressions.add(functionSql(column, selectParams, built.aliases));
				built.items.add(new Item(null, null, null, column.getColumnAlias()));
			}
		}
		StringBuilder sql = new StringBuilder("SELECT ");
		if (query.isDistinct()) {
			sql.append("DISTINCT ");
		}
		for (int i = 0; i < expressions.size(); i++) {
			String label = built.items.get(i).label;
			sql.append(i == 0 ? "" : ", ").append(expressions.get(i)).append(" AS ")
					.append(customerFilter || label == null ? "\"C" + (i + 1) + "\"" : quote(label));
		}
		sql.append(" FROM ").append(from);

		List<Object> whereParams = new ArrayList<>();
		List<String> conditions = new ArrayList<>();
		String base = query.getBaseTable().getTableAlias();
		RelationalAPI.TableMeta baseMeta = RelationalAPI.getInstance().getTableMeta(realName(query.getBaseTable()));
		Long customerId = CustomerInfoThreadLocal.getCustomerId();
		// A table keyed by CUSTOMER_ID holds customers themselves rather than rows of one customer.
		if (customerFilter && baseMeta != null && baseMeta.columns.containsKey("CUSTOMER_ID") && customerId != null
				&& !baseMeta.primaryKey.equals(List.of("CUSTOMER_ID"))
				&& !"true".equalsIgnoreCase(CustomerInfoThreadLocal.getSkipCustomerFilter())) {
			conditions.add(quote(base) + ".\"CUSTOMER_ID\" = ?");
			whereParams.add(customerId);
		}
		if (query.getCriteria() != null) {
			conditions.add(criteriaSql(query.getCriteria(), whereParams, built.aliases));
		}
		if (!conditions.isEmpty()) {
			sql.append(" WHERE ").append(String.join(" AND ", conditions));
		}
		if (query.getGroupByClause() != null) {
			List<String> groups = new ArrayList<>();
			for (Column column : query.getGroupByClause().getGroupByColumns()) {
				groups.add(columnSql(column));
			}
			sql.append(" GROUP BY ").append(String.join(", ", groups));
		}
		if (!query.getSortColumns().isEmpty()) {
			List<String> sorts = new ArrayList<>();
			for (SortColumn sortColumn : query.getSortColumns()) {
				sorts.add(columnSql(sortColumn.getColumn()) + (sortColumn.isAscending() ? " ASC" : " DESC"));
			}
			sql.append(" ORDER BY ").append(String.join(", ", sorts));
		}
		built.sql = sql.toString();
		built.params.addAll(selectParams);
		built.params.addAll(fromParams);
		built.params.addAll(whereParams);
		return built;
	}

	private static String tableSql(Table table, List<Object> params) {
		if (table instanceof DerivedTable) {
			Built sub = select(((DerivedTable) table).getSubQuery(), false);
			params.addAll(sub.params);
			return "(" + sub.sql + ") " + quote(table.getTableAlias());
		}
		return quote(table.getTableName()) + " " + quote(table.getTableAlias());
	}

	static String columnSql(Column column) {
		return column.getTableAlias() == null ? quote(column.getColumnName())
				: quote(column.getTableAlias()) + "." + quote(column.getColumnName());
	}

	private static String functionSql(Column column, List<Object> params, Map<String, String> aliases) {
		if (column.getInner() != null) {
			return column.getFunction() + "(" + columnSql(column.getInner()) + ")";
		}
		if ("ARRAY_STRING_ARRAY_ARG".equals(column.getFunction())) {
			return "LISTAGG(CAST(" + columnSql((Column) column.getFunctionArgs()[0]) + " AS VARCHAR), ',')";
		}
		throw new IllegalArgumentException("Unsupported function " + column.getFunction());
	}

	private static List<Object> asList(Object value) {
		if (value instanceof Collection) {
			return new ArrayList<>((Collection<?>) value);
		}
		if (value != null && value.getClass().isArray()) {
			List<Object> values = new ArrayList<>();
			for (int i = 0; i < Array.getLength(value); i++) {
				values.add(Array.get(value, i));
			}
			return values;
		}
		return null;
	}

	static Integer columnType(Column column, Map<String, String> aliases) {
		if (column.getTableAlias() == null) {
			return null;
		}
		String table = aliases.getOrDefault(column.getTableAlias().toUpperCase(Locale.ROOT), column.getTableAlias());
		RelationalAPI.TableMeta meta = RelationalAPI.getInstance().getTableMeta(table);
		return meta == null ? null : meta.columns.get(column.getColumnName().toUpperCase(Locale.ROOT));
	}

	public static String criteriaSql(Criteria criteria, List<Object> params, Map<String, String> aliases) {
		if (!criteria.isLeaf()) {
			return "(" + criteriaSql(criteria.getLeftCriteria(), params, aliases) + " " + criteria.getOperator() + " "
					+ criteriaSql(criteria.getRightCriteria(), params, aliases) + ")";
		}
		Integer type = columnType(criteria.getColumn(), aliases);
		boolean ignoreCase = !criteria.isCaseSensitive();
		String column = columnSql(criteria.getColumn());
		String compared = ignoreCase ? "LOWER(" + column + ")" : column;
		Object value = criteria.getValue();
		int comparator = criteria.getComparator();
		if (value instanceof Column) {
			return column + " " + operator(comparator) + " " + columnSql((Column) value);
		}
		List<Object> values = asList(value);
		if (values != null) {
			boolean negate = comparator == QueryConstants.NOT_IN || comparator == QueryConstants.NOT_EQUAL;
			if (values.isEmpty()) {
				return negate ? "1=1" : "1=0";
			}
			List<String> marks = new ArrayList<>();
			for (Object each : values) {
				marks.add(ignoreCase ? "LOWER(?)" : "?");
				params.add(convert(each, type));
			}
			return compared + (negate ? " NOT IN (" : " IN (") + String.join(", ", marks) + ")";
		}
		if (value == null || value == JSONObject.NULL) {
			return column + (comparator == QueryConstants.NOT_EQUAL || comparator == QueryConstants.NOT_IN ? " IS NOT NULL" : " IS NULL");
		}
		String mark = ignoreCase ? "LOWER(?)" : "?";
		switch (comparator) {
		case QueryConstants.LIKE:
			params.add(value.toString().replace('*', '%'));
			return compared + " LIKE " + mark;
		case QueryConstants.STARTS_WITH:
			params.add(escapeLike(value) + "%");
			return compared + " LIKE " + mark + " ESCAPE '\\'";
		default:
			params.add(convert(value, type));
			return compared + " " + operator(comparator) + " " + mark;
		}
	}

	private static String escapeLike(Object value) {
		return value.toString().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
	}

	private static String operator(int comparator) {
		switch (comparator) {
		case QueryConstants.EQUAL:
		case QueryConstants.IN:
			return "=";
		case QueryConstants.NOT_EQUAL:
		case QueryConstants.NOT_IN:
			return "<>";
		default:
			throw new IllegalArgumentException("Unsupported comparator " + comparator);
		}
	}

	/** Converts a value to the Java type of a column of the given java.sql.Types type, where it can. */
	public static Object convert(Object value, Integer type) {
		if (value == JSONObject.NULL) {
			return null;
		}
		if (value == null || type == null) {
			return value;
		}
		try {
			switch (type) {
			case Types.BIGINT:
				if (value instanceof Number) {
					return ((Number) value).longValue();
				}
				return value instanceof String ? Long.valueOf(((String) value).trim()) : value;
			case Types.INTEGER:
				if (value instanceof Number) {
					return ((Number) value).intValue();
				}
				if (value instanceof Boolean) {
					return ((Boolean) value) ? 1 : 0;
				}
				return value instanceof String ? Integer.valueOf(((String) value).trim()) : value;
			case Types.BOOLEAN:
				if (value instanceof Number) {
					return ((Number) value).intValue() != 0;
				}
				if (value instanceof String) {
					String text = ((String) value).trim();
					return "true".equalsIgnoreCase(text) || "1".equals(text);
				}
				return value;
			case Types.VARCHAR:
				return value.toString();
			default:
				return value;
			}
		} catch (NumberFormatException e) {
			return value;
		}
	}

	public static void bind(PreparedStatement statement, List<Object> params) throws SQLException {
		for (int i = 0; i < params.size(); i++) {
			statement.setObject(i + 1, params.get(i));
		}
	}
}
