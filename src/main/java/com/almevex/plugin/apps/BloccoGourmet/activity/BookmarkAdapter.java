/*
 * Supplies the rows of the bookmark list. Each row shows a shop name, a distance from an optional
 * location and a checkbox whose state the adapter stores itself. The constructor fills maps keyed
 * by position, holding check state and name, by calling addBookmark for each shop in list order.
 * getCount reports the size of the check map. getView inflates a fresh row on every call and binds
 * it through updateHolder; a checkbox click toggles the stored state, rebinds the row and asks the
 * list to redraw.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.util.GeoUtil;

import java.util.HashMap;
import java.util.List;

public class BookmarkAdapter extends BaseAdapter {
	private static final String TAG = "BookmarkAdapter";

	public static final int ORDER_OLD = 0;
	public static final int ORDER_RECENT = 1;
	public static final int ORDER_CLOSE = 2;
	public static final int ORDER_FAR = 3;

	private LayoutInflater mInflater;
	private List<ShopData> mBookmarkList;

	/**
	 * May be null, in which case rows show no distance.
	 */
	private Location mLocation;
	private ViewHolder holder;
	/**
	 * Compared with BookmarkListActivity.NORMAL_MODE to decide whether the checkbox is shown.
	 */
	private int mode;
	/**
	 * addBookmark uses each map's current size as the next key, so keys run 0, 1, 2 and so on in
	 * insertion order.
	 */
	private HashMap<Integer, Boolean> mCheckBoxes = new HashMap<Integer, Boolean>();
	private HashMap<Integer, String> mNames = new HashMap<Integer, String>();
	private HashMap<Integer, String> mLocations;

	static private class ViewHolder {
		CheckBox checkBox;
		TextView name;
		TextView location;
	}

	public BookmarkAdapter(Context context,
			List<ShopData> bookmarkList, Location location, int mode) {
		super();

		this.mode = mode;
		mLocations = new HashMap<Integer, String>();
		mInflater = (LayoutInflater) context
		.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mBookmarkList = bookmarkList;
		for (ShopData b : bookmarkList){
			Log.i(TAG, "shop name: " + b.name);
			addBookmark(b, false);
		}
		this.mLocation = location;
	}

	/**
	 * Appends one entry to each map at the next free index. For example, after a constructor call
	 * with three shops the keys are 0 to 2, and the next call writes key 3.
	 */
	public void addBookmark(ShopData shop, boolean isChecked){
		mCheckBoxes.put(mCheckBoxes.size(), isChecked);
		mNames.put(mNames.size(), shop.name);
		mLocations.put(mLocations.size(), shop.name);
	}

	/**
	 * Takes the coordinates from the shop list, the name from mNames and the check state from
	 * mCheckBoxes, all at the same position.
	 */
	private void updateHolder(int position, ViewHolder holder){
		ShopData item = mBookmarkList.get(position);
		Log.d(TAG, "Shop Name: " + item.name);
		Log.d(TAG, "Bookmarked Time: " + item.bookmarkedTime);

		if(holder == null){
			Log.w(TAG, "holder is NULL: " + position);
		}else{
			Log.i(TAG, "holder exist: " + position);
			// Unboxes the stored Boolean, so the position must already be a key in the map.
			holder.checkBox.setChecked(mCheckBoxes.get(position));
			holder.name.setText(mNames.get(position));
			if(mLocation != null){
				double dis = GeoUtil.getDistance(item.latitude,
						item.longitude, mLocation.getLatitude(),
						mLocation.getLongitude());
				holder.location.setText(GeoUtil
						.convertDistanceUnit(dis, GeoUtil.KILOMETER));
				// 1500m以内なら緑、それ以外は灰色で表示
				if (dis <= 1500) {
					holder.location.setTextColor(Color
							.parseColor("#339933"));
				} else {
					holder.location.setTextColor(Color
							.parseColor("#999999"));
				}	   	         
			}else{
				holder.location.setText("");
			}
		}
	}

	/**
	 * Unboxes the stored state, so the position must be a key added by addBookmark.
	 */
	public boolean getCheckStatus(int position){
		return mCheckBoxes.get(position);
	}
	public TextView getLocationView(int position) {
		return null;
	}

	@Override
	public int getCount() {
		// Counts entries in the check map, so every addBookmark call adds one row.
		return mCheckBoxes.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself rather than the ShopData at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This final copy is captured by the click listener, so each row toggles its own entry.
		final int clickedPosition = position;
		// Ignores convertView and inflates a new row each time, so each row gets its own holder
		// and listener.
		View view = mInflater.inflate(R.layout.bookmarklist_row, null);
		this.holder = new ViewHolder();
		holder.name = (TextView) view.findViewById(R.id.shop_name);
		holder.location = (TextView) view.findViewById(R.id.shop_location);
		holder.checkBox = (CheckBox) view.findViewById(R.id.delete_flag);
		holder.checkBox.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						View parent = (View)v.getParent();
						// Relies on the checkbox's direct parent being the row view tagged below.
						holder = (ViewHolder)parent.getTag();

						// Toggles the stored state first, then rebinds the row and notifies the
						// list, so the redraw reads the new value.
						boolean isChecked = BookmarkAdapter.this.mCheckBoxes.get(clickedPosition);
						BookmarkAdapter.this.mCheckBoxes.put(clickedPosition, !isChecked);
						Log.i(TAG, "Clicked CheckBox.");
						updateHolder(clickedPosition, holder);
						BookmarkAdapter.this.notifyDataSetChanged();
					}
				});

		// 編集モード以外ではチェックボックスを隠す
		if(this.mode != BookmarkListActivity.NORMAL_MODE){
			holder.checkBox.setVisibility(View.GONE);
		}

		// The tag must be set before any click, because the listener finds the holder through it.
		view.setTag(holder);
		updateHolder(position, holder);

		return view;
	}
}
