/*
 * Unchecked exception that carries a message, a cause, or both, and adds nothing beyond those
 * three constructors.
 */
package com.almevex.plugin.apps.BloccoGourmet.exception;

public class GeocoderException extends RuntimeException {
	private static final long serialVersionUID = 6299295465925308704L;

	public GeocoderException(Throwable cause) {
		super(cause);
	}

	public GeocoderException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public GeocoderException(String msg) {
		super(msg);
	}
}
