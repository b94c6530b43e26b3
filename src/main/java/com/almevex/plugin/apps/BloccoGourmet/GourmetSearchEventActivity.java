/*
 * Provides the settings screen for a location event: the user picks a range and a measuring
 * interval from two spinners and may pick a bookmarked shop from BookmarkListActivity. onCreate
 * builds the event manager's UI and registers this activity as its listener, so the manager drives
 * onSave and onCancel. When the launching intent carries an EDIT extra, the positions and values
 * stored with the event restore the spinner selections. onSave writes the interval to shared
 * preferences, then stores range, interval and both positions as event commands before saving.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.almevex.plugin.BloccoEditManager;
import com.almevex.plugin.BloccoEventManager;
import com.almevex.plugin.BloccoEventManagerListener;
import com.almevex.plugin.apps.BloccoGourmet.activity.BloccoGourmetActivity;
import com.almevex.plugin.apps.BloccoGourmet.activity.BookmarkListActivity;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkExplorer;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.util.LaunchMode;

import java.util.ArrayList;
import java.util.List;

public class GourmetSearchEventActivity extends Activity implements BloccoEventManagerListener {
	private static final String TAG = "GourmetSearchEventActivity";
	private static final String CLASS = "GourmetSearchEventActivity";
	private static final boolean DEBUG = true;

	private static final String PREFS_NAME = "GORMET_EVENT_COMMON_PREF";
	private SharedPreferences prefs;

	private Button mSingleAppBtn;

	private Button mSelectBtn;
	private ShopData mShop;
	/**
	 * Set once in onCreate to the size of the bookmark list at that moment; bookmarks added later
	 * are not counted until the activity is created again.
	 */
	private int mBookmarkNumber = 0;
	private static final int BOOKMARK_REQUEST = 1;

	private TextView mRangeView;
	private Spinner mRangeSpinner;
	/**
	 * Static and filled once at class load, so every instance shares the same eleven entries and a
	 * range position must stay within 0..10.
	 */
	private static final ArrayList<String> mRangeList = new ArrayList<String>();
	private String mRange;
	private int mRangePosition;
	static {
		mRangeList.add(Integer.toString(50));
		mRangeList.add(Integer.toString(100));
		mRangeList.add(Integer.toString(150));
		mRangeList.add(Integer.toString(200));
		mRangeList.add(Integer.toString(250));
		mRangeList.add(Integer.toString(300));
		mRangeList.add(Integer.toString(400));
		mRangeList.add(Integer.toString(500));
		mRangeList.add(Integer.toString(1000));
		mRangeList.add(Integer.toString(1500));
		mRangeList.add(Integer.toString(3000));
	}

	private TextView mIntervalView;
	private Spinner mIntervalSpinner;
	/**
	 * Eight entries, so interval positions run 0..7; the default position 2 selects "3".
	 */
	private static final ArrayList<String> mIntervalList = new ArrayList<String>();
	private String mInterval;
	private int mIntervalPosition;
	static {
		mIntervalList.add("0.5");
		mIntervalList.add("1");
		mIntervalList.add("3");
		mIntervalList.add("5");
		mIntervalList.add("10");
		mIntervalList.add("15");
		mIntervalList.add("20");
		mIntervalList.add("30");
	}

	private static int DEFAULT_RANGE = 250;
	private static int DEFAULT_INTERVAL = 30;

	/**
	 * Static, so each onCreate replaces it and onSave and onCancel act on the manager built by the
	 * most recently created instance.
	 */
	private static BloccoEventManager bloccoEvent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.event_main);

		bloccoEvent = new BloccoEventManager(this);
		bloccoEvent.buildUi(this, getBaseContext());
		// The listener is registered after buildUi, and from then on the manager calls back into
		// onSave and onCancel.
		bloccoEvent.setEventManagerListener(this);

		// count the stored bookmarks
		BookmarkExplorer.initialize(this);
		BookmarkExplorer be = BookmarkExplorer.getBookmarkExplorer();
		List<ShopData> list = be.getBookmarks();
		mBookmarkNumber = list.size();

		prefs = getSharedPreferences(PREFS_NAME, MODE_WORLD_READABLE);

		mSingleAppBtn = (Button) findViewById(R.id.single_app);
		mSingleAppBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GourmetSearchEventActivity.this,
						BloccoGourmetActivity.class);
				intent.putExtra("LAUNCH_MODE", LaunchMode.BLOCCO);
				startActivity(intent);
			}
		});

		mSelectBtn = (Button) findViewById(R.id.shop_select);
		mSelectBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(GourmetSearchEventActivity.this,
						BookmarkListActivity.class);
				intent.putExtra("LAUNCH_MODE", LaunchMode.BLOCCO);
				intent.putExtra("MODE", BookmarkListActivity.EVENT_SETTING_MODE);
				// The chosen bookmark comes back through onActivityResult under BOOKMARK_REQUEST.
				startActivityForResult(intent, BOOKMARK_REQUEST);
			}
		});

		ArrayAdapter<String> rangeAdapter = new ArrayAdapter<String>(this,
				R.layout.event_main_spinner, mRangeList);
		mRangeSpinner = (Spinner) findViewById(R.id.range);
		mRangeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// These listeners are the only place the UI updates mRange and mInterval;
						// the item text and its position are kept separately so a saved event can
						// restore the selection by position.
						mRange = (String) parent.getItemAtPosition(pos);
						mRangePosition = pos;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		mRangeSpinner.setAdapter(rangeAdapter);
		// Default position 1 selects "100"; it takes effect only at the setSelection call at the
		// end of onCreate, after edit mode has had the chance to replace it.
		mRangePosition = 1;

		ArrayAdapter<String> intervalAdapter = new ArrayAdapter<String>(this,
				R.layout.event_main_spinner, mIntervalList);
		mIntervalSpinner = (Spinner) findViewById(R.id.interval);
		mIntervalSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						mInterval = (String) parent.getItemAtPosition(pos);
						mIntervalPosition = pos;
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		mIntervalSpinner.setAdapter(intervalAdapter);
		mIntervalPosition = 2;

		Intent intent = getIntent();
		// In edit mode the range and the interval come from the event's own commands.
		if (intent.getStringExtra("EDIT") != null) {
			Log.i(TAG, "EDIT MODE");
			BloccoEditManager bloccoEdit = new BloccoEditManager();
			bloccoEdit.setEdit(intent);
			mRange = bloccoEdit.getCommand("range");
			// The restored position indexes mRangeList, so it must lie within 0..10; a missing or
			// non-numeric command makes Integer.valueOf throw NumberFormatException.
			mRangePosition = Integer.valueOf(bloccoEdit
					.getCommand("rangePosition"));

			// The edit intent carries the intervalPosition saved with this event; it must stay
			// within 0..7 or get() throws.
			mIntervalPosition = Integer.valueOf(bloccoEdit
					.getCommand("intervalPosition"));
			// Unlike the range, whose text is read from its own command, the interval text is
			// derived from the list by position.
			mInterval = mIntervalList.get(mIntervalPosition);
		} else {
			Log.i(TAG, "Not edit mode.");
		}
		
		// apply the selected spinner positions
		mRangeSpinner.setSelection(mRangePosition);
		mIntervalSpinner.setSelection(mIntervalPosition);
	}

	@Override
	public void onCancel() {
		bloccoEvent.cancel(this);
	}

	@Override
	public void onSave() {
		if (DEBUG) {
			Log.i(TAG, "range of measure: " + mRange);
		}
		if (DEBUG) {
			Log.i(TAG, "interval of measure: "
					+ mInterval);
		}

		// The preferences are committed before saving the event, because the event service reads
		// the interval from here.
		SharedPreferences.Editor prefsEditor = prefs.edit();
		prefsEditor.putString("interval", mInterval);
		prefsEditor.putInt("intervalPosition", mIntervalPosition);
		prefsEditor.commit();

		bloccoEvent.setCommand("interval", mInterval);
		// Positions are stored as text and parsed back by Integer.valueOf in onCreate's edit
		// branch, so position 2 is saved as "2" and restores the third interval entry.
		bloccoEvent.setCommand("intervalPosition", String.valueOf(mIntervalPosition));
		bloccoEvent.setCommand("range", mRange);
		bloccoEvent.setCommand("rangePosition", String.valueOf(mRangePosition));
		// save comes last so all four commands are already set when the event is stored.
		bloccoEvent.save(this);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Canceled results and other request codes leave mShop and the button text unchanged; with
		// RESULT_OK the returned intent must carry a ShopData under "BOOKMARK", whose name
		// replaces the button label.
		if (resultCode == RESULT_OK && requestCode == BOOKMARK_REQUEST) {
			mShop = (ShopData) data.getSerializableExtra("BOOKMARK");
			mSelectBtn.setText(mShop.name);
		}
	}

	private Dialog createSelectDialog(Context context) {
		new Dialog(context).setCancelable(true);
		return null;
	}
}
