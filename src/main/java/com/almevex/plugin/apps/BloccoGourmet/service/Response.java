/*
 * An immutable pair of a status code and a payload, both fixed at construction.
 */
package com.almevex.plugin.apps.BloccoGourmet.service;

/**
 * The outcome of a background lookup: a code (-1 success, 1 connection error, 0 other error)
 * and its content.
 */
public class Response<T> {

	private final int code;

	/**
	 * May be null; the constructor accepts any value.
	 */
	private final T content;

	public Response(int code, T content) {
		this.code = code;
		this.content = content;
	}

	public int getCode() {
		return code;
	}

	public T getContent() {
		return content;
	}

}
