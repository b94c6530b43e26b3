/*
 * Shows a map with one marker per location passed in through the launching Intent and one marker
 * per bookmarked shop read from the bookmark content provider. onCreate builds two lists of
 * SpotOverlayItem: location items from the Intent list and shop items from getBookmarks. It then
 * centres the map on the first location and wraps each list in its own overlay. Location markers
 * go to PresentSpotItemizedOverlay and shop markers go to SpotItemizedOverlay, so each overlay
 * handles taps on its own markers. The Intent extra must hold a non-empty list before onCreate
 * runs.
 */
package com.almevex.plugin.apps.BloccoGourmet.maps;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkColumns;
import com.almevex.plugin.apps.BloccoGourmet.entity.LocationDataSerializable;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;

public class GourmetSearchActionSpotMapActivity extends MapActivity {

    private static final String TAG = "BloccoGourmet";
    /**
     * Constant true, so every guarded Log call in this class runs.
     */
    private static final boolean DEBUG = true;

    private final String CLASS = "SpotMapActivity";

    private MapView mMapView;
    private MapController mMapController;

    private ArrayList<LocationDataSerializable> mSpotList;

    private SpotItemizedOverlay mOverlay;
    private PresentSpotItemizedOverlay mOverlayPresentLocation;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (DEBUG) Log.d(TAG, CLASS+"#onCreate()");

        // Intentから画面遷移前のパラメータを取得
        Intent intent = this.getIntent();
        // The list is used as the caller passed it, and every entry becomes a place marker below.
        mSpotList = (ArrayList<LocationDataSerializable>)intent.getSerializableExtra(Constants.EXTRA_ADDRESS_LIST);

        //
        // 地図とカスタムイメージ設定
        //
        setContentView(R.layout.spot_map);
        mMapView = (MapView)findViewById(R.id.mapview);

        List<SpotOverlayItem> presentLocation = new ArrayList<SpotOverlayItem>();

        // A missing extra leaves mSpotList null and fails here with a NullPointerException. An
        // empty list passes this loop but fails later at get(0).
        for (LocationDataSerializable loc : mSpotList) {

            if (DEBUG) Log.d(TAG, "SpotMapActivity" + "Present Location:");
            if (DEBUG) Log.d(TAG, "Latitude=" + loc.getLatitude() + " Longitude=" + loc.getLongitude());

            // A place marker makes PresentSpotItemizedOverlay.onTap show a plain dialog titled with this
            // item's title.
            SpotOverlayItem item =
                    new SpotOverlayItem(loc, "場所", SpotOverlayItem.TYPE_PRESENT_LOCATION);
            // Only location items are added to this list, so the present-location overlay below
            // never holds shop items.
            presentLocation.add(item);
        }

        // 地図上に表示するマークの準備
        List<SpotOverlayItem> list = new ArrayList<SpotOverlayItem>();

        // ブックマークしたお店をマーキング
        List<ShopData> shopDataList = getBookmarks();

        // An empty bookmark table gives no shop markers, but the map and the location markers
        // still show.
        for (ShopData shopdata : shopDataList) {
            if (DEBUG) Log.d(TAG, "Latitude=" + shopdata.latitude + " Longitude=" + shopdata.longitude);
            SpotOverlayItem item = new SpotOverlayItem(shopdata, SpotOverlayItem.TYPE_SHOP);
            list.add(item);
        }

        mMapView.setBuiltInZoomControls(true);
        mMapController = mMapView.getController();
        // A fixed zoom level of 16 is used whatever the spread of the markers.
        mMapController.setZoom(16);

        // 中心位置を変更（先頭の場所を中心にする）
        LocationDataSerializable loc = mSpotList.get(0);

        // GeoPoint takes integer microdegrees, and the cast truncates the scaled value, so a
        // latitude of 35.5 becomes 35500000.
        mMapController.animateTo(
                new GeoPoint((int)(loc.getLatitude() * 1E6), (int)(loc.getLongitude() * 1E6)));

        // マークのイメージ
        Resources res = GourmetSearchActionSpotMapActivity.this.getResources();

        mOverlayPresentLocation = new PresentSpotItemizedOverlay(presentLocation,
                    res.getDrawable(R.drawable.ic_maps_indicator_current_position), this);

        mOverlay = new SpotItemizedOverlay(list,
                res.getDrawable(R.drawable.map_indicator),
                 this);

        mMapView.getOverlays().add(mOverlay); // bookmark
        // Overlays are drawn in list order, so the location overlay is added last and its markers
        // are drawn over the bookmark markers.
        mMapView.getOverlays().add(mOverlayPresentLocation); // present address
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    /**
     * MapActivity requires this method, and false reports that no route is shown on this map.
     */
    protected boolean isRouteDisplayed() {
        return false;
    }

    
    /**
     * Returns one ShopData per row, in cursor order, from a query with no projection, selection or
     * sort order, so every column of every bookmark row is read. Each column index is looked up
     * again for every row.
     */
    private List<ShopData> getBookmarks() {

    	List<ShopData> shopList = new ArrayList<ShopData>();

        ContentResolver resolver = getContentResolver();

        Cursor cur = resolver.query(BookmarkColumns.CONTENT_URI, null, null, null, null);

        while(cur.moveToNext()){

        	ShopData shopData = new ShopData();

            shopData._id = cur.getLong(cur.getColumnIndex(BookmarkColumns._ID));
            shopData.name = cur.getString(cur.getColumnIndex(BookmarkColumns.SHOP_NAME));
            shopData.id = cur.getString(cur.getColumnIndex(BookmarkColumns.SHOP_ID));
            shopData.uri = cur.getString(cur.getColumnIndex(BookmarkColumns.SHOP_URI));
        	shopData.address = cur.getString(cur.getColumnIndex(BookmarkColumns.SHOP_ADDRESS));
        	shopData.latitude = cur.getDouble(cur.getColumnIndex(BookmarkColumns.SHOP_LATITUDE));
        	shopData.longitude = cur.getDouble(cur.getColumnIndex(BookmarkColumns.SHOP_LONGITUDE));
        	shopData.bookmarkedTime = cur.getLong(cur.getColumnIndex(BookmarkColumns.CREATED));

        	shopList.add(shopData);
        }

        // The cursor is closed once the loop has read every row, before the list is returned.
        cur.close();

        return shopList;
    }
}
