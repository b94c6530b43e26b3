/*
 * Holds one named field of a multipart request. The value is stored as Object, and a type code
 * tells which class it is: InputStream for TYPE_STREAM, String for TYPE_STRING, byte[] for
 * TYPE_BINARY. Each constructor fixes the type and value. The file name and MIME type can be
 * changed afterwards. The MIME type defaults to the binary content type for every kind of value,
 * strings included.
 */
package com.almevex.plugin.apps.BloccoGourmet.http;

import com.almevex.plugin.apps.BloccoGourmet.common.HttpConstants;

import java.io.InputStream;

public class MultiPartNameValuePair {
	public static final int TYPE_STREAM = 1;
	public static final int TYPE_STRING = 2;
	public static final int TYPE_BINARY = 3;

	private String name;
	private int type;
	private Object value;
	/**
	 * Used unless a constructor or setMIMEType sets another type.
	 */
	private String mimeType = HttpConstants.CONTENTTYPE_BINARY;
	private String fileName;

	public MultiPartNameValuePair(String name, InputStream in) {
		this.type = MultiPartNameValuePair.TYPE_STREAM;
		this.name = name;
		this.value = in;
	}

	/**
	 * A string field gets no file name unless setFileName is called later.
	 */
	public MultiPartNameValuePair(String name, String value) {
		this.type = MultiPartNameValuePair.TYPE_STRING;
		this.name = name;
		this.value = value;
	}
	
	public MultiPartNameValuePair(String name, byte[] data, String fileName) {
		this.type = MultiPartNameValuePair.TYPE_BINARY;
		this.name = name;
		this.value = data;
		this.fileName = fileName;
	}
	
	public MultiPartNameValuePair(String name, byte[] data) {
		// Without a file name, the field name doubles as one, e.g. ("photo", data) gets fileName
		// "photo".
		this(name, data, name);
	}
	
	/**
	 * The parameter order (name, mimeType, data) is what tells this overload apart from (name,
	 * data, fileName). The file name again becomes the field name, and the given MIME type
	 * replaces the binary default.
	 */
	public MultiPartNameValuePair(String name, String mimeType, byte[] data) {
		this(name, data, name);
		this.mimeType = mimeType;
	}
	
	public MultiPartNameValuePair(String name, InputStream in, String fileName) {
		this(name, in);
		this.fileName = fileName;
	}

	public String getName() {
		return name;
	}
	

	public Object getValue() {
		return value;
	}

	public int getType() {
		return type;
	}
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public void setMIMEType(String mimeType) {
		this.mimeType = mimeType;
	}

	public String getMIMEType() {
		return mimeType;
	}
}
