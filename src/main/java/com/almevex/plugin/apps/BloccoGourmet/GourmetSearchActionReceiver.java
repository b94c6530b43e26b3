/*
 * Handles the output broadcast sent when the gourmet search action runs, and passes the work to
 * one of two services. When the command names the search action type, all incoming extras go to
 * the search service. Otherwise the data XML is parsed by BloccoFormatManager. Its location, geo
 * or plain-text entries become LocationDataSerializable records, sent as one list extra to the
 * main service. Each path also passes the executed mini app's uid. An unsupported format posts an
 * Android error notification instead of starting a service.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.almevex.plugin.BloccoActionManager;
import com.almevex.plugin.BloccoNotifyManager;
import com.almevex.plugin.BloccoOutputManager;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.entity.LocationDataSerializable;
import com.almevex.plugin.apps.BloccoGourmet.util.DebugUtil;
import com.almevex.plugin.format2.BloccoFormatManager;
import com.almevex.plugin.format2.data.GeoFD;
import com.almevex.plugin.format2.data.LocationFD;
import com.almevex.plugin.format2.data.TextFD;

import java.util.ArrayList;
import java.util.List;

/**
 * The first BroadcastReceiver when the Gourmet Search Action is executed.
 */
public class GourmetSearchActionReceiver extends BroadcastReceiver {
	private static final String TAG = "BloccoGourmet";
	private static final String CLASS = "GourmetSearchActionReceiver";
	private static final boolean DEBUG = true;
	/**
	 * Only broadcasts with exactly this action are processed; any other is logged and ignored.
	 */
	private static final String ACTION = "com.almevex.output.ACTION";

	private BloccoActionManager mActionManager;    // Variable for handling Blocco Output Intent.
	private BloccoOutputManager bloccoOutput;

	@Override 
	public void onReceive(Context context, Intent intent) {

		Log.d(TAG, CLASS + "#onReceive()");

		DebugUtil.printIntentExtras(TAG, intent);

		if (intent.getAction().equals(ACTION)) {
			// Initialize BloccoActionManager.
			mActionManager = new BloccoActionManager(context);

			// Get the executed MiniApp's uid.
			String uid = mActionManager.getExecutedMiniAppUid();

			// Handling Output Intent.
			mActionManager.setIntent(intent);
			String actionType = mActionManager.getCommand(Constants.ACTION_TYPE);
			// The search type short-circuits: the search service gets the raw extras, and none of
			// the format parsing below runs.
			if(actionType != null && actionType.equals(Constants.ACTION_TYPE_SEARCH)){
				startSearchService(context, intent, uid);
				return;
			}
			
			
			// Get data XML from input plugin.
			String dataXml = mActionManager.getCommand(Constants.DATA_MAP_LOCATION);
			// This one command supplies both the XML to parse and, for the none and text formats,
			// the raw string handed on as text.
			Log.d(TAG, "XML of data from input plugin: " + dataXml);

			// Initialize BloccoFormatManager.
			BloccoFormatManager formatManager = new BloccoFormatManager();

			// Parse Data format.
			int formatType = formatManager.parseFormatXML(dataXml);

			// Format types: 2 = location, 262144 = geo, 0 = none, 8192 = text.
			if (formatType == 2) {
				Log.d(TAG, "INPUT DATA FORMAT TYPE: LOCATION");

				// Get LocationData list and parse data.
				ArrayList<LocationFD> dataList = formatManager.getLocationData();
				// A null list starts nothing. Entries that all fail conversion still yield an
				// empty list, which is sent on.
				if (dataList != null) {
					Log.d(TAG, "Obtainded Location Data List from BLOCCO.");
					startService(context, serializeLocation(dataList), uid);
				}
			} else if (formatType == 262144) {
				Log.d(TAG, "INPUT DATA FORMAT TYPE: GEO");
				// Get GeoData list and parse data.
				ArrayList<GeoFD> dataList = formatManager.getGeoData();
				if (dataList != null) {
					Log.d(TAG, "Obtainded Location Data List from BLOCCO.");
					startService(context, serializeGeo(dataList), uid);
				}
			}  else if (formatType != 0 && formatType != 8192) {
				Intent errorIntent = new Intent(Intent.ACTION_VIEW); // Dummy intent for BloccoNotifyManager.
				BloccoNotifyManager notify = new BloccoNotifyManager(context, uid);
				notify.androidNotify(errorIntent,
						"com.almevex.plugin.apps.BloccoGourmet",
						"エラー: グルメサーチ Map表示",
						"INPUTから現在地を取得できませんでした。");
				Log.w(TAG, "Unsupported input format.");
			} else {
				Log.d(TAG, "INPUT DATA FORMAT TYPE: NONE");
				// For types 0 and 8192 the whole unparsed XML string is wrapped as one TextFD, so
				// the service receives a one-element list.
				TextFD text = new TextFD();
				text.setText(dataXml);
				ArrayList<TextFD> textList = new ArrayList<TextFD>();
				textList.add(text);
				startService(context, serializeText(textList), uid);
			}
		}
	}

	/**
	 * Start Serive for Gourmet Search.
	 * 
	 * @param context
	 *            Context.
	 * @param dataList
	 *            Data list.
	 * @param uid
	 *            Uid of the executed MiniApp.
	 */
	private void startService(Context context, ArrayList<?> dataList, String uid) {
		// The three serialize methods here never return null, so the service always starts,
		// possibly with an empty list.
		if (dataList != null) {
			Intent serviceLauncher = new Intent();
			serviceLauncher.setClassName(
					"com.almevex.plugin.apps.BloccoGourmet",
					"com.almevex.plugin.apps.BloccoGourmet.GourmetSearchActionService");
			serviceLauncher.setAction(Constants.ACTION_START_SERVICE);
			// ArrayList<?> resolves to the Serializable overload of putExtra, so the list travels
			// as one serialized extra.
			serviceLauncher.putExtra(Constants.EXTRA_ADDRESS_LIST, dataList);
			serviceLauncher.putExtra("UID", uid);
			context.startService(serviceLauncher);
		}
	}
	
	private void startSearchService(Context context, Intent data, String uid) {
		Log.d(TAG, "Search service started.");
		Intent serviceLauncher = new Intent();
		// Copies every extra of the broadcast. The UID put afterwards replaces any UID extra
		// copied in.
		serviceLauncher.putExtras(data.getExtras());
		serviceLauncher.setClassName(
				"com.almevex.plugin.apps.BloccoGourmet",
				"com.almevex.plugin.apps.BloccoGourmet.GourmetSearchActionSearchService");
		serviceLauncher.putExtra("UID", uid);
		context.startService(serviceLauncher);
	}

	/**
	 * Serialize location data.
	 * 
	 * @param locationList
	 *            Location data.
	 * @return Serialized data for transferring the application through using
	 *         intent.
	 */
	private ArrayList<LocationDataSerializable> serializeLocation(List<LocationFD> locationList) {
		ArrayList<LocationDataSerializable> dataList = new ArrayList<LocationDataSerializable>();

		for (LocationFD location : locationList) {
			Log.d(TAG, "LocationData: lat=" + location.getLat() + " lon=" + location.getLon()
					+ " address=" + location.getAddress());
			LocationDataSerializable data = new LocationDataSerializable();
			// The address is kept even when the coordinates are missing or unparseable, so an
			// entry can have either or both.
			if (location.getAddress() != null) {
				data.setAddress(location.getAddress());
			}

			// Parsing is skipped only when both values are "-1" or both are empty. For example,
			// lat "-1" with lon "139.7" still passes, and lat "" with lon "35.6" passes and then
			// fails in Double.valueOf.
			if (location.getLat() != null
					&& location.getLon() != null
					&& (!location.getLat().equals("-1") || !location.getLon()
							.equals("-1")) && (!location.getLat().equals("") || !location
							.getLon().equals(""))) {
				try {
					// A parse failure is logged and skips setLocation, so the entry keeps only its
					// address, if it has one.
					Double latitude = Double.valueOf(location.getLat());
					Double longitude = Double.valueOf(location.getLon());
					data.setLocation(latitude, longitude);
				} catch (Exception e) {
					Log.e(TAG, "", e);
				}
			}

			// Entries with neither an address nor a location are dropped, so the result can be
			// shorter than the input or empty.
			if (data.hasAddress() || data.hasLocation()) {
				if (data.hasLocation()) {
					Log.d(TAG, "LocationDataSerializable: lat=" + location.getLat() + " lon="
							+ location.getLon());
				}
				if (data.hasAddress()) {
					Log.d(TAG, "LocationDataSerializable: address="
							+ location.getAddress());
				}
				dataList.add(data);
			} else {
				Log.e(TAG, "No address and no location");
			}
		}

		return dataList;
	}

	/**
	 * Serialize geolocation data.
	 * 
	 * @param geoList
	 *            GeoLocation data.
	 * @return Serialized data for transferring the application through using
	 *         intent.
	 */
	private ArrayList<LocationDataSerializable> serializeGeo(List<GeoFD> geoList) {
		ArrayList<LocationDataSerializable> dataList = new ArrayList<LocationDataSerializable>();

		for (GeoFD geo : geoList) {
			Log.d(TAG, "lat=" + geo.getLat() + " lon=" + geo.getLon());
			// Uses the same coordinate filter as serializeLocation. Pairs that fail it are
			// dropped, because only coordinates are read here.
			if (geo.getLat() != null
					&& geo.getLon() != null
					&& (!geo.getLat().equals("-1") || !geo.getLon()
							.equals("-1")) && (!geo.getLat().equals("") || !geo
							.getLon().equals(""))) {
				LocationDataSerializable data = null;
				try {
					data = new LocationDataSerializable(geo.getLat(), geo.getLon());
				} catch (Exception e) {
					// When the constructor throws, an empty record replaces the failed one, so
					// each pair that passed the filter adds exactly one element.
					Log.e(TAG, "", e);
					data = new LocationDataSerializable();
				}
				dataList.add(data);
			}
		}

		return dataList;
	}
	
	/**
	 * Builds each record from its text alone. With the single-element list from onReceive, this
	 * returns exactly one record.
	 */
	private ArrayList<LocationDataSerializable> serializeText(List<TextFD> textList) {
		ArrayList<LocationDataSerializable> dataList = new ArrayList<LocationDataSerializable>();

		for (TextFD text : textList) {
			LocationDataSerializable data = new LocationDataSerializable(text.getText());
			dataList.add(data);
		}

		return dataList;
	}
}
