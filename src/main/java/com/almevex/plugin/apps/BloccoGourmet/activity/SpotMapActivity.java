/*
 * Shows one spot on a map and lets the user confirm it. onCreate reads an Address from the "SPOT"
 * intent extra, centers the map on it at zoom 18, adds a single-item marker overlay and shows the
 * feature name. It also starts reverse geocoding, which fills the address line later. The submit
 * button hands mSpot back under the same "SPOT" key with RESULT_OK and closes the screen.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.maps.SpotItemizedOverlay;
import com.almevex.plugin.apps.BloccoGourmet.maps.SpotOverlayItem;
import com.almevex.plugin.apps.BloccoGourmet.service.Response;
import com.almevex.plugin.apps.BloccoGourmet.service.ReverseGeocodingTask;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** スポット緯度経度選択アクティビティ. */
public class SpotMapActivity extends MapActivity {
    
    /** ズーム調整部. */
    private ViewGroup mZoom;

    /** コントローラ. */
    private MapController mMapController;

    /** マップビュー. */
    private MapView mMapView;

    /** 住所. */
    private Address mSpot;

    /** 住所表示部. */
    private TextView mSpotAddressView;

    /** スポット表示部. */
    private TextView mSpotDataView;

    /** アイテムが配置されるオーバーレイ. */
    private SpotItemizedOverlay mOverlay;

    /** 住所登録ボタン. */
    private Button mSubmitBtn;

    /**
     * MapActivity requires this override; returning false reports that no route is displayed on
     * the map.
     */
    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }
    
    /**
     * アクティビティを開始します.
     * 
     * @param savedInstanceState 前回のアクティビティの状態
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 渡された住所データを取得
        mSpot = getIntent().getParcelableExtra("SPOT");
        // Without an extra, a Japanese-locale Address at latitude 0.0 and longitude 0.0 is used,
        // so later coordinate reads and the marker still have a point; the map then centers on
        // 0,0.
        if (mSpot == null) {
            mSpot = new Address(Locale.JAPAN);
            mSpot.setLatitude(0.0);
            mSpot.setLongitude(0.0);
        }
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.map);

        mSubmitBtn = (Button) findViewById(R.id.btn_submit_spot_address);
        mMapView = (MapView) findViewById(R.id.mapview);

        // スポット情報
        mSpotDataView = (TextView) findViewById(R.id.spot_name);
        mSpotAddressView = (TextView) findViewById(R.id.spot_address);
        // Geocoding starts only when the layout has an address view, since the callback writes
        // into it.
        if (mSpotAddressView != null) {
            new ReverseGeocodingTask(new Geocoder(this)) {
                @Override
                public void onPostExecute(final Response<String> response) {
                    // Code 1 shows the content as is, code -1 prefixes it with the address label,
                    // and any other code leaves the text untouched.
                    if (response.getCode() == 1) {
                        mSpotAddressView.setText(response.getContent());
                    } else if (response.getCode() == -1) {
                        mSpotAddressView.setText("住所: " + response.getContent());
                    }
                }

            }.execute(mSpot.getLatitude(), mSpot.getLongitude());
        }
        // 住所が選択されたときに前の画面に戻す
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent();
                // The result uses the same "SPOT" key the extra was read from, so the caller reads
                // it back with that key.
                intent.putExtra("SPOT", mSpot);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        // 位置情報をセット
        final SpotOverlayItem spotItem = new SpotOverlayItem(mSpot);
        final List<SpotOverlayItem> spotList = 
            new ArrayList<SpotOverlayItem>();
        spotList.add(spotItem);
        // ズームコントローラの作成
        mMapView.setBuiltInZoomControls(true);
        mMapController = mMapView.getController();
        // ズームと表示
        mMapController.setZoom(18);
        // GeoPoint takes integer microdegrees: latitude 35.681236 becomes 35681236, and the int
        // cast truncates any finer fraction.
        mMapController.animateTo(new GeoPoint(
                (int) (1E06 * mSpot.getLatitude()),
                (int) (1E06 * mSpot.getLongitude())));
        // マーカーの作成
        final Resources res = getResources();
        mOverlay = new SpotItemizedOverlay(spotList,
                res.getDrawable(R.drawable.map_indicator), this);
        // Adding the overlay to the map's overlay list is what makes the marker draw.
        mMapView.getOverlays().add(mOverlay);

        mSpotDataView.setText(mSpot.getFeatureName());
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
