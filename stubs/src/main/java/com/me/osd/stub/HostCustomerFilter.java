// Host stand-in for customer selection: header X-Customer (a customer id, or "all") becomes request property "X-Customer" and the thread's customer.
package com.me.osd.stub;

import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.ems.framework.common.api.response.APIResponse;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(2000)
public class HostCustomerFilter implements ContainerRequestFilter {

	@Override
	public void filter(ContainerRequestContext requestContext) {
		String customer = requestContext.getHeaderString("X-Customer");
		if (customer == null) {
			return;
		}
		requestContext.setProperty("X-Customer", customer);
		if (customer.equalsIgnoreCase("all")) {
			// "all" is the all-customers summary page; no single customer is selected.
			CustomerInfoThreadLocal.setSummaryPage("true");
			return;
		}
		try {
			CustomerInfoThreadLocal.setCustomerId(Long.parseLong(customer));
		} catch (NumberFormatException e) {
			requestContext.abortWith(APIResponse.errorResponse("CUSTOMER0002"));
		}
	}
}
