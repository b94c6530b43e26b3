package com.almevex.plugin.apps.BloccoGourmet;

import android.app.Service;
import android.content.Intent;
import android.location.Geocoder;
import android.os.IBinder;
import android.util.Log;

import com.almevex.plugin.BloccoActionManager;
import com.almevex.plugin.BloccoNotifyManager;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.entity.LocationDataSerializable;
import com.almevex.plugin.apps.BloccoGourmet.exception.GeocoderException;
import com.almevex.plugin.apps.BloccoGourmet.util.GeoUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Gourmet Search action service for BLOCCO google map
 *
 */
public class GourmetSearchActionService extends Service {

	private final String CLASS = "GourmetSearchActionService";
	private static final String TAG = "BloccoGourmet";
	private static final boolean DEBUG = true;

	//What action plugin will do.
	//アクションプラグインの種類を判定
	public final static int ACTION_PLUGIN_NONE	= 0;
	public final static int ACTION_PLUGIN_MAP	= 1;
	public final static int ACTION_PLUGIN_SEARCH	= 2;

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (DEBUG) Log.d(TAG, CLASS + "#onStart()");
		if (intent == null) {
			// A sticky restart after the process was killed brings no intent: nothing to show.
			return;
		}

		/*
		 * Retrieves address INPUT from intent.
		 */
		ArrayList<?> addressList = intent.getParcelableArrayListExtra(Constants.EXTRA_ADDRESS_LIST);
		
		// 実行された際のUIDをアクションより取得
		String uid		= intent.getStringExtra("UID");

		/*
		 * Process the INPUT items only when the extra is obtained.
		 */
		if (addressList != null) {
			
			if (DEBUG) Log.i(TAG, "addressList is obtained");

			/*
			 * Process addresses.
			 * Through every input location data, read latitude and longitude information.
			 * If the input contains no latitude and longitude, 
			 * the method converts addresses into longitude and latitude(Geocoding) values.
			 */
			ArrayList<LocationDataSerializable> addresses = new ArrayList<LocationDataSerializable>();
			// Each entry is handled on its own: a failing entry raises its own notification and
			// the loop goes on, so one bad entry does not block the others.
			for (int i=0; i<addressList.size(); i++) {
				// The extra is read as a list of any type, so entries of another class are
				// reported rather than cast.
				if (addressList.get(i) instanceof LocationDataSerializable) {
					LocationDataSerializable address = (LocationDataSerializable)addressList.get(i);
					if (address.hasLocation()) {

						/*
						 * Case that address has latitude and longitude.
						 */
						if (DEBUG) Log.i(TAG, "INPUT has the latitude and the longitude.");
						// An entry with both coordinates and an address is used as is, without a
						// geocoder call.
						if (address.hasAddress()) {
							if (DEBUG) Log.i(TAG, "INPUT has the address.");
							addresses.add(address);
						} else {
							
							/*
							 * If the input does not have address in its structure...
							 */
							try {
								//Reverse geo-coding.
								address = GeoUtil.getFromLocation(
										new Geocoder(this,Locale.JAPAN),
										address);
								// The entry is replaced by the object reverse geocoding returns
								// before it is added.
								addresses.add(address);

							} catch (IOException e) {
								/* 
								 *[ERROR HANDLING]
								 * In case the network is disconnected now.
								 */
								Log.e(TAG,
										"Network is unavailable; failed to convert input address to its geolocation.");
								
								notifyError("接続エラー: グルメサーチ Map表示","ネットワーク未接続のため緯度経度への変換に失敗。",uid);

							} catch (GeocoderException e) {
								/* 
								 *[ERROR HANDLING]
								 * In case of an illegal address location reverse geo-coding,
								 */
								Log.e(TAG, "Service Error; Invalid address.");
								
								notifyError("エラー: グルメサーチ Map表示","入力された緯度経度は無効です。",uid);
							}
						}
					} else {
						
						/*
						 * Case that address DOES NOT HAVE latitude and longitude information.
						 */
						Log.w(TAG,
								"INPUT DOES NOT have the latitude and the longitude.");
						
						if (address.hasAddress()) {
							Log.i(TAG, "INPUT have the address.");
							Log.i(TAG, "location: " + address.getAddress());

							try {
								/*
								 * Makes geo-coding (converts addresses
								 * into geolocation values)
								 */
								address = GeoUtil.getFromLocationName(
										new Geocoder(this,Locale.JAPAN), 
										address.getAddress());
								
								// Added only when geocoding succeeded; on failure the entry is
								// dropped.
								addresses.add(address);

							} catch (IOException e) {
								/* 
								 *[ERROR HANDLING]
								 * In case the network is disconnected now.
								 */
								Log.e(TAG,
										"Network is unavailable; failed to convert input address to its geolocation.");
								
								notifyError("接続エラー: グルメサーチ Map表示","ネットワーク未接続のため住所への変換に失敗。",uid);
								
							} catch (GeocoderException e) {
								/* 
								 *[ERROR HANDLING]
								 * In case of an illegal address location,  
								 */
								Log.e(TAG, "Service Error; Invalid address.");
								
								notifyError("エラー: グルメサーチ Map表示","入力された住所は無効です。",uid);
							}
						} else {
							/* 
							 *[ERROR HANDLING]
							 * Neither latitude, longitude, nor address exists, 
							 * the method cannot process the INPUT. 
							 */
							Log.e(TAG,
									"Service Error; No latitude, No longitude, "
											+ "and No addrress.");
							
							notifyError("エラー: グルメサーチ Map表示","緯度経度または住所が未入力です。",uid);
						}
					}
				} else {
					/* 
					 *[ERROR HANDLING]
					 * Does not obey the format of a LocationDataSerializable
					 */
					Log.e(TAG, "Service Error; Unsupported input format.");
					
					notifyError("エラー: グルメサーチ Map表示","サポート外のINPUTが設定されています。",uid);
					
				}
			}

			/*
			 * Start map view activity.
			 */
			if(addresses != null && addresses.size() > 0){
				// The map opens when at least one entry resolved. If none did, only this log line
				// is written, beyond the notifications raised for each failed entry.
				if (DEBUG) Log.i(TAG, "Started Map View.");
				
				startMapView(addresses);
			}else{
				Log.e(TAG, "Could nout start Map View.");
			}

		} else {
			/* 
			 *[ERROR HANDLING]
			 * In case the addressList is NULL,
			 * Could not obtain the specified extra.
			 * 
			 */
			Log.e(TAG, "addressList is NULL");

			//error handling
			notifyError("エラー: グルメサーチ Map表示","INPUTからデータを取得できませんでした。",uid);
		}

	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * アクション機能の遷移用
	 */
	private void startMapView(ArrayList<LocationDataSerializable> addresses)
	{
		Intent intent = new Intent();
		// The component is named explicitly, so the action string does not choose the target.
		intent.setClassName("com.almevex.plugin.apps.BloccoGourmet","com.almevex.plugin.apps.BloccoGourmet.maps.GourmetSearchActionSpotMapActivity");
		intent.setAction(Constants.ACTION_START_ACTIVITY);

		// An ArrayList matches the Serializable overload of putExtra, so the list is passed by
		// Java serialization rather than as a parcelable list.
		intent.putExtra(Constants.EXTRA_ADDRESS_LIST, addresses);
		// Required when starting an activity from a service.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		startActivity(intent);
	}

	//エラー時の通知
	private void notifyError(String title, String message, String uid){
		Intent noticeIntent = new Intent(Intent.ACTION_VIEW);
		new BloccoActionManager(this);
		// uid comes from the UID extra and is null when that extra is absent.
		BloccoNotifyManager notifyManager = new BloccoNotifyManager(this, uid);
		notifyManager.androidNotify(noticeIntent, "", title, message);
	}
}
