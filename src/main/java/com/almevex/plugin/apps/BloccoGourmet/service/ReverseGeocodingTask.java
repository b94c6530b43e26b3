/*
 * Turns a latitude and longitude into an address string in the background using the Geocoder
 * passed in. Success returns a Response with code -1 and the text from Util.getLastAddressString,
 * and an IOException returns code 1 with a fixed Japanese error message.
 */
package com.almevex.plugin.apps.BloccoGourmet.service;

import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.io.IOException;
import java.util.List;

public class ReverseGeocodingTask extends AsyncTask<Double, Integer, Response<String>> {
	
	private static final String TAG = "ReverseGeocodingTask";

	private Geocoder geocoder;
	
	public ReverseGeocodingTask(Geocoder geocoder) {
		this.geocoder = geocoder;
	}
	
	@Override
	protected Response<String> doInBackground(Double... params) {
        Response<String> response = null;
        try {
            Address address = null;

            // Takes latitude first and longitude second, and at least two arguments are required.
            // If either is null, no lookup is made and address stays null.
            if (params[0] != null && params[1] != null) {
                double latitude = params[0];
                double longitude = params[1];
                // Asks for at most one match; an empty or null list leaves address null.
                List<Address> list = geocoder.getFromLocation(latitude, longitude, 1);
                if (list != null && list.size() > 0) {
                    address = list.get(0);
                }
            }
            // address may be null here, and Util.getLastAddressString receives it as is.
            response = new Response<String>(-1, Util.getLastAddressString(address));
        } catch (IOException e) {
            Log.e(TAG, "", e);
            // Only IOException from the geocoder is caught; the exception is logged and the caller
            // gets the fixed message.
            response = new Response<String>(1, "接続エラー: 住所の取得に失敗");
        }
        return response;
    }
}
