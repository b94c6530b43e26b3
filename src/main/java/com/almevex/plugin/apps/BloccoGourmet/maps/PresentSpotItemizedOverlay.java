/*
 * Draws location markers on a MapView and reacts to taps on them. onTap, createItem and size all
 * index the same item list, so the tapped index matches the order in which populate read the
 * items. A shop item's dialog can start GourmetSearchTaskOnMap. That task builds a request URI
 * from a GourmetSearchCondition in makeRequestUri, runs a GET on a background thread and parses
 * the returned DOM into a GourmetSearchResult. The subclass created in onTap then opens
 * ShopDetailActivity with the first shop, or an alert with the error. draw records the MapView
 * that later taps use for recentring.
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

public class PresentSpotItemizedOverlay extends ItemizedOverlay<SpotOverlayItem> {

    /**
     * Kept by reference as passed in. populate reads it through size and createItem, so index i
     * here is the index onTap later receives.
     */
    private final List<SpotOverlayItem> mItemList;

    private final Context mContext;
    /**
     * Stays null until the first draw call, and onTap skips recentring while it is null.
     */
    private MapView mMapView;

    public PresentSpotItemizedOverlay(List<SpotOverlayItem> list, Drawable defaultMarker,
            Context context) {
        // boundCenterBottom places the bottom centre of the marker image on the item's point, so
        // the marker sits above its location.
        super(ItemizedOverlay.boundCenterBottom(defaultMarker));

        mItemList = list;
        mContext = context;

        // populate calls size and createItem, so mItemList must be assigned before this call, or
        // the items would be read from a null field.
        populate();
    }

    /**
     * A shop opens a dialog that can look up details, and a place opens a plain dialog showing
     * the item title. Any other type only recentres. Returning true consumes the tap.
     */
    @Override
    protected boolean onTap(int index) {

        // Looks up the same list entry that createItem returned for this index when populate ran.
        final SpotOverlayItem item = mItemList.get(index);

        //
        // マーカーがタップされた場合に詳細画面を表示
        //
        if (item.getType() == SpotOverlayItem.TYPE_SHOP) {
            // お店のマーカー

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setTitle(item.getTitle()); // お店名

            builder.setPositiveButton("詳細を表示", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the shop ID is set here, so the other fields keep whatever defaults
                    // GourmetSearchCondition gives them when makeRequestUri reads them.
                    GourmetSearchCondition condition = new GourmetSearchCondition();
                    condition.addId(item.getId()); // お店ID
                    // A refine search sends makeRequestUri down the ID branch, so the request
                    // carries this shop's ID instead of a nearby lat/lng/range search.
                    condition.searchType = GourmetSearchCondition.REFINE_SEARCH;

                    // Neither override calls super, so the progress dialog built in the task
                    // constructor is never shown or dismissed. This anonymous subclass shows and
                    // dismisses its own dialog instead.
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
                            // 検索が完了したので検索中ダイアログ削除
                            mProgressDialog.dismiss();

                            // On success only the first parsed shop goes to the detail screen,
                            // since the request was built from this single shop ID.
                            if (result.isSuccess()) {
                                // 詳細画面表示

                                Intent intent = new Intent(mContext, ShopDetailActivity.class);
                                intent.putExtra("SHOP", result.resultsShopList.get(0));

                                mContext.startActivity(intent);

                            } else {

                                String errorMessage;

                                // A failed result with no error message falls back to the generic
                                // unknown-error string.
                                if (result.errorMessage != null) {
                                    errorMessage = result.errorMessage.getMessage();
                                } else {
                                    errorMessage = mContext.getResources().getString(R.string.error_unknown);
                                }

                                Util.showSimpleAlert(mContext, mContext.getString(R.string.menu_search_results),
                                    errorMessage);
                            }
                        }
                    }
                    .execute();
                }
            });

            builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // show does not wait for a button press, so the recentring below runs straight away
            // for every item type.
            builder.show();

        }
        else if (item.getType() == SpotOverlayItem.TYPE_PRESENT_LOCATION) {
            // 場所のマーカー

            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);

            builder.setTitle("場所");

            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                @Override
                // ダイアログのボタンを押すとonClickが呼ばれる
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            builder.setMessage(item.getTitle());
            builder.show();
        }

        // Recentres on the tapped item only after draw has stored the view. A tap handled before
        // the first draw still shows the dialog but does not move the map.
        if(mMapView != null) {
            MapController controller = mMapView.getController();
            GeoPoint presentPoint = new GeoPoint((int)(item.getLatitude() * 1E6),
                                          (int)(item.getLongitude() * 1E6));

            controller.animateTo(presentPoint);
        }

        return true;
    }

    @Override
    protected SpotOverlayItem createItem(int index) {
        return mItemList.get(index);
    }

    @Override
    public int size() {
        return mItemList.size();
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        // Passes false whatever the shadow flag is, so both draw passes draw the markers without a
        // shadow. The view is stored on each call for onTap.
        super.draw(canvas, mapView, false);
        this.mMapView = mapView;
    }

    /**
     * GourmetSearchTask
     * スレッドを作成して、お店を検索する
     */
    private class GourmetSearchTaskOnMap extends AsyncTask<String, Integer, GourmetSearchResult> {

        private static final String CLASS = "GourmetSearchTask";
        private static final String TAG = "GourmetSearchTask";
        private static final boolean DEBUG = true;

        private Context context;
        private GourmetSearchCondition condition;

        /**
         * Built in the constructor and used only by this class's own onPreExecute and
         * onPostExecute, which subclasses may replace.
         */
        private ProgressDialog mProgressDialog;

        /**
         * コンストラクタ
         * @param context コンテキスト
         * @param condition 検索条件
         */
        public GourmetSearchTaskOnMap(Context context, GourmetSearchCondition condition) {
            this.context = context;
            this.condition = condition;

            // The dialog is created here but shown only when onPreExecute runs.
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setMessage(context.getText(R.string.message_searching));
        }

        /**
         * 事前処理
         */
        @Override
        public void onPreExecute() {
            if (DEBUG) Log.d(TAG, CLASS + "#onPreExecute()");

            // プログレスダイアログを表示
            mProgressDialog.show();

            if (DEBUG) Log.d(TAG, "ProgressDialog is shown.");
        }

        /**
         * ノンブロッキングの状態で実行されるバックグランド処理
         *
         * お店の検索
         * @param params
         * @return 結果
         */
        @Override
        public GourmetSearchResult doInBackground(String... params) {
            // The params argument is not read; every request value comes from condition.
            if (DEBUG) Log.d(TAG, CLASS + "#doInBackground()");

            // RestClientクライアントの作成
            RestClient client = new RestClient(HttpConstants.REST_TYPE.GET);

            // URI作成
            String requestUri = makeRequestUri();

            if (DEBUG) Log.d(TAG, "Request URL: "+requestUri);

            // 結果のコンテナ
            GourmetSearchResult result = new GourmetSearchResult();

            // リソースの取得
            Resources res = context.getResources();

            // Only HttpServiceException is caught. Any other exception from the request or the
            // parser propagates out of the background work.
            try {
                // リクエスト実行
                RestResponse response = client.doRequest(requestUri);

                // ステータスコードの設定
                result.statusCode = response.getStatusCode();

                // A response that is not successful skips parsing and is reported as a connection
                // failure, the same as a thrown HttpServiceException.
                if (response.isSuccess()) {
                    // 正常終了

                    // 返却内容を取得
                    Document document = response.getDom();

                    // A successful response whose body yields no DOM is reported with its own
                    // error string rather than as a connection failure.
                    if (document == null) {
                        // 中身がない
                        result.errorMessage = new ErrorMessage(
                        	res.getString(R.string.error_failed_to_get_dom));
                        if (DEBUG) Log.w(TAG, "Failed to get DOM.");
                    }
                    else {
                        // 中身あり
                        if (DEBUG) Log.d(TAG, "Succeeded to get DOM.");

                        // DOM解釈・結果取得
                        Parser parser = new Parser();
                        // The parser's result replaces the container, so the statusCode set above
                        // is kept only if parse sets it on the new object.
                        result = parser.parse(document.getDocumentElement());
                    }
                }
                else {
                    // The body is logged only for this failure branch, to show what the API
                    // returned.
                    result.errorMessage = new ErrorMessage(
                    	res.getString(R.string.error_failed_to_connect));
                    if (DEBUG) Log.w(TAG, "Failed to get response from API: "
                    	+response.getBodyString());
                }
            } catch (HttpServiceException e) {
                // 通信失敗時
                result.errorMessage = new ErrorMessage(
                	res.getString(R.string.error_failed_to_connect));
            }

            // The failures handled above are returned with errorMessage set rather than thrown, so
            // onPostExecute decides between success and error from the result alone.
            return result;
        }

        /**
         * 事後処理
         */
        @Override
        public void onPostExecute(GourmetSearchResult result) {
            // This base version only closes the dialog and does nothing with the result.
            if (DEBUG) Log.d(TAG, CLASS + "#onPostExecute()");

            // プログレスダイアログを閉じる
            mProgressDialog.dismiss();
        }
    
        /**
         * 検索条件からリクエストURIの作成
         *
         * @return リクエストURI文字列
         */
        private String makeRequestUri() {
            // A simple search sends only location and range. Any other type is built from IDs,
            // keyword, area, genre, budgets, start and count. Parameters are URL-encoded as UTF-8
            // and appended after '?'.
            String baseUri = Constants.GOURMET_REQUEST_URI;
            // Parameters keep the order in which they are added, and key is always first.
            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // アプリケーションキー
            params.add(new BasicNameValuePair("key", Constants.API_KEY));

            // 周辺検索の場合
            if (condition.searchType == GourmetSearchCondition.SIMPLE_SEARCH) {
                // 緯度経度
                params.add(new BasicNameValuePair("lat", String.valueOf(condition.latitude)));
                // A simple search ignores IDs, keyword, area, genre, budgets, start and count even
                // when they are set.
                params.add(new BasicNameValuePair("lng", String.valueOf(condition.longitude)));
                // 範囲
                params.add(new BasicNameValuePair("range", String.valueOf(condition.range)));
            }
            // 地域・お店固有IDでの検索の場合
            else {
                // お店ID
                if (condition.idList.size() > 0) {
                    // お店IDがリスト形式で保持されている場合
                    for (String id: condition.idList) {
                        // Each ID adds its own id parameter, so IDs A and B give id=A and id=B in
                        // that order.
                        params.add(new BasicNameValuePair("id", id));
                    }
                }

                // フリーワード
                if (condition.freeword!=null && !condition.freeword.equals("")) {
                    // A null or empty freeword adds no keyword parameter.
                    params.add(new BasicNameValuePair("keyword", condition.freeword));
                }

                // エリア指定方式に合わせて分ける
                if (condition.areaSearchType == Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION) {
                    // 緯度経度
                    params.add(new BasicNameValuePair("lat", String.valueOf(condition.latitude)));
                    // These are the same three parameters a simple search sends, but here they can
                    // be combined with the filters that follow.
                    params.add(new BasicNameValuePair("lng", String.valueOf(condition.longitude)));
                    // 範囲
                    params.add(new BasicNameValuePair("range", String.valueOf(condition.range)));
                }
                else if (condition.areaSearchType == Constants.AREA_SEARCH_TYPE.AREA_CODE) {
                    // 地域固有IDのレベルに合わせてクエリパラメータを変える
                    if (condition.area != null) {
                        // A null area, or a level that matches none of the three constants, adds
                        // no area parameter.
                        if (condition.area.level == Constants.SMALL_AREA) {
                            // 小エリア単位
                            params.add(new BasicNameValuePair("small_area", condition.area.code));
                        }
                        else if (condition.area.level == Constants.MIDDLE_AREA) {
                            // ミドルエリア単位
                            params.add(new BasicNameValuePair("middle_area", condition.area.code));
                        }
                        else if (condition.area.level == Constants.LARGE_AREA) {
                            // 大エリア単位
                            params.add(new BasicNameValuePair("large_area", condition.area.code));
                        }
                    }
                }
                else if (condition.areaSearchType == Constants.AREA_SEARCH_TYPE.SPOT_LOCATION) {
                    // 緯度経度
                    params.add(new BasicNameValuePair("lat", String.valueOf(condition.latitude)));
                    // A spot-location search sends lat and lng but no range, unlike the
                    // present-location branch.
                    params.add(new BasicNameValuePair("lng", String.valueOf(condition.longitude)));
                }

                // ジャンル
                if (condition.getGenreCode() != null) {
                    // The genre is added only when getGenreCode returns a non-null value.
                    params.add(new BasicNameValuePair("genre", condition.getGenreCode()));
                }

                // 予算
                if (condition.budgetCodeList != null) {
                    for (Budget budget : condition.budgetCodeList) {
                        if (budget.code != null) {
                            // Each budget with a non-null code adds its own budget parameter, so
                            // two budgets give two budget entries. Null codes are skipped.
                            params.add(new BasicNameValuePair("budget", budget.code));
                        }
                    }
                }

                // 起点
                if (condition.start != null) {
                    // start and count are boxed values, and each is sent only when it is non-null.
                    params.add(new BasicNameValuePair("start", String.valueOf(condition.start)));
                }
                // 個数
                if (condition.count != null) {
                    params.add(new BasicNameValuePair("count", String.valueOf(condition.count)));
                }
            }

            // Latitude and longitude are logged for every search type, even ID searches that do
            // not send them.
            if (DEBUG) {
                Log.i(TAG, "latitude: " + condition.latitude);
                Log.i(TAG, "longitude: " + condition.longitude);
            }

            // クエリパラメータを加える
            String requestUri =
                    baseUri + "?" + Util.convertParameterWithURLEncode(params, Constants.CHARSET_UTF_8);
            return requestUri;
        }

    }

}
