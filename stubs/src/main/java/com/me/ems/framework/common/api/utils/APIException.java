// Stand-in for the host's API error: an error code, its message arguments and the HTTP status (400 when none is given).
package com.me.ems.framework.common.api.utils;

import com.adventnet.i18n.I18N;

import javax.ws.rs.core.Response;

public class APIException extends Exception {

	private final Response.Status status;
	private final String errorCode;
	private final String i18nKey;
	private final Object[] args;

	public APIException(String errorCode) {
		this(null, errorCode, errorCode, null, new Object[0]);
	}

	public APIException(String errorCode, String message, String... args) {
		this(null, errorCode, errorCode, message, args);
	}

	public APIException(Response.Status status, String errorCode, String i18nKey) {
		this(status, errorCode, i18nKey, null, new Object[0]);
	}

	private APIException(Response.Status status, String errorCode, String i18nKey, String message, Object[] args) {
		super(message != null ? message : errorCode);
		this.status = status == null ? Response.Status.BAD_REQUEST : status;
		this.errorCode = errorCode;
		this.i18nKey = i18nKey;
		this.args = args == null ? new Object[0] : args;
	}

	/** The request carried no data. */
	public static APIException noDataAvailable() {
		return new APIException("GENERIC0001");
	}

	public Response.Status getStatus() {
		return status;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getErrorMsg() {
		return I18N.getMsg(i18nKey, args);
	}
}
