// Stand-in for the framework's bulk delete query.
package com.adventnet.ds.query;

public interface DeleteQuery {

	void setCriteria(Criteria criteria);

	Criteria getCriteria();

	String getTableName();
}
