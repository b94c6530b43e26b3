/*
 * A serializable holder of one message string, read and replaced through its getter and setter.
 */
package com.almevex.plugin.apps.BloccoGourmet.entity;

import java.io.Serializable;

/**
 * The message of an API <error>, or of a failed request. Its presence marks a result as failed.
 */
public class ErrorMessage implements Serializable {

	private static final long serialVersionUID = -5820372467795309127L;

	private String message;

	/**
	 * Leaves the message null until setMessage is called.
	 */
	public ErrorMessage(){}

	public ErrorMessage(String message){
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
