/*
 * Subclass of GenericException with message, cause and message-plus-cause constructors; RestClient
 * and RestResponse throw it with DCMErrorMessage texts when requests or body reads fail.
 */
package com.almevex.plugin.apps.BloccoGourmet.exception;

public class HttpServiceException extends GenericException {
	private static final long serialVersionUID = 1940654420286737581L;

	public HttpServiceException(String msg) {
		super(msg);
	}

	public HttpServiceException(Throwable cause) {
		super(cause);
	}

	public HttpServiceException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
