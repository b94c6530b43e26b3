/*
 * Subclasses RuntimeException with constructors for a cause, a message, or both, each passed
 * unchanged to the matching super constructor.
 */
package com.almevex.plugin.apps.BloccoGourmet.exception;

/**
 * Unchecked base of the app's exceptions, so callers may catch it but need not declare it.
 */
public class GenericException extends RuntimeException {
	private static final long serialVersionUID = -3062794217785394052L;

	public GenericException(Throwable cause) {
		super(cause);
	}

	public GenericException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public GenericException(String msg) {
		super(msg);
	}
}
