/*
 * Shows shop and current-location pins on a Google map and reacts to taps on them. The list passed
 * to the constructor backs the overlay through size() and createItem(), and populate() reads it
 * from there. Tapping a shop pin opens a dialog whose detail button runs GourmetSearchTaskOnMap in
 * the background with a refine search keyed by the shop id; the first shop found is then handed to
 * ShopDetailActivity. Tapping a current-location pin shows its title in a message dialog. draw()
 * stores the MapView, and onTap later uses it to pan the map to the tapped pin.
 */
package com.almevex.plugin.apps.BloccoGourmet.maps;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.activity.ShopDetailActivity;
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
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;

public class SpotItemizedOverlay extends ItemizedOverlay<SpotOverlayItem> {
	/**
	 * Held by reference, and createItem(i) maps overlay index i straight to position i of this
	 * list.
	 */
	private final List<SpotOverlayItem> mItemList;
	private final Context mContext;
	private MapView mMapView;

	public SpotItemizedOverlay(List<SpotOverlayItem> itemList, Drawable defaultMarker, Context context) {
		// boundCenterBottom sets the marker bounds so that the bottom centre of the drawable, the
		// pin tip, sits on the item's point.
		super(boundCenterBottom(defaultMarker));
		this.mItemList = itemList;
		this.mContext = context;

		// populate() calls size() and createItem(), so it can only run after mItemList has been
		// assigned.
		populate();
	}

	@Override
	protected SpotOverlayItem createItem(int i) {
		return mItemList.get(i);
	}

	@Override
	public int size() {
		return mItemList.size();
	}

	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		super.draw(canvas, mapView, false);
		// mMapView stays null until the first draw, and until then onTap skips panning the map.
		mMapView = mapView;
	}

	/**
	 * ピンをタップ時に反応するイベントハンドラ
	 */
	@Override
	protected boolean onTap(int index) {
		final SpotOverlayItem item = mItemList.get(index);
		// A type other than TYPE_SHOP or TYPE_PRESENT_LOCATION opens no dialog, but the map still
		// pans to the pin.
		if (item.getType() == SpotOverlayItem.TYPE_SHOP) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle(item.getTitle());
			builder.setPositiveButton("詳細を表示", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// A refine search sends makeRequestUri down its non-location branch, so the
					// request is keyed by this shop's id.
					GourmetSearchCondition condition = new GourmetSearchCondition();
					condition.addId(item.getId());
					condition.searchType = GourmetSearchCondition.REFINE_SEARCH;
					// This subclass overrides onPreExecute and onPostExecute without calling
					// super. It shows its own progress dialog instead, so the one created in the
					// task's constructor is never shown.
					new GourmetSearchTaskOnMap(mContext, condition) {
						private ProgressDialog mProgressDialog;

						@Override
						public void onPreExecute() {
							mProgressDialog = new ProgressDialog(mContext);
							mProgressDialog.setMessage("検索中...");
							mProgressDialog.show();

						}

						@Override
						public void onPostExecute(GourmetSearchResult result) {
							mProgressDialog.dismiss();
							// On success the first shop is used, which relies on resultsShopList
							// holding at least one entry, because get(0) throws on an empty list.
							if (result.isSuccess()) {
								// 成功の場合は詳細画面に遷移
								Intent intent = new Intent(mContext, ShopDetailActivity.class);
								intent.putExtra("SHOP", result.resultsShopList.get(0));
								mContext.startActivity(intent);
							} else {
								// エラーの場合はダイアログを表示
								String message;
								// Falls back to the generic unknown-error string when the task
								// left no error message.
								if (result.errorMessage != null) {
									message = result.errorMessage.getMessage();
								} else {
									Resources res = mContext.getResources();
									message = res.getString(R.string.error_unknown);
								}
								Util.showSimpleAlert(mContext, mContext.getString(R.string.menu_search_results), message);
							}
						}
					}.execute();
				}
			});
			builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.show();
		} else if (item.getType() == SpotOverlayItem.TYPE_PRESENT_LOCATION) {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setTitle("現在地");
			builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			builder.setMessage(item.getTitle());
			builder.show();
		}

		if (mMapView != null) {
			MapController controller = mMapView.getController();
			// Degrees are scaled to the integer microdegrees GeoPoint expects, and the cast
			// truncates: a latitude of 35.6812369 becomes 35681236.
			controller.animateTo(new GeoPoint((int) (item.getLatitude() * 1E6), (int) (item.getLongitude() * 1E6)));
		}
		// Returning true marks the tap as handled for every index, whatever the item type.
		return true;
	}

	/**
	 * 店舗検索用のタスク
	 *
	 */
	private class GourmetSearchTaskOnMap extends AsyncTask<String, Integer, GourmetSearchResult> {
		private static final String TAG = "GourmetSearchTask";
		private static final String CLASS = "GourmetSearchTask";
		/**
		 * Because DEBUG is a constant true, every guarded Log call in this task runs.
		 */
		private static final boolean DEBUG = true;

		private GourmetSearchCondition condition;
		private Context context;
		private ProgressDialog mProgressDialog;

		public GourmetSearchTaskOnMap(Context context, GourmetSearchCondition condition) {
			this.context = context;
			this.condition = condition;
			// The dialog is built here on the caller's thread and shown later in onPreExecute.
			this.mProgressDialog = new ProgressDialog(context);
			this.mProgressDialog.setMessage(context.getText(R.string.message_searching));
		}

		@Override
		public void onPreExecute() {
			if (DEBUG) Log.d(TAG, CLASS + "#onPreExecute()");
			this.mProgressDialog.show();
			if (DEBUG) Log.d(TAG, "ProgressDialog is shown.");
		}

		@Override
		public GourmetSearchResult doInBackground(String... params) {
			if (DEBUG) Log.d(TAG, CLASS + "#doInBackground()");
			RestClient client = new RestClient(HttpConstants.REST_TYPE.GET);
			Document dom = null;
			String requestUrl = makeRequestUri();
			if (DEBUG) Log.d(TAG, "Request URL: " + requestUrl);
			GourmetSearchResult result = new GourmetSearchResult();
			Resources res = this.context.getResources();
			try {
				RestResponse response = client.doRequest(requestUrl);
				// The status code is set on the initial result object. On the parse path that
				// object is replaced by the parser's result, so the code survives only if Parser
				// sets it.
				result.statusCode = response.getStatusCode();
				if (response.isSuccess()) {
					dom = response.getDom();
					// A successful HTTP response without a parsable DOM is reported as its own
					// error, separate from connection failure.
					if (dom == null) {
						result.errorMessage = new ErrorMessage(res.getString(R.string.error_failed_to_get_dom));
						if (DEBUG) Log.w(TAG, "Failed to get DOM.");
					} else {
						if (DEBUG) Log.d(TAG, "Succeeded to get DOM.");
						Parser parser = new Parser();
						result = parser.parse(dom.getDocumentElement());
					}
				} else {
					result.errorMessage = new ErrorMessage(res.getString(R.string.error_failed_to_connect));
					if (DEBUG) Log.w(TAG, "Failed to get response from API: " + response.getBodyString());
				}
			} catch (HttpServiceException e) {
				result.errorMessage = new ErrorMessage(res.getString(R.string.error_failed_to_connect));
			}
			// A result object is returned on every path, so onPostExecute never receives null.
			return result;
		}

		@Override
		public void onPostExecute(GourmetSearchResult result) {
			if (DEBUG) Log.d(TAG, CLASS + "#onPostExecute()");
			// This dismisses only the dialog built in the constructor.
			this.mProgressDialog.dismiss();
		}

		/**
		 * リクエストURLを生成
		 * @return リクエストURL
		 */
		private String makeRequestUri() {
			String requestUri = Constants.GOURMET_REQUEST_URI;

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// The API key is sent first on every request, whatever the search type.
			params.add(new BasicNameValuePair("key", Constants.API_KEY));

			// A simple search sends only lat, lng and range; every other value takes the
			// attribute-based branch below.
			if (condition.searchType == GourmetSearchCondition.SIMPLE_SEARCH) {
				params.add(new BasicNameValuePair("lat", String.valueOf(condition.latitude)));
				params.add(new BasicNameValuePair("lng", String.valueOf(condition.longitude)));
				params.add(new BasicNameValuePair("range", String.valueOf(condition.range)));
			} else {
				if (condition.idList.size() > 0) {
					// Each id becomes its own repeated parameter: ids A and B yield id=A&id=B.
					for (String id : condition.idList) {
						params.add(new BasicNameValuePair("id", id));
					}
				}

				// A null or empty free word sends no keyword parameter.
				if (!(condition.freeword == null || condition.freeword.equals(""))) {
					params.add(new BasicNameValuePair("keyword", condition.freeword));
				}

				// PRESENT_LOCATION sends lat, lng and range, while SPOT_LOCATION sends lat and lng
				// without range. AREA_CODE sends a single area parameter chosen by level. It sends
				// none when area is null or its level matches none of the three constants.
				if (condition.areaSearchType == Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION) {
					params.add(new BasicNameValuePair("lat", String.valueOf(condition.latitude)));
					params.add(new BasicNameValuePair("lng", String.valueOf(condition.longitude)));
					params.add(new BasicNameValuePair("range", String.valueOf(condition.range)));
				} else if (condition.areaSearchType == Constants.AREA_SEARCH_TYPE.AREA_CODE) {
					if (condition.area != null) {
						int level = condition.area.level;
						if (level == Constants.SMALL_AREA) {
							params.add(new BasicNameValuePair("small_area", condition.area.code));
						} else if (level == Constants.MIDDLE_AREA) {
							params.add(new BasicNameValuePair("middle_area", condition.area.code));
						} else if (level == Constants.LARGE_AREA) {
							params.add(new BasicNameValuePair("large_area", condition.area.code));
						}
					}
				} else if (condition.areaSearchType == Constants.AREA_SEARCH_TYPE.SPOT_LOCATION) {
					params.add(new BasicNameValuePair("lat", String.valueOf(condition.latitude)));
					params.add(new BasicNameValuePair("lng", String.valueOf(condition.longitude)));
				}

				if (condition.getGenreCode() != null) {
					params.add(new BasicNameValuePair("genre", condition.getGenreCode()));
				}
				if (condition.budgetCodeList != null) {
					// Every budget with a non-null code adds its own repeated budget parameter,
					// and entries with a null code are skipped.
					for (Budget budget : condition.budgetCodeList) {
						if (budget.code != null) {
							params.add(new BasicNameValuePair("budget", budget.code));
						}
					}
				}
				// start and count are sent only when set, which leaves paging to the API's
				// defaults otherwise.
				if (condition.start != null) {
					params.add(new BasicNameValuePair("start", String.valueOf(condition.start)));
				}
				if (condition.count != null) {
					params.add(new BasicNameValuePair("count", String.valueOf(condition.count)));
				}
			}
			if (DEBUG) {
				Log.i(TAG, "latitude: " + condition.latitude);
				Log.i(TAG, "longitude: " + condition.longitude);
			}

			// The pairs are URL-encoded as UTF-8 and appended after a single "?", as in
			// GOURMET_REQUEST_URI?key=...&id=....
			String queryString = Util.convertParameterWithURLEncode(params, Constants.CHARSET_UTF_8);
			requestUri = requestUri + "?" + queryString;
			return requestUri;
		}
	}
}
