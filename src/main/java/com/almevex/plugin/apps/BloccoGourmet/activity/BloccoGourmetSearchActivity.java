/*
 * Runs a restaurant search screen that swaps among three panels of one layout: the search
 * conditions, a paged result list and one shop's detail. Picks from dialogs and picker activities
 * are held in fields until startSearch copies them into mCondition. A search either runs
 * GourmetSearchTask at once or, for the present location, waits for one location fix in
 * onLocationChanged. Each finished search goes through mResult to displayShopList, which builds a
 * ShopAdapter whose footer row fetches the next page as it is drawn. currentMode, maxSize,
 * mIsLoadingNext and mCondition's start and count are shared by the mode switch, the adapter and
 * the footer loader. The back key walks the panels back toward the conditions.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.common.TitlebarManager;
import com.almevex.plugin.apps.BloccoGourmet.database.BookmarkExplorer;
import com.almevex.plugin.apps.BloccoGourmet.entity.ActionContext;
import com.almevex.plugin.apps.BloccoGourmet.entity.Area;
import com.almevex.plugin.apps.BloccoGourmet.entity.AreaCodeTree;
import com.almevex.plugin.apps.BloccoGourmet.entity.Budget;
import com.almevex.plugin.apps.BloccoGourmet.entity.BudgetRequestResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.Genre;
import com.almevex.plugin.apps.BloccoGourmet.entity.GenreRequestResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchCondition;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.service.GourmetSearchTask;
import com.almevex.plugin.apps.BloccoGourmet.util.DrawableCache;
import com.almevex.plugin.apps.BloccoGourmet.util.GeoUtil;
import com.almevex.plugin.apps.BloccoGourmet.util.LaunchMode;
import com.almevex.plugin.apps.BloccoGourmet.util.LogUtil;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;

/**
 * Serves as its own LocationListener, so startSearchAroundHere can register the activity and
 * onLocationChanged can run the search. onDestroy and the progress dialog's cancel listener
 * unregister it.
 */
public class BloccoGourmetSearchActivity extends Activity implements LocationListener {
	
	private static final String TAG = "BloccoGourmet";
	private static final boolean DEBUG = true;

	/**
	 * Request codes for startActivityForResult; onActivityResult checks them to decide which extra
	 * to read and which label to update.
	 */
	private static final int AREA_REQUEST = 1;
	private static final int GENRE_REQUEST = 2;
	private static final int BUDGET_REQUEST = 3;
	private static final int SPOT_REQUEST = 4;

	/**
	 * Panel modes handled by changeMode. currentMode holds one of them, and the back key steps
	 * from detail to list to conditions.
	 */
	public static final int MODE_CONDITION = 0;
	public static final int MODE_RESULT_LIST = 1;
	public static final int MODE_RESULT_DETAIL = 2;

	/**
	 * Option data read from the launching intent in SearchConditionUi.create; mAreaCodeTree and
	 * mGenreRequestResult are passed on to their picker activities.
	 */
	private GenreRequestResult mGenreRequestResult;
	private AreaCodeTree mAreaCodeTree;
	private BudgetRequestResult mBudgetRequestResult;
	private int mLaunchMode;
	private ActionContext mActionContext;
	private int currentMode = MODE_CONDITION;
	/**
	 * Condition sent with every GourmetSearchTask. startSearch fills it from the picked fields,
	 * and its start and count also drive paging in drawFooter. An ACTION_SEARCH launch replaces
	 * the whole object.
	 */
	private GourmetSearchCondition mCondition = new GourmetSearchCondition();
	private GourmetSearchResult mResult;
	private SearchConditionUi ui = new SearchConditionUi();
	private List<ShopData> mShopList = new ArrayList<ShopData>();
	/**
	 * Totals of the current search: available is the total the search reports, returned counts the
	 * shops loaded so far and grows with each extra page. Both appear in the list title.
	 */
	private int mResultsAvailable;
	private int mResultsReturned;
	/**
	 * True while a next-page task is running; drawFooter does not start a second load, and
	 * changeMode(MODE_CONDITION) leaves the adapter clear to that task.
	 */
	private boolean mIsLoadingNext = false;
	private String mTitle;

	// TODO まとめられる変数はまとめる(mGenre, mArea...)
	private Genre mGenre;
	/**
	 * mGenre, mArea, mBudgetList and mSpot hold picks made in the picker activities. They stay
	 * here until startSearch copies them into mCondition, so a pick with no search after it leaves
	 * mCondition unchanged.
	 */
	private Area mArea;
	private ArrayList<Budget> mBudgetList;
	private Address mSpot;
	
	private Double mLatitude;
	private Double mLongitude;
	
	/**
	 * Count of real shop rows in the adapter. Positions below it are shops and the position equal
	 * to it is the load-more footer. The ShopAdapter constructor sets it and each loaded page adds
	 * to it.
	 */
	private int maxSize;

	// BookmarkExplorerクラスの参照を取得する
	private BookmarkExplorer be;
	private boolean mIsBookmarked = false;

	private ProgressDialog mProgressDialog;
	private LocationManager mLocationManager;
	/**
	 * Provider picked by startSearchAroundHere: network first, GPS when network is disabled.
	 */
	private String mLocationProviderName;
	private Constants.AREA_SEARCH_TYPE mAreaSearchType;
	
	private ShopAdapter adapter;
	private ListView resultView;
	/**
	 * Paging values of a fresh search: start is 1-based and the first page asks for 20 shops.
	 */
	private static int DEFAULT_START = 1;
	private static int DEFAULT_COUNT = 20;

	/**
	 * Labels of the sort dialog; createSortOrderDialog clears and refills it on each call.
	 */
	private List<String> items = new ArrayList<String>();
	/**
	 * Shop shown in the detail panel and the target of the detail bookmark button. A star tap in
	 * the list also sets it.
	 */
	private ShopData mShop;
	/**
	 * Marker row appended after the shops while more are available. getView hands its position to
	 * drawFooter, and it is removed by reference once every shop is loaded.
	 */
	private static final ShopData mFooter = new ShopData();
	private LayoutInflater inflater;
	private ImageView mShopDetailImage;
	
	/**
	 * The three panels; changeMode makes exactly one of them visible.
	 */
	private View mSearchConditionView;
	private View mSearchResultListView;
	private View mSearchResultDetailView;
	
	private View mBloccoLink;
	private TextView mBloccoLinkText;
	private TextView mBloccoLinkBtn;
	
	private Button mOrderSpinner;

	private ImageView mBookmarkStar;
	private TextView mBookmarkBtnText;
	private View mBookmarkBtn;

	private List<ShopData> mBookmarkList;
	private ScrollView mShopDetailScroll;
	
	private TextView mResultsReturnedView;
	
	/**
	 * Puts each budget label on its own line when attachStrings joins them.
	 */
	private static final String SEPARATOR = "\n";
	

	/**
	 * Builds the three panels, starts on the condition panel with a present-location search in
	 * recommended order, and wires the sort button of the list panel.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		Log.d(TAG, BloccoGourmetSearchActivity.class.getSimpleName() + "#onCreate()");
		
		mTitle = getResources().getString(R.string.title);
		setTabActivityTitle(mTitle);

		inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// Launch mode defaults to INDEPENDENT when the intent has no extra. onResume reads it again,
		// because the intent may be replaced.
		mLaunchMode = getIntent().getIntExtra("LAUNCH_MODE", LaunchMode.INDEPENDENT);
		// Registers bookmarkChangedListener, so the detail star follows bookmark changes made
		// through BookmarkExplorer.
		be = BookmarkExplorer.getBookmarkExplorer();
		BookmarkExplorer.setOnBookmarkChangedListener(bookmarkChangedListener);

		// ProgressDialog の生成
		mProgressDialog = new ProgressDialog(this);
		// Cancelling the wait for a fix cancels the search around here as well.
		mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (mLocationManager != null) {
					mLocationManager.removeUpdates(BloccoGourmetSearchActivity.this);
				}
			}
		});

		// The condition and link layouts are inflated into the condition container first, so
		// ui.create and displayBloccoLink can find their views.
		mSearchConditionView = findViewById(R.id.condition);
		inflater.inflate(R.layout.search_condition_layout, (ViewGroup) mSearchConditionView);
		inflater.inflate(R.layout.link_to_blocco_layout, (ViewGroup) mSearchConditionView);
		
		mSearchResultListView = findViewById(R.id.search_result_list);

		mSearchResultDetailView = findViewById(R.id.search_result_detail);
		mShopDetailScroll = (ScrollView) findViewById(R.id.shop_detail_scroll);
		mShopDetailImage = (ImageView) findViewById(R.id.shop_image);
	
		//Default = search around the present location
		mCondition.areaSearchType = Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION;
		// The recommended order is valid for every area type, including the initial
		// present-location search.
		mCondition.order = String.valueOf(GourmetSearchCondition.ORDER_RECOMMENDED);
		
		// ui.create resets the area text to not specified, so the around-here label is set only
		// after it. It also reads mCondition.order, which must already be set above.
		ui.create();

		displayBloccoLink();

		// Show Top Display (mSearchConditionView)
		changeMode(currentMode);
		
		// TODO 現在地検索に変わった後, startSearch されないので, Genre などの Mode 引き継ぎを多少整理する必要がありそう.
		ui.mAreaView.setText(getText(R.string.search_around_here));
		
		// Labelled through getSortOrderName from the current order; a tap opens the same dialog as
		// the order row of the condition panel.
		mOrderSpinner = (Button) findViewById(R.id.search_result_list_sort_order);
		mOrderSpinner.setText(getSortOrderName(Integer.valueOf(mCondition.order), mCondition.areaSearchType));
		mOrderSpinner.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog dialog = createSortOrderDialog();
				dialog.show();
			}
		});

		// Views used by displayBookmarkButton and both bookmark listeners; they must be found
		// before any detail is shown.
		mBookmarkBtn = findViewById(R.id.bookmark_clickable);
		mBookmarkBtnText = (TextView) findViewById(R.id.bookmark_clickable_text);
		mBookmarkStar = (ImageView) findViewById(R.id.bookmark_star);
		
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.d(TAG, BloccoGourmetSearchActivity.class.getSimpleName() + "#onStart()");
	}
	
	// TODO このメソッドは使っていない
	private int dropFlag(int f, int drop) {
		return ((f & drop) == drop) ? f-drop : f;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, BloccoGourmetSearchActivity.class.getSimpleName() + "#onResume()");
		
		Intent intent = getIntent();
		mLaunchMode = intent.getIntExtra("LAUNCH_MODE", LaunchMode.INDEPENDENT);
		
		// ACTION_SEARCH launches carry a search condition and result from the action plugin. The UI is
		// rebuilt only when the context differs from the last one handled, so an ordinary resume
		// does not redo it.
		if (LaunchMode.has(mLaunchMode, LaunchMode.ACTION_SEARCH)) {
			// For an ACTION_SEARCH launch the context extra must be present, because equals is
			// called on it directly.
			ActionContext actionContext = (ActionContext) intent.getSerializableExtra(Constants.EXTRA_ACTION_CONTEXT);
			if (!actionContext.equals(mActionContext)) {
				// get search condition
				mActionContext = actionContext;
				mCondition = actionContext.getCondition();
				// Paging restarts at the first page whatever start and count the received
				// condition carried.
				mCondition.start = DEFAULT_START;
				mCondition.count = DEFAULT_COUNT;
				// get search result
				mResult = actionContext.getResult();
				Log.i(TAG, "Invoked by blocco action plugin.");
				if (DEBUG) {
					Log.d(TAG, "Search Condition: " + String.valueOf(mCondition));
				}
				// setup UI
				ui.load();
				// display search results
				displayShopList();
			}
		}
		
		changeTabActivityTitle(currentMode);
		
		// Each panel refreshes what can change while the activity is paused: the detail bookmark
		// star, the link block, or the list rows with their stars.
		if (currentMode == MODE_RESULT_DETAIL) {
			displayBookmarkButton();
		} else if (currentMode == MODE_CONDITION){
			displayBloccoLink();
		} else if (currentMode == MODE_RESULT_LIST){
			if (resultView != null) {
				// Redraws the rows so getView reads each shop's bookmark state again.
				resultView.invalidateViews();
				if (DEBUG) Log.d(TAG, "ListView of Result was invalidated.");
			}
		}
	}

	/**
	 * Sets the detail star and its label from BookmarkExplorer's state for mShop and attaches the
	 * toggle listener. mShop must be set first, as displayShopDetail does.
	 */
	private void displayBookmarkButton() {
		mIsBookmarked = be.hasBookmarkAlready(mShop);
		if (mIsBookmarked) {
			mBookmarkStar.setImageResource(android.R.drawable.btn_star_big_on);
			mBookmarkBtnText.setText(getText(R.string.menu_delete_a_bookmark));
		} else {
			mBookmarkStar.setImageResource(android.R.drawable.btn_star_big_off);
			mBookmarkBtnText.setText(getText(R.string.menu_add_to_bookmarks));
		}
		mBookmarkBtn.setOnClickListener(bookmarkButtonListener);
	}	

	@Override
	public void onDestroy() {
		// Stops location updates in case a fix was still awaited.
		if(mLocationManager != null){
			mLocationManager.removeUpdates(this);
		}
		
		super.onDestroy();
	}

	/**
	 * Sets the title for a panel; the list title carries the counts through updateReturnedNumber.
	 */
	private void changeTabActivityTitle(int mode) {
		switch (mode) {
		case MODE_CONDITION:
			setTabActivityTitle(mTitle);
			break;
		case MODE_RESULT_LIST:
			updateReturnedNumber();
			break;
		case MODE_RESULT_DETAIL:
			setTabActivityTitle(mTitle + ": 店舗詳細");
			break;
		}
	}

	/**
	 * Records the mode, updates the title and shows the matching panel, returning true. For an
	 * unknown mode, currentMode and the title are already changed when it returns false, and the
	 * panels stay as they were.
	 */
	public boolean changeMode(int mode) {
		currentMode = mode;
		changeTabActivityTitle(mode);
		
		switch (mode) {
		case MODE_CONDITION:
			// While a next page is loading the clear is left to that task's onPostExecute, which
			// checks for this mode.
			if (adapter != null && !mIsLoadingNext) {
				adapter.clear();
			}
			// Resets paging so the next search from the conditions starts on the first page.
			mCondition.start = DEFAULT_START;
			mCondition.count = DEFAULT_COUNT;

			mSearchConditionView.setVisibility(View.VISIBLE);
			mSearchResultListView.setVisibility(View.GONE);
			mSearchResultDetailView.setVisibility(View.GONE);

			Log.i(TAG, "Changed Mode: MODE_CONDITION");			
			if (DEBUG) Log.d(TAG, "Search Condition: " + String.valueOf(mCondition));
			break;
			
		case MODE_RESULT_LIST:
			Log.i(TAG, "Changed Mode: MODE_RESULT_LIST");			
			
			if (resultView != null) {
				resultView.invalidateViews();
			}
			
			mSearchConditionView.setVisibility(View.GONE);
			mSearchResultListView.setVisibility(View.VISIBLE);
			mSearchResultDetailView.setVisibility(View.GONE);

			// The detail photo is hidden when going back to the list; only
			// ImageDownloadTask.onPostExecute makes it visible again, so a previous shop's picture
			// does not show before the next download ends.
			mShopDetailImage.setVisibility(View.INVISIBLE);
			break;
			
		case MODE_RESULT_DETAIL:
			if (mShopDetailScroll != null) {
				// The detail panel always opens scrolled to the top.
				mShopDetailScroll.scrollTo(0, 0);
			}			
			mSearchConditionView.setVisibility(View.GONE);
			mSearchResultListView.setVisibility(View.GONE);
			mSearchResultDetailView.setVisibility(View.VISIBLE);
			break;

		default:
			return false;
		}

		return true;
	}

	///////////////////////////////////////////////////////////////////////////////////
	// 各 Ui
	///////////////////////////////////////////////////////////////////////////////////
	private abstract class Ui {
		/**
		 * Looks up the panel's views and wires their listeners; called once from onCreate.
		 */
		public abstract void create();
	}

	/**
	 * Holds the condition panel's views. create wires them once, and load refreshes their texts
	 * from mCondition.
	 */
	private final class SearchConditionUi extends Ui {
		public LinearLayout mAreaButton;
		public LinearLayout mGenreButton;
		public LinearLayout mBudgetButton;
		public LinearLayout mOrderButton;
		public TextView mAreaView;
		public TextView mGenreView;
		public TextView mBudgetView;
		public TextView mOrderView;

		public EditText freewordEdit;
		public boolean isEnteredFreeword;

		public LinearLayout runButton;
		public LinearLayout runHereButton;

		public SearchConditionUi() {
			super();
		}

		/**
		 * Finds the views, reads the option data from the intent and attaches listeners for the
		 * area, genre, budget and order rows and both run buttons.
		 */
		@Override
		public void create() {

			// mAreaView 設定
			mAreaButton = (LinearLayout) findViewById(R.id.area);
			mAreaView = (TextView) findViewById(R.id.area_value);
			mAreaView.setText(getText(R.string.not_specified));

			// mGenreView 設定
			mGenreButton = (LinearLayout) findViewById(R.id.genre);
			mGenreView = (TextView) findViewById(R.id.genre_value);
			mGenreView.setText(getText(R.string.not_specified));

			// mBudgetView 設定
			mBudgetButton = (LinearLayout) findViewById(R.id.budget);
			mBudgetView = (TextView) findViewById(R.id.budget_value);
			mBudgetView.setText(getText(R.string.not_specified));
			
			// mOrderView 設定
			mOrderButton = (LinearLayout) findViewById(R.id.sort_order);
			mOrderView = (TextView) findViewById(R.id.sort_order_value);
			
			// During onCreate, mCondition.order already holds the recommended order, so this shows
			// that label.
			if (mOrderView != null && mCondition != null) {
				mOrderView.setText(getSortOrderName(Integer.valueOf(mCondition.order), mCondition.areaSearchType));
			}

			// edtFreeword 設定
			freewordEdit = (EditText) findViewById(R.id.freeword);

			
			// The two arrays are parallel: the dialog index picks both the label and the area
			// type, so they must keep the same order and length.
			final CharSequence[] AREA_SEARCH_TYPE_STRING_ARRAY = {
				getText(R.string.search_around_here), 
				getText(R.string.search_around_spot), 
				getText(R.string.search_area),
				getText(R.string.not_specified),
			};
			final Constants.AREA_SEARCH_TYPE[] AREA_SEARCH_TYPE_ARRAY = {
					Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION, 
					Constants.AREA_SEARCH_TYPE.SPOT_LOCATION,
					Constants.AREA_SEARCH_TYPE.AREA_CODE,
					Constants.AREA_SEARCH_TYPE.NONE,
			};
			
			
			Intent intent = getIntent();
			// These are null when the launching intent lacks the extras; they are only passed on
			// to the pickers here.
			mAreaCodeTree = (AreaCodeTree) intent.getSerializableExtra("AREA_CODE_TREE");
			mGenreRequestResult = (GenreRequestResult) intent.getSerializableExtra("GENRE_REQUEST_RESULT");
			mBudgetRequestResult = (BudgetRequestResult) intent.getSerializableExtra("BUDGET_REQUEST_RESULT");

			// Add mAreaButton's on Click Listener
			mAreaButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BloccoGourmetSearchActivity.this);
					alertDialogBuilder.setTitle(getText(R.string.place));
					alertDialogBuilder.setItems(AREA_SEARCH_TYPE_STRING_ARRAY,
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Dialog上の項目を受け取る
							Constants.AREA_SEARCH_TYPE type = AREA_SEARCH_TYPE_ARRAY[which];
							if(type == Constants.AREA_SEARCH_TYPE.AREA_CODE){
								Intent intent = new Intent(BloccoGourmetSearchActivity.this, AreaCodeActivity.class);
								intent.putExtra("AREA_CODE_TREE", mAreaCodeTree);
								startActivityForResult(intent, AREA_REQUEST);
							} else if(type == Constants.AREA_SEARCH_TYPE.SPOT_LOCATION){
								Intent intent = new Intent(BloccoGourmetSearchActivity.this, GeoCoderActivity.class);
								startActivityForResult(intent, SPOT_REQUEST);
							} else {
								mCondition.areaSearchType = type;
								mAreaView.setText(AREA_SEARCH_TYPE_STRING_ARRAY[which]);
							}
						}
					});
					alertDialogBuilder.setCancelable(true); 
					alertDialogBuilder.create().show();
				}
			});

			// Add mGenreButton's on Click Listener
			mGenreButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(BloccoGourmetSearchActivity.this, GenreCodeActivity.class);
					intent.putExtra("GENRE_REQUEST_RESULT", mGenreRequestResult);
					// TODO GENRE_REQUEST_RESULT をGourmetActivity側で保持する
					startActivityForResult(intent, GENRE_REQUEST);
				}
			});

			//set budget Text
			mBudgetButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(BloccoGourmetSearchActivity.this, BudgetCodeActivity.class);
					// Passes the current budget picks, null before any pick, so the picker can
					// show them.
					intent.putExtra("BUDGET_CODE_LIST", mBudgetList);
					startActivityForResult(intent, BUDGET_REQUEST);
				}
			});
			
			if (mOrderButton != null) {
				mOrderButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AlertDialog dialog = createSortOrderDialog();
						dialog.show();
					}
				});
			}

			runButton = (LinearLayout)findViewById(R.id.run);
			runButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DEBUG) Log.d(TAG, "Clicked Run Button.");
					// The run button sends a refine search built from every condition through
					// startSearch.
					mCondition.searchType = GourmetSearchCondition.REFINE_SEARCH;
					startSearch();
				}
			});

			runHereButton = (LinearLayout)findViewById(R.id.run_around_here);
			runHereButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (DEBUG) Log.d(TAG, "Clicked Run Button.");
					// The around-here button sends a simple search and goes straight to the
					// location fix, without copying the freeword or picks into mCondition.
					mCondition.searchType = GourmetSearchCondition.SIMPLE_SEARCH;
					startSearchAroundHere();
				}
			});

			/*
			 * Hotpepper link
			 */
			TextView hotpepper = (TextView) findViewById(R.id.hotpepper_view);
			hotpepper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) { jumpToHotpepper(); }
			});
		}

		/**
		 * Rebuilds the panel texts from mCondition, used after an ACTION_SEARCH launch replaced
		 * it. An area object wins over the area type, and a spot search shows the spot name with
		 * the around suffix.
		 */
		public void load() {

			// A null freeword leaves whatever text the field already holds.
			if (mCondition.freeword != null) {
				freewordEdit.setText(mCondition.freeword);
			}

			// エリア指定を復帰
			if (mCondition.area != null) {
				mAreaView.setText(mCondition.area.name);
			} else {
				if (mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION) {
					mAreaView.setText(getText(R.string.search_around_here));
				} else if (mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.SPOT_LOCATION) {
					mAreaView.setText(mCondition.spotName + " 周辺");
				} else {
					mAreaView.setText(getText(R.string.not_specified));
				}
			}

			// ジャンル指定を復帰
			if (mCondition.getGenre() != null) {
				mGenreView.setText(mCondition.getGenre().name);
			} else {
				mGenreView.setText(getText(R.string.not_specified));
			}

			// 予算指定を復帰
			if(mCondition.budgetCodeList != null){
				// Several budgets are shown one per line through attachStrings.
				mBudgetView.setText(attachStrings(mCondition.budgetCodeList, SEPARATOR));
			} else {
				mBudgetView.setText(getText(R.string.not_specified));
			}
			
			if (mCondition.order != null && mOrderView != null) {
				mOrderView.setText(getSortOrderName(Integer.valueOf(mCondition.order), mCondition.areaSearchType));
			}			
		}

	}

	/**
	 * Copies the freeword and picks into mCondition, then searches; a present-location search
	 * first waits for a fix.
	 */
	private void startSearch() {
		mCondition.freeword = ui.freewordEdit.getText().toString();
		mCondition.range = 5;
		// Only count is reset here. changeMode to the condition panel and the sort dialog reset
		// start to the first page.
		mCondition.count = DEFAULT_COUNT;

		// RESET order
		if (mCondition.isLocationSearch()) {
			final int order = Integer.valueOf(mCondition.order); 
			if (GourmetSearchCondition.ORDER_RECOMMENDED != order && GourmetSearchCondition.ORDER_DISTANCE != order) {
				mCondition.order = String.valueOf(GourmetSearchCondition.ORDER_RECOMMENDED);
			}
		}

		// Each pick is copied, or cleared when none was made, so a previous search's area, genre
		// or budgets do not carry over.
		if (mArea != null) {
			mCondition.area = mArea;
		} else {
			mCondition.area = null;
		}

		if (mGenre != null) {
			mCondition.setGenre(mGenre);
		} else {
			mCondition.setGenre(null);
		}

		if (mBudgetList != null) {
			mCondition.budgetCodeList = mBudgetList;
		} else {
			mCondition.budgetCodeList = null;
		}

		// A spot search takes its coordinates and name from the geocoded spot. With no spot
		// picked, the coordinates already in mCondition are used.
		if (mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.SPOT_LOCATION) {
			if(mSpot != null) {
				mCondition.latitude = mSpot.getLatitude();
				mCondition.longitude = mSpot.getLongitude();
				mCondition.spotName = mSpot.getFeatureName();
			}
		}

		// Present-location searches are sent from onLocationChanged once a fix arrives.
		if (mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION) {
			startSearchAroundHere();
		} else {
			// The task's base onPostExecute runs first, then the result is stored and shown.
			new GourmetSearchTask(this, mCondition, true) {
				@Override
				public void onPostExecute(GourmetSearchResult result) {
					super.onPostExecute(result);
					mResult = result;
					displayShopList();
				}
			}.execute();
		}
	}
	
	// TODO これを完全に move to Ui inner class.
	private void startSearchAroundHere() {
		// Tries the network provider, then GPS. With neither enabled it shows an alert and returns
		// without searching. Otherwise it shows the progress dialog and asks for updates with no
		// minimum time or distance, so the first fix runs the search and onLocationChanged
		// unregisters.
		mLocationManager = GeoUtil.getLocationManager(this);
		// first, try to use network location
		mLocationProviderName = LocationManager.NETWORK_PROVIDER;

		if (mLocationManager.isProviderEnabled(mLocationProviderName)) {
			Log.i(TAG, mLocationProviderName + " provider is available.");
		} else {
			Log.w(TAG, mLocationProviderName + " provider is NOT AVAILABLE.");
			mLocationProviderName = LocationManager.GPS_PROVIDER;
			if (!mLocationManager.isProviderEnabled(mLocationProviderName)) {
				Log.w(TAG, mLocationProviderName + " provider is NOT AVAILABLE.");

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getText(R.string.message_location_provider_not_available));
				builder.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
				return;
			} else {
				Log.i(TAG, mLocationProviderName + " provider is available.");
			}
		}

		mProgressDialog.setMessage(getText(R.string.message_obtaining_current_location));
		// ProgressDialog を表示
		mProgressDialog.show();

		mLocationManager.requestLocationUpdates(mLocationProviderName, 0, 0, this);
	}

	/**
	 * Shows mResult. On an error or with zero shops available an alert returns to the conditions
	 * on OK. Otherwise a new ShopAdapter replaces the list, with the footer row when more shops
	 * exist than were returned.
	 */
	private void displayShopList() {
		// mResult must be set; every caller stores the result just before calling.
		final GourmetSearchResult result = mResult;

		if (mOrderSpinner != null && mCondition != null) {
			mOrderSpinner.setText(getSortOrderName(Integer.valueOf(mCondition.order), mCondition.areaSearchType));
		}
		
		if (!result.isSuccess()) {
			String msg;
			if (result.errorMessage != null) {
				msg = result.errorMessage.getMessage();
			} else {
				msg = getResources().getString(R.string.error_unknown);
			}
			Util.showSimpleAlert(this, 
					getString(R.string.menu_search_results),
					msg,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					changeMode(MODE_CONDITION);
				}
			});
		} else {
			// some results found...
			mResultsAvailable = result.resultsAvailable;
			mResultsReturned = result.resultsReturned;
			changeMode(MODE_RESULT_LIST);
			updateReturnedNumber();
			// The ShopAdapter constructor below sets maxSize again, to the size of the shop list.
			maxSize = result.resultsReturned;

			if (mResultsAvailable < 1) {
				Util.showSimpleAlert(this,
						getString(R.string.menu_search_results),
						getString(R.string.message_no_result),
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						changeMode(MODE_CONDITION);
					}
				});
			} else {
				// Example: 20 shops returned of 45 available give 21 rows, the last being mFooter;
				// 20 of 20 give no footer.
				ArrayList<ShopData> list = new ArrayList<ShopData>();
				list.addAll(result.resultsShopList); 
				
				// for next result
				if (maxSize < mResultsAvailable) {
					list.add(mFooter);
				}

				// Result ListView
				resultView = (ListView) findViewById(R.id.list_shop);
				// The adapter gets this new list with the footer, so later adapter.insert and
				// remove calls act on it and not on result.resultsShopList.
				adapter = new ShopAdapter(this, list, result.resultsShopList.size());
				resultView.setAdapter(adapter);
				// TODO we need an image-cache.
				resultView.setScrollingCacheEnabled(false);
				resultView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						ListView listView = (ListView) parent;
						ShopData item = (ShopData) listView.getItemAtPosition(position);
						// Positions from maxSize on belong to the footer. A tap there opens no
						// detail, because drawing the footer starts the load.
						if (position < maxSize) {
							mShop = item;
							changeMode(MODE_RESULT_DETAIL);
							displayShopDetail();
						} else {
							if (DEBUG) Log.d(TAG, "Start to load next results.");
						}
					}
				});

				if(DEBUG) LogUtil.i("TEST", "FooMoo end.");
			}
		}
	}

	/**
	 * Fills the detail panel from mShop, syncs the bookmark button, wires the coupon and web
	 * buttons and starts the large photo download. The caller switches to the detail mode first.
	 */
	private void displayShopDetail() {
		final TextView nameView = (TextView) findViewById(R.id.shop_name_detail);
		final TextView genreNameView = (TextView) findViewById(R.id.genre_name_detail);
		final TextView genreDescriptionView = (TextView) findViewById(R.id.genre_description);
		final TextView captionView = (TextView) findViewById(R.id.shop_caption);
		final TextView accessView = (TextView) findViewById(R.id.shop_access);
		final TextView addressView= (TextView) findViewById(R.id.shop_address);
		final TextView shopHoursView = (TextView) findViewById(R.id.shop_hours);
		final TextView shopHolidayView = (TextView) findViewById(R.id.shop_holiday);
		final Button couponBtn = (Button) findViewById(R.id.coupon);
		final Button webBtn= (Button) findViewById(R.id.web);

		nameView.setText(mShop.name);
		genreNameView.setText(mShop.genreName);
		genreDescriptionView.setText(mShop.genreDescription);
		// The caption is hidden when the description is null or empty.
		setVisibleTextView(captionView, mShop.description);
		accessView.setText(mShop.access);			
		addressView.setText(mShop.address);
		shopHoursView.setText(mShop.shopHours);
		shopHolidayView.setText(mShop.shopHoliday);

		displayBookmarkButton();
		
		// setOnClickListener makes the button clickable, so the setClickable calls must come after
		// it to disable the button for shops without a mobile coupon.
		couponBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(BloccoGourmetSearchActivity.this, WebViewActivity.class);
				intent.putExtra("URL", mShop.couponUriSmartphone);
				startActivity(intent);
			}
		});

		if (mShop.hasMobileCoupon) {
			couponBtn.setClickable(true);
			couponBtn.setText("クーポンを見る");
			couponBtn.setTextColor(Color.parseColor("#993333"));
		} else {
			couponBtn.setClickable(false);
			couponBtn.setText("クーポンなし");
			couponBtn.setTextColor(Color.parseColor("#666666"));
		}

		webBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mShop.uri));
				startActivity(intent);
			}
		});

		// The photo is downloaded on every detail display; the view stays hidden until the
		// download succeeds for this same shop.
		if (mShop.photoPcLarge != null) {
			if(DEBUG) LogUtil.i("TEST", "photoPcLarge exists.");
			
			// initialize ImageDownloadTask
			ImageDownloadTask task = new ImageDownloadTask(this);
			
			task.execute(mShop.photoPcLarge);
		} else {
			if (DEBUG) LogUtil.w("TEST", "photoMobileLarge null.");
		}
	}

	// Draws the footer row and starts loading the next page of results
	private View drawFooter(ShopData item, LayoutInflater mInflater, int position, View convertView, ViewGroup parent) {
		// A footer position equal to mResultsAvailable gets no new view and starts no load;
		// convertView is returned as given.
		if (position != mResultsAvailable) {
			convertView = mInflater.inflate(R.layout.shoplist_footer, null);
			if(DEBUG) Log.d(TAG, "Footer maxSize=" + maxSize);
			if (mIsLoadingNext) {
				// The next page is already on its way: the footer is only drawn again.
				return convertView;
			}

			// Paging uses a 1-based start. After a first page of start 1 and count 20, the next
			// start is 21, and later pages ask for 10. With 45 available the loads are 21 to 30
			// and 31 to 40, then start 41 with 45 minus 40 left, so count 5.
			mCondition.start += mCondition.count;
			mCondition.count = 10;
			
			int remainedResults = mResultsAvailable - (mCondition.start - 1);
			
			if (remainedResults < mCondition.count) {
				mCondition.count = remainedResults;
			}
			
			if (DEBUG) {
				Log.d(TAG, "Results Available: " + mResultsAvailable);
				Log.d(TAG, "Next start: " + mCondition.start);
				Log.d(TAG, "Next count: " + mCondition.count);
			}

			// Set before execute, so a redraw of the footer while this page loads returns early
			// above.
			mIsLoadingNext = true;
			
			new GourmetSearchTask(this, mCondition, true) {
				@Override 
				public void onPreExecute() {
					// do not show a progress dialog
				}
				@Override
				public void onPostExecute(GourmetSearchResult result) {

					// New shops go in at maxSize, just before the footer. With 20 shops and the
					// footer at 20, ten new shops take 20 to 29 and the footer moves to 30.
					int insertedResults = result.resultsShopList.size();

					for (int i = maxSize, k = 0; i < maxSize + insertedResults; i++, k++) {
						ShopData item = result.resultsShopList.get(k);
						adapter.insert(item, i);
						if (DEBUG) Log.d(TAG, "New result list inserted to index " + i);
					}

					if (DEBUG) Log.d(TAG, "Adapter size: " + adapter.getCount());

					mIsLoadingNext = false;

					// changeMode(MODE_CONDITION) skips adapter.clear() while mIsLoadingNext is
					// true, so a page that arrives after the user has gone back to the conditions
					// is cleared here instead. mIsLoadingNext is reset first. A shop's detail
					// keeps the list to go back to.
					if (currentMode == MODE_CONDITION) {
						adapter.clear();
					}

					// The total comes from the latest page, and the returned count grows by this
					// page's shops.
					mResultsAvailable = result.resultsAvailable;
					mResultsReturned += insertedResults;

					updateReturnedNumber();

					// update footer: gone once every shop available is in the list
					maxSize += insertedResults;
					if (maxSize >= mResultsAvailable) {
						adapter.remove(mFooter);
					}
				}
			}.execute();
		}

		return convertView;
	}

	/**
	 * Holder for a row's star view, read by updateHolder.
	 */
	private static class BookmarkIconViewHolder {
		ImageView bookmarkIconView;
	}

	/**
	 * Draws shop rows for positions below maxSize and hands the footer position to drawFooter.
	 * Each shop row is inflated again on every call, and convertView is passed on only for the
	 * footer.
	 */
	private class ShopAdapter extends ArrayAdapter<ShopData> {

		private BookmarkIconViewHolder holder;
		/**
		 * Star views keyed by shop id, filled in as rows are drawn.
		 */
		private HashMap<String, ImageView> views = new HashMap<String, ImageView>();
		private LayoutInflater mInflater;
		private List<ShopData> mList;

		public ShopAdapter(Context context, List<ShopData> objects, int size) {
			super(context, 0, objects);

			// Sets the activity's maxSize to the count of real shops, without the footer.
			maxSize = size;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mList = objects;

			if (DEBUG) {
				Log.d(TAG, "size: " + maxSize); 
				Log.d(TAG, "size + footer: " + objects.size()); 
			}
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view = null;
			if (DEBUG) Log.d(TAG, "#getView() position=" + position);
			final ShopData item = getItem(position);

			ImageRequestTask task;
			
			// Positions below maxSize are shops; the rest can only be the footer row.
			if (position < maxSize) {
					view = mInflater.inflate(R.layout.shoplist_row, null);
				
				if (item != null) {
					// View Definitions
					final TextView nameView = (TextView) view.findViewById(R.id.shop_name);
					final TextView genreNameView = (TextView) view.findViewById(R.id.genre_name);
					final TextView descriptionView = (TextView) view.findViewById(R.id.shop_description);
					final TextView distanceValueView = (TextView) view.findViewById(R.id.distance_value);
					final TextView budgetCapacityView = (TextView) view.findViewById(R.id.shop_budget_capacity);
					final TextView couponCheckView = (TextView) view.findViewById(R.id.shop_check_coupon);
					final ImageView bookmarkIconView = (ImageView) view.findViewById(R.id.bookmark_star_on_list);
					final View bookmarkIconClickableArea = view.findViewById(R.id.bookmark_star_clickable_area);

					// Set Data
					nameView.setText(item.name);
					genreNameView.setText(item.genreName);
					
					// The description line is shown only for a non-empty description.
					if (item.description != null && !item.description.equals("")) {
						descriptionView.setText(item.description);
						descriptionView.setVisibility(View.VISIBLE);
					}
					budgetCapacityView.setText(item.capacity + getText(R.string.seats) + " : " + item.budgetAverage);

					final ImageView icon = (ImageView) view.findViewById(R.id.shop_icon);

					// Small photos are looked up in DrawableCache by URL first. On a miss an
					// ImageRequestTask downloads the photo, sets it on this row's icon and stores
					// it under the same URL.
					Drawable cached = DrawableCache.getDrawable(item.photoMobileSmall);
					if (cached != null) {
						icon.setImageDrawable(cached);
					} else {
						task = new ImageRequestTask(icon);
						task.execute (new String[] { item.photoMobileSmall });
					}

						// Distance is shown only for location searches, measured from mCondition's
						// coordinates (the fix or the spot) to the shop in kilometres, with the
						// number in bold through Html.fromHtml.
						if (mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION 
								|| mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.SPOT_LOCATION) {
							final LinearLayout distanceView = (LinearLayout) view.findViewById(R.id.distance_view);
							distanceView.setVisibility(View.VISIBLE);
							double lat = mCondition.latitude;
							double lng = mCondition.longitude;
							
							String name = null;
							if (mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION) {
								name = "現在地";
							} else if (mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.SPOT_LOCATION) {
								name = mCondition.spotName;
							}
							
							String source = name + "から <b>"
							+ GeoUtil.getDistanceString(lat, lng, item.latitude, item.longitude, GeoUtil.KILOMETER)
							+ "</b>";
							
							final Spanned dis = Html.fromHtml(source);
							
							distanceValueView.setText(dis);
						}

					if (item.hasMobileCoupon) {
						couponCheckView.setText("クーポンあり");
						couponCheckView.setBackgroundResource(R.drawable.bg_coupon_check_on);
					}

					if (be.hasBookmarkAlready(item)) {
						bookmarkIconView.setImageResource(android.R.drawable.btn_star_big_on);
					} else {
						bookmarkIconView.setImageResource(android.R.drawable.btn_star_big_off);
					}
					
					// A touch-down toggles the bookmark at once: the star is flipped first, then
					// the bookmark is deleted or added. A failed delete is only logged. The
					// listener returns true only for the down event.
					bookmarkIconClickableArea.setOnTouchListener(new View.OnTouchListener(){
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							boolean eat = false;
							if(event.getAction() == MotionEvent.ACTION_DOWN){
								mShop = item;
								final boolean isBookmarked = be.hasBookmarkAlready(item);
								if (!isBookmarked) {
									bookmarkIconView.setImageResource(android.R.drawable.btn_star_big_on);
								} else {
									bookmarkIconView.setImageResource(android.R.drawable.btn_star_big_off);
								}
								if (isBookmarked) {
									if (be.deleteBookmark(item) == 1) {
										Log.d(TAG, item.name + " was deleted from bookmarks.");
									} else {
										Log.d(TAG, "Failed to delete bookmark: " + item.name);
									}
								
								} else {
									be.addBookmark(item);
								}
								eat = true;
							}
							return eat;
						}
					});
					
					views.put(item.id, bookmarkIconView);
					view.setTag(holder);
					
				}

				if(DEBUG) Log.d(TAG, "position: " + String.valueOf(position) + " maxSize=" + maxSize);
				} else { // Footerの生成（存在するとき）
					// A footer is drawn only while maxSize does not exceed mResultsAvailable;
					// otherwise convertView is returned as given.
					if (maxSize <= mResultsAvailable) {
						view = drawFooter(item, mInflater, position, convertView, parent);
					} else {
						view = convertView;
					}
				}

			return view;
		}
	}

	/**
	 * Handles the fix awaited by startSearchAroundHere: closes the wait dialog, stores the
	 * coordinates in mCondition and runs the search.
	 */
	@Override
	public void onLocationChanged(Location location) {
		// ProgressDialog を非表示にする
		mProgressDialog.dismiss();

		Log.d(TAG, "Location changed");
		mCondition.latitude = location.getLatitude();
		mCondition.longitude = location.getLongitude();
		// Unregistered before the search starts, so later fixes do not start more searches.
		mLocationManager.removeUpdates(this);

		new GourmetSearchTask(this, mCondition, true) {
			@Override
			public void onPostExecute(GourmetSearchResult result) {
				super.onPostExecute(result);
				mResult = result;
				displayShopList();
			}
		}.execute();
	}

	/**
	 * Provider changes are only logged; the provider is picked once in startSearchAroundHere.
	 */
	@Override
	public void onProviderDisabled(String provider) {
		Log.w(TAG, provider + "provider is DISABLED.");
	}

	@Override
	public void onProviderEnabled(String provider) {
		Log.i(TAG, provider + "provider is enabled.");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Log.i(TAG, provider + " provider status changed: " + status);
	}

	/**
	 * Downloads one list icon off the UI thread through getImage and caches it by URL. A failed
	 * download gives a null drawable, which is set on the view and passed to DrawableCache.
	 */
	private class ImageRequestTask extends AsyncTask<String, Void, Drawable> {
		private ImageView mView;
		private String mUrl;

		public ImageRequestTask(ImageView view) {
			mView = view;
		}

		@Override
		protected Drawable doInBackground(String... urls) {
			// The URL is kept so onPostExecute can cache the drawable under it.
			mUrl = urls[0];
			return getImage(mView.getContext(), mUrl);
		}

		@Override
		protected void onPostExecute(Drawable drawable) {
			mView.setImageDrawable(drawable);
			DrawableCache.setDrawable(mUrl, drawable);
		}

	}

	/**
	 * Downloads the detail photo as a Bitmap and shows it in the detail image view if the same
	 * shop is still shown.
	 */
	private class ImageDownloadTask extends AsyncTask<String, Integer, Bitmap> {

		private Activity activity;
		private ImageView imageView;

		private ShopData shop;

		public ImageDownloadTask(Activity activity){
			this.activity = activity;
			// Bound to the detail image view and the shop shown at construction, not at completion.
			imageView = mShopDetailImage;
			shop = mShop;
		}

		@Override
		public Bitmap doInBackground(String... params) {

			HttpURLConnection con = null;
			InputStream is = null;
			Bitmap b = null;
			ByteArrayOutputStream os = null;


			try{
				URL url = new URL(params[0]);
				con = (HttpURLConnection)url.openConnection();
				con.setRequestMethod("GET");
				con.connect();
				is = con.getInputStream();

				// ByteArrayOutputStreamに書き込んでBitmapに変換
				os = new ByteArrayOutputStream();
				// Reads 1 KB chunks until read gives no bytes, then decodes the whole buffer. Any
				// exception leaves the result null, so nothing is shown.
				byte[] buf = new byte[1024]; // 1KB
				int size;
				while(true){
					size = is.read(buf);
					if(size > 0){
						os.write(buf, 0, size);
					} else {
						byte[] data = os.toByteArray();
						b = BitmapFactory.decodeByteArray(data, 0, data.length);
						break;
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			} finally {
				// The connection and both streams are closed whether or not the download
				// succeeded.
				try{
					if(con != null) con.disconnect();
					if(is != null) is.close();
					if(os != null) os.close();
				} catch(Exception e){
					e.printStackTrace();
				}
			}

			return b;
		}

		@Override
		public void onPostExecute(Bitmap b){
			// A photo that arrives after another shop's detail has opened is not shown there.
			if(b != null && shop == mShop){
				imageView.setImageBitmap(b);
				imageView.setVisibility(View.VISIBLE);
			}
		}

	}

	/**
	 * Opens the address and returns the content object the URL gives; getImage casts it to
	 * InputStream.
	 */
	private Object fetch(String address) throws MalformedURLException, IOException {
		URL url = new URL(address);
		return url.getContent();
	}

	/**
	 * Builds a Drawable from the image at the URL. It returns null when the address is malformed
	 * or reading fails, after printing the stack trace.
	 */
	private Drawable getImage(Context context, String url) {
		Drawable drawable = null;
		try {
			/* get InputStream of an image */
			InputStream is = (InputStream) fetch(url);
			drawable = Drawable.createFromStream(is, "src");
			is.close();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * Sets a holder's star from the bookmark state; a holder with no star view is left alone.
	 */
	private void updateHolder(ShopData item, BookmarkIconViewHolder holder) {
		if (holder.bookmarkIconView != null) {
			if (be.hasBookmarkAlready(item)) {
				holder.bookmarkIconView.setImageResource(android.R.drawable.btn_star_big_on);
			} else {
				holder.bookmarkIconView.setImageResource(android.R.drawable.btn_star_big_off);
			}
		}
	}

	private void jumpToHotpepper() {
		Intent intent = new Intent(Intent.ACTION_VIEW, 
				Uri.parse("http://webservice.recruit.co.jp/"));
		startActivity(intent);
	}

	/**
	 * onKeyEventBack returns true for every back event, down or up, so the default back handling
	 * never runs; other keys go to the default dispatch.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// 本メソッドはAndroid (OS) システムの“戻る”ボタンの制御のために必要
		boolean status = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			status = onKeyEventBack(event);
			break;
		}
		return status ? true : super.dispatchKeyEvent(event);
	}

	/**
	 * On key-down, goes back one panel: detail to list, list to conditions. On the condition panel
	 * it asks before finishing the activity.
	 */
	private boolean onKeyEventBack(KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			if (currentMode == MODE_RESULT_LIST) {
				// change current mode
				changeMode(MODE_CONDITION);
			} else if (currentMode == MODE_RESULT_DETAIL) {
				changeMode(MODE_RESULT_LIST);
			} else {
				if (currentMode == MODE_CONDITION) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					dialog.setTitle("終了確認");
					dialog.setMessage("終了しますか？");
					dialog.setPositiveButton(getResources().getString(R.string.execute),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							BloccoGourmetSearchActivity.this.finish();
						}
					});
					dialog.setNegativeButton(getResources().getString(R.string.not_execute),
							new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					// Not cancelable, so only the two buttons close the dialog.
					dialog.setCancelable(false);
					dialog.show();
				}
			}				
		}
		return true;
	}

	/**
	 * Applies a picker's result. The area type is set whenever the area or spot picker returns OK,
	 * and an area or genre with a null code means none. Other result codes change no condition.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, BloccoGourmetSearchActivity.class.getSimpleName() + "#onActivityResult()");

		if (resultCode == RESULT_OK) {
			if (requestCode == AREA_REQUEST) {
				mCondition.areaSearchType = Constants.AREA_SEARCH_TYPE.AREA_CODE;
				Area area = (Area) data.getSerializableExtra("AREA_CODE");
				Log.i(TAG, "AreaCode: " + area.code);
				// A null code clears the area but keeps AREA_CODE as the area type.
				if(area.code != null) {
					mArea = area;
					ui.mAreaView.setText(area.name);
				} else {
					mArea = null;
					ui.mAreaView.setText(getText(R.string.not_specified));
				}
			} else if (requestCode == SPOT_REQUEST) {
				mCondition.areaSearchType = Constants.AREA_SEARCH_TYPE.SPOT_LOCATION;
				// With no spot returned the label keeps its previous text.
				mSpot  = (Address) data.getParcelableExtra("SPOT");
				if(mSpot!=null){
					ui.mAreaView.setText(mSpot.getFeatureName() + " 周辺");
					if (DEBUG) Log.d(TAG, "Latitude: " + mSpot.getLatitude());
					if (DEBUG) Log.d(TAG, "Longitude: " + mSpot.getLongitude());
				}			
			} else if (requestCode == GENRE_REQUEST) {
				Genre genre = (Genre) data.getSerializableExtra("GENRE_CODE");
				Log.i(TAG, "GenreCode: " + genre.code);
				if(genre.code != null) {
					mGenre = genre;
					ui.mGenreView.setText(genre.name);
				} else {
					mGenre = null;
					ui.mGenreView.setText(getText(R.string.not_specified));
				}
			}else if(requestCode == BUDGET_REQUEST){
				// A null list leaves the label as it was, while mBudgetList becomes null for the
				// next search.
				mBudgetList  = (ArrayList<Budget>) data.getSerializableExtra("BUDGET_CODE_LIST");
				if(mBudgetList != null){
					ui.mBudgetView.setText(attachStrings(mBudgetList, SEPARATOR));				
				}
			}
		}else if(resultCode == RESULT_CANCELED){
			if(requestCode == SPOT_REQUEST){
				Log.d(TAG, "No Spot returned.");
			}
		}
	}

	/**
	 * Shows the text view only for non-null, non-empty text and hides it otherwise; a null view is
	 * ignored.
	 */
	private void setVisibleTextView(TextView view, CharSequence text) {
		if (view != null) {
			if (text != null && !text.equals("")) {
				view.setText(text);
				view.setVisibility(View.VISIBLE);
			} else {
				view.setVisibility(View.GONE);
			}
		}
	}

	private void displayBloccoLink() {
		// The views are looked up on each call, since the method runs from both onCreate and
		// onResume.
		mBloccoLink            = findViewById(R.id.link_to_blocco);
		mBloccoLinkText        = (TextView) findViewById(R.id.text_link_to_blocco);
		mBloccoLinkBtn         = (Button)   findViewById(R.id.btn_link_to_blocco);

		// BLOCCO mode hides the link. Otherwise INDEPENDENT mode shows it, with an install or launch
		// action depending on whether BLOCCO is present. It is re-run on resume, so the install state is
		// rechecked after returning from the market.
		if (LaunchMode.has(mLaunchMode, LaunchMode.BLOCCO)) {
			// アプリ単体起動の場合
			mBloccoLink.setVisibility(View.GONE);
		} else if (LaunchMode.has(mLaunchMode, LaunchMode.INDEPENDENT)) {
			if(!Util.isBloccoInstalled(this)) {
				// blocco アンインストール済み
				mBloccoLink.setVisibility(View.VISIBLE);
				mBloccoLinkText.setText("BLOCCOと連携すると、お店の近くに来たときに知らせてくれます。");
				mBloccoLinkBtn.setText("マーケットへ");
				mBloccoLinkBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						// アンインストール済みの場合：Android Marketからの入手方法をリンクとして提示.
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.gclue.tpon"));
						startActivity(intent);
					}
				});
			} else {
				// BLOCCOインストール済み
				mBloccoLink.setVisibility(View.VISIBLE);
				mBloccoLinkText.setText("BLOCCOと連携できます。");
				mBloccoLinkBtn.setText("BLOCCO起動");
				mBloccoLinkBtn.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						Util.startBlocco(BloccoGourmetSearchActivity.this);
					}
				});
			}
		}
	}


	/**
	 * Joins each element's toString with the separator between elements. Budgets A and B give A, a
	 * newline and B; an empty list gives an empty string.
	 */
	private String attachStrings(List<?> list, String separator){
		StringBuilder str = new StringBuilder("");
		for (ListIterator<?> iter = list.listIterator(); iter.hasNext();) {
			// hasPrevious is checked before next, so the separator goes between elements and never
			// before the first.
			if (iter.hasPrevious()) {
				str.append(separator);
			}
			final Object obj = iter.next();
			final String s = obj.toString();
			if (s != null) {
				str.append(s);
			} else {
				// not_specified;
				str.append(getString(R.string.not_specified));
			}
		}
		return str.toString();
	}

	private void setTabActivityTitle(CharSequence title) {
		// 上部のバーにタイトルを映す．
		final TitlebarManager tm = TitlebarManager.getInstance();
		tm.setTitle(title);
	}

	/**
	 * Offers the orders valid for the area type: kana, genre, area and recommended for area-code
	 * or no-area searches, and distance and recommended for location searches. Picking one resets
	 * paging and runs startSearch at once.
	 */
	private AlertDialog createSortOrderDialog() {
		items.clear();

		if (mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.NONE 
				|| mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.AREA_CODE) {
			items.add(getString(R.string.order_kana));
			items.add(getString(R.string.order_genre));
			items.add(getString(R.string.order_area));
			items.add(getString(R.string.order_recommended));
		} else if (mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION
				|| mCondition.areaSearchType == Constants.AREA_SEARCH_TYPE.SPOT_LOCATION) {
			items.add(getString(R.string.order_distance));
			items.add(getString(R.string.order_recommended));
		}

		// The array is captured by the listener, so a later call that clears items does not change
		// this dialog's choices.
		final String[] itemsArray = new String[items.size()];
		items.toArray(itemsArray);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setItems(itemsArray, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (ui.mOrderView != null) {
					ui.mOrderView.setText(itemsArray[which]);
				}
				// The label is mapped back to a code by getSortOrder, which compares it against
				// the same string resources.
				mCondition.order = String.valueOf(getSortOrder(itemsArray[which]));
				dialog.dismiss();
				mOrderSpinner.setText(getSortOrderName(Integer.valueOf(mCondition.order), mCondition.areaSearchType));		
				mCondition.start = DEFAULT_START;
				mCondition.count = DEFAULT_COUNT;
				startSearch();
			}
		});
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		return builder.create();
	}

	/**
	 * Maps a dialog label back to its order code by string match; an unknown label gives -1.
	 */
	private int getSortOrder(String name) {
		int order = -1;
		
		if (getString(R.string.order_kana).equals(name)) {
			// 50 音順
			order = GourmetSearchCondition.ORDER_KANA;
		} else if (getString(R.string.order_genre).equals(name)) {
			// ジャンル順
			order = GourmetSearchCondition.ORDER_GENRE;
		} else if (getString(R.string.order_area).equals(name)) {
			// エリア順
			order = GourmetSearchCondition.ORDER_SMALL_AREA;
		} else if (getString(R.string.order_recommended).equals(name)) {
			// おすすめ順
			order = GourmetSearchCondition.ORDER_RECOMMENDED;
		} else if (getString(R.string.order_distance).equals(name)) {
			// 距離順
			order = GourmetSearchCondition.ORDER_DISTANCE;
		}
		return order;
	}
	
	/**
	 * Maps an order code to its label. For ORDER_KANA the label is kana in area-code or no-area
	 * searches and distance otherwise. A code with no case gives null.
	 */
	private String getSortOrderName(int order, Constants.AREA_SEARCH_TYPE searchType) {
		String name = null;

		switch (order) {
		// 50 音順, 距離順
		case GourmetSearchCondition.ORDER_KANA:
			name = (searchType == Constants.AREA_SEARCH_TYPE.AREA_CODE || searchType == Constants.AREA_SEARCH_TYPE.NONE) ? 
					getString(R.string.order_kana) : getString(R.string.order_distance);
			break;
			// ジャンル順
		case GourmetSearchCondition.ORDER_GENRE:
			name = getString(R.string.order_genre);
			break;
			// エリア順
		case GourmetSearchCondition.ORDER_SMALL_AREA:
			name = getString(R.string.order_area);
			break;
			// おすすめ順
		case GourmetSearchCondition.ORDER_RECOMMENDED:
			name = getString(R.string.order_recommended);
			break;
		}
		return name;
	}

	/**
	 * For example, 30 shops loaded of 45 available give the title followed by a results count of
	 * 30/45.
	 */
	private void updateReturnedNumber() {
		setTabActivityTitle(mTitle + ": 検索結果 " + mResultsReturned + "/" + mResultsAvailable + " 件");
	}
	
	/**
	 * Registered in onCreate. It updates the detail star only while the detail panel is shown, and
	 * only after BookmarkExplorer confirms the new state of mShop.
	 */
	private BookmarkExplorer.OnBookmarkChangedListener bookmarkChangedListener = new BookmarkExplorer.OnBookmarkChangedListener() {
		@Override
		public void onBookmarkAdded() {
			if (mShop != null && currentMode == MODE_RESULT_DETAIL) {
				if (be.hasBookmarkAlready(mShop)) {
					mBookmarkStar.setImageResource(android.R.drawable.btn_star_big_on);
					mBookmarkBtnText.setText(getText(R.string.menu_delete_a_bookmark));
				}
			}
		}

		@Override
		public void onBookmarkDeleted() {
			if (mShop != null && currentMode == MODE_RESULT_DETAIL) {
				if (!be.hasBookmarkAlready(mShop)) {
					mBookmarkStar.setImageResource(android.R.drawable.btn_star_big_off);
					mBookmarkBtnText.setText(getText(R.string.menu_add_to_bookmarks));
				}
			}
		}
	};

	/**
	 * Toggles mShop's bookmark from the detail panel. The star and label flip before the explorer
	 * call, and a failed delete is only logged.
	 */
	private View.OnClickListener bookmarkButtonListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (be.hasBookmarkAlready(mShop)) {
				mBookmarkStar.setImageResource(android.R.drawable.btn_star_big_off);
				mBookmarkBtnText.setText(getText(R.string.menu_add_to_bookmarks));
				if (be.deleteBookmark(mShop) == 1) {
					Log.d(TAG, mShop.name + " was deleted from bookmarks.");
				} else {
					Log.d(TAG, "Failed to delete bookmark: " + mShop.name);
				}
			} else {
				mBookmarkStar.setImageResource(android.R.drawable.btn_star_big_on);
				mBookmarkBtnText.setText(getText(R.string.menu_delete_a_bookmark));
				be.addBookmark(mShop);
			}
		}
	};

}
