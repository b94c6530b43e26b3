/*
 * Shows the user's bookmarked shops as a sortable list, measures each shop's distance from the
 * current location, and lets the user delete checked shops or open a shop's details. onCreate
 * wires the buttons, the sort spinner and the location manager. onStart and onResume read
 * bookmarks from the shared BookmarkExplorer, switch between the list and the empty-state view,
 * and call displayList, which builds a new BookmarkAdapter over a freshly read and sorted list.
 * With a distance order and no known location, displayList requests a fix instead of drawing;
 * onLocationChanged then stores the fix, recomputes distances, redraws and stops updates. In
 * event-setting mode a tapped shop is returned to the caller as the activity result instead of
 * being looked up and shown.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.common.TitlebarManager;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkExplorer;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchCondition;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.service.GourmetSearchTask;
import com.almevex.plugin.apps.BloccoGourmet.util.GeoUtil;
import com.almevex.plugin.apps.BloccoGourmet.util.LaunchMode;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * ブックマーク中のお店の一覧を表示するActivity<br>
 * 
 * <ul>
 * <li>{@link BookmarkAdapter}にブックマーク配列を設定することで、リスト表示を行う。</li>
 * <li>チェックされたブックマークを削除できる。</li>
 * <li>ブックマークがあるお店の位置から現在地までの距離を{@link #setAllDistance()}で測定して格納する。</li>
 * <li>ソートが行える。{@link #sortBookmarkList(int)}</li>
 * </ul>
 * <p>
 * <b>ソート</b><br>
 * 初期画面では、ブックマークした順（降順、初期値）にソートを行う。
 * </p>
 * 
 * <p>
 * 距離を測定するまえに、近づいた順/遠ざかっていく順にソートを行うことはできない。距離が測定されないとソートができない。
 * </p>
 */
public class BookmarkListActivity
    extends Activity
    implements LocationListener
{
    /**
     * ログ用のタグ名
     */
    private static final String TAG = "BookmarkListActivity";
    /**
     * 動作モード
     */
    public static final int NORMAL_MODE = 0x00;
    /**
     * 動作モード：イベントから選択
     */
    public static final int EVENT_SETTING_MODE = 0x01;
    /**
     * {@link #mOrderSpinner}で選択といてソートするときに、それをSpinnerのポジションと対応つけるデータ。
     */
    private static final ArrayList<Integer> mOrderList = new ArrayList<Integer>();

    static {
        // Position i of this list is the sort constant for spinner entry i, so this order must
        // match the labels added to mOrderStringList in onCreate; for example position 1 maps to
        // ORDER_RECENT, the initial selection.
        mOrderList.add(BookmarkAdapter.ORDER_OLD);
        mOrderList.add(BookmarkAdapter.ORDER_RECENT);
        mOrderList.add(BookmarkAdapter.ORDER_CLOSE);
        mOrderList.add(BookmarkAdapter.ORDER_FAR);
    }

    //  このクラスで使用するデータシート類
    /**
     * ブックマークとして表示するユーザーのお気に入りリスト
     */
    private ArrayList<ShopData> bookmarkList;
    /**
     * ブックマークに登録されているお店のリストを表示するアダプタ
     */
    private BookmarkAdapter adapter;

    /**
     * ディスプレイパネルの表示
     */
    private ListView bookmarkListView;

    /**
     * Shared explorer from getBookmarkExplorer(); displayList reads bookmarks through it and
     * deleteBookmarks(List) removes them through it, so it must be set before either runs.
     */
    private BookmarkExplorer be;

    /**
     * 測定ボタン
     */
    private Button mMeasureBtn;
    /**
     * Blocco連携を誘導するコンポーネント
     */
    private View mBloccoLink;

    /**
     * Blocco
     */
    private TextView mBloccoLinkText;
    /**
     * Label and click action depend on Util.isBloccoInstalled: either a market search or
     * Util.startBlocco, both set in onCreate.
     */
    private TextView mBloccoLinkBtn;
    /**
     * 削除ボタン
     */
    private Button mDeleteBtn;

    /**
     * お気に入りが入っていない場合に表示するアイテム
     */
    private View mNoBookmarkView;
    /**
     * ソートのバリエーションをセレクトボックスに表示するもの
     */
    private ArrayList<String> mOrderStringList;
    /**
     * ソートのセレクトボックス
     */
    private Spinner mOrderSpinner;
    /**
     * 動作モード
     */
    private int mode = NORMAL_MODE;
    /**
     * 測定した現在地
     */
    private Location presentLocation;

    /**
     * Obtained in onCreate; this activity registers itself here as the listener, and
     * onLocationChanged and onDestroy remove it.
     */
    private LocationManager mLocationManager;
    /**
     * Null means GeoUtil.selectLocationProvider found no usable provider, which leads to the
     * disabled-setting alert instead of a request. It is selected again before each request, so a
     * provider enabled later can still be used.
     */
    private String mLocationProviderName;

    /**
     * ソート
     * 
     * @see #sortBookmarkList(int)
     */
    private int mOrder = BookmarkAdapter.ORDER_RECENT;

    /**
     * Flag set from the LAUNCH_MODE extra, tested with LaunchMode.has to decide how the link panel
     * is shown.
     */
    private int mLaunchMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bookmarklist);

        Intent intent = getIntent();
        // Any MODE value other than NORMAL_MODE hides the delete button below; only
        // EVENT_SETTING_MODE changes the tap behavior and the empty-list handling.
        mode = intent.getIntExtra("MODE", NORMAL_MODE);
        // Without a LAUNCH_MODE extra the value is INDEPENDENT, so callers that pass nothing get the
        // BLOCCO link handling.
        mLaunchMode = intent.getIntExtra("LAUNCH_MODE", LaunchMode.INDEPENDENT);

        mBloccoLink = findViewById(R.id.link_to_blocco);
        mBloccoLinkText = (TextView) findViewById(R.id.text_link_to_blocco);
        mBloccoLinkBtn = (Button) findViewById(R.id.btn_link_to_blocco);

        // Bloccoからの際はもちろん、Bloccoと連携している際は文言を表示させない
        if (LaunchMode.has(mLaunchMode, LaunchMode.BLOCCO)) {
            // When neither flag is present, neither branch runs and the panel keeps the visibility
            // set in the layout.
            mBloccoLink.setVisibility(View.GONE);

            // Blocco連携をおすすめしたい画面なので
        } else if (LaunchMode.has(mLaunchMode, LaunchMode.INDEPENDENT)) {
            // Blocco未インストール時
            if (!Util.isBloccoInstalled(this)) {
                mBloccoLink.setVisibility(View.VISIBLE);
                mBloccoLinkText.setText("BLOCCOと連携すると、お店の近くに来たときに知らせてくれます。");
                mBloccoLinkBtn.setText("マーケットへ");
                mBloccoLinkBtn.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        // ACTION_VIEW on a market search URI hands the search to whichever store
                        // app handles that scheme.
                        Intent bloccoMarket =
                            new Intent(Intent.ACTION_VIEW, Uri
                                .parse("market://search?q=com.gclue.tpon"));
                        startActivity(bloccoMarket);
                    }
                });

            } else {
                mBloccoLink.setVisibility(View.VISIBLE);
                mBloccoLinkText.setText("BLOCCOと連携できます。");
                mBloccoLinkBtn.setText("BLOCCO起動");
                mBloccoLinkBtn.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Util.startBlocco(BookmarkListActivity.this);
                    }
                });
            }
        }

        mDeleteBtn = (Button) findViewById(R.id.delete_bookmarks);
        //  動作モード
        if (mode != NORMAL_MODE) {
            //  通常モード以外では削除機能を使えないようにする。
            mDeleteBtn.setVisibility(View.GONE);
        } else {
            // Only normal mode attaches a handler; it collects the checked rows and deletes them.
            mDeleteBtn.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    deleteBookmarks();
                }
            });
        }

        //  測定ボタン
        mMeasureBtn = (Button) findViewById(R.id.measure_distance_again);
        // Shows the location_update notice, picks a provider again and asks for updates with zero
        // minimum time and distance; onLocationChanged removes the listener after the first fix,
        // so each press yields one fix and one redraw.
        mMeasureBtn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                TextView view = (TextView) findViewById(R.id.location_update);
                view.setVisibility(View.VISIBLE);
                mLocationProviderName = GeoUtil.selectLocationProvider(mLocationManager);
                // 位置情報が正しく取得できている場合
                if (mLocationProviderName != null) {
                    mLocationManager.requestLocationUpdates(mLocationProviderName, 0, 0, BookmarkListActivity.this);

                } else {
                    // 位置情報取得をキャンセルされている場合
                    Util.showSimpleAlert(BookmarkListActivity.this, "エラー",
                        "位置情報取得の設定が無効になっています。設定を有効にして再度お試し下さい。", false);
                }
            }
        });

        //  初期値はブックマークした日時、ソート順（降順）
        mOrderStringList = new ArrayList<String>();
        // These four labels must stay in the same order as the constants in mOrderList, because
        // the spinner position indexes both lists.
        mOrderStringList.add(this.getString(R.string.order_old));
        mOrderStringList.add(this.getString(R.string.order_recent));
        mOrderStringList.add(this.getString(R.string.order_close));
        mOrderStringList.add(this.getString(R.string.order_far));
        ArrayAdapter<String> orderAdapter =
            new ArrayAdapter<String>(this, R.layout.bookmarkilist_order_spinner, mOrderStringList);
        mOrderSpinner = (Spinner) findViewById(R.id.order_bookmarks);
        mOrderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // Maps the spinner position to its sort constant and keeps it in mOrder, which
                // onStart and onResume reuse when they redraw.
                mOrder = mOrderList.get(pos);
                //  並び替えを行って描いておく。
                displayList(presentLocation, mOrder);

            }

            public void onNothingSelected(AdapterView<?> arg0) {

            }
        });
        mOrderSpinner.setAdapter(orderAdapter);
        // Position 1 is ORDER_RECENT, the same as the initial mOrder, so the first screen lists
        // the newest bookmarks first.
        int ORDER_POS = 1;
        mOrderSpinner.setSelection(ORDER_POS);

        mNoBookmarkView = findViewById(R.id.no_list_bookmark);
        bookmarkListView = (ListView) findViewById(R.id.list_bookmark);
        bookmarkListView.setScrollingCacheEnabled(false);

        //  区切り線の設定
        bookmarkListView.setDivider(this.getResources().getDrawable(android.R.drawable.divider_horizontal_bright));

        be = BookmarkExplorer.getBookmarkExplorer();
        // The cast relies on getBookmarks returning an ArrayList; this list is sorted in place and
        // indexed by row position in the delete and click handlers.
        bookmarkList = (ArrayList<ShopData>) be.getBookmarks();

        mLocationManager = GeoUtil.getLocationManager(this);
        // Selected once here; onStart shows the disabled-location alert when this is null.
        mLocationProviderName = GeoUtil.selectLocationProvider(mLocationManager);
        Log.d(TAG, "Location provider selected: " + mLocationProviderName);
    }

    public void onStart() {
        super.onStart();

        //  位置情報取得が回避されていない場合
        if (mLocationProviderName != null) {
            Log.d(TAG, "Obtaining Last Known Location...");
            // Only the provider's cached last fix is read, so presentLocation may be old or null;
            // no new fix is requested here.
            presentLocation = mLocationManager.getLastKnownLocation(mLocationProviderName);

            if (presentLocation != null) {
                Log.d(TAG, "Last Known Location is obtained.");
                Log.d(TAG, "Latitude: " + presentLocation.getLatitude());
                Log.d(TAG, "Longitude: " + presentLocation.getLongitude());
            } else {
                Log.e(TAG, "Last Known Location is NOT OBTAINED.");
            }

        } else {
            // 位置情報取得をキャンセルされている場合
            Util.showSimpleAlert(BookmarkListActivity.this, "エラー", "位置情報取得の設定が無効になっています。設定を有効にして再度お試し下さい。",
                false);
        }

        // setAllDistance does nothing unless both bookmarkList and presentLocation are non-null.
        setAllDistance();

        //  ソートも行っておきたい。 A distance order needs a location; without one displayList asks
        //  for a fix first.
        if (presentLocation != null || (mOrder != BookmarkAdapter.ORDER_CLOSE && mOrder != BookmarkAdapter.ORDER_FAR)) {
            // Skipping the sort when a distance order has no location also keeps
            // DistanceComparator from reading a null presentLocation.
            sortBookmarkList(mOrder);
        }

        // The count is read fresh from the explorer, so it reflects deletions made just before
        // deleteBookmarks(List) calls onStart again.
        BookmarkExplorer be = BookmarkExplorer.getBookmarkExplorer();
        List<ShopData> list = be.getBookmarks();
        int bookmarkNumber = list.size();

        //  イベントからも呼び出される場合と、もうそうでない場合とでは表示が異なる。
        if (!(mode == EVENT_SETTING_MODE)) {
            // With no bookmarks, every list control is hidden and only the empty-state view shows;
            // otherwise the reverse, and then the list is drawn.
            if (bookmarkNumber < 1) {
                mDeleteBtn.setVisibility(View.GONE);
                mMeasureBtn.setVisibility(View.GONE);
                mOrderSpinner.setVisibility(View.GONE);
                bookmarkListView.setVisibility(View.GONE);
                mNoBookmarkView.setVisibility(View.VISIBLE);
            } else {
                mDeleteBtn.setVisibility(View.VISIBLE);
                mMeasureBtn.setVisibility(View.VISIBLE);
                mOrderSpinner.setVisibility(View.VISIBLE);
                bookmarkListView.setVisibility(View.VISIBLE);
                mNoBookmarkView.setVisibility(View.GONE);
                displayList(presentLocation, mOrder);
            }
            //  ブックマーク数を表示するようにタイトルを変える。
            setTabActivityTitle(getText(R.string.title) + ": ブックマーク (" + list.size() + ") ");
        } else {
            if (bookmarkNumber < 1) {
                // In event mode with no bookmarks, "Yes" opens the search screen in BLOCCO
                // launch mode and leaves this activity open. "No" finishes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("ブックマークされているレストランがありません。レストランを検索しますか？");
                builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(BookmarkListActivity.this, BloccoGourmetActivity.class);
                        intent.putExtra("LAUNCH_MODE", LaunchMode.BLOCCO);
                        startActivity(intent);
                    }
                });
                builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        BookmarkListActivity.this.finish();
                    }
                });
                // The dialog is shown only from onStart; onResume runs next and only updates the
                // title and visibility for the empty list.
                AlertDialog dialog = builder.create();
                dialog.show();

            } else {
                //  ソートの仕方によって並び順が異なる。
                displayList(presentLocation, mOrder);
            }

        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repeats the title and visibility update of onStart in every mode, so the screen is
        // redrawn with current bookmarks each time the activity returns to the foreground.
        BookmarkExplorer be = BookmarkExplorer.getBookmarkExplorer();
        List<ShopData> list = be.getBookmarks();
        int bookmarkNumber = list.size();

        //  ブックマーク数を表示するようにタイトルを変える。
        setTabActivityTitle(getText(R.string.title) + ": ブックマーク (" + list.size() + ") ");

        //  削除ボタンなどの可視性の確認 + 一覧のリスト表示を更新
        if (bookmarkNumber < 1) {
            mDeleteBtn.setVisibility(View.GONE);
            mMeasureBtn.setVisibility(View.GONE);
            mOrderSpinner.setVisibility(View.GONE);
            bookmarkListView.setVisibility(View.GONE);
            mNoBookmarkView.setVisibility(View.VISIBLE);
        } else {
            mDeleteBtn.setVisibility(View.VISIBLE);
            mMeasureBtn.setVisibility(View.VISIBLE);
            mOrderSpinner.setVisibility(View.VISIBLE);
            bookmarkListView.setVisibility(View.VISIBLE);
            mNoBookmarkView.setVisibility(View.GONE);
            displayList(presentLocation, mOrder);
        }
    }

    @Override
    public void onDestroy() {

        // The listener is this activity, so any request still pending from the measure button or
        // displayList stays registered until it is removed here.
        super.onDestroy();

        //  位置情報の更新を停止する
        mLocationManager.removeUpdates(this);
        ((TextView) findViewById(R.id.location_update)).setVisibility(View.GONE);
    }

    // 選択されたお気に入りを削除を行う。
    public void deleteBookmarks(List<ShopData> list) {
        // After deleting, onStart is rerun to re-read the last known location, recompute
        // distances, recount bookmarks, fix visibility and redraw.
        be.deleteBookmarks(list);
        onStart();
    }

    /**
     * ユーザーが選択したお気に入り像を削除する。
     * 
     * チェックボックスの現在を参照して、現在選択されているものから削除を行う。
     * 
     * @see BookmarkAdapter
     */
    public void deleteBookmarks() {
        // Row i of the adapter is bookmarkList index i, because displayList builds the adapter
        // over this same sorted list; for example checks on rows 0 and 2 delete the first and
        // third shops shown.
        List<ShopData> list = new ArrayList<ShopData>();
        for (int i = 0; i < bookmarkList.size(); i++) {

            if (adapter.getCheckStatus(i)) {
                list.add(bookmarkList.get(i));
            }
        }
        // An empty selection still goes through deleteBookmarks(List), which then just refreshes
        // the screen.
        deleteBookmarks(list);
    }

    /**
     * {@link #mOrder}の設定を受け取ってするべきことが異なる。<br>
     * 距離でソートする際は、位置情報を使用したい。
     */
    private void displayList(Location location, int order) {

        // Distance orders need a location: with none, a fix is requested if a provider exists and
        // the current list stays as it is until onLocationChanged redraws. If no provider exists,
        // nothing changes. Any other order, or a known location, draws now.
        if ((location == null) && ((order == BookmarkAdapter.ORDER_CLOSE) || (order == BookmarkAdapter.ORDER_FAR))) {
            mLocationProviderName = GeoUtil.selectLocationProvider(mLocationManager);
            if (mLocationProviderName != null) {
                ((TextView) findViewById(R.id.location_update)).setVisibility(View.VISIBLE);
                mLocationManager.requestLocationUpdates(mLocationProviderName, 0, 0, this);
            }

        } else {

            // Bookmarks are read again on every draw, so changes made elsewhere appear, and the
            // new list is sorted in place.
            bookmarkList = (ArrayList<ShopData>) be.getBookmarks();
            sortBookmarkList(order);

            // The adapter receives the location and mode as well; deleteBookmarks later asks this
            // adapter for check states by row position.
            adapter = new BookmarkAdapter(this, bookmarkList, location, mode);
            bookmarkListView.setAdapter(adapter);

            if (mode == EVENT_SETTING_MODE) {
                bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes bookmarkList as sorted when this listener was set,
                        // which is the order the rows are shown in; the shop is returned under
                        // BOOKMARK with RESULT_OK and the list closes.
                        ShopData item = bookmarkList.get(position);
                        Intent intent = new Intent();
                        intent.putExtra("BOOKMARK", item);
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            } else {
                bookmarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // リストがタップされたときに何度もタップされても良いように
                        // 一時的にリストを押せないようにする。
                        // (このコンテキストではbookmarkListViewは本クラスの同名フィールドをさすことに注意)
                        bookmarkListView.setClickable(false);

                        ShopData item = bookmarkList.get(position);

                        // A refine search on this single id means the detail screen gets the shop
                        // as returned by the search, not the stored bookmark entry.
                        GourmetSearchCondition condition = new GourmetSearchCondition();
                        condition.addId(item.id);
                        // 単一検索
                        condition.searchType = GourmetSearchCondition.REFINE_SEARCH;
                        new GourmetSearchTask(BookmarkListActivity.this, condition, true) {
                            private ProgressDialog mProgressDialog;

                            @Override
                            public void onPreExecute() {
                                // The progress dialog is created before the search and dismissed
                                // in onPostExecute on both success and failure.
                                mProgressDialog = new ProgressDialog(BookmarkListActivity.this);
                                mProgressDialog.setMessage("検索中...");
                                mProgressDialog.show();
                            }

                            @Override
                            public void onPostExecute(GourmetSearchResult result) {
                                // タップ時にリストのタップを無効にしたため
                                // PostExecuteで有効に戻す
                                bookmarkListView.setClickable(true);

                                mProgressDialog.dismiss();

                                if (result.isSuccess()) {
                                    // 詳細検索へ遷移
                                    Intent intent = new Intent(BookmarkListActivity.this, ShopDetailActivity.class);
                                    // A successful search for one id is taken to hold that shop at
                                    // index 0 of resultsShopList.
                                    intent.putExtra("SHOP", result.resultsShopList.get(0));
                                    startActivity(intent);
                                } else {
                                    String errorMessage;
                                    // Uses the error's own message when the result carries one,
                                    // otherwise the generic unknown-error string.
                                    if (result.errorMessage != null) {
                                        errorMessage = result.errorMessage.getMessage();
                                    } else {
                                        errorMessage = getResources().getString(R.string.error_unknown);
                                    }
                                    Util.showSimpleAlert(BookmarkListActivity.this, getString(R.string.menu_search_results),
                                        errorMessage, false);
                                }
                            }
                        }.execute();
                    }

                });

            }
        }
    }

    /**
     * 現在地を更新し、距離を測定し直して一覧を表示し直す。
     * 
     * @param location
     */
    private void updateLocation(Location location) {
        // The fix is stored first so that setAllDistance and displayList both see it; with a
        // non-null location displayList draws instead of requesting another fix.
        presentLocation = location;
        setAllDistance();
        displayList(presentLocation, mOrder);
    }

    /**
     * 再測定リスナー
     */
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location Changed.");
        Log.d(TAG, "Latitude: " + location.getLatitude());
        Log.d(TAG, "Longitude: " + location.getLongitude());
        updateLocation(location);
        // Updates are removed only after the redraw, and the waiting notice is hidden, so each
        // request gives a single redraw.
        mLocationManager.removeUpdates(this);
        ((TextView) findViewById(R.id.location_update)).setVisibility(View.GONE);
    }

    /**
     * LocationListener インターフェースの実装
     * 
     * @see android.location.LocationListener#onStatusChanged(java.lang.String, int, android.os.Bundle)
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {
        //  UIとかの更新は特に無し
        Log.i(TAG, provider + " provider status changed: " + status);
    }

    /**
     * LocationListener インターフェースの実装
     * 
     * @see android.location.LocationListener#onProviderDisabled(java.lang.String)
     */
    public void onProviderDisabled(String provider) {
        // Disabling a provider only logs; a pending request stays registered until the next fix or
        // onDestroy.
        Log.w(TAG, provider + "provider is DISABLED.");

    }

    /**
     * LocationListener インターフェースの実装
     * 
     * @see android.location.LocationListener#onProviderEnabled(java.lang.String)
     */
    public void onProviderEnabled(String provider) {
        Log.i(TAG, provider + "provider is enabled.");
    }

    /**
     * 
     * ブックマークリストの各お店に現在地からの距離をセットするメソッド。<br>
     * 
     */
    private void setAllDistance() {

        Log.d(TAG, "Try to measure distances");
        // If either is null, the distance fields keep whatever values they already had.
        if (bookmarkList == null || presentLocation == null) {

        } else {
            for (int i = 0; i < bookmarkList.size(); i++) {
                ShopData shop = bookmarkList.get(i);
                // Writes the result into each ShopData object of the list, changing the bookmark
                // entries in place; the unit is whatever GeoUtil.getDistance returns.
                shop.distance =
                    GeoUtil.getDistance(presentLocation.getLatitude(), presentLocation.getLongitude(), shop.latitude,
                        shop.longitude);
                Log.d(TAG, "Distance: " + shop.distance);
            }
        }
    }

    /**
     * Orders shops by distance from presentLocation, recomputed on every comparison instead of
     * taken from the stored distance field, so presentLocation must be non-null whenever this
     * comparator sorts. The default ASC puts nearer shops first and DESC puts farther shops first.
     */
    class DistanceComparator
        implements Comparator<ShopData>
    {

        /**
         * The chosen factor multiplies the distance difference, so DESC flips the sign of every
         * comparison and reverses the order.
         */
        public static final int DESC = -1;
        public static final int ASC = 1;
        private int sort = ASC;

        public DistanceComparator(int sort) {
            this.sort = sort;
        }

        public DistanceComparator() {
        }

        /**
         * 現在地からの距離で比較する ({@link #sort}で昇順/降順)
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(ShopData obj1, ShopData obj2) {
            Log.d(TAG, "Comarison of distance: " + sort);
            Log.d(TAG, "(1)=" + obj1.distance);
            Log.d(TAG, "(2)=" + obj2.distance);

            //  現在地からの距離をその場で算出する
            double dis1 =
                GeoUtil.getDistance(presentLocation.getLatitude(), presentLocation.getLongitude(), obj1.latitude,
                    obj1.longitude);
            double dis2 =
                GeoUtil.getDistance(presentLocation.getLatitude(), presentLocation.getLongitude(), obj2.latitude,
                    obj2.longitude);
            // Only the sign of the difference is returned, so shops closer than one unit of
            // GeoUtil.getDistance still keep their order. For example, 0.7 gives 1, while -1.4
            // with DESC gives 1.
            double result = sort * (dis1 - dis2);
            // Note that the logs above print the stored distance field, while the comparison uses
            // the values recomputed here.
            Log.d(TAG, String.valueOf(result));

            return (int) Math.signum(result);

        }
    }

    /**
     * Orders shops by bookmarkedTime: the default ASC puts older bookmarks first and DESC puts
     * newer ones first.
     */
    class TimeComparator
        implements Comparator<ShopData>
    {

        public static final int DESC = -1;
        public static final int ASC = 1;

        private int sort = ASC;

        public TimeComparator(int sort) {
            this.sort = sort;
        }

        public TimeComparator() {
        }

        /**
         * ブックマークした時刻で比較する ({@link #sort}で昇順/降順)
         * 
         * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
         */
        public int compare(ShopData obj1, ShopData obj2) {
            Log.d(TAG, "Comarison of time: " + sort);
            Log.d(TAG, "(1)=" + obj1.bookmarkedTime);
            Log.d(TAG, "(2)=" + obj2.bookmarkedTime);
            // For bookmarkedTime 100 and 200, ASC gives -1 (obj1 first) and DESC gives 1 (obj2
            // first). Only the sign is returned, so times weeks apart do not overflow an int.
            long result = sort * (obj1.bookmarkedTime - obj2.bookmarkedTime);
            Log.d(TAG, String.valueOf(result));
            return Long.signum(result);
        }
    }

    /**
     * ブックマークしたデータを表示させるときに、ソートする (ソートの必要は必ずある)
     * 
     * @see BookmarkListActivity.TimeComparator
     * @see BookmarkListActivity.DistanceComparator
     */
    public void sortBookmarkList(int order) {
        // Sorts bookmarkList in place, and an unknown order leaves it unchanged. Collections.sort
        // is stable, so shops with equal keys keep their previous relative order.
        switch (order) {
        //  ブックマークした時刻降順
            case BookmarkAdapter.ORDER_RECENT:
                Collections.sort(bookmarkList, new TimeComparator(TimeComparator.DESC));
                break;
            //  ブックマークした時刻昇順
            case BookmarkAdapter.ORDER_OLD:
                Collections.sort(bookmarkList, new TimeComparator(TimeComparator.ASC));
                break;
            //  現在地から近い順
            case BookmarkAdapter.ORDER_CLOSE:
                // The no-argument comparator keeps ASC, so the nearest shop comes first.
                Collections.sort(bookmarkList, new DistanceComparator());
                break;
            //  現在地から遠い順
            case BookmarkAdapter.ORDER_FAR:
                Collections.sort(bookmarkList, new DistanceComparator(DistanceComparator.DESC));
                break;
            default:
                break;

        }

    }

    /**
     * デバグ用
     * 
     * @param list
     */
    private void dumpList(ArrayList<ShopData> list) {
        // Logs only bookmarkedTime of each item, in list order, which is enough to check a time
        // sort.
        Log.d(TAG, "Dump:");
        for (ShopData item : list) {
            Log.d(TAG, "time=" + item.bookmarkedTime);
        }
    }

    /**
     * onKeyEventBack always returns true, so the back key never reaches the default handling and
     * only other keys go on to super.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean ret = false;

        switch (event.getKeyCode()) {
        //  端末のBACK機能の確認
            case KeyEvent.KEYCODE_BACK:
                ret = onKeyEventBack(event);
                break;
            default:
                break;

        }
        return ret ? true : super.dispatchKeyEvent(event);
    }

    private boolean onKeyEventBack(KeyEvent event) {
        // Only the key press opens the confirmation, and the release is consumed as well, so one
        // press gives one dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // ダイアログを使用して メッセージボックスを表示する
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("終了確認");
            builder.setMessage("終了しますか？");
            builder.setPositiveButton(getResources().getString(R.string.execute), new DialogInterface.OnClickListener() {

                //  OK ボタン
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Confirming dismisses the dialog and finishes the activity; the other button
                    // only dismisses it.
                    dialog.dismiss();
                    //  自分を終わる
                    finish();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.not_execute),
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.dismiss();
                        }
                    });

            builder.setCancelable(false); // back key は キャンセルさせない
            builder.show();
        }
        return true;

    }

    // タイトルを変更するメソッド
    private void setTabActivityTitle(CharSequence title) {
        // The title goes to the shared TitlebarManager instance and not to this activity's own
        // title.
        TitlebarManager tm = TitlebarManager.getInstance();
        tm.setTitle(title);
    }
}
