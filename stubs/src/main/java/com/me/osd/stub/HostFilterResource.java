// Host stand-in for the quick filters: GET /emsapi/filters/{filterName} asks the module's LiteFilterFetchValue for the filter's values.
package com.me.osd.stub;

import com.me.ems.framework.common.api.v1.service.LiteFilterFetchValue;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

@Path("filters")
public class HostFilterResource {

	/** The module's implementation, as the host's plug-in registry names it. */
	private static final String MODULE_FILTERS = "com.me.osd.common.api.v1.service.OSDLiteFilterFetchValueImpl";

	@GET
	@Path("{filterName}")
	@Produces(MediaType.APPLICATION_JSON)
	public Response filter(@PathParam("filterName") String filterName, @Context UriInfo uriInfo) throws Exception {
		LiteFilterFetchValue filters = (LiteFilterFetchValue) Class.forName(MODULE_FILTERS).getDeclaredConstructor().newInstance();
		return Response.ok(filters.fetchValuesForFilter(filterName, SignedInUser.get(), uriInfo.getQueryParameters())).build();
	}
}
