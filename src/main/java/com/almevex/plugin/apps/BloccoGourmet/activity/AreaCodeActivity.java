/*
 * Lets the user pick an area by walking an area tree one level per activity instance. At the top
 * level, or at level 0 or below, it parses the stored area XML into a tree and lists the root's
 * children. At the levels in between it lists the children of the Area passed in the intent.
 * Tapping a row either starts a new instance one level down for a result, or, at the lowest
 * levels, returns the chosen area. Each result is then passed back up through onActivityResult
 * until the first caller gets it. A separate header list offers a not-specified entry and, below
 * the top, the current area itself.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.entity.Area;
import com.almevex.plugin.apps.BloccoGourmet.entity.AreaCodeTree;
import com.almevex.plugin.apps.BloccoGourmet.entity.AreaRequestResult;
import com.almevex.plugin.apps.BloccoGourmet.util.AreaCodeXmlParser;
import com.almevex.plugin.apps.BloccoGourmet.util.MasterDataStorage;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

public class AreaCodeActivity extends Activity {
	// REQUEST CODE
	private final static int REQUEST_CODE = 1;

	// TAG
	private static final String TAG = "AreaCodeActivity";

	// View
	private ListView mAreaListHeaderView;
	private ListView mAreaListView;

	// AreaCodeTree
	private AreaCodeTree mAreaCodeTree;

	// Data
	private int mAreaLevel;
	private Area mCurrentArea;
	private Area mNotSpecifiedArea;
	private List<Area> mHeaderList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.arealist);

		setTitle( getText(R.string.title) + ": " + "場所 (エリア)" );

		// get Views
		mAreaListView = (ListView)findViewById(R.id.list_area);
		mAreaListHeaderView = (ListView)findViewById(R.id.list_area_header);

		// show Area Code Tree
		Log.i(TAG, "Area Tree: " + mAreaCodeTree);
	}

	@Override
	public void onStart() {
		super.onStart();

		// get Data
		Intent intent = getIntent();
		// A missing extra defaults to the top level, so the first launch needs no level.
		mAreaLevel = intent.getIntExtra("AREA_LEVEL", Constants.TOP_AREA_LEVEL);
		// May be null when the caller sends no area; it is only used at levels strictly between 0
		// and the top.
		mCurrentArea = (Area)intent.getSerializableExtra("AREA_CODE");

		Log.i(TAG, "Area Level: " + mAreaLevel);
		//Type String for Area Level
		TextView areaLevelView = (TextView) findViewById(R.id.area_level);
		areaLevelView.setText(Area.getAreaLevelString(mAreaLevel));

		// make Area list
		List<Area> areaList = new ArrayList<Area>();
		// make header list
		mNotSpecifiedArea = new Area();
		// Both lists are rebuilt on every onStart, so a restart does not stack duplicate header
		// rows.
		mHeaderList = new ArrayList<Area>();
		// Choosing this blank Area from the header returns it as the result, meaning no area was
		// chosen.
		mHeaderList.add( mNotSpecifiedArea );

		// make list
		if(mAreaLevel < Constants.TOP_AREA_LEVEL) {
			// Below the top level, the area being browsed can also be chosen as a whole.
			mHeaderList.add(mCurrentArea);
		}
		if(0 < mAreaLevel && mAreaLevel < Constants.TOP_AREA_LEVEL) {
			// Middle levels use the children carried inside the serialized Area and never read the
			// file.
			areaList = mCurrentArea.getChildren();
		}else {
			// Any tree passed in the intent is replaced once the stored file has been parsed.
			mAreaCodeTree = (AreaCodeTree)intent.getSerializableExtra("AREA_CODE_TREE");

			try {
				InputStream is = new MasterDataStorage( this ).load(MasterDataStorage.AREA_FILE);
				Document dom = Util.getDom(is);
				is.close();
				AreaCodeXmlParser parser = new AreaCodeXmlParser();
				AreaRequestResult result = parser.parse(dom.getDocumentElement());
				mAreaCodeTree = result.resultsAreaCodeTree;
				areaList = mAreaCodeTree.getRoot().getChildren();

				Log.i(TAG, "Area Tree: " + mAreaCodeTree);
				Log.i(TAG, "Size of Area List: " + areaList.size());
			}catch(IOException e) {
				// If loading fails, areaList stays the empty list, so only the header rows are
				// shown.
				Log.e(TAG, "Failed to get tree.");
				e.printStackTrace();
			}
		}

		// make adapter for header
		AreaAdapter headerAdapter = new AreaAdapter(this, mHeaderList);
		// set adapter
		mAreaListHeaderView.setAdapter(headerAdapter);

		// add InteractiveListener for header
		mAreaListHeaderView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int pos, long id) {
				// Item of ListView was clicked.
				ListView listView = (ListView) parent;
				Area area = (Area) listView.getItemAtPosition(pos);

				// Header choices return at once at any level, without going deeper.
				Intent intent = new Intent();
				intent.putExtra("AREA_CODE", area);
				setResult( Activity.RESULT_OK, intent);
				finish();
			}
		});

		// add InteractiveListener
		if( mAreaLevel > Constants.SMALL_AREA ) {
			AreaAdapter adapter = new AreaAdapter(this, areaList);

			// set adapter
			mAreaListView.setAdapter(adapter);
			mAreaListView.setScrollingCacheEnabled(false);

			mAreaListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// Item of ListView was clicked.
					ListView listView = (ListView) parent;
					Area area = (Area) listView
							.getItemAtPosition(pos);

					Intent intent = new Intent(AreaCodeActivity.this, AreaCodeActivity.class);
					intent.putExtra("AREA_CODE", area);
					// The child screen works one level lower, for example level 3 opens level 2.
					intent.putExtra("AREA_LEVEL", mAreaLevel-1);
					// The child's choice comes back through onActivityResult with REQUEST_CODE.
					startActivityForResult(intent, REQUEST_CODE);
				}
			});
		} else {
			AreaAdapter adapter = new AreaAdapter(this, areaList);

			// set adapter
			mAreaListView.setAdapter(adapter);
			mAreaListView.setScrollingCacheEnabled(false);

			mAreaListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					// Item of ListView was clicked.
					ListView listView = (ListView) parent;
					Area area = (Area) listView
							.getItemAtPosition(pos);

					// At the lowest level the tapped area is the final answer for the whole chain.
					Intent intent = new Intent();
					intent.putExtra("AREA_CODE", area);
					setResult( Activity.RESULT_OK, intent);
					finish();
				}
			});
		}
	}

	/*
	 * Receiving return value from next levels activity
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// A cancelled child, for example after the back key, leaves this level open for another
		// choice.
		if(requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
			Area area = (Area) intent.getSerializableExtra("AREA_CODE");
			Log.i(TAG, "Level: " + mAreaLevel + " AreaCode: " + area.name);
			// The child's intent is passed on unchanged, so the deepest chosen area reaches the
			// first caller through every level.
			setResult( Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Adapter for ListView
	 */
	private class AreaAdapter extends ArrayAdapter<Area> {
		private LayoutInflater mInflater;

		public AreaAdapter(Context context, List<Area> objects) {
			// The resource id is 0 because getView inflates its own row layout.
			super(context, 0, objects);
			mInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Rows are recycled, so both the name and the footer visibility must be set for every
			// item.
			if (convertView != null) {
				view = convertView;
			} else {
				// 再利用できる的なものがない場合
				view = mInflater.inflate(R.layout.arealist_row, null);
			}

			Area item = getItem(position);
			if (item != null) {
				Log.i(TAG, "Area Name: " + item.name);
				// Set item name to TextView
				TextView nameView = (TextView)view.findViewById(R.id.area_name);
				if(item.name != null) {
					nameView.setText(item.name);
				} else {
					// Areas without a name, such as the blank header entry, show the not-specified
					// text.
					nameView.setText(R.string.not_specified);
				}
				// Show footer for items without a code or above the current level, and hide it on
				// a recycled row of any other item
				TextView footerView = (TextView)view.findViewById(R.id.footer);
				// For example, on a level 2 screen a level 3 item or an item with a null code
				// shows the footer, while a level 2 item with a code hides it.
				if(item.code == null || item.level > mAreaLevel) {
					footerView.setVisibility(View.VISIBLE);
				} else {
					footerView.setVisibility(View.GONE);
				}
			} else {
				Log.e(TAG, "Area Name could not setted on TextView.");
			}

			return view;
		}
	}
}
