/*
 * Runs one restaurant search against GOURMET_REQUEST_URI in the background and turns the XML reply
 * into a GourmetSearchResult. makeRequestUri builds the query from the GourmetSearchCondition
 * given to the constructor: a simple search sends only position, range and paging, and any other
 * search type sends the full set of filters. doInBackground sends the request, parses a successful
 * DOM with Parser, and records a localized ErrorMessage for an empty DOM, an error status or a
 * connection failure. When showProgress is true, the dialog created in the constructor is shown in
 * onPreExecute and dismissed in onPostExecute.
 */
package com.almevex.plugin.apps.BloccoGourmet.service;

import android.app.ProgressDialog;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.common.HttpConstants;
import com.almevex.plugin.apps.BloccoGourmet.entity.Budget;
import com.almevex.plugin.apps.BloccoGourmet.entity.ErrorMessage;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchCondition;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchResult;
import com.almevex.plugin.apps.BloccoGourmet.exception.HttpServiceException;
import com.almevex.plugin.apps.BloccoGourmet.http.RestClient;
import com.almevex.plugin.apps.BloccoGourmet.http.RestResponse;
import com.almevex.plugin.apps.BloccoGourmet.util.Parser;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

public class GourmetSearchTask extends AsyncTask<String, Integer, GourmetSearchResult> {

	private static final boolean DEBUG = true;
	private static final String TAG = "GourmetSearchTask";
	private static final String CLASS = "GourmetSearchTask";

	/**
	 * Supplies the dialog context, the progress text and the error message resources.
	 */
	private ContextWrapper activity;
	private GourmetSearchCondition condition;
	private ProgressDialog mProgressDialog;
	private boolean showProgress;

	/**
	 * コンストラクタ
	 *
	 * @param activity
	 *            親アクティビティ
	 * @param condition
	 *            検索条件
	 * @param showProgress
	 *            プログレスダイアログ表示の有無
	 */
	public GourmetSearchTask(ContextWrapper activity, GourmetSearchCondition condition,
			boolean showProgress) {
		this.activity = activity;
		this.condition = condition;
		this.showProgress = showProgress;
		// The dialog exists only when showProgress is true, which is why onPreExecute and
		// onPostExecute test the same flag before touching it.
		if (showProgress) {
			mProgressDialog = new ProgressDialog(activity);
			mProgressDialog.setMessage(activity.getText(R.string.message_searching));
		}
	}

	/**
	 * API実行前の処理
	 */
	@Override
	public void onPreExecute() {
		Log.d(TAG, CLASS + "#onPreExecute()");
		if (showProgress) {
			mProgressDialog.show();
		}
		Log.d(TAG, "ProgressDialog is shown.");
	}

	@Override
	public GourmetSearchResult doInBackground(String... params) {
		Log.d(TAG, CLASS + "#doInBackground()");

		// The task arguments are ignored; everything comes from condition.
		RestClient client = new RestClient(HttpConstants.REST_TYPE.GET);
		String uri = makeRequestUri();
		// APIキーをログに出さない
		String maskedUri = uri.replaceFirst("key=[^&]*", "key=***");
		Log.d(TAG, "Request URL: " + maskedUri);
		GourmetSearchResult result = new GourmetSearchResult();
		// Resources are fetched before the try so the catch block can still build its message.
		Resources res = activity.getResources();

		try {
			RestResponse response = client.doRequest(uri);
			Log.d(TAG, "URL: " + maskedUri);

			result.statusCode = response.getStatusCode();
			if (response.isSuccess()) {
				Document dom = response.getDom();
				// A success status with a DOM that cannot be obtained is reported with its own
				// message, kept apart from connection errors.
				if (dom == null) {
					result.errorMessage = new ErrorMessage(res
							.getString(R.string.error_failed_to_get_dom));
					Log.w(TAG, "Failed to get DOM.");
				} else {
					Log.d(TAG, "Succeeded to get DOM.");
					Parser parser = new Parser();
					// On a parsed DOM the result becomes the object returned by Parser, not the
					// instance created above.
					result = parser.parse(dom.getDocumentElement());
				}
			} else {
				// A non-success status is reported like a connection failure, and the body is
				// logged for diagnosis.
				result.errorMessage = new ErrorMessage(res.getString(R.string.error_failed_to_connect));
				Log.w(TAG, "Failed to get response from API: " + response.getBodyString());
			}
		} catch (HttpServiceException ex) {
			result.errorMessage = new ErrorMessage(res.getString(R.string.error_failed_to_connect));
		}
		return result;
	}

	/**
	 * API実行後の処理
	 */
	@Override
	public void onPostExecute(GourmetSearchResult result) {
		Log.d(TAG, CLASS + "#onPostExecute()");

		// Only closes the dialog; result is not passed on from this method.
		if (showProgress) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * リクエストURIを作成する。
	 *
	 * @return リクエストURI
	 */
	private String makeRequestUri() {
		// Builds GOURMET_REQUEST_URI?key=...&... from condition. Names may repeat: two ids give
		// id=a&id=b.
		final List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("key", Constants.API_KEY));
		// A simple search sends only key, position, range and the page. Every other filter in
		// condition is ignored for this type.
		if (condition.searchType == GourmetSearchCondition.SIMPLE_SEARCH) {
			params.add(new BasicNameValuePair("lat", String.valueOf(condition.latitude)));
			params.add(new BasicNameValuePair("lng", String.valueOf(condition.longitude)));
			params.add(new BasicNameValuePair("range", String.valueOf(condition.range)));
			if (condition.start != null) {
				params.add(new BasicNameValuePair("start", String.valueOf(condition.start)));
			}
			if (condition.count != null) {
				params.add(new BasicNameValuePair("count", String.valueOf(condition.count)));
			}
		} else {
			// idList must be non-null here; each id becomes its own id pair.
			if (condition.idList.size()>0) {
				for (String id : condition.idList) {
					params.add(new BasicNameValuePair("id", id));
				}
			}
			// An empty keyword sends no keyword parameter.
			if (condition.freeword != null && !condition.freeword.equals("")) {
				params.add(new BasicNameValuePair("keyword", condition.freeword));
			}
			// PRESENT_LOCATION and SPOT_LOCATION both send lat, lng and range. AREA_CODE sends one
			// area code, and any other type sends no location at all.
			if (condition.areaSearchType == Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION) {
				params.add(new BasicNameValuePair("lat", String.valueOf(condition.latitude)));
				params.add(new BasicNameValuePair("lng", String.valueOf(condition.longitude)));
				params.add(new BasicNameValuePair("range", String.valueOf(condition.range)));
			} else if (condition.areaSearchType == Constants.AREA_SEARCH_TYPE.AREA_CODE ) {
				if (condition.area != null) {
					int areaLevel = condition.area.level;
					// An area whose level matches none of the three constants adds no area
					// parameter.
					if (areaLevel == Constants.SMALL_AREA) {
						params.add(new BasicNameValuePair("small_area", condition.area.code));
					} else if (areaLevel == Constants.MIDDLE_AREA) {
						params.add(new BasicNameValuePair("middle_area", condition.area.code));
					} else if (areaLevel == Constants.LARGE_AREA) {
						params.add(new BasicNameValuePair("large_area", condition.area.code));
					}
				}
			} else if (condition.areaSearchType == Constants.AREA_SEARCH_TYPE.SPOT_LOCATION) {
				params.add(new BasicNameValuePair("lat", String.valueOf(condition.latitude)));
				params.add(new BasicNameValuePair("lng", String.valueOf(condition.longitude)));
				params.add(new BasicNameValuePair("range", String.valueOf(condition.range)));
			}
			if (condition.getGenreCode() != null) {
				params.add(new BasicNameValuePair("genre", condition.getGenreCode()));
			}
			if (condition.budgetCodeList != null) {
				// Each budget becomes its own budget pair, and entries with a null code are
				// skipped. For example, three budgets with one null code send two budget pairs.
				for (Budget budget : condition.budgetCodeList) {
					if (budget.code != null) {
						params.add(new BasicNameValuePair("budget", budget.code));
					}
				}
			}
			if (condition.start != null) {
				params.add(new BasicNameValuePair("start", String.valueOf(condition.start)));
			}
			if (condition.count != null) {
				params.add(new BasicNameValuePair("count", String.valueOf(condition.count)));
			}
			if (condition.order != null) {
				params.add(new BasicNameValuePair("order", condition.order));
			}
		}
		Log.i(TAG, "latitude: "+condition.latitude);
		Log.i(TAG, "longitude: "+condition.longitude);
		// Parameters keep the order they were added in and are URL-encoded as UTF-8.
		final StringBuilder builder = new StringBuilder(Constants.GOURMET_REQUEST_URI);
		builder.append("?").append(Util.convertParameterWithURLEncode(params, Constants.CHARSET_UTF_8));
		return builder.toString();
	}
}
