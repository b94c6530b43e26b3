/*
 * Runs a restaurant search when the service is started by an action or by an IGACTION command.
 * onStart reads the search fields either from the parsed COMMAND extra or from the action manager,
 * and turns them into a GourmetSearchCondition, resolving the location through BloccoFormatManager
 * and the Android Geocoder. It then hands the condition to doSearch. When the asynchronous
 * GourmetSearchTask finishes, it opens BloccoGourmetTabActivity with the condition and result. For
 * non-IGACTION starts it also writes the raw fields back out as a widget notification and may post
 * a tap-to-open notification before the service stops itself. The string fields and coordinates
 * are instance state shared between onStart and that callback, so the callback sees whatever the
 * most recent start stored.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.almevex.plugin.BloccoActionManager;
import com.almevex.plugin.BloccoCommand;
import com.almevex.plugin.BloccoIgManager;
import com.almevex.plugin.BloccoNotifyManager;
import com.almevex.plugin.BloccoOutputManager;
import com.almevex.plugin.apps.BloccoGourmet.activity.BloccoGourmetTabActivity;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.entity.ActionContext;
import com.almevex.plugin.apps.BloccoGourmet.entity.Budget;
import com.almevex.plugin.apps.BloccoGourmet.entity.Genre;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchCondition;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.LocationDataSerializable;
import com.almevex.plugin.apps.BloccoGourmet.exception.GeocoderException;
import com.almevex.plugin.apps.BloccoGourmet.service.GourmetSearchTask;
import com.almevex.plugin.apps.BloccoGourmet.util.GeoUtil;
import com.almevex.plugin.apps.BloccoGourmet.util.LaunchMode;
import com.almevex.plugin.format2.BloccoFormatManager;
import com.almevex.plugin.format2.data.GeoFD;
import com.almevex.plugin.format2.data.LocationFD;
import com.almevex.plugin.format2.data.StationFD;
import com.almevex.plugin.format2.data.TextFD;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

/**
 * start gourmet search APP from action
 *
 */
public class GourmetSearchActionSearchService extends Service
{
	private final String CLASS 					= "GourmetSearchActionSearchService";
	/**
	 * Separate parser instances for the keyword and the location, because each parser keeps the
	 * data lists of its last parse (getTextData, getLocationData) and one parse must not replace
	 * the other's result.
	 */
	private BloccoFormatManager formatMgr 		= new BloccoFormatManager();  //BLOCCO-Format parser (search_keyword)
	private BloccoFormatManager locationMgr		= new BloccoFormatManager();  //BLOCCO-Format parser (location)
	private static final String TAG 			= "BloccoGourmet";
	private static final boolean DEBUG 			= true;
	/**
	 * Sentinel for "no coordinate"; 9999.0 lies outside every valid latitude (±90) and longitude
	 * (±180), so it cannot collide with a real position.
	 */
	final Double CONST_NOT_SET 					= 9999.0; 	// 未設定の状態を値として表現
	Double latitude 							= CONST_NOT_SET;	// 出力時に使用する緯度情報
	Double longitude 							= CONST_NOT_SET;	// 出力時に使用する経度情報
	/**
	 * A single space marks a deliberately blank field: every input check below treats " " like
	 * null or empty, and checkEmpty writes " " for missing values on output.
	 */
	final String CONST_EMPTY					= " ";		// 出力時に空欄であることを表現するための文字列
	
	private BloccoActionManager mActionManager;
	private Context mContext;
	
	private GourmetSearchCondition condition;
	String keyword;
	String location;
	String genreCode;
	String genreName;
	String budgetCode0;
	String budgetName0;
	String budgetCode1;
	String budgetName1;
	String order;
	private String action;
	/**
	 * UID of the executed mini app, passed to BloccoNotifyManager so notification settings are
	 * looked up for that app.
	 */
	String uid = "";

	@Override
	public void onStart(Intent intent, int startId)
	{
		super.onStart(intent, startId);
		if(DEBUG) Log.d(TAG, CLASS + "#onStart()");
		// get context
		mContext = getApplicationContext();
		// インテントの処理
		mActionManager = new BloccoActionManager(mContext);
		mActionManager.setIntent(intent);
		// アクションかIFの判別
		action = intent.getAction();
		// Coordinates come only from this start, never from an earlier one.
		latitude = CONST_NOT_SET;
		longitude = CONST_NOT_SET;
		// 実行されたMiniAPPのUIDを取得
		uid = mActionManager.getExecutedMiniAppUid();
		// アクションは別の仕様
		if(action != null && action.equals("com.almevex.output.IGACTION")) {
			String command = intent.getStringExtra("COMMAND");
			Hashtable<String, String> list = BloccoIgManager.parseCommand(command);
			keyword 		= list.get(Constants.DATA_SEARCH_KEYWORD);
			location 		= list.get(Constants.DATA_SEARCH_LOCATION);
			genreCode 		= list.get(Constants.KEY_SEARCH_GENRE_CODE);
			genreName 		= list.get(Constants.KEY_SEARCH_GENRE_NAME);
			budgetCode0		= list.get(Constants.KEY_SEARCH_BUDGET_CODE_0);
			budgetName0 	= list.get(Constants.KEY_SEARCH_BUDGET_NAME_0);
			budgetCode1 	= list.get(Constants.KEY_SEARCH_BUDGET_CODE_1);
			budgetName1		= list.get(Constants.KEY_SEARCH_BUDGET_NAME_1);
			order 			= list.get(Constants.KEY_SEARCH_SORT_ORDER);
			// widgetが現在位置が選択され且つ出力時に位置情報を扱うタイプの場合
			String strLatitude	= list.get(Constants.KEY_SEARCH_LATITUDE);
			String strLongitude	= list.get(Constants.KEY_SEARCH_LONGITUDE);
			
			// Both coordinates must be present, or both stay at the sentinel. A command carrying
			// "9999.0" parses back to the sentinel and is treated as unset.
			if(!TextUtils.isEmpty(strLatitude) && !TextUtils.isEmpty(strLongitude)){
				latitude	= Double.valueOf(strLatitude);
				longitude	= Double.valueOf(strLongitude);
			}
		} else {
			keyword 		= mActionManager.getCommand(Constants.DATA_SEARCH_KEYWORD);
			location 		= mActionManager.getCommand(Constants.DATA_SEARCH_LOCATION);
			genreCode 		= mActionManager.getCommand(Constants.KEY_SEARCH_GENRE_CODE);
			genreName 		= mActionManager.getCommand(Constants.KEY_SEARCH_GENRE_NAME);
			budgetCode0		= mActionManager.getCommand(Constants.KEY_SEARCH_BUDGET_CODE_0);
			budgetName0 	= mActionManager.getCommand(Constants.KEY_SEARCH_BUDGET_NAME_0);
			budgetCode1 	= mActionManager.getCommand(Constants.KEY_SEARCH_BUDGET_CODE_1);
			budgetName1		= mActionManager.getCommand(Constants.KEY_SEARCH_BUDGET_NAME_1);
			order 			= mActionManager.getCommand(Constants.KEY_SEARCH_SORT_ORDER);
		}
		
		condition = new GourmetSearchCondition();
		condition.searchType = GourmetSearchCondition.REFINE_SEARCH;

		//ここから条件組み上げ
		//アクションの検索キーワード処理
		if (!TextUtils.isEmpty(keyword) && !keyword.equals(CONST_EMPTY)) {
			String freeword = "";
			int type = formatMgr.parseFormatXML(keyword);
			// Only the text type code and the plain-string code yield a freeword; any other type
			// stores "" as the freeword.
			switch (type) {
			case 8192: //テキスト
				ArrayList<TextFD> list = formatMgr.getTextData();
				if (list != null && list.size() > 0) {
					TextFD text = list.get(0);
					freeword = text.getText();
				}
				break;
			case 0: //フォーマットじゃない文字列の場合
				freeword = keyword;
				break;
			}
			condition.freeword = freeword;
		}

		//アクションの検索エリア処理
		if (!latitude.equals(CONST_NOT_SET) && !longitude.equals(CONST_NOT_SET)) { //出力時に位置情報を扱う
			condition.latitude = latitude;
			condition.longitude = longitude;
			condition.range = 5;
			condition.areaSearchType = Constants.AREA_SEARCH_TYPE.SPOT_LOCATION;
			String address = doReverseGeocoding(condition.latitude, condition.longitude);//住所を付ける
			condition.spotName = address;
		} else if (!TextUtils.isEmpty(location) && !location.equals(CONST_EMPTY)) {
			// The type code returned by the location parser selects how coordinates are obtained.
			// If geocoding yields nothing in a case, no area fields are set there.
			int type = locationMgr.parseFormatXML(location);
			switch (type) {
			case 8192: //テキスト (MiniAPP自身がジオコーディング)
			// Falls through, so for both codes the whole raw location string, not the extracted
			// text, is geocoded and shown as the spot name.
			case 0: //フォーマットじゃない通常の文字列の場合
				LocationDataSerializable data = doGeocoding(location);
				if(data != null){
					condition.latitude = data.getLatitude();
					condition.longitude = data.getLongitude();
					condition.spotName = location;
					condition.range = 5;
					condition.areaSearchType = Constants.AREA_SEARCH_TYPE.SPOT_LOCATION;
				}
				break;
			case 2: //経度緯度のLocationを持つ
				ArrayList<LocationFD> locationList = locationMgr.getLocationData();
				LocationFD locationData = locationList.get(0);
				Log.w(TAG, "lat: " + locationData.getLat() + " lon: "
					+ locationData.getLon() + " address: "
					+ locationData.getAddress());
				// If the latitude or longitude string cannot be converted to a Double, the catch
				// below geocodes the address field instead when one exists.
				try {
					condition.latitude = Double.valueOf(locationData.getLat());
					condition.longitude = Double.valueOf(locationData.getLon());
					condition.spotName = locationData.getAddress();
					condition.range = 5;
					condition.areaSearchType = Constants.AREA_SEARCH_TYPE.SPOT_LOCATION;
				} catch (Exception e) {
					// 緯度経度が取得できない場合は住所からジオコーディングする
					Log.w(TAG, "", e);
					if (locationData.getAddress() != null) {
						// 住所のフィールドからジオコーディングを実行
						data = doGeocoding(locationData.getAddress());
						// 値をセット
						if (data != null) {
							condition.latitude = data.getLatitude();
							condition.longitude = data.getLongitude();
							condition.spotName = locationData.getAddress();
							condition.range = 5;
							condition.areaSearchType = Constants.AREA_SEARCH_TYPE.SPOT_LOCATION;
						}
					}
				}
				break;
			case 8: //駅
				ArrayList<StationFD> stationList = locationMgr.getStationData();
				if (stationList != null && stationList.size() > 0) {
					StationFD stationData = stationList.get(0);
					// Stations are located by geocoding their name, which also becomes the spot
					// name.
					data = doGeocoding(stationData.getName());
					if(data != null){
						condition.latitude = data.getLatitude();
						condition.longitude = data.getLongitude();
						condition.spotName = stationData.getName();
						condition.range = 5;
						condition.areaSearchType = Constants.AREA_SEARCH_TYPE.SPOT_LOCATION;
					}
				}
				break;
			case 262144: //経度緯度のgeoタグ
				ArrayList<GeoFD> geoList = locationMgr.getGeoData();
				GeoFD geo = geoList.get(0);

				condition.latitude = Double.valueOf(geo.getLat());
				condition.longitude = Double.valueOf(geo.getLon());
				condition.range = 5;
				condition.areaSearchType = Constants.AREA_SEARCH_TYPE.SPOT_LOCATION;

				// Only this case copies the coordinates back into the fields, so only here does
				// the widget output carry them. Other cases leave the fields at the sentinel,
				// which is written out as "9999.0".
				latitude = condition.latitude;
				longitude = condition.longitude;
				String address = doReverseGeocoding(condition.latitude, condition.longitude);
				condition.spotName = address;
				break;
			// Unrecognised location formats search without any area restriction.
			default:
				condition.areaSearchType = Constants.AREA_SEARCH_TYPE.NONE;
				break;
			}
		}else {
			condition.areaSearchType = Constants.AREA_SEARCH_TYPE.NONE;
		}
		//アクションのジャンル検索処理
		if (!TextUtils.isEmpty(genreCode) && !TextUtils.isEmpty(genreName)
				&& !genreCode.equals(CONST_EMPTY) && !genreName.equals(CONST_EMPTY)) {
			condition.setGenre(new Genre(genreCode, genreName));
		}
		//アクションの予算検索処理 budget0
		if (!TextUtils.isEmpty(budgetCode0) && !TextUtils.isEmpty(budgetName0)
				&& !budgetCode0.equals(CONST_EMPTY) && !budgetName0.equals(CONST_EMPTY)) {
			// The two budget slots are checked independently and added in order 0 then 1, so
			// either may be present alone.
			condition.addBudget(new Budget(budgetCode0, budgetName0));
		}
		//アクションの予算検索処理 budget1
		if (!TextUtils.isEmpty(budgetCode1) && !TextUtils.isEmpty(budgetName1)
				&& !budgetCode1.equals(CONST_EMPTY) && !budgetName1.equals(CONST_EMPTY)) {
			condition.addBudget(new Budget(budgetCode1, budgetName1));
		}

		// Copied as is, so a missing order reaches the condition as null.
		condition.order = order;

		//検索実行
		doSearch(condition);
	}
	
	@Override
	public IBinder onBind(Intent intent)
	{
		// Started-only service; binding is refused.
		return null;
	}

	//エラー時の通知
	private void notifyError(String title, String message, String uid){
		// Posts an error through BloccoNotifyManager for the given app UID; the ACTION_VIEW intent
		// carries no data.
		Intent noticeIntent = new Intent(Intent.ACTION_VIEW);
		new BloccoActionManager(this);
		BloccoNotifyManager notifyManager = new BloccoNotifyManager(this, uid);
		notifyManager.androidNotify(this, noticeIntent, "", title, message);
	}
	
	/**
	 * 逆ジオコーディングで住所を取得する。
	 *
	 * @param latitude 緯度
	 * @param longitude 経度
	 * @return 住所。取得できない場合はnull
	 */
	private String doReverseGeocoding(double latitude, double longitude) {
		String address = null;
		// Locale.JAPAN makes the returned address text Japanese.
		Geocoder geocoder = new Geocoder(this, Locale.JAPAN);
		try {
			// Asks for at most one match, and only the first is formatted into an address string.
			List<Address> addresses = geocoder.getFromLocation(latitude,
				longitude, 1);
			// List<Address>について長さ1の場合も想定
			if (addresses.size() > 0) {
				Address addr = addresses.get(0);
				address = GeoUtil.getAddressString(addr);
			}
		} catch (IOException e) {
			// ネットワークないとか
			Log.w(TAG, "Network is disconnected.", e);
		}
		// Null when nothing matched or the network failed, so callers may store a null spot name.
		return address;
	}

	/**
	 * ジオコーディングで経度緯度情報を取得する
	 *
	 * @param address 住所
	 * @return 経度緯度情報。取得できない場合はnull
	 */
	private LocationDataSerializable doGeocoding(String address) {
		try {
			// Both lookup failures are logged and turned into null, which callers treat as
			// "location unknown" rather than an error.
			return GeoUtil.getFromLocationName(new Geocoder(this, Locale.JAPAN), address);
		} catch (GeocoderException e) {
			//住所が見つからない場合
			Log.w(TAG, "Location Not Found.", e);
		} catch (IOException e) {
			//ネットワーク切断の場合
			Log.w(TAG, "Network is disconnected.",	e);
		}
		return null;
	}
	
	/**
	 * 検索実行
	 */
	private void doSearch(GourmetSearchCondition condition) {

		Log.i(TAG, CLASS + "#doSearch()");
		GourmetSearchTask task = new GourmetSearchTask(this, condition, false) {
			@Override
			public void onPostExecute(GourmetSearchResult result) {
				super.onPostExecute(result);
				
				// A null result opens nothing, but the service still stops below.
				if(result != null){
					ActionContext actionContext = new ActionContext(System.currentTimeMillis());
					actionContext.setCondition(condition);
					actionContext.setResult(result);
					Intent intent = new Intent(GourmetSearchActionSearchService.this, BloccoGourmetTabActivity.class);
					// The launch mode is a bit set; OR-ing marks the activity as opened both from
					// BLOCCO and by an action search.
					intent.putExtra("LAUNCH_MODE", LaunchMode.BLOCCO | LaunchMode.ACTION_SEARCH);
					intent.putExtra(Constants.EXTRA_ACTION_CONTEXT, actionContext);
					// NEW_TASK is required to start an activity from a Service context. CLEAR_TOP
					// brings an existing tab activity forward instead of stacking another.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					
					/*
					 * アクションの場合は他機能への拡張を考慮し、フラグで制御する。
					 */
					if (action == null || !action.equals("com.almevex.output.IGACTION")) {
						// widgetNotify追加
						setBloccoWidgetNotify();
						
						/*
						 * Notifyの制御フラグに従い通知を行う。
						 */
						BloccoNotifyManager notifyManager = new BloccoNotifyManager(
								GourmetSearchActionSearchService.this, uid);
						// The notification shares the activity intent, so tapping it reopens the
						// same result.
						if(notifyManager.isNotify()) {
							doNotification(intent);
						}
					}
				}
				// The service lives until the search is done: its callback uses this service as
				// its context and reads its action and uid fields.
				stopSelf();
			}
		};
		task.execute();
	}
	
	/**
	 * Notificationタップで起動のNotification
	 */
	private void doNotification(Intent intent) {
		// FLAG_UPDATE_CURRENT with request code 0 replaces the extras of any earlier pending
		// intent, so a tap always shows the latest search.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(R.drawable.icon,
				"BLOCCOミニアプリを実行しました",
				System.currentTimeMillis());
		notification.setLatestEventInfo(this, getString(R.string.app_name_title),
				"タップして検索結果を表示", contentIntent);
		NotificationManager notificationManager = (NotificationManager)this
				.getSystemService(NOTIFICATION_SERVICE);
		// A fixed ID makes each new search replace the previous notification instead of adding
		// one.
		notificationManager.notify(Constants.NOTIFICATION_ID, notification);
	}

	/**
	 * Adapter用のoutputManager、及びコマンドを設定
	 */
	private void setBloccoWidgetNotify(){
		// output機能のIF整備
		BloccoOutputManager bloccoOutput 		= new BloccoOutputManager(mContext);
		// Every key is written, with blanks as " ", so the receiver can read each field back
		// without null checks.
		BloccoCommand bloccoCommand				= new BloccoCommand();

		// 出力用データを設定
		// null対策
		bloccoCommand.setCommand(Constants.DATA_SEARCH_KEYWORD, 				checkEmpty( keyword			));
		bloccoCommand.setCommand(Constants.DATA_SEARCH_LOCATION, 				checkEmpty( location		));
		bloccoCommand.setCommand(Constants.KEY_SEARCH_GENRE_CODE, 			checkEmpty( genreCode		));
		bloccoCommand.setCommand(Constants.KEY_SEARCH_GENRE_NAME,			checkEmpty( genreName		));
		bloccoCommand.setCommand(Constants.KEY_SEARCH_BUDGET_CODE_0, 		checkEmpty( budgetCode0		));
		bloccoCommand.setCommand(Constants.KEY_SEARCH_BUDGET_NAME_0,			checkEmpty( budgetName0		));
		bloccoCommand.setCommand(Constants.KEY_SEARCH_BUDGET_CODE_1, 		checkEmpty( budgetCode1		));
		bloccoCommand.setCommand(Constants.KEY_SEARCH_BUDGET_NAME_1,			checkEmpty( budgetName1		));
		bloccoCommand.setCommand(Constants.KEY_SEARCH_SORT_ORDER,			checkEmpty( order			));
		// String.valueOf turns the Double into text and is never empty, so an unset coordinate
		// goes out as "9999.0" rather than " ".
		bloccoCommand.setCommand(Constants.KEY_SEARCH_LATITUDE,				checkEmpty(String.valueOf(latitude)));
		bloccoCommand.setCommand(Constants.KEY_SEARCH_LONGITUDE,				checkEmpty(String.valueOf(longitude)));
		
		// 確認用ログ出力
		if (DEBUG) {
			Log.i(TAG, "keyword: " 		+ keyword);
			Log.i(TAG, "location: " 	+ location);
			Log.i(TAG, "genreCode: " 	+ genreCode);
			Log.i(TAG, "genreName: " 	+ genreName);
			Log.i(TAG, "budgetCode0: " 	+ budgetCode0);
			Log.i(TAG, "budgetName0: "	+ budgetName0);
			Log.i(TAG, "budgetCode1: " 	+ budgetCode1);
			Log.i(TAG, "budgetName1: "	+ budgetName1);
			Log.i(TAG, "order: " 		+ order);
			// Logs the condition's coordinates, which can differ from the fields sent above when
			// the area came from geocoding.
			Log.i(TAG, "latitude: " 	+ condition.latitude);
			Log.i(TAG, "longitude: " 	+ condition.longitude);
		}	
		
		String widgetNotifyMsg 	= mContext.getResources().getString(R.string.widget_notify);
		String packageName 		= mContext.getPackageName();
		if(packageName.lastIndexOf("/") == (packageName.length() - 1))
		{
			packageName = packageName.substring(0,packageName.length()-2);
		}
		// The widget result activity is addressed by a class name built from the package name.
		String className 		= packageName + ".activity.DisplayWidgetResultActivity";

		// Hands the command, the target activity and the localized message and title to the output
		// manager.
		bloccoOutput.bloccoWidgetNotify(mContext, bloccoCommand, packageName, className, widgetNotifyMsg,	mContext.getString(R.string.app_name_title));
	}

	/**
	 * 空欄の場合は、" "(半角スペース１文字)に置き換える
	 * @param String str
	 * @return String
	 */
	private String checkEmpty(String str){
		// Example: null → " ", "" → " ", "sushi" → "sushi".
		return (TextUtils.isEmpty(str))? CONST_EMPTY : str;
	}
}
