// Host stand-in for the end of a request: the thread's customer and user are cleared so pooled threads carry nothing over.
package com.me.osd.stub;

import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.ext.Provider;

@Provider
public class HostCleanupFilter implements ContainerResponseFilter {

	@Override
	public void filter(ContainerRequestContext requestContext, ContainerResponseContext responseContext) {
		CustomerInfoThreadLocal.clear();
		SignedInUser.clear();
	}
}
