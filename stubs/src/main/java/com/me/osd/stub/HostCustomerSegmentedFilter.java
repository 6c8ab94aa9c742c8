// Host stand-in for the @CustomerSegmented(requireCustomerID = true) check: such endpoints need a selected customer.
package com.me.osd.stub;

import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.ems.framework.common.api.annotations.CustomerSegmented;
import com.me.ems.framework.common.api.response.APIResponse;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(3000)
public class HostCustomerSegmentedFilter implements ContainerRequestFilter {

	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		CustomerSegmented segmented = resourceInfo.getResourceMethod().getAnnotation(CustomerSegmented.class);
		if (segmented == null) {
			segmented = resourceInfo.getResourceClass().getAnnotation(CustomerSegmented.class);
		}
		if (segmented != null && segmented.requireCustomerID() && CustomerInfoThreadLocal.getCustomerId() == null) {
			requestContext.abortWith(APIResponse.errorResponse("CUSTOMER0002"));
		}
	}
}
