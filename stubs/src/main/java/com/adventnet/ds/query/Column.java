// Stand-in for the framework's column reference; also carries aggregate and named functions.
package com.adventnet.ds.query;

public class Column {

	private final String tableAlias;
	private final String columnName;
	private String columnAlias;
	private String function;
	private Object[] functionArgs;
	private Column inner;

	public Column(String tableAlias, String columnName) {
		this(tableAlias, columnName, null);
	}

	public Column(String tableAlias, String columnName, String columnAlias) {
		this.tableAlias = tableAlias;
		this.columnName = columnName;
		this.columnAlias = columnAlias;
	}

	public static Column getColumn(String tableAlias, String columnName) {
		return new Column(tableAlias, columnName);
	}

	public static Column getColumn(String tableAlias, String columnName, String columnAlias) {
		return new Column(tableAlias, columnName, columnAlias);
	}

	/** A function of the framework's function library applied to the given arguments. */
	public static Column createFunction(String functionName, Object... args) {
		Column column = new Column(null, functionName);
		column.function = functionName;
		column.functionArgs = args;
		return column;
	}

	private Column aggregate(String aggregateFunction) {
		Column column = new Column(tableAlias, columnName, columnAlias);
		column.function = aggregateFunction;
		column.inner = this;
		return column;
	}

	public Column maximum() {
		return aggregate("MAX");
	}

	public Column summation() {
		return aggregate("SUM");
	}

	public String getTableAlias() {
		return tableAlias;
	}

	public String getColumnName() {
		return columnName;
	}

	public String getColumnAlias() {
		return columnAlias != null ? columnAlias : (function == null ? columnName : null);
	}

	public void setColumnAlias(String columnAlias) {
		this.columnAlias = columnAlias;
	}

	/**
	 * The data type is ignored in this stub, unlike the framework's Column, which records the type
	 * it is given.
	 */
	public void setDataType(String dataType) {
	}

	public String getFunction() {
		return function;
	}

	public Object[] getFunctionArgs() {
		return functionArgs;
	}

	public Column getInner() {
		return inner;
	}
}
