/*
 * Lets the user search for a place by name and hand the chosen place back to the calling activity.
 * A button starts a background geocoder lookup on the typed text. The matching addresses fill a
 * list. Tapping a row stores that address and opens a two-entry dialog. One entry opens a map
 * activity whose OK result is passed straight through. The other returns the stored address at
 * once under the extra key "SPOT", or RESULT_CANCELED if there is none.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GeoCoderActivity extends Activity {
	private static final String DEFAULT_SPOT_NAME = "";
	/**
	 * Caps how many matches the geocoder is asked for, so the result list shows at most ten rows.
	 */
	private static final int MAX_RESULT = 10;
	/**
	 * Request code for the map activity, matched again in onActivityResult.
	 */
	private static final int SPOT_REQUEST = 4;
	private static final int ZOOM = 20;
	private static final String TAG = "GeoCoderActivity";
	private static final boolean DEBUG = true;
	
	private EditText mSpotEdit;
	private Button mGeocodingBtn;
	private ListView mSpotListView;
	private String mAddress;
	/**
	 * Replaced on every search; row clicks index into whichever list is current.
	 */
	private List<Address> mSpotList = null;
	/**
	 * Set by a row click just before the dialog is shown, and read by both dialog actions.
	 */
	private Address mSpot;
	private Geocoder mGeocoder;
	/**
	 * Built once in onCreate and shown again for each row click.
	 */
	private Dialog mDialog;
	private List<DialogItem> mDialogItemList;

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this must
		// stay above setContentView.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.geocoder);
		setTitle(getText(R.string.title) + ": 場所 (スポット)");
		mSpotEdit = (EditText)findViewById(R.id.edit_location_name);
		mSpotEdit.setText(DEFAULT_SPOT_NAME);
		mSpotListView = (ListView)findViewById(R.id.result);
		mSpotListView.setScrollingCacheEnabled(false);
		mGeocodingBtn = (Button)findViewById(R.id.btn_geocoding);
		mGeocodingBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				doGeocoding(v);
			}
		});
		mGeocoder = new Geocoder(this);
		// The order items are added here is the order of dialog rows, because the click handler
		// looks them up by position.
		mDialogItemList = new ArrayList<GeoCoderActivity.DialogItem>();
		mDialogItemList.add(new DialogItem("地図で確認", new OnSelectedListener() {
			
			@Override
			public void onSelected() {
				// The map activity gets the selected Address under the same "SPOT" key used for
				// the result.
				Intent intent = new Intent(GeoCoderActivity.this, SpotMapActivity.class);
				intent.putExtra("SPOT", mSpot);
				startActivityForResult(intent, SPOT_REQUEST);
			}
		}));
		mDialogItemList.add(new DialogItem("決定", new OnSelectedListener() {
			
			@Override
			public void onSelected() {
				if (DEBUG) {
					Log.d(TAG, "Latitude: " + mSpot.getLatitude());
					Log.d(TAG, "Longitude: " + mSpot.getLongitude());
				}
				// The stored address goes back under the same "SPOT" key the map path returns, so
				// the caller reads both paths the same way.
				if (mSpot != null) {
					Intent intent = new Intent();
					intent.putExtra("SPOT", mSpot);
					setResult(RESULT_OK, intent);
				} else {
					setResult(RESULT_CANCELED);
				}
				finish();
			}
		}));
		DialogAdapter adapter = new DialogAdapter(this,R.layout.spot_confirm_dialog, mDialogItemList);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The dialog reports the clicked row as which. For example, which 0 runs the map entry and
		// which 1 runs the confirm entry.
		builder.setTitle("確認").setAdapter(adapter, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				DialogItem item = mDialogItemList.get(which);
				item.onSelected();
				
			}
		});
		mDialog = builder.create();
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
	}
	
	/* (非 Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result other than OK from the map keeps this screen open, so the user can pick
		// another row.
		if (resultCode == RESULT_OK) {
			if (requestCode == SPOT_REQUEST) {
				// Pass the spot confirmed on the map straight back to the caller
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
	
	/**
	 * The text is read on the UI thread before the task starts and reaches doInBackground as
	 * params[0].
	 */
	private void doGeocoding(View v) {
		String locationName = mSpotEdit.getText().toString();
		new GeocodingTask(mGeocoder) {
			public void onPreExecute() {
				setProgressBarIndeterminateVisibility(true);
			}

			// Runs on the UI thread. A null result from a failed lookup and an empty list both
			// fall to the no-results alert.
			public void onPostExecute(List<Address> result) {
				setProgressBarIndeterminateVisibility(false);
				mSpotList = result;
				if (mSpotList != null && mSpotList.size() > 0) {
					SpotAdapter adapter = new SpotAdapter(GeoCoderActivity.this, R.layout.spotlist_row, mSpotList);
					mSpotListView.setAdapter(adapter);
					mSpotListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// Position matches the list the adapter was built from, since both
							// refer to the same mSpotList.
							mSpot = mSpotList.get(position);
							mDialog.show();
						}
					});
					// Moves focus to the results, so keyboard navigation starts in the list.
					mSpotListView.setFocusable(true);
					mSpotListView.setFocusableInTouchMode(true);
					mSpotListView.requestFocus();
					
				} else {
					Util.showSimpleAlert(GeoCoderActivity.this, "検索結果", "スポットが見つかりませんでした。", false);
				}
			}

		}.execute(locationName);
	}
	
    /**
     * The geocoder lookup can block, so it runs in doInBackground off the UI thread. Only the
     * result type is used; progress is never published.
     */
    private class GeocodingTask extends AsyncTask<String, Integer, List<Address>> {

        private Geocoder geocoder;

        public GeocodingTask(Geocoder geocoder) {
            this.geocoder = geocoder;
        }

        @Override
        protected List<Address> doInBackground(String... params) {

            String addressStr = params[0];
            List<Address> result = null;
            try {
                // Returns up to MAX_RESULT addresses. An IOException is printed and leaves result
                // null.
                result = geocoder.getFromLocationName(addressStr, MAX_RESULT);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        }
    }
    
    class SpotAdapter extends ArrayAdapter<Address> {
		List<Address> mList;
		HashMap<Object, TextView> addressViews = new HashMap<Object, TextView>();
		LayoutInflater mInflater;
		int mResourceId;
		
		public SpotAdapter(Context context, int textViewResourceId, List<Address> list) {
			super(context, textViewResourceId, list);
			mList = list;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mResourceId = textViewResourceId;
		}
		
		/* (非 Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Reuses a recycled row when one is given and inflates only when convertView is null.
			if (view == null) {
				view = mInflater.inflate(mResourceId, null);
			}
			Object tag = view.getTag();
			Address spot = mList.get(position);
			TextView nameView = (TextView)view.findViewById(R.id.value);
			TextView addressView = (TextView)view.findViewById(R.id.address);
			TextView detailView = (TextView)view.findViewById(R.id.detail);
			addressViews.put(tag, addressView);
			// Each view is null-checked, so the row layout may leave out any of the three fields.
			if (nameView != null) {
				nameView.setText(spot.getFeatureName());
				if (DEBUG) Log.d(TAG, "名前: " + spot.getFeatureName());
			}
			if (addressView != null) {
				addressView.setText(Util.getLastAddressString(spot));
			}
			if (detailView != null) {
				// Builds four label-and-value lines for latitude, longitude, phone and country,
				// each ending in a newline. A null phone or country is shown as the text null
				// through string concatenation.
				StringBuilder builder = new StringBuilder("");
				builder.append("緯度: " + spot.getLatitude() + "\n");
				builder.append("経度: " + spot.getLongitude() + "\n");
				builder.append("電話番号: " + spot.getPhone() + "\n");
				builder.append("国: " + spot.getCountryName() + "\n");
				
				detailView.setText(builder.toString());
				if (DEBUG) Log.d(TAG, "詳細>");
				if (DEBUG) Log.d(TAG, builder.toString());
			}
			return view;
		}
		
	}
    
	/**
	 * Renders dialog entries by name only. Each call inflates a fresh row and ignores convertView,
	 * which is workable because the dialog has just two entries.
	 */
	public class DialogAdapter extends ArrayAdapter<DialogItem> {

		private List<DialogItem> objects;
		private int mResourceId;
		private LayoutInflater mInflater;
		
		public DialogAdapter(Context context, int textViewResourceId, List<DialogItem> objects) {
			super(context,textViewResourceId, objects);
			this.objects = objects;
			this.mResourceId = textViewResourceId;
			// Gets the inflater through the enclosing activity rather than the context argument.
			mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/* (非 Javadoc)
		 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = mInflater.inflate(mResourceId, null);
			TextView view = (TextView)itemView.findViewById(R.id.item_name);
			if (view != null) {
				view.setText(objects.get(position).getName());
			}
			return itemView;
		}
		
	}

	public interface OnSelectedListener {
		public void onSelected();
	}

	/**
	 * Pairs a dialog label with an action. onSelected is final and only delegates, so the behavior
	 * can change only by swapping the listener.
	 */
	public class DialogItem implements OnSelectedListener {
		private String name;
		private OnSelectedListener listener;

		public DialogItem(String name, OnSelectedListener listener) {
			this.name = name;
			this.listener = listener;
		}

		public final void onSelected() {
			listener.onSelected();
		}

		public void setOnSelectedListener(OnSelectedListener listener) {
			this.listener = listener;
		}
		
		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
		
	}
}
