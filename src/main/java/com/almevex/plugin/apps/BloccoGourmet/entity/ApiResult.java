/*
 * Reports an API call's outcome: success means no exception was stored, alongside an optional
 * message and a refreshed flag set separately.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

public class ApiResult {

	private String message;
	private boolean isRefreshed;
	private Exception e;

	public ApiResult() {
	}

	public ApiResult(Exception e) {
		this.e = e;
	}

	public ApiResult(Exception e, String message) {
		this.e = e;
		this.message = message;
	}

	public String getMessage() {
		return this.message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * True after the no-argument constructor; a constructor given a non-null exception makes it
	 * false.
	 */
	public boolean isSuccess() {
		return e == null;
	}
	
	public void setRefreshed (boolean isRefreshed) {
		this.isRefreshed = isRefreshed;
	}
	
	public boolean isRefreshed () {
		return isRefreshed;
	}
}
