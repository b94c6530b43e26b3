/*
 * Makes sure the budget master data is in local storage, downloading and saving it when no saved
 * copy is found or when the caller forces an update with a true argument. doInBackground checks
 * storage first and falls back to a GET of the budget URI built by makeRequestUri, whose response
 * body is saved under the budget file name. Failures are folded into an ApiResult that pairs the
 * exception with a localized message. onPostExecute hands that result to the listener on the UI
 * thread.
 */
package com.almevex.plugin.apps.BloccoGourmet.service;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.common.HttpConstants;
import com.almevex.plugin.apps.BloccoGourmet.common.OnLoadBudgetCodeListener;
import com.almevex.plugin.apps.BloccoGourmet.entity.ApiResult;
import com.almevex.plugin.apps.BloccoGourmet.exception.HttpServiceException;
import com.almevex.plugin.apps.BloccoGourmet.http.RestClient;
import com.almevex.plugin.apps.BloccoGourmet.http.RestResponse;
import com.almevex.plugin.apps.BloccoGourmet.util.MasterDataStorage;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class BudgetCodeRequestTask extends AsyncTask<Boolean, Integer, ApiResult> {
	private static final String TAG = "BudgetCodeRequestTask";
	private OnLoadBudgetCodeListener listener;
	/**
	 * Serves both as the MasterDataStorage context and for looking up error strings in
	 * doInBackground.
	 */
	private Activity mActivity;

	public BudgetCodeRequestTask(OnLoadBudgetCodeListener listener, Activity activity) {
		this.listener = listener;
		mActivity = activity;
	}

	@Override
	public ApiResult doInBackground(Boolean... param) {
		InputStream is = null;
		Exception exception = null;
		String errMsg = "";
		MasterDataStorage masterDataStorage;
		boolean forceUpdate = false;
		// A null first argument is treated as false, so the saved copy is tried first.
		if (param[0] != null) {
			forceUpdate = param[0];
		}

		if (!forceUpdate) {
			try {
				// Any exception here, including the NullPointerException from closing a null
				// stream, leaves is null and triggers the download below.
				masterDataStorage = new MasterDataStorage(mActivity);
				is = masterDataStorage.load(MasterDataStorage.BUDGET_FILE);
				// Only its presence is needed: the screens read the saved copy themselves.
				is.close();
				Log.i(TAG, "loaded from Storage");
			} catch (Exception e) {
				is = null;
			}
		}
		// is is non-null only when the stored file opened and closed without error. In that case
		// nothing is downloaded and the result reports success.
		if (is == null) {
			try {
				RestClient client = new RestClient(HttpConstants.REST_TYPE.GET);
				RestResponse resp = client.doRequest(makeRequestUri());
				// An error status carries no master: nothing is saved and the load fails.
				if (!resp.isSuccess()) {
					throw new HttpServiceException("HTTP " + resp.getStatusCode());
				}
				is = resp.getContent();
				masterDataStorage = new MasterDataStorage(mActivity);
				masterDataStorage.save(MasterDataStorage.BUDGET_FILE, is);
			} catch (IOException e) {
				// IOException from anywhere in the block maps to the save-failure message.
				// HttpServiceException, including the one for a non-success status, maps to the
				// connection message.
				exception = e;
				errMsg = mActivity.getString(R.string.error_save_master_data);
			} catch (HttpServiceException ex) {
				exception = ex;
				errMsg = mActivity.getString(R.string.error_failed_to_connect);
			}
		}
		// With no failure, exception stays null and errMsg stays empty.
		return new ApiResult(exception, errMsg);

	}

	@Override
	public void onPostExecute(final ApiResult result) {
		// A null listener is allowed; the result is then dropped.
		if (listener != null) {
			listener.onLoadBudgetCode(result);
		}
	}

	/**
	 * リクエストURIを作成する．
	 *
	 * @return リクエストURI
	 */
	private String makeRequestUri() {
		// Builds BUDGET_REQUEST_URI?key=<URL-encoded key>, with the API key as the only parameter.
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("key", Constants.API_KEY));
		final StringBuilder builder = new StringBuilder(Constants.BUDGET_REQUEST_URI);
		builder.append("?").append(Util.convertParameterWithURLEncode(params, Constants.CHARSET_UTF_8));
		return builder.toString();
	}
}
