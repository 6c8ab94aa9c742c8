// Stand-in for the host's table-view context: the view's name and the HTTP request that asked for it.
package com.adventnet.client.view.web;

import javax.servlet.http.HttpServletRequest;

public class ViewContext {

	private final String uniqueId;
	private final HttpServletRequest request;

	public ViewContext(String uniqueId, HttpServletRequest request) {
		this.uniqueId = uniqueId;
		this.request = request;
	}

	public HttpServletRequest getRequest() {
		return request;
	}

	public String getUniqueId() {
		return uniqueId;
	}
}
