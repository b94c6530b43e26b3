/*
 * Carries the outcome of one request made by RestClient: the status code, a header map with
 * lower-case names, the unread body stream with its reported length, and the request URL without
 * its query. The body can be read as text, as bytes or as a DOM. All three read the same stream,
 * as does getContentAsStream, so in general only the first reader gets the data. isSuccess
 * compares the status against the shared error threshold.
 */
package com.almevex.plugin.apps.BloccoGourmet.http;

import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants.DCMErrorMessage;
import com.almevex.plugin.apps.BloccoGourmet.common.HttpConstants;
import com.almevex.plugin.apps.BloccoGourmet.exception.HttpServiceException;
import com.almevex.plugin.apps.BloccoGourmet.util.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class RestResponse {
	private static final boolean DEBUG = true;
	private static final int DEFAULT_BUFFER_SIZE = 4096;

	private String targetHost;
	private Map<String, String> headers;
	private int statusCode;
	/**
	 * response body
	 */
	private InputStream content;
	/**
	 * Stays 0 when the response had no entity; a negative value means the server sent no length.
	 */
	private long contentLength;

	/**
	 * getTargetHost
	 * @return targetHost
	 */
	public String getTargetHost() {
		return targetHost;
	}

	/**
	 * @param targetHost Target ホストの設定
	 */
	public void setTargetHost(String targetHost) {
		this.targetHost = targetHost;
	}

	/**
	 * getHeaders
	 * @return headers
	 */
	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * setHeaders
	 * @param headers
	 */
	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	/**
	 * getStatusCode
	 * @return statusCode
	 */
	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * setStatusCode
	 * @param statusCode
	 */
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	/**
	 * getContent
	 * @return content ContentのInputStream
	 */
	public InputStream getContent() {
		return content;
	}

	/**
	 * setContent
	 * @param content
	 */
	public void setContent(InputStream content) {
		this.content = content;
	}

	/**
	 * getBodyString
	 * @return Response body as a string
	 */
	public String getBodyString() {

		StringBuilder body = new StringBuilder();
		try {
			String ret = null;

			if(content != null) {

				// Decodes as UTF-8, whatever charset the Content-Type header names.
				BufferedReader reader = new BufferedReader(new InputStreamReader(content, Constants.CHARSET_UTF_8));

				String line;
				while((line = reader.readLine()) != null) {
					// Every line, the last included, ends with \r\n whatever the original line
					// breaks were: "a\nb" becomes "a\r\nb\r\n".
					body.append(line).append("\r\n");
				}

				ret = body.toString();
			}
			// Returns null, not an empty string, when there is no body; an empty body gives "".
			return ret;

		} catch (UnsupportedEncodingException e) {
			throw new HttpServiceException(DCMErrorMessage.E004.toString(), e);
		} catch (IOException e) {
			throw new HttpServiceException(DCMErrorMessage.E004.toString(), e);
		}
	}

	/**
	 * getContentLength
	 *
	 * @return contentLength
	 */
	public long getContentLength() {

		return contentLength;
	}

	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}

	/**
	 *
	 * @return content ContentのInputStream
	 */
	public InputStream getContentAsStream() {

		return getContent();
	}

	/**
	 * getContentAsBytes
	 * @return byte[]
	 */
	public byte[] getContentAsBytes() {

		byte[] buffer = null;
		try {
			if (content != null) {
				// A length of zero or less means unknown or empty, so the stream is read in
				// 4096-byte pieces until read reports no more data.
				if (contentLength <= 0) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int len = 0;
					byte[] buf = new byte[DEFAULT_BUFFER_SIZE];
					while ((len = content.read(buf)) > 0) {
						baos.write(buf, 0, len);
					}
					buffer = baos.toByteArray();
				} else {
					// A known length sizes the array exactly. If the stream ends early the tail
					// stays zero, e.g. length 10 with only 6 bytes available gives 6 data bytes
					// and 4 zeros.
					buffer = new byte[(int) contentLength];
					// a single read may return fewer bytes than requested
					int offset = 0;
					while (offset < buffer.length) {
						int read = content.read(buffer, offset, buffer.length - offset);
						if (read == -1) {
							break;
						}
						offset += read;
					}
				}
			}
		} catch (IOException e) {
			if(DEBUG){
				LogUtil.w(RestResponse.class.getName(), "getContentAsBytes()", e);
			}
			// The failure is logged with its stack trace, then rethrown with E004, the same
			// message getBodyString uses.
			throw new HttpServiceException(DCMErrorMessage.E004.toString(), e);
		}

		return buffer;
	}

	/**
	 *
	 * @return document DOM形式
	 */
	public Document getDom() {
		// Returns null when there is no body or when parsing fails for any reason, since every
		// parse error below is swallowed.
		Document document = null;
		try {
			if (content != null) {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				// keep external entities out of the parsed document
				factory.setExpandEntityReferences(false);
				try {
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (ParserConfigurationException e) {
					// parser does not support these features
				}

				DocumentBuilder dom = factory.newDocumentBuilder();

				document = dom.parse(new InputSource(content));
			}
		} catch (ParserConfigurationException e) {

		} catch (FactoryConfigurationError e) {

		} catch (SAXException e) {

		} catch (IOException e) {

		}
		return document;
	}

	/**
	 * isSuccess
	 * @return status(boolean)
	 */
	public boolean isSuccess() {

		// Any status below HttpConstants.HTTP_STATUSCODE_ERROR counts as success; the same
		// threshold decides in RestClient whether a 302 is followed.
		return statusCode < HttpConstants.HTTP_STATUSCODE_ERROR;
	}
}
