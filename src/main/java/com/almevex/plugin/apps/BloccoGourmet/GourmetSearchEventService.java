/*
 * Watches the device position for running plans and, on each Blocco event call, decides whether
 * any stored shop bookmark lies within the plan's range in metres. onStart registers a single
 * LocationListener whose update period comes from the "interval" preference in minutes. Each
 * location fix is stored in presentLocation and announced through bloccoEvent.sendEventcast.
 * onCall, the BloccoEventListener callback, checks every bookmark not yet fired against
 * presentLocation and records hits in firedShopList, so each shop fires once per plan run; it then
 * saves the fix and its geocoded address through SettingUtil and reports true or false. The
 * request is re-created when the stored interval changes and removed when the last uid stops or
 * the service is destroyed, and a wake lock is held from onCreate to onDestroy.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.almevex.plugin.BloccoEventListener;
import com.almevex.plugin.BloccoEventManager;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkColumns;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.service.Response;
import com.almevex.plugin.apps.BloccoGourmet.util.GeoUtil;
import com.almevex.plugin.apps.BloccoGourmet.util.SettingUtil;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;
import com.almevex.plugin.format.GeoData;
import com.almevex.plugin.format.LocationData;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class GourmetSearchEventService extends Service implements
		BloccoEventListener {
	private static final String TAG = "GourmetSearch";
	private static final String CLASS = GourmetSearchEventService.class
			.getSimpleName();
	private static final boolean DEBUG = true;

	/** uid */
	private String mUid;

	public static final String ACTION_GET_LOCAL_BINDER = "com.almevex.plugin.apps.BloccoGourmet.GET_LOCAL_BINDER";
	public static final String ACTION_MEASURE_DISTANCE = "com.almevex.plugin.apps.BloccoGourmet.MEASURE_DISTANCE";
	public static final String ACTION_EDITED_SETTINGS = "com.almevex.plugin.apps.BloccoGourmet.EDITED_SETTINGS";

	/** Bloccoエージェント */
	private static BloccoEventManager bloccoEvent;
	/** ACTION_EDITED_SETTINGSを受信 */
	private GourmetSearchEventReceiver receiver = null;
	private static Intent mIntent;

	private static String status = "";
	/**
	 * Static, so once created it outlives this service instance within the process; onStart builds
	 * it only while it is still null.
	 */
	private static LocationManager locationManager;

	/** 現在位置 */
	private Location presentLocation;

	/** 発火済みフラグ */
	private boolean isFired = false;

	/** ロックレベルを設定するためのオブジェクト */
	private PowerManager powerManager;
	/** スリープを阻止するためのオブジェクト */
	private PowerManager.WakeLock wakeLock;

	/** 距離(m) */
	private HashMap<String, Integer> mRanges = new HashMap<String, Integer>();

	/**
	 * 発火したブックマークを保持する
	 */
	private List<ShopData> firedShopList = new ArrayList<ShopData>();

	/** プロバイダ名 */
	private String mLocationProviderName;

	/**
	 * インターバル
	 */
	private double mInterval = -1;

	/** SharedPreferences */
	private SharedPreferences prefs;

	/** 共通設定用PREF */
	public static final String PREFS_NAME = "GORMET_EVENT_COMMON_PREF";

	/**
	 * Re-checks the interval preference whenever content under the observed URI changes;
	 * registered in onStart and unregistered in onDestroy.
	 */
	private ContentObserver mContentObserver;

	/**
	 * Created when the class is first loaded, so it binds to that thread's looper, and the content
	 * observer's onChange runs there.
	 */
	private static final Handler handler = new Handler();

	/**
	 * ContentResolver
	 */
	private ContentResolver mContentResolver;

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, CLASS + "#onCreate()");

		// The null checks keep a second onCreate on this instance from registering the receiver or
		// building the observer twice.
		if (receiver == null) {
			receiver = new GourmetSearchEventReceiver();
			IntentFilter filter = new IntentFilter();
			filter.addAction(ACTION_EDITED_SETTINGS);
			registerReceiver(receiver, filter);
		}

		if (mContentObserver == null) {
			mContentObserver = new ContentObserver(handler) {

				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					updateLocationRequest();
				}
			};
		}

		// Bloccoエージェントの生成
		bloccoEvent = new BloccoEventManager(GourmetSearchEventService.this);
		// Bloccoエージェントのリスナーを登録する
		bloccoEvent.setEventListener(this);

		// Holds "interval" as a string of minutes, read here in onStart and in
		// updateLocationRequest.
		prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		// ロックレベルを設定するためのオブジェクト
		powerManager = (PowerManager) getSystemService(POWER_SERVICE);

		// スリープの阻止
		wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, TAG);

		// Acquired with no timeout, so the dim screen lock lasts as long as the service; onDestroy
		// makes the matching release.
		wakeLock.acquire();

	}

	/**
	 * Handles three actions: SERVICE_START starts location tracking, PLAN_STOP ends it for its uid
	 * (and stops it once no uid is left), and ACTION_EDITED_SETTINGS re-registers with the stored
	 * interval.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent == null) {
			// A sticky restart after the process was killed brings no intent: nothing to handle.
			return;
		}
		Hashtable<String, String> list;
		// COMMAND carries the plan's parameters, including "range", and UID identifies the plan
		// that sent this intent.
		String command = intent.getStringExtra("COMMAND");
		String uid = intent.getStringExtra("UID");

		Log.i(TAG, CLASS +"#onStart()");
		Log.i(TAG, "Action: " + intent.getAction());
		Log.d(TAG, "Command: " + command);
		Log.d(TAG, "UID:" + uid);
		String action = intent.getAction();

		if (action.equals("com.almevex.event.SERVICE_START")) {
			// 距離(m)
			int range = 0;
			double interval = 1.0;

			// A NullPointerException or NumberFormatException (no range, or not a number) is
			// caught. If one occurs, range stays 0 and interval keeps its 1.0 min default.
			try {
				// COMMANDのパース
				list = BloccoEventManager.pasrseCommand(command);
				// 距離(m)
				range = Integer.valueOf(list.get("range"));

				// 距離計測時のインターバル(min)
				interval = Double.valueOf(prefs.getString("interval", "1"));

			} catch (NullPointerException | NumberFormatException e) {
				// 異常のタイミングは、コマンドがnullの場合。
				Log.e(TAG, "Command is NULL or has no valid range.", e);
			}
			if (locationManager == null) {
				locationManager = GeoUtil
						.getLocationManager(GourmetSearchEventService.this);
				Log.i(TAG, "LocationManager is initialized.");
			}

			// If GeoUtil yields no manager, nothing is registered and this uid's range is not
			// recorded.
			if (locationManager != null) {
				// LocationProvider の選択
				String provider = mLocationProviderName = GeoUtil
						.selectLocationProvider(locationManager);
				Log.d(TAG, "Location provider selected: " + provider);

				// LocationRequest の登録
				registerLocationRequest(uid, provider, interval);

				// Ranges are kept per uid, but there is only one listener, so the interval of the
				// most recent registration applies to all plans.
				mRanges.put(uid, range);
				mInterval = interval;
			}

			// コンテンツの変更を監視
			if (mContentResolver == null) {
				// Registered only on the first SERVICE_START that reaches this point; later starts
				// reuse the same observer.
				mContentResolver = getContentResolver();
				mContentResolver.registerContentObserver(Uri.parse("content://tpon.pipe/newpipes"), true, mContentObserver);
			}

		} else if (action.equals("com.almevex.event.PLAN_STOP")) {
			// プランが停止をされていたら、

			Log.i(TAG, "PLAN STOPED UID=" + uid);

			// Emptying the fired list lets every bookmark fire again on the next plan run. Only this
			// uid's range is dropped; location updates stop once no plan is left.
			releaseLocationRequest(uid);
			firedShopList.clear();

			if (firedShopList == null) {
				Log.d(TAG, "Fired List: NULL");
			} else if (firedShopList.size() <= 0) {
				Log.d(TAG, "Fired List: size==0");
			}
		} else if (action.equals(ACTION_EDITED_SETTINGS)) {
			// ブロードキャストを受信したら、更新する
			// 距離計測時のインターバル(min)
			double interval = Double.valueOf(prefs.getString("interval", "1"));
			// Re-registers unconditionally, replacing the current request even when the interval
			// is unchanged, and mUid takes this intent's UID extra.
			String provider = GeoUtil.selectLocationProvider(locationManager);
			registerLocationRequest(uid,provider,interval);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		String action = intent.getAction();
		Log.i(TAG, CLASS + "#onBind()");
		Log.i(TAG, "Action: " + action);
		// Every bind, whatever its action, receives the binder that BloccoEventManager builds for
		// this service.
		return BloccoEventManager.serviceEvent(GourmetSearchEventService.this);
	}

	@Override
	public void onCall(String uid, String command, boolean myself) {
		Log.i(TAG, CLASS + "#onCall()");
		Log.i(TAG, "uid:" + uid);
		Log.i(TAG, "command:" + command);
		Log.i(TAG, "myself:" + myself);

		// Stored settings are loaded first so the set and store calls further down write on top of
		// the current values.
		SettingUtil.load(this);

		// 距離(m)
		int range = 0;
		// If parsing fails, range stays 0, so only a bookmark at distance 0 can match.
		try {
			// COMMANDのパース
			Hashtable<String, String> list = BloccoEventManager
					.pasrseCommand(command);

			// 距離(m)
			range = Integer.valueOf(list.get("range"));
		} catch (Exception e) {
			// 異常のタイミングは、コマンドがnullの場合。
			Log.e(TAG, "", e);
		}

		// The map entry is refreshed when it differs, including when uid had no entry yet
		// (equals(null) is false); the comparison below always uses the local range.
		if (!Integer.valueOf(range).equals(mRanges.get(uid))) {
			mRanges.put(uid, range);
			Log.w(TAG, "Command is changed.");
		}

		// ブックマークを取得する
		List<ShopData> bookmarks = getBookmarks();

		Log.w(TAG, "Start comparison of distance.");

		// ブックマークと現在位置の距離
		double distance;
		ArrayList<ShopData> hitList = new ArrayList<ShopData>();

		// ブックマークとの距離を一つずつ比較
		for (ShopData b : bookmarks) {

			// Bookmarks already in firedShopList are skipped, so a shop fires at most once until
			// PLAN_STOP clears the list.
			if (!isFired(b)) {

				// presentLocation must already hold a fix here. For example, with range 500, a
				// bookmark 320 m away is a hit and one 650 m away is not.
				distance = GeoUtil.getDistance(
						presentLocation.getLatitude(),
						presentLocation.getLongitude(), b.latitude,
						b.longitude);

				Log.i(TAG, "distance: " + distance + " meter(s)");

				if (distance <= range) {// ブックマークが、現在位置から指定距離内にあったら
					hitList.add(b);
					// All shops hit in one call are marked fired together, even though only one
					// result is reported.
					firedShopList.add(b);
				}
			}
		}

		if (hitList.size() > 0) {
			Log.w(TAG, "FIRED!");

			// 現在位置情報

			LocationData presentLocationData = new LocationData();

			presentLocationData.lat = String.valueOf(presentLocation
					.getLatitude());
			presentLocationData.lon = String.valueOf(presentLocation
					.getLongitude());
			// getAddress returns code -1 for success, 1 for a network failure and 0 for any other
			// exception.
			Response<String> response = getAddress(presentLocation.getLatitude(),presentLocation.getLongitude());

			// Code 0 matches no case, so address keeps whatever a new LocationData holds.
			switch (response.getCode()) {
				case -1:
					// アドレスが取得できた時
					presentLocationData.address = response.getContent();
					break;
				case 1:
					presentLocationData.address = "取得失敗";
					break;
			}

			Log.w(TAG, "現在地の位置情報");
			Log.w(TAG, "緯度: " + presentLocationData.lat);
			Log.w(TAG, "経度: " + presentLocationData.lon);
			Log.w(TAG, "住所: " + presentLocationData.address);

			// 後段INPUTSERVICEへわたすために発火時の位置情報を保存する
			SettingUtil.set(SettingUtil.DATA_FIRED_LATITUDE, presentLocationData.lat);
			SettingUtil.set(SettingUtil.DATA_FIRED_LONGITUDE, presentLocationData.lon);
			SettingUtil.set(SettingUtil.DATA_FIRED_ADDRESS, presentLocationData.address);

			SettingUtil.store(this);

			// 発火処理
			bloccoEvent.result(true);

		} else {
			Log.w(TAG, "NOT FIRED.");
			// 非発火処理
			bloccoEvent.result(false);
		}
	}

	/**
	 * Reverse-geocodes presentLocation's coordinates, asking the Geocoder for at most one Address.
	 */
	private Response<String> getAddress(Double lat,Double lon) {
		Response<String> response;

		try {
			Geocoder geo = new Geocoder(this);
			Address address = null;
			Double[] data = {presentLocation.getLatitude(),presentLocation.getLongitude()};
			if (data[0] != null && data[1] != null) {
				List<Address> addresses = geo.getFromLocation(data[0], data[1], 1);
				if (addresses != null && addresses.size() > 0) {
					address = addresses.get(0);
				}
			}
			// Code -1 is returned even when no address came back; in that case null is passed to
			// Util.getLastAddressString.
			response = new Response<String>(-1,Util.getLastAddressString(address));
		} catch (IOException e) {
			Log.e(TAG, "", e);
			response = new Response<String>(1,"接続エラー: 住所の取得に失敗");
		} catch (Exception e) {
			Log.e(TAG, "",e);
			response = new Response<String>(0,"不明なエラー: 住所の取得に失敗");
		}

		return response;
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, CLASS + "#onDestroy()");
		// Undoes what onCreate and onStart set up: the receiver, the location listener, the
		// content observer, the ranges and the wake lock.
		unregisterReceiver(receiver);
		unregisterLocationRequest();
		if (mContentResolver != null) {
			mContentResolver.unregisterContentObserver(mContentObserver);
		}
		mRanges.clear();
		wakeLock.release();
		super.onDestroy();
	}

	/**
	 * ShopDataからLocationData型に変換
	 *
	 * @param data
	 * @return
	 */
	private LocationData extractLocationData(ShopData data) {
		// A null ShopData gives null; otherwise the address is copied and the coordinates are
		// turned into strings.
		LocationData dto = null;
		if (data == null) {
			dto = null;
		} else {
			dto = new LocationData();
			dto.address = data.address;
			dto.lat = String.valueOf(data.latitude);
			dto.lon = String.valueOf(data.longitude);
		}
		return dto;
	}

	/**
	 * ShopDataからGeoData型に変換
	 *
	 * @param data
	 * @return
	 */
	private GeoData extractGeoData(ShopData data) {
		GeoData dto = null;
		if (data == null) {
			dto = null;
		} else {
			dto = new GeoData();
			dto.lat = String.valueOf(data.latitude);
			dto.lon = String.valueOf(data.longitude);

		}
		return dto;
	}

	/**
	 * ShopDataのリストをGeoDataのリストに変換
	 *
	 * @param shopList
	 * @return
	 */
	private List<GeoData> extractGeoDataList(List<ShopData> shopList) {
		// Produces one entry per shop, in order; a null shop yields a null entry.
		List<GeoData> geoList = new ArrayList<GeoData>();
		for (ShopData shop : shopList) {
			geoList.add(extractGeoData(shop));
		}
		return geoList;
	}
	
	// //////////////////////////////////////////////////////////////////
	// Location Request ( for LocationUpdates )
	// //////////////////////////////////////////////////////////////////

	private static LocationRequest mRequest;

	/**
	 * Replaces any current request with a new listener for uid. The period is interval minutes in
	 * milliseconds (for example 1.5 gives 90000 ms), and a minimum distance of 0 means updates are
	 * driven by time alone.
	 */
	public synchronized void registerLocationRequest(String uid,String provider,double interval) {
		if (locationManager != null) {
			// sharedprefsのCOMMAND情報をセットする
			this.mInterval = interval;

			// リクエストの重複を防ぐ
			unregisterLocationRequest();

			mUid = uid;

			// 前のリクエストが存在しない場合のみ、リスナを登録する
			if (mRequest == null) {
				mRequest = new LocationRequest(uid,interval);
				locationManager.requestLocationUpdates(provider,(long) (60000.0 * interval),0,mRequest);
				Log.d(TAG, "Regestered location request UID=" + mRequest.getUid());
			}
		}
	}
	/** 最後にリクエストを登録したときからPrefsの必要な値が更新されたかどうか */
	public synchronized void updateLocationRequest() {
		// Acts only when a request exists and the stored interval differs from mInterval. For
		// example, with mInterval 1.0 and a stored "5", it re-registers for the same mUid with a
		// period of 300000 ms.
		if (locationManager != null) {
			// 距離計測時のインターバル(min)
			double interval = Double.valueOf(prefs.getString("interval", "1"));//最新のインターバルを取得

			// The provider is chosen again on each call, so a re-registration may use a different
			// provider than before.
			String provider = GeoUtil.selectLocationProvider(locationManager);
			// フラグとCOMMAND情報が存在する場合のみ、リクエストを解除する
			if (mRequest != null && interval != mInterval) {// フラグが存在して、Prefsのインターバル情報が更新されていたら
				// リクエストの重複を防ぐために、一度unregister
				unregisterLocationRequest();

				// LocationRequest オブジェクトを再生成
				mRequest = new LocationRequest(mUid,interval);

				mInterval = interval;

				// 停止していたら再スタート
				locationManager.requestLocationUpdates(provider,(long) (60000.0 * interval),0,mRequest);
			}
		}
	}

	/**
	 * If removeUpdates throws, the exception is logged and mRequest keeps its old listener.
	 */
	private synchronized void unregisterLocationRequest() {
		if (locationManager != null) {
			try {
				if (mRequest != null) {
					locationManager.removeUpdates(mRequest);
					mRequest = null;
					Log.d(TAG, "UNREGISTERED location request");
				}
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	/**
	 * Location updates stop only when the last uid's range is removed; an unknown uid leaves the
	 * map unchanged.
	 */
	private void releaseLocationRequest(String uid) {
		mRanges.remove(uid);
		if (mRanges.size() < 1) {
			unregisterLocationRequest();
		}
	}

	/**
	 * getService hands callers in this package the running service instance itself.
	 */
	public class LocalBinder extends Binder {
		GourmetSearchEventService getService() {
			return GourmetSearchEventService.this;
		}
	}

	/**
	 * The uid and interval are used only in log output; the listener's real work is in
	 * onLocationChanged.
	 */
	private class LocationRequest implements LocationListener {
		/** リクエストのUID */
		private String uid = "";
		private double interval;


		public LocationRequest(String uid, double interval) {
			this.uid = uid;
			this.interval = interval;
		}

		public void onLocationChanged(Location location) {
			Log.i(TAG, "Location changed: UID=" + uid + " Interval: " + this.interval + "min");
			// The fix is stored before sendEventcast, so that onCall, when it runs, measures from
			// this location.
			presentLocation = location;
			bloccoEvent.sendEventcast();
		}

		public void onProviderDisabled(String provider) {
			Log.w(TAG, "DISABLED location provider for request UID=" + uid);
		}

		public void onProviderEnabled(String provider) {
			Log.d(TAG, "Enabled location provider for request UID=" + uid);
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			Log.d(TAG, "Chanded statis of location request UID=" + uid);
		}

		public String getUid() {
			return uid;
		}
	}

	/**
	 * ブックマークデータの取得
	 *
	 * @return
	 */
	private List<ShopData> getBookmarks() {
		// Reads every bookmark row with no selection or sort order and maps each row into a
		// ShopData; the cursor is closed after the loop.
		List<ShopData> shopList = new ArrayList<ShopData>();

		ContentResolver cr = getContentResolver();

		Cursor cursor = cr.query(BookmarkColumns.CONTENT_URI, null, null, null,
				null);

		while (cursor.moveToNext()) {
			ShopData item = new ShopData();
			long id = cursor
					.getLong(cursor.getColumnIndex(BookmarkColumns._ID));
			String name = cursor.getString(cursor
					.getColumnIndex(BookmarkColumns.SHOP_NAME));

			String shopId = cursor.getString(cursor
					.getColumnIndex(BookmarkColumns.SHOP_ID));
			String uri = cursor.getString(cursor
					.getColumnIndex(BookmarkColumns.SHOP_URI));
			String address = cursor.getString(cursor
					.getColumnIndex(BookmarkColumns.SHOP_ADDRESS));
			double latitude = cursor.getDouble(cursor
					.getColumnIndex(BookmarkColumns.SHOP_LATITUDE));
			double longitude = cursor.getDouble(cursor
					.getColumnIndex(BookmarkColumns.SHOP_LONGITUDE));
			long bookmarkedTime = cursor.getLong(cursor
					.getColumnIndex(BookmarkColumns.CREATED));
			item._id = id;
			item.name = name;
			item.id = shopId;
			item.uri = uri;
			item.address = address;
			item.latitude = latitude;
			item.longitude = longitude;
			item.bookmarkedTime = bookmarkedTime;
			shopList.add(item);
		}
		cursor.close();
 		return shopList;
	}

	/**
	 * 発火済みかどうかを判定
	 *
	 * @return
	 */
	private boolean isFired(ShopData shop) {
		// Shops are matched by their id string. A fired entry whose id is null never matches, so a
		// bookmark without an id can fire on every call.
		for (ShopData item : firedShopList) {
			if (item.id != null && item.id.equals(shop.id)) {
				return true;
			}
		}
		return false;
	}
}
