/*
 * Runs one GET request off the UI thread against the URI passed as the first task argument and
 * returns the RestResponse as the task result. The full address comes from makeRequestUri, which
 * adds the API key as the only query parameter.
 */
package com.almevex.plugin.apps.BloccoGourmet.service;

import android.os.AsyncTask;

import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.common.HttpConstants;
import com.almevex.plugin.apps.BloccoGourmet.exception.HttpServiceException;
import com.almevex.plugin.apps.BloccoGourmet.http.RestClient;
import com.almevex.plugin.apps.BloccoGourmet.http.RestResponse;
import com.almevex.plugin.apps.BloccoGourmet.util.LogUtil;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class ApiRequestTask extends AsyncTask<String, Integer, RestResponse> {
	@Override
	protected RestResponse doInBackground(String... params) {

		String uri = null;
		// Only the first argument is read; any further strings are ignored, and a null first
		// argument leaves uri null.
		if (params != null && params[0] != null) {
			uri = params[0];
		}
		RestClient client = null;
		RestResponse resp = null;
		// An HttpServiceException is logged here, and the caller receives null.
		try {
			client = new RestClient(HttpConstants.REST_TYPE.GET);
			resp = client.doRequest(makeRequestUri(uri));
		} catch (HttpServiceException ex) {
			LogUtil.w("ApiRequestTask", "request failed", ex);
		}
		return resp;
	}

	/**
	 * リクエストURIを作成する。
	 * 
	 * @return リクエストURI
	 */
	private String makeRequestUri(final String uri) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("key", Constants.API_KEY));

		// The query is joined with a bare '?', so uri should not already carry a query string; the
		// result has the form uri?key=<URL-encoded key>.
		final StringBuilder builder = new StringBuilder(String.valueOf(uri));
		builder.append("?").append(
				Util.convertParameterWithURLEncode(params, Constants.CHARSET_UTF_8));
		return builder.toString();
	}
}
