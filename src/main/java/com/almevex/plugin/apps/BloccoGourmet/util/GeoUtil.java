package com.almevex.plugin.apps.BloccoGourmet.util;

import android.app.Activity;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import com.almevex.plugin.apps.BloccoGourmet.entity.LocationDataSerializable;
import com.almevex.plugin.apps.BloccoGourmet.exception.GeocoderException;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.List;

public class GeoUtil {
	
	////////////////////////////////////////////////////////////////////////////
	// Const Values
	////////////////////////////////////////////////////////////////////////////
	public static final String TAG = "BloccoGourmet";
	public static final boolean DEBUG = true;
	public static final int METER = 0;
	public static final int KILOMETER = 1;
	/**
	 * Indexed by METER (0) and KILOMETER (1), and filled in the static block below.
	 */
	public static final String[] DISTANCE_UNIT = new String[2];
	
	private static final String KILOMETER_STRING = "Km";
	private static final String METER_STRING = "m";
	
	static{
		DISTANCE_UNIT[METER] = METER_STRING;
		DISTANCE_UNIT[KILOMETER] = KILOMETER_STRING;
	}
	
	private static LocationManager locationManager;
	
	////////////////////////////////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////////////////////////////////
	private GeoUtil(){}
	
	////////////////////////////////////////////////////////////////////////////
	// Utility
	////////////////////////////////////////////////////////////////////////////
	/**
	 * Calculate distance between two points.
	 * 
	 * @param lat1 
	 * 		- Latitude(Start point)
	 * @param lon1 
	 * 		- Longitude(Start point)
	 * @param lat2
	 * 		- Latitude(End point)
	 * @param lon2
	 * 		- Longitude(End point)
	 * @return
	 * 		- Distance between two points. Unit: meter.
	 */
	public static double getDistance(double lat1, double lon1, double lat2, double lon2){
		// Hubeny's formula on the GRS80 ellipsoid, treating the area between the points as flat.
		// The longitude difference is not wrapped, so points on either side of ±180° come out far
		// apart.
		double rad = Math.PI / 180.0;
		
		double radLat1 = rad*lat1;
		double radLon1 = rad*lon1;
		double radLat2 = rad*lat2;
		double radLon2 = rad*lon2;
		
		double meanLat = (radLat1 + radLat2)/2.0;
		double f = 298.257222101;
		// With f as inverse flattening, this is the first eccentricity e = sqrt(2f-1)/f.
		double e = Math.sqrt(2*f-1)/f;
		double w = Math.sqrt(1-Math.pow(e, 2)*Math.pow(Math.sin(meanLat),2));
		// m is the meridian radius of curvature and n the prime-vertical radius, both at the mean
		// latitude.
		double m = 6378137.0*(1-Math.pow(e,2))/Math.pow(w,3);
		double n = 6378137.0/w;
		
		return Math.sqrt(Math.pow(m*(radLat1-radLat2), 2)+Math.pow(n*Math.cos(meanLat)*(radLon1-radLon2), 2));
	}
	
	
	/**
	 * Only KILOMETER gets special handling. Any other scope indexes DISTANCE_UNIT directly, so a
	 * value outside 0..1 throws ArrayIndexOutOfBoundsException.
	 */
	public static String convertDistanceUnit(double dis, int scope){
		NumberFormat nf = NumberFormat.getInstance();
		nf.setMaximumFractionDigits(0);
		
		switch(scope){
		case KILOMETER:
			// Rounding happens after this check, so 999.6 stays in meters and formats as "1,000m"
			// in a locale that groups with commas.
			if(dis<1000){
				// Use meter, instead of kilometer!
				scope = METER;
			}
			else{
				dis = dis/1000.0;
			}
			break;
		}
		// No fraction digits, default-locale grouping. For example, 2345 with KILOMETER gives
		// "2Km".
		return nf.format(dis) + DISTANCE_UNIT[scope];
	}
	
	/**
	 * Calculate distance between two points and convert it into a string.
	 * 
	 * @param lat1 
	 * 		- Latitude(Start point)
	 * @param lon1 
	 * 		- Longitude(Start point)
	 * @param lat2
	 * 		- Latitude(End point)
	 * @param lon2
	 * 		- Longitude(End point)
	 * @param scope
	 * 		- The format of after. Ex. m or Km
	 * @return
	 */
	public static String getDistanceString(double lat1, double lon1, double lat2, double lon2, int scope){
		double dis = getDistance(lat1, lon1, lat2, lon2);
		return convertDistanceUnit(dis, scope);
	}
	
	public static LocationManager getLocationManager(Context context){
		// Overwrites the static field on every call.
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager;
	}
	
	/**
	 * Select available location provider.
	 * 
	 * @param manager
	 * 		- LocationManager 
	 * @return
	 * 		- The provider name type.
	 */
	public static String selectLocationProvider(LocationManager manager){
		// Network is preferred over GPS. Returns null when neither is enabled.
		if(manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)){
			return LocationManager.NETWORK_PROVIDER;
		}
		else if(manager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
			return LocationManager.GPS_PROVIDER;
		}
		else{
			return null;
		}
	}

	public static Location getPresentLocation(Activity activity){
		// Last known GPS location, without requesting updates
		LocationManager locationManager = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
		// Returns null when GPS has no cached fix.
		return locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
	}

	
	
	/**
	 * 現在地から緯度・経度・住所データを取得します。
	 * 
	 * @param gc
	 * @param location
	 * @return
	 */
	public static LocationDataSerializable getFromLocation(Geocoder gc, LocationDataSerializable location)throws GeocoderException, IOException{
		List<Address> list=null;
		
		try{
			list = gc.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
				
		}
		catch(IOException e){
			// Rethrown with an empty message, so the original exception is not attached.
			throw new IOException("");
		}
		// No address for the point is reported as GeocoderException.
		if(list==null || list.size()<=0){
			throw new GeocoderException("");
		}
		Address address = list.get(0);
		// Uses the geocoded address's coordinates, not the input location's.
		LocationDataSerializable result = new LocationDataSerializable(address.getLatitude(), address.getLongitude());
		result.setAddress(getAddressString(address));
		Log.i(TAG, "latitude="+address.getLatitude()+" longitude="+address.getLongitude());
		
		return result;
	}

	/**
	 * 住所から緯度・経度・住所データを取得します。
	 * 
	 * 末尾に「駅」を付けた名前で先に検索し、見つからなければ元の名前で検索します。
	 * 
	 * @param gc
	 * @param address
	 * @return
	 */
	public static LocationDataSerializable getFromLocationName(Geocoder gc, String address)throws GeocoderException, IOException{
		List<Address> list=null;
		String addressParam = address;
		try{
			// The station-suffixed name is tried first, and the original text is tried only if
			// that finds nothing.
			if(!addressParam.endsWith("駅")){
				addressParam += "駅";
			}
			list = gc.getFromLocationName(addressParam, 1);			
		}
		catch(IOException e){
			throw new IOException("");
		}
		if(list!=null && list.size()>0){
			if(DEBUG){
				Log.d(TAG, "Station found: "+addressParam);
			}
		}
		else{
			Log.w(TAG, "Station Not found: "+addressParam);
			try{
				list = gc.getFromLocationName(address, 1);			
				// GeocoderException is only thrown when both lookups return nothing.
				if(list==null || list.size()<=0){
					throw new GeocoderException("");
				}
				else{
					if(DEBUG){
						Log.d(TAG, "Location found: "+address);
					}
				}
			}
			catch(IOException e){
				throw new IOException("");
			}
		}
		
	
		Address found = list.get(0);
		LocationDataSerializable result = new LocationDataSerializable(found.getLatitude(), found.getLongitude());
		// Stores the caller's text, not the suffixed query or the geocoded address.
		result.setAddress(address);
		Log.i(TAG, "latitude="+result.getLatitude()+" longitude="+result.getLongitude());
		
		return result;
	}

	
	public static String getAddressString(Address address){
		StringBuilder result = new StringBuilder("");
		int index = 1;
		String buf = "";
		// Starts at line 1, so address line 0 is skipped, and stops at the first missing line. If
		// only line 0 exists, the result is "".
		while((buf = address.getAddressLine(index++)) != null){
			result.append(buf);
		}
		return result.toString();
	}
}
