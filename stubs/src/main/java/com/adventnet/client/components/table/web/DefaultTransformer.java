// Stand-in for the host's column renderer base: a cell shows its value, a header its display name, every column is shown.
package com.adventnet.client.components.table.web;

import com.adventnet.client.components.web.TransformerContext;

public class DefaultTransformer {

	public void renderCell(TransformerContext tableContext) throws Exception {
		tableContext.getRenderedAttributes().put("VALUE", tableContext.getAssociatedPropertyValue(tableContext.getPropertyName()));
	}

	public void renderHeader(TransformerContext tableContext) throws Exception {
		tableContext.getRenderedAttributes().put("VALUE", tableContext.getDisplayName());
	}

	protected boolean checkIfColumnRendererable(TransformerContext tableContext) throws Exception {
		return true;
	}
}
