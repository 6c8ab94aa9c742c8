// Stand-in for the host's table-view action base: the host calls setCriteria on the view's query before it runs; the base adds nothing.
package com.adventnet.client.components.table.web;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.SelectQuery;

public class DMViewRetrieverAction {

	public void setCriteria(SelectQuery query, ViewContext viewCtx) {
	}
}
