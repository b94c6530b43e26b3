/*
 * Sends one HTTP request per call through Apache HttpClient and returns the result as a
 * RestResponse. The method set in the constructor or by setMethod decides, through makeRequest,
 * which request class is built. Each public doRequest adds headers and, for POST or PUT only, a
 * body, then hands off to the private doRequest. That method configures a fresh client, executes
 * the request, copies status, headers and body stream into the RestResponse, and follows 302
 * redirects. The HttpContext made in the constructor holds a cookie store shared by every call
 * that is passed it. I/O, TLS, timeout and protocol failures surface as HttpServiceException.
 */
package com.almevex.plugin.apps.BloccoGourmet.http;

import com.almevex.plugin.apps.BloccoGourmet.common.Constants.DCMErrorMessage;
import com.almevex.plugin.apps.BloccoGourmet.common.HttpConstants;
import com.almevex.plugin.apps.BloccoGourmet.common.HttpConstants.REST_TYPE;
import com.almevex.plugin.apps.BloccoGourmet.exception.HttpServiceException;
import com.almevex.plugin.apps.BloccoGourmet.util.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

public class RestClient {
	private static final boolean DEBUG = true;
	private static final String TAG = RestClient.class.getName();
	private static final int HTTP_PORT = 80;
	private static final int HTTPS_PORT = 443;
	private static final int DEFAULT_BUFFSIZE = -1;

	/**
	 * Holds a REST_TYPE constant's name; every branch on the request method compares against this
	 * string.
	 */
	private String methodType;
	private boolean isSelfCertification;
	/**
	 * Holds the cookie store. Only the overloads that take a body argument pass it on, so cookies
	 * received by the url-only doRequest calls are not added here.
	 */
	private HttpContext context;
	
	// default 30 sec.
	private int httpTimeout = HttpConstants.HTTP_TIMEOUT;

	/**
	 * Default Constructor
	 * 
	 */
	@SuppressWarnings("unused")
	private RestClient(){}

	/**
	 * Constructor
	 * 
	 * @param request_type
	 */
	public RestClient(REST_TYPE request_type){
		// The store is kept under ClientContext.COOKIE_STORE, where HttpClient reads and updates
		// it on each execute given this context, and where getCookies later finds it.
		this.methodType = request_type.name();
		this.context = new BasicHttpContext();
		CookieStore cookieStore = new BasicCookieStore();
		context.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}

	/**
	 * setMethod of Request
	 * @param request_type
	 */
	public void setMethod(REST_TYPE request_type) {
		this.methodType = request_type.name();
	}

	/**
	 * getHttpTimeout
	 * @return httpTimeout
	 */
	public int getHttpTimeout() {
		return httpTimeout;
	}
	/**
	 * setHttpTimeout
	 * @param httpTimeout
	 */
	public void setHttpTimeout(int httpTimeout) {
		// The assert runs only when assertions are enabled; otherwise any value is stored as
		// given. The value goes to HttpConnectionParams as milliseconds, for both the connect
		// timeout and the socket read timeout.
		assert(httpTimeout > 0);
		this.httpTimeout = httpTimeout;
	}

	/**
	 * isSelfCertification
	 * @return isSelfCertification
	 */
	public boolean isSelfCertification() {
		return isSelfCertification;
	}

	/**
	 * setSelfCertification
	 * @param isSelfCertification
	 */
	public void setSelfCertification(boolean isSelfCertification) {
		this.isSelfCertification = isSelfCertification;
	}

	/**
	 * Request HTTP
	 * @param url
	 * @return Response message(status code)
	 */
	public RestResponse doRequest(String url){
		// Passes a null context, so this call neither sends the shared store's cookies nor adds to
		// them, and no body is attached whatever the method.
		HttpUriRequest request = makeRequest(url, null);
		return doRequest(request, null);
	}

	/**
	 * Request HTTP
	 * @param url
	 * @param headers
	 * @return Response message(status code)
	 */
	public RestResponse doRequest(String url, Map<String,String> headers){
		HttpUriRequest request = makeRequest(url, headers);
		return doRequest(request, null);
	}

	/**
	 * Request HTTP
	 * @param url
	 * @param headers
	 * @param data
	 * @return Response message(status code)
	 */

	public RestResponse doRequest(String url, Map<String,String> headers, String data){

		HttpUriRequest request = makeRequest(url, headers);

		try {
			// The cast holds because makeRequest built an HttpPost when methodType is POST; for
			// GET and DELETE the data argument is ignored.
			if (this.methodType.equals(REST_TYPE.POST.name())) {
				HttpPost http_post = (HttpPost) request;
				if(data != null){

					// The string is sent as its UTF-8 bytes.
					http_post.setEntity(new StringEntity(data, HTTP.UTF_8));
				}
			} else if (this.methodType.equals(REST_TYPE.PUT.name())) {
				HttpPut http_put = (HttpPut) request;
				if(data != null){

					http_put.setEntity(new StringEntity(data, HTTP.UTF_8));
				}
			}
		} catch (UnsupportedEncodingException e) {
			// An encoding failure is reported with the same general E003 message that makeRequest
			// uses for an unknown method.
			throw new HttpServiceException(DCMErrorMessage.E003.toString(), e);
		}
		return doRequest(request, context);
	}

	/**
	 * HTTP Request
	 * @param url
	 * @param headers
	 * @param streamdata
	 * @return Response message(status code)
	 */
	public RestResponse doRequest(String url, Map<String, String> headers, InputStream streamdata) {

		HttpUriRequest request = makeRequest(url, headers);

		if(this.methodType.equals(REST_TYPE.POST.name())){
			HttpPost http_post = (HttpPost)request;
			if (streamdata != null) {
				// DEFAULT_BUFFSIZE (-1) becomes the entity length, which InputStreamEntity treats
				// as unknown, so the stream is sent chunked until it ends.
				http_post.setEntity(makeInputStreamEntity(streamdata, DEFAULT_BUFFSIZE));
			}
		} else if(this.methodType.equals(REST_TYPE.PUT.name())){
			HttpPut http_put = (HttpPut)request;
			if (streamdata != null) {
				http_put.setEntity(makeInputStreamEntity(streamdata, DEFAULT_BUFFSIZE));
			}
		}
		return doRequest(request, context);
	}

	/**
	 * HTTP Request
	 * @param url
	 * @param headers
	 * @param bytedata
	 * @return Response message(status code)
	 */
	public RestResponse doRequest(String url, Map<String, String> headers, byte[] bytedata) {

		HttpUriRequest request = makeRequest(url, headers);

		if(this.methodType.equals(REST_TYPE.POST.name())){
			HttpPost http_post = (HttpPost)request;
			if (bytedata != null) {
				// Wraps the array in a stream of known length, so callers can hand over a byte[]
				// without building a stream themselves.
				http_post.setEntity(makeInputStreamEntity(bytedata));
			}
		} else if(this.methodType.equals(REST_TYPE.PUT.name())){
			HttpPut http_put = (HttpPut)request;
			if (bytedata != null) {
				http_put.setEntity(makeInputStreamEntity(bytedata));
			}
		}
		return doRequest(request, context);
	}

	/**
	 * HTTP Request
	 * @param uri
	 * @param headers
	 * @param list
	 * @return Response message(status code)
	 */
	public RestResponse doRequest(String uri, Map<String, String> headers , List<NameValuePair> list) {

		HttpUriRequest request = makeRequest(uri, headers);

		try {
			if(this.methodType.equals(REST_TYPE.POST.name())){
				HttpPost http_post = (HttpPost)request;
				if(list != null){
					// Encodes the pairs as application/x-www-form-urlencoded, e.g. [a=1, b=x y]
					// becomes a=1&b=x+y.
					http_post.setEntity(new UrlEncodedFormEntity(list));
				}

			} else if(this.methodType.endsWith(REST_TYPE.PUT.name())){
				HttpPut http_put = (HttpPut)request;
				if(list != null){
					http_put.setEntity(new UrlEncodedFormEntity(list));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new HttpServiceException(DCMErrorMessage.E003.toString(), e);
		}

		return doRequest(request, context);
	}

	/**
	 * making HttpRequest
	 * @param url
	 * @param headers
	 * @return HttpUriRequest
	 */
	private HttpUriRequest makeRequest(String url, Map<String,String> headers) {
		HttpUriRequest request = null;
		
		if(this.methodType.equals(REST_TYPE.GET.name())){
			request = new HttpGet(url);
		} else if(this.methodType.equals(REST_TYPE.POST.name())){
			request = new HttpPost(url);
		} else if(this.methodType.equals(REST_TYPE.PUT.name())){
			request = new HttpPut(url);
		} else if(this.methodType.equals(REST_TYPE.DELETE.name())){
			request = new HttpDelete(url);
		} else {
			// Any method name other than GET, POST, PUT or DELETE fails here with E003, before any
			// network work.
			throw new HttpServiceException(DCMErrorMessage.E003.toString());
		}
		
		// Headers go on before the caller attaches a body, and before doRequest logs them.
		addHeaders(request, headers);
		
		return request;
	}

	/**
	 * make InputStreamEntity
	 * @param fin
	 * @param bufSize
	 * @return reqEntity
	 */
	@SuppressWarnings("deprecation")
	private InputStreamEntity makeInputStreamEntity(InputStream fin, int bufSize) {

		// A length of -1 means the size is unknown; chunked transfer lets the body be sent without
		// a Content-Length header.
		InputStreamEntity reqEntity = new InputStreamEntity(fin, bufSize);
		reqEntity.setContentType(HttpConstants.CONTENTTYPE_BINARY);
		reqEntity.setChunked(true);
		return reqEntity;
	}

	/**
	 * make InputStreamEntity
	 * @param data
	 * @return reqEntity
	 */
	@SuppressWarnings({ "deprecation", "resource" })
	private InputStreamEntity makeInputStreamEntity(byte[] data) {
		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		// The array length becomes the entity length, e.g. 512 for a 512-byte array; the entity is
		// marked chunked like the stream form.
		int bufSize = data.length;
		InputStreamEntity reqEntity = new InputStreamEntity(bais, bufSize);
		reqEntity.setContentType(HttpConstants.CONTENTTYPE_BINARY);
		reqEntity.setChunked(true);
		return reqEntity;
	}
	/**
	 * The value a debug log line shows: credentials and cookies are masked.
	 */
	private static String loggedValue(Header h) {
		// The match ignores case, so "Cookie" and "SET-COOKIE" are masked too; every other header
		// is logged as is.
		String name = h.getName();
		if (name.equalsIgnoreCase("authorization") || name.equalsIgnoreCase("cookie")
				|| name.equalsIgnoreCase("set-cookie")) {
			return "****";
		}
		return h.getValue();
	}

	/**
	 * @param request
	 * @param headers
	 */
	private void addHeaders(HttpUriRequest request, Map<String,String> headers){
		// A null or empty map leaves the request with no extra headers.
		if(request != null && headers != null && headers.size()>0) {
			for(Entry<String, String> h : headers.entrySet()){
				request.addHeader(h.getKey(), h.getValue());
			}
		}
	}

	/**
	 * doRequest
	 * @param request
	 * @return Response message(status code)
	 */

	private RestResponse doRequest(HttpUriRequest request, HttpContext context) {

		// A new client is built for every request, so no connection state carries between calls;
		// only the context passed in (its cookies) does.
		DefaultHttpClient httpClient = new DefaultHttpClient();
		RestResponse restResponse = new RestResponse();
		
		if(DEBUG){
			LogUtil.i(TAG, "doRequest ------------------> ");
			LogUtil.i(TAG, "URI: " + request.getURI());
			LogUtil.i(TAG, "METHOD: " + request.getMethod());
			LogUtil.i(TAG, "SELF CERTIFICATION: " + isSelfCertification);

			Header[] headers = request.getAllHeaders();
			for(Header h: headers){
				LogUtil.i(TAG, h.getName()+": "+loggedValue(h));
			}
			LogUtil.i(TAG, "<------------------ doRequest");
		}

		try {
			// Automatic redirect handling is off so that the 302 branch below decides which
			// redirects are followed and with which headers.
			httpClient.getParams().setParameter("http.protocol.handle-redirects", false);
			HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), getHttpTimeout());
			HttpConnectionParams.setSoTimeout(httpClient.getParams(),getHttpTimeout());

			HttpResponse response = null;

			if(context == null){
				// With no context, the client uses its own defaults, so this instance's cookie
				// store is bypassed.
				response = httpClient.execute(request);
			} else {
				response = httpClient.execute(request, context);
			}
			restResponse.setStatusCode(response.getStatusLine().getStatusCode());
			if(DEBUG){
				LogUtil.i(TAG, "Response ---------->");
				LogUtil.i(TAG, "statusCode: "+restResponse.getStatusCode());
			}

			Header[] header = response.getAllHeaders();
			if(header != null){
				Map<String, String> map = new HashMap<String, String>();
				for(Header h: header){
					// Names are lower-cased, so callers must look headers up with lower-case keys.
					// Repeated headers, such as several Set-Cookie lines, keep only the last
					// value.
					map.put(h.getName().toLowerCase(), h.getValue());
					if(DEBUG){
						LogUtil.i(TAG, h.getName() + " : " + loggedValue(h));
					}
				}
				restResponse.setHeaders(map);
			}

			if (response.getEntity() != null){
				// The body stream is handed over unread; the caller reads it through the
				// RestResponse accessors.
				restResponse.setContent(response.getEntity().getContent());
				// HttpClient reports a negative length when the server sends none, and
				// getContentAsBytes then reads to the end.
				restResponse.setContentLength(response.getEntity().getContentLength());
			}
			URI uri = request.getURI();
			String url = uri.toString();
			if(url!=null && url.indexOf("?")>0){
				url = url.substring(0, url.indexOf("?"));
			}
			restResponse.setTargetHost(url);
			if(restResponse.getStatusCode() < HttpConstants.HTTP_STATUSCODE_ERROR){
				// Only 302 is followed; 301, 303 and other 3xx come back as they are. The
				// follow-up is always a GET to the Location resolved against this request's URI, and
				// each hop recurses with the same context once the 302's body is released.
				if(restResponse.getStatusCode() == HttpURLConnection.HTTP_MOVED_TEMP){
					String s = response.getFirstHeader(HttpConstants.HEADER_LOCATION_KEY).getValue();
					if(s!=null){
						if (response.getEntity() != null) {
							response.getEntity().consumeContent();
						}
						HttpUriRequest redirect = new HttpGet(uri.resolve(s));
						// Every header of the original request is copied, so the follow-up GET
						// keeps authorization and any caller-supplied headers.
						for(Header h: request.getAllHeaders()){
							redirect.addHeader(h);
						}
						// Stored cookies, e.g. a=1 and b=2, are added as one header "a=1;b=2".
						// With a null context getCookies returns null and no header is added.
						String cookie = getCookies(context);
						if(cookie != null) {
							redirect.addHeader(HttpConstants.HEADER_COOKIE_KEY, cookie);
						}
						// The recursive result replaces restResponse, so the caller sees only the
						// final hop's status, headers, body and target host; a chain of 302s
						// recurses once per hop.
						restResponse = doRequest(redirect, context);
					}
				}
			}
			return restResponse;

		} catch(SSLException e) {
			throw new HttpServiceException(DCMErrorMessage.E012.toString(), e);
		} catch (SocketTimeoutException e) {
			throw new HttpServiceException(DCMErrorMessage.E010.toString(), e);
		} catch (ClientProtocolException e) {
			throw new HttpServiceException(DCMErrorMessage.E003.toString(), e);
		} catch (IllegalStateException e) {
			throw new HttpServiceException(DCMErrorMessage.E003.toString(), e);
		} catch (IOException e) {
			throw new HttpServiceException(DCMErrorMessage.E003.toString(), e);
		}
	}
	
	/**
	 * getCookies
	 * @param context
	 * @return Cookies
	 */
	private String getCookies(HttpContext context) {
		// Returns null rather than an empty string when there is no context, no store or no
		// cookie, which lets the caller skip the header.
		String cookie = null;
		if(context != null){
			CookieStore store = (CookieStore)context.getAttribute(ClientContext.COOKIE_STORE);
			if(store != null) {
				StringBuilder builder = new StringBuilder();
				List<Cookie> cookies = store.getCookies();
				if (cookies!=null&&cookies.size()>0) {
					for(Cookie c: cookies){
						if (builder.length() > 0) {
							builder.append(";");
						}
						// Writes only name=value pairs, joined by ';' with no space.
						builder.append(c.getName()+"="+c.getValue());
					}
				}
				if(builder.length()>0){
					cookie = builder.toString();
				}
			}
		}
		return cookie;
	}
}
