// Host stand-in for the @ProductMatched check: the endpoint answers only when setting osd.product.code (default OSD) is one of its product codes.
package com.me.osd.stub;

import com.me.ems.framework.common.api.annotations.ProductMatched;
import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.Arrays;

import javax.annotation.Priority;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
@Priority(4000)
public class HostProductMatchedFilter implements ContainerRequestFilter {

	@Context
	private ResourceInfo resourceInfo;

	@Override
	public void filter(ContainerRequestContext requestContext) {
		ProductMatched products = resourceInfo.getResourceMethod().getAnnotation(ProductMatched.class);
		if (products == null) {
			products = resourceInfo.getResourceClass().getAnnotation(ProductMatched.class);
		}
		String productCode = StubSettings.get("osd.product.code", "OSD");
		if (products != null && Arrays.stream(products.value()).noneMatch(productCode::equalsIgnoreCase)) {
			requestContext.abortWith(APIResponse.errorResponse(new APIException(Response.Status.FORBIDDEN, "USER0002", "USER0002")));
		}
	}
}
