/*
 * Answers the Blocco input call by sending back where the device was when the gourmet event last
 * fired. onBind creates the BloccoInputManager and registers this service as its listener, and
 * onCall uses that manager, so a bind must come first. onCall loads the three fired-location
 * values that GourmetSearchEventService stored through SettingUtil and wraps them in one
 * LocationData. It encodes that with output format 2, returns it through the manager and then
 * stops the service.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.util.Log;

import com.almevex.plugin.BloccoInputListener;
import com.almevex.plugin.BloccoInputManager;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkColumns;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.util.SettingUtil;
import com.almevex.plugin.format.LocationData;

import java.util.ArrayList;
import java.util.List;

public class GourmetSearchInputService extends Service implements
		BloccoInputListener {

	private static final String TAG = "GourmetSearchInputService";
	private static final String CLASS = GourmetSearchInputService.class
			.getSimpleName();
	private static final boolean DEBUG = true;

	/** Intent変数 */
	private Intent mIntent;

	/** Blocco Agent変数 */
	private BloccoInputManager bloccoInput;

	/** EVENT XML */
	private String eventXml;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// The EVENT_RESULT extra is only kept and logged; onCall builds its reply from the stored
		// settings.
		eventXml = intent.getStringExtra("EVENT_RESULT");

		Log.i(TAG, CLASS + "#onStart()");
		Log.i(TAG, "Action: " + intent.getAction());
		Log.i(TAG, "Event XML: " + eventXml);
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, CLASS + "#onBind()");
		Log.i(TAG, "Action: " + intent.getAction());
		// Each bind creates a new manager, and onCall replies through the most recent one.
		bloccoInput = new BloccoInputManager(GourmetSearchInputService.this);
		// Bloccoエージェントのリスナーを登録する
		bloccoInput.setInputListener(this);

		return BloccoInputManager.serviceInput();
	}

	@Override
	public void onCall(String processId, String command, String eventResult) {
		ArrayList<Object> results;
		LocationData dto;
		String xmlData;
		Log.i(TAG, CLASS + "#onCall()");
		Log.i(TAG, "processId: " + processId);
		Log.i(TAG, "command: " + command);
		Log.i(TAG, "eventResult: " + eventResult);

		// Loads the settings so the values the event service last stored are read, not stale ones.
		SettingUtil.load(this);

		dto = new LocationData();

		dto.address = SettingUtil.get(SettingUtil.DATA_FIRED_ADDRESS);
		dto.lat = SettingUtil.get(SettingUtil.DATA_FIRED_LATITUDE);
		dto.lon = SettingUtil.get(SettingUtil.DATA_FIRED_LONGITUDE);

		results = new ArrayList<Object>();
		results.add(dto);
		// Format 2 matches the output format type the installer registers for this plugin.
		xmlData = BloccoInputManager.createOutputData(2, results);

		// 結果を送信
		bloccoInput.result(xmlData);

		// サービスを停止
		this.stopSelf();
	}

	/**
	 * LocationDataのリストを返す dataListがnullの場合は null
	 *
	 * @param dataList
	 * @return
	 */
	private ArrayList<LocationData> extractLocationDataList(
			List<ShopData> dataList) {
		// A null list gives null rather than an empty list, and each null element becomes a null
		// entry.
		ArrayList<LocationData> dtoList = null;
		if (dataList != null) {
			dtoList = new ArrayList<LocationData>();
			for (ShopData data : dataList) {
				dtoList.add(extractLocationData(data));
			}

		}
		return dtoList;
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
	 * ブックマークデータの取得
	 *
	 * @return
	 */
	private List<ShopData> getBookmarks() {
		// Runs the same all-rows bookmark query as the event service and closes the cursor after
		// reading it.
		List<ShopData> shopList = new ArrayList<ShopData>();

		ContentResolver cr = this.getContentResolver();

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
}
