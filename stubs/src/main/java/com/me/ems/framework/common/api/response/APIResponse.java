// Stand-in for the host's error responses: a JSON body {"errorCode", "errorMsg"} with the exception's HTTP status.
package com.me.ems.framework.common.api.response;

import com.me.ems.framework.common.api.utils.APIException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.json.JSONObject;

public class APIResponse {

	public static Response errorResponse(String errorCode) {
		return errorResponse(new APIException(errorCode));
	}

	public static Response errorResponse(APIException exception) {
		JSONObject body = new JSONObject();
		body.put("errorCode", exception.getErrorCode());
		body.put("errorMsg", exception.getErrorMsg());
		return Response.status(exception.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(body.toString()).build();
	}
}
