// Stand-in for the host's per-cell rendering context: the view, the column (property and display name), the row's values by "Table.COLUMN" or alias, and the attributes rendered so far (VALUE, PAYLOAD).
package com.adventnet.client.components.web;

import com.adventnet.client.view.web.ViewContext;

import java.util.HashMap;
import java.util.Map;

public class TransformerContext {

	private final ViewContext viewContext;
	private final String propertyName;
	private final String displayName;
	private final Map<String, Object> rowValues;
	private final HashMap renderedAttributes = new HashMap();

	public TransformerContext(ViewContext viewContext, String propertyName, String displayName, Map<String, Object> rowValues) {
		this.viewContext = viewContext;
		this.propertyName = propertyName;
		this.displayName = displayName;
		this.rowValues = rowValues;
	}

	public ViewContext getViewContext() {
		return viewContext;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Object getAssociatedPropertyValue(String property) {
		return rowValues == null ? null : rowValues.get(property);
	}

	public HashMap getRenderedAttributes() {
		return renderedAttributes;
	}
}
