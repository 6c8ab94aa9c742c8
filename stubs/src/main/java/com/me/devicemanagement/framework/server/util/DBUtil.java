// Stand-in for the host's database helpers, over the persistence stand-in.
package com.me.devicemanagement.framework.server.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DBUtil {

	public static List getColumnValuesAsList(Iterator rows, String columnName) {
		List values = new ArrayList();
		while (rows.hasNext()) {
			values.add(((Row) rows.next()).get(columnName));
		}
		return values;
	}

	public static DataObject getDataObjectFromDB(String tableName, String columnName, Object value) throws DataAccessException {
		return SyMUtil.getPersistence().get(tableName, new Criteria(Column.getColumn(tableName, columnName), value, QueryConstants.EQUAL));
	}

	public static DataObject getDataObjectFromDB(String tableName, String[] columnNames) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		for (String columnName : columnNames) {
			query.addSelectColumn(Column.getColumn(tableName, columnName));
		}
		return SyMUtil.getPersistence().get(query);
	}

	/** Number of rows meeting the criteria whose column is set. */
	public static int getRecordCount(String tableName, String columnName, Criteria criteria) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
		query.addSelectColumn(Column.getColumn(tableName, "*"));
		query.setCriteria(criteria);
		DataObject dataObject = SyMUtil.getPersistence().get(query);
		int count = 0;
		Iterator rows = dataObject.getRows(tableName);
		while (rows.hasNext()) {
			count += ((Row) rows.next()).get(columnName) != null ? 1 : 0;
		}
		return count;
	}

	public static String getActiveDBName() {
		return "h2";
	}
}
