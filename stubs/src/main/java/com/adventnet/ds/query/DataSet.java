// Stand-in for the framework's query result cursor.
package com.adventnet.ds.query;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

public class DataSet {

	private final Statement statement;
	private final ResultSet resultSet;
	private final List<String> labels;

	public DataSet(Statement statement, ResultSet resultSet, List<String> labels) {
		this.statement = statement;
		this.resultSet = resultSet;
		this.labels = labels;
	}

	public boolean next() throws SQLException {
		return resultSet.next();
	}

	/** Value of the column at this 1-based position. */
	public Object getValue(int index) throws SQLException {
		return resultSet.getObject(index);
	}

	/** Value of the column with this alias (a plain column's alias is its name). */
	public Object getValue(String label) throws SQLException {
		for (int i = 0; i < labels.size(); i++) {
			if (label.equalsIgnoreCase(labels.get(i))) {
				return resultSet.getObject(i + 1);
			}
		}
		return null;
	}

	public List<String> getColumnLabels() {
		return labels;
	}

	public void close() {
		try {
			statement.close();
		} catch (SQLException e) {
			// already closed
		}
	}
}
