// Host stand-in for the error mapping of resources that throw APIException: the exception's error response.
package com.me.osd.stub;

import com.me.ems.framework.common.api.response.APIResponse;
import com.me.ems.framework.common.api.utils.APIException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class APIExceptionMapper implements ExceptionMapper<APIException> {

	@Override
	public Response toResponse(APIException exception) {
		return APIResponse.errorResponse(exception);
	}
}
