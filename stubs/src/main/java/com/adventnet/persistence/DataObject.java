// Stand-in for the framework's data object: rows grouped per table, with the changes still to be saved.
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;

import java.util.Iterator;

public interface DataObject extends Cloneable {

	void addRow(Row row) throws DataAccessException;

	void updateRow(Row row) throws DataAccessException;

	void deleteRow(Row row) throws DataAccessException;

	void deleteRows(String tableName, Criteria criteria) throws DataAccessException;

	Iterator<Row> getRows(String tableName) throws DataAccessException;

	Iterator<Row> getRows(String tableName, Criteria criteria) throws DataAccessException;

	Iterator<Row> getRows(String tableName, Row relatedRow) throws DataAccessException;

	Row getRow(String tableName) throws DataAccessException;

	Row getRow(String tableName, Criteria criteria) throws DataAccessException;

	Row getRow(String tableName, Row relatedRow) throws DataAccessException;

	Row getFirstRow(String tableName) throws DataAccessException;

	Object getFirstValue(String tableName, String columnName) throws DataAccessException;

	void set(String tableName, String columnName, Object value) throws DataAccessException;

	void sortRows(String tableName, SortColumn[] sortColumns) throws DataAccessException;

	int size(String tableName);

	boolean isEmpty();

	boolean containsTable(String tableName);

	Object clone();
}
