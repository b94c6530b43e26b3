/*
 * A settings screen for a plugin action lets the user choose one of two action types: a map
 * centred on a value picked from an input plugin, or a restaurant search built from keyword,
 * location, genre, budget and sort order. onCreate finds and wires the views, builds the manager
 * UI, then refills every field from an edit intent when one is present. Picks from input plugins
 * and from the genre and budget screens come back through onActivityResult, which updates both the
 * stored fields and the button labels. onSave checks that the chosen type has enough input, then
 * writes the action type, app names, commands, genre, budget and sort order as commands and saves
 * them; onCancel hands off to the manager.
 */
package com.almevex.plugin.apps.BloccoGourmet;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;

import com.almevex.plugin.BloccoActionManager;
import com.almevex.plugin.BloccoActionManagerListener;
import com.almevex.plugin.BloccoEditManager2;
import com.almevex.plugin.BloccoOutputManagerListener;
import com.almevex.plugin.BloccoProcessManagerListener;
import com.almevex.plugin.apps.BloccoGourmet.activity.BudgetCodeActivity;
import com.almevex.plugin.apps.BloccoGourmet.activity.GenreCodeActivity;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.entity.Budget;
import com.almevex.plugin.apps.BloccoGourmet.entity.Genre;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchCondition;
import com.almevex.plugin.apps.BloccoGourmet.util.DebugUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

/**
 * The activity passes itself to BloccoActionManager as listener and UI host in onCreate, and the
 * manager calls back onSave and onCancel.
 */
public class GourmetSearchActionActivity extends Activity implements BloccoActionManagerListener, BloccoOutputManagerListener, BloccoProcessManagerListener {
    
	// debug
    private static final boolean DEBUG = true; 
    private static final String TAG = "BloccoGourmet";
    private static final String CLASS = "GourmetSearchActionActivity";

    /**
     * ACTION_TYPE is the saved key whose value is either ACTION_TYPE_MAP or ACTION_TYPE_SEARCH, as
     * returned by getActionType.
     */
    private static final String ACTION_TYPE = "actionType";
	private static final String ACTION_TYPE_MAP = "bookmarkMap";
	private static final String ACTION_TYPE_SEARCH = "search";
	private static final String APPNAME_MAP_LOCATION = "appName";
	private static final String DATA_MAP_LOCATION = "data";
	private static final String DATA_MAP_LOCATION_EXECUTED = "data_executed";
	private static final String APPNAME_SEARCH_KEYWORD = "appName_search_keyword";
	private static final String DATA_SEARCH_KEYWORD = "data_search_keyword";
	private static final String DATA_SEARCH_KEYWORD_EXECUTED = "data_search_keyword_executed";
	private static final String APPNAME_SEARCH_LOCATION = "appName_search_location";
	private static final String DATA_SEARCH_LOCATION = "data_search_location";
	private static final String DATA_SEARCH_LOCATION_EXECUTED = "data_search_location_executed";	
	private static final String DATA_SEARCH_GENRE = "data_search_genre";
	private static final String DATA_SEARCH_BUDGET = "data_search_budget";
	
	/**
	 * Created in onCreate only after init has run, so the click listeners set up in init read this
	 * field when clicked, not when they are built.
	 */
	BloccoActionManager mActionManager;
	
	/**
	 * onActivityResult tests these codes before the input buttons' view ids, so a button id equal
	 * to 2 or 3 would be sent to the genre or budget branch.
	 */
	private static final int GENRE_REQUEST_CODE = 2;
	private static final int BUDGET_REQUEST_CODE = 3;
    
    /**
     * Joins budget labels for the budget button; two budgets labelled A and B show as "A, B".
     */
    private static final String SEPARATOR = ", ";

    private RadioButton mapRadioBtn;
    private RadioButton searchRadioBtn;

    private View mapSettingView;
    private View searchSettingView;

    private Button mapButton;
    private Button searchKeywordButton;
    private Button searchLocationButton;
    
    private Button genreButton;
    private Button budgetButton;
    private Button orderButton;
    private Button orderButtonDistance;
    
    private Button manualButton;
    
    /**
     * Shared scratch list that each sort dialog clears and refills before copying it to an array.
     */
    private List<String> items = new ArrayList<String>();
    private Genre mGenre;

    /**
     * order is the sort used when no location input is chosen, orderLocation the one used with a
     * location; onSave stores only one of them under the same key, picked by whether
     * mLocationInputCommand is empty.
     */
    private int order = GourmetSearchCondition.ORDER_RECOMMENDED;
    private int orderLocation = GourmetSearchCondition.ORDER_RECOMMENDED;
    /**
     * Set by checkSearchLocationType to SPOT_LOCATION when a location app name is present,
     * otherwise NONE.
     */
    private Constants.AREA_SEARCH_TYPE areaSearchType = Constants.AREA_SEARCH_TYPE.NONE;
    private ArrayList<Budget> mBudgetList = new ArrayList<Budget>();
    
	/**
	 * Background frames that mark which of the two sections is the selected action.
	 */
	private static final int FRAME_CURRENT_ACTION = R.drawable.frame_on;
	private static final int FRAME_NOT_CURRENT_ACTION = R.drawable.frame_off;
    
    // input
	private String mMapInputAppName ="";
	/**
	 * App name and command pairs returned from input plugins for the map, keyword and location
	 * fields; an empty string means nothing is chosen, and isCompletedSetting tests the app names.
	 */
	private String mMapInputCommand ="";
	private String mKeywordInputAppName ="";
	private String mKeywordInputCommand ="";
	private String mLocationInputAppName ="";
	private String mLocationInputCommand ="";
	
	/**
	 * Passed to every input plugin launch and replaced with the mode the manager reads from each
	 * input result, so the next launch carries the mode from the last pick.
	 */
	private String mMode = "DEFAULT";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call has
        // to stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.blocco_main);

        Log.i(TAG, "========================");
        Log.i(TAG, CLASS + "#onCreate()");
        Log.i(TAG, "------------------------");

        // init runs before the manager exists; it also selects the map type as the default before
        // any restore.
        init();

        mActionManager = new BloccoActionManager(this);
        mActionManager.setActionManagerListener(this);
        // The listener is set before buildUi so the manager has its callback target in place while
        // building the UI.
        mActionManager.buildUi(this, this);
        
        // Restoring comes last because it needs both the views from init and mActionManager for
        // getOptionValueByCommand.
        restoreInputCommand();
    }

    /**
     * Only intents the edit manager recognises as edit commands are restored; with a saved action
     * type every field is refilled, and without one only the map fields are.
     */
    private void restoreInputCommand() 
    {
        // In edit mode, restore the previously saved input commands.
        Intent intent = getIntent();
		BloccoEditManager2 editMgr = new BloccoEditManager2();
		
		Log.i(TAG, "restoreInputCommand() **************************");
		DebugUtil.printIntentExtras(TAG, intent);
		
		if (editMgr.isContainEditCommand(intent)) {
			String actionType = editMgr.getCommand(ACTION_TYPE);
			Log.i(TAG, "EDIT MODE");
			Log.i(TAG, "    actionType: " + actionType);

			if (actionType != null) {
			    // Switches the radio buttons and frames to the saved type before the fields are
			    // filled.
			    changeAction(actionType);
			    
				mMapInputAppName = editMgr.getCommand(APPNAME_MAP_LOCATION);
				mMapInputCommand = editMgr.getCommand(DATA_MAP_LOCATION);
                
                // The map label shows the saved app name, or the "select from input plugin" prompt
                // when none was saved.
                if (!TextUtils.isEmpty(mMapInputAppName)) {
                    mapButton.setText(mMapInputAppName);
                } else {
                    mapButton.setText(getString(R.string.action_settings_select_from_input_plugin));
                }
                
                mKeywordInputAppName = editMgr.getCommand(APPNAME_SEARCH_KEYWORD);
                mKeywordInputCommand = editMgr.getCommand(DATA_SEARCH_KEYWORD);
                
                // The keyword label prefers the option value the manager maps the command to, then
                // the app name, then the prompt.
                String value = mActionManager.getOptionValueByCommand(mKeywordInputCommand);
                if (!TextUtils.isEmpty(value)) {
                    searchKeywordButton.setText(value);
                } else if (!TextUtils.isEmpty(mKeywordInputAppName)) {
                    searchKeywordButton.setText(mKeywordInputAppName);
                } else {
                    searchKeywordButton.setText(getString(R.string.action_settings_select_from_input_plugin));
                }
                
				mLocationInputAppName = editMgr.getCommand(APPNAME_SEARCH_LOCATION);
				mLocationInputCommand = editMgr.getCommand(DATA_SEARCH_LOCATION);

				if (!TextUtils.isEmpty(mLocationInputAppName)) {
					searchLocationButton.setText(mLocationInputAppName);
				} else {
					searchLocationButton.setText(getString(R.string.action_settings_select_from_input_plugin));
				}

				// Genre
		        final String genreCode = editMgr.getCommand(Constants.KEY_SEARCH_GENRE_CODE);
		        final String genreName = editMgr.getCommand(Constants.KEY_SEARCH_GENRE_NAME);
		        // A genre is rebuilt only when both its code and name were saved; otherwise mGenre
		        // stays null and the button keeps its layout text.
		        if (genreCode != null && genreName != null) {
			        mGenre = new Genre();
			        mGenre.code = genreCode;
			        mGenre.name = genreName;
		        	genreButton.setText(genreName);
		        }
		        
				// Budget
		        final String budgetCode0 = editMgr.getCommand(Constants.KEY_SEARCH_BUDGET_CODE_0);
		        final String budgetName0 = editMgr.getCommand(Constants.KEY_SEARCH_BUDGET_NAME_0);
		        final String budgetCode1 = editMgr.getCommand(Constants.KEY_SEARCH_BUDGET_CODE_1);
		        final String budgetName1 = editMgr.getCommand(Constants.KEY_SEARCH_BUDGET_NAME_1);
		        // Up to two budgets are restored from slots 0 and 1, each only when both its code
		        // and name exist; if only slot 1 was saved, the list holds one entry.
		        if (budgetCode0 != null && budgetName0 != null) {
		            mBudgetList.add(new Budget(budgetCode0, budgetName0));
		        }
		        if (budgetCode1 != null && budgetName1 != null) {
                    mBudgetList.add(new Budget(budgetCode1, budgetName1));
		        }
                if (mBudgetList.size() > 0) {
                    budgetButton.setText(attachStrings(mBudgetList, SEPARATOR));
                } else {
                    budgetButton.setText(getString(R.string.not_specified));
                }
                
				// Sort Order
	            order =  Integer.valueOf(editMgr.getCommand(Constants.KEY_SEARCH_SORT_ORDER));
	            orderLocation =  Integer.valueOf(editMgr.getCommand(Constants.KEY_SEARCH_SORT_ORDER));
		        
	            // Once the location app name is restored, this shows the matching sort button and
	            // its label.
	            checkSearchLocationType();
			} else {
				mMapInputAppName = editMgr.getCommand(APPNAME_MAP_LOCATION);
				mMapInputCommand = editMgr.getCommand(DATA_MAP_LOCATION);
				
				// Without a saved action type, the map label prefers the option value for the
				// command and falls back to the app name.
				String mapName = mActionManager.getOptionValueByCommand(mMapInputCommand);
				if (!TextUtils.isEmpty(mapName)) {
					mapButton.setText(mapName);
				} else {
	                mapButton.setText(mMapInputAppName);
				}
			}
			
            Log.d(TAG, "  mMapInputAppName: " + mMapInputAppName); 
            Log.d(TAG, "  mMapInputCommand: " + mMapInputCommand); 
            Log.d(TAG, "  mKeywordInputAppName: " + mKeywordInputAppName); 
            Log.d(TAG, "  mKeywordInputCommand: " + mKeywordInputCommand); 
            Log.d(TAG, "  mLocationInputAppName: " + mLocationInputAppName); 
            Log.d(TAG, "  mLocationInputCommand: " + mLocationInputCommand);
		} else {
			Log.w(TAG, "No need to restore input command.");
		}

    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
		Log.d(TAG, "onActivityResult: " + "requestCode=" + requestCode + " resultCode=" +resultCode);
		DebugUtil.printIntentExtras(TAG, data);
		
		// A cancelled or failed result leaves every field and label unchanged.
		if (resultCode != RESULT_OK) {
			return;
		}

		// A returned genre whose code is null clears the choice back to "not specified"; a missing
		// genre extra changes nothing.
		if (requestCode == GENRE_REQUEST_CODE) {
    		Genre genre = (Genre) data.getSerializableExtra("GENRE_CODE");
    		if (genre != null) {
        		if ((genre.code != null)) {
        			mGenre = genre;
        			genreButton.setText(mGenre.name);
        		} else {
        		    // reset
        		    mGenre = null;
        			genreButton.setText(getText(R.string.not_specified));
        		}
    		}
    		
		}else if (requestCode == BUDGET_REQUEST_CODE) {
    		// The list from the budget screen replaces the current list as a whole, and the label
    		// is rebuilt from it.
    		mBudgetList = (ArrayList<Budget>) data.getSerializableExtra("BUDGET_CODE_LIST");
    		if (mBudgetList != null) {
    			budgetButton.setText(attachStrings(mBudgetList, SEPARATOR));
    		}
		} else if (requestCode == mapButton.getId()) {
			
			// get input command
			mMapInputCommand = mActionManager.getInputCommand(data);
			mMapInputAppName = mActionManager.getInputName(data);
			
			// display value
			String mapName = mActionManager.getOptionValueByCommand(mMapInputCommand);
			if (!TextUtils.isEmpty(mapName)) {
				mapButton.setText(mapName);
			} else {
                mapButton.setText(mMapInputAppName);
			}
			
			// Run after each input pick so the visible sort button always follows the current
			// location choice.
			checkSearchLocationType();
			
			// Keeps the mode from this result for the next input launch.
			mMode = mActionManager.getMode(data);
		} else if (requestCode == searchKeywordButton.getId()) {

			// get input command
			mKeywordInputCommand = mActionManager.getInputCommand(data);
			mKeywordInputAppName = mActionManager.getInputName(data);
			
			// display value
			String keywordName = mActionManager.getOptionValueByCommand(mKeywordInputCommand);
			if (!TextUtils.isEmpty(keywordName)) {
				searchKeywordButton.setText(keywordName);
			} else {
	            searchKeywordButton.setText(mKeywordInputAppName);
			}

        	checkSearchLocationType();
        	
        	mMode = mActionManager.getMode(data);
		} else if (requestCode == searchLocationButton.getId()) {
			
			// get input command
			mLocationInputCommand = mActionManager.getInputCommand(data);
			mLocationInputAppName = mActionManager.getInputName(data);
			// Unlike the map and keyword labels, the location label always shows the app name.
			searchLocationButton.setText(mLocationInputAppName);
			
			checkSearchLocationType();
        	mMode = mActionManager.getMode(data);
		}
		
        Log.d(TAG, "  mMapInputAppName: " + mMapInputAppName); 
        Log.d(TAG, "  mMapInputCommand: " + mMapInputCommand); 
        Log.d(TAG, "  mKeywordInputAppName: " + mKeywordInputAppName); 
        Log.d(TAG, "  mKeywordInputCommand: " + mKeywordInputCommand); 
        Log.d(TAG, "  mLocationInputAppName: " + mLocationInputAppName); 
        Log.d(TAG, "  mLocationInputCommand: " + mLocationInputCommand); 
    }

    @Override
    public void onSave() 
    {
        Log.i(TAG, "========================");
        Log.i(TAG, CLASS + "#onSave()");
        Log.i(TAG, "------------------------");
        
		// When the chosen type lacks input, a notice dialog opens instead: for map it asks the
		// user to choose the INPUT that gives the map centre, for search it asks for at least one
		// search condition. Nothing is saved.
		if (!isCompletedSetting()) {
			final String actionType = getActionType();
	        if (actionType.equals(ACTION_TYPE_MAP)) {
	        	AlertDialog dialog = createAlertDialog("お知らせ", "地図の中心点を指定するINPUTを選択して下さい。");
	        	dialog.show();
	        } else if (actionType.equals(ACTION_TYPE_SEARCH)) {
	        	AlertDialog dialog = createAlertDialog("お知らせ", "検索条件を少なくとも１つ指定して下さい。");
	        	dialog.show();
	        }
	        
		} else {
	        final String actionType = getActionType();

	        // actionType
	        mActionManager.setTextCommand(ACTION_TYPE, actionType);
	        Log.i(TAG, " actionType:" + actionType);
	        
	        Log.d(TAG, "  mMapInputAppName: " + mMapInputAppName); 
	        Log.d(TAG, "  mMapInputCommand: " + mMapInputCommand); 
	        Log.d(TAG, "  mKeywordInputAppName: " + mKeywordInputAppName); 
	        Log.d(TAG, "  mKeywordInputCommand: " + mKeywordInputCommand); 
	        Log.d(TAG, "  mLocationInputAppName: " + mLocationInputAppName); 
	        Log.d(TAG, "  mLocationInputCommand: " + mLocationInputCommand);

	        // Map
	        if (!TextUtils.isEmpty(mMapInputAppName)) {
		        mActionManager.setTextCommand(APPNAME_MAP_LOCATION, mMapInputAppName);
	        }
	        // For the selected type the command is stored with setInputCommand; for the other type
	        // both the data and the app name are overwritten with empty text. With search selected
	        // and a map app name X, X is written above and then blanked here.
	        if (!TextUtils.isEmpty(mMapInputCommand)) {
	        	if (ACTION_TYPE_MAP.equals(getActionType())) {
                    Log.d(TAG, "execute " + mMapInputCommand);
	        		mActionManager.setInputCommand(DATA_MAP_LOCATION, mMapInputCommand);
	        	} else {
                    Log.d(TAG, "save " + mMapInputCommand);
	        		mActionManager.setTextCommand(DATA_MAP_LOCATION, "");
	    	        mActionManager.setTextCommand(APPNAME_MAP_LOCATION, "");
	        	}
	        }

	        // Keyword
	        if (!TextUtils.isEmpty(mKeywordInputAppName)) {
		        mActionManager.setTextCommand(APPNAME_SEARCH_KEYWORD, mKeywordInputAppName);
	        }

	        if (!TextUtils.isEmpty(mKeywordInputCommand)) {
	        	if (ACTION_TYPE_SEARCH.equals(getActionType())) {
                    Log.d(TAG, "execute " + mKeywordInputCommand);
	        		mActionManager.setInputCommand(DATA_SEARCH_KEYWORD, mKeywordInputCommand);
	        	} else {
	        		mActionManager.setTextCommand(DATA_SEARCH_KEYWORD, "");
	    	        mActionManager.setTextCommand(APPNAME_SEARCH_KEYWORD, "");
	        	}
	        }
	        
	        if (!TextUtils.isEmpty(mLocationInputAppName)) {
		        mActionManager.setTextCommand(APPNAME_SEARCH_LOCATION, mLocationInputAppName);
	        }
	        if (!TextUtils.isEmpty(mLocationInputCommand)) {
	        	if (ACTION_TYPE_SEARCH.equals(getActionType())) {
                    Log.d(TAG, "execute " + mLocationInputCommand);
	        		mActionManager.setInputCommand(DATA_SEARCH_LOCATION, mLocationInputCommand);
	        	} else {
                    Log.d(TAG, "save " + mLocationInputCommand);
	        		mActionManager.setTextCommand(DATA_SEARCH_LOCATION, "");
	        		mActionManager.setTextCommand(APPNAME_SEARCH_LOCATION, "");
	        	}
	        }
	        
            // Genre & Budget
            if (mGenre != null) {
                mActionManager.setTextCommand(Constants.KEY_SEARCH_GENRE_CODE, mGenre.code);
                mActionManager.setTextCommand(Constants.KEY_SEARCH_GENRE_NAME, mGenre.name);
            }
            // Slot 0 is written only when the first budget has both a code and a name; slot 1 only
            // when a second element exists and is not null.
            if (mBudgetList.size() > 0 && mBudgetList.get(0) != null && mBudgetList.get(0).code != null && mBudgetList.get(0).name != null) {
                mActionManager.setTextCommand(Constants.KEY_SEARCH_BUDGET_CODE_0, mBudgetList.get(0).code);
                mActionManager.setTextCommand(Constants.KEY_SEARCH_BUDGET_NAME_0, mBudgetList.get(0).name);
            }
            if (mBudgetList.size() > 1 && mBudgetList.get(1) != null) {
                mActionManager.setTextCommand(Constants.KEY_SEARCH_BUDGET_CODE_1, mBudgetList.get(1).code);
                mActionManager.setTextCommand(Constants.KEY_SEARCH_BUDGET_NAME_1, mBudgetList.get(1).name);
            }

	        // Sort Order
	        if (!TextUtils.isEmpty(mLocationInputCommand)) {
	            mActionManager.setTextCommand(Constants.KEY_SEARCH_SORT_ORDER, String.valueOf(orderLocation));
	        } else {
	            mActionManager.setTextCommand(Constants.KEY_SEARCH_SORT_ORDER, String.valueOf(order));
	        }
	        
	        // Called last so every command above is in place before the manager saves them.
	        mActionManager.save(this);
	        
		} // end of if
    }
    
    
    @Override
    public void onCancel() 
    {
        Log.i(TAG, "========================");
        Log.i(TAG, "onCancel()");
        Log.i(TAG, "------------------------");
        // Leaves the saving or discarding of state to the manager.
        mActionManager.cancel(this);
    }
    
    
    private String getActionType()
    {
    	// Any state where the search radio is unchecked counts as the map type.
    	return searchRadioBtn.isChecked() ? ACTION_TYPE_SEARCH : ACTION_TYPE_MAP; 
    }
    
    
    /**
     * Finds each view and attaches its click handler; it must run after setContentView, since
     * every lookup reads the inflated layout.
     */
    private void init()
    {
    	mapRadioBtn = (RadioButton) findViewById(R.id.action_settings_select_bookmark_map);
    	mapRadioBtn.setOnClickListener(new View.OnClickListener() { 
    		@Override
    		public void onClick(View v) { 
    			changeAction(ACTION_TYPE_MAP);
    		} 
        });
    	
    	searchRadioBtn = (RadioButton) findViewById(R.id.action_settings_select_search);
        searchRadioBtn.setOnClickListener(new View.OnClickListener() { 
        	@Override
        	public void onClick(View v) { 
        		changeAction(ACTION_TYPE_SEARCH);
            } 
        });
    	
        mapSettingView = findViewById(R.id.action_settings_bookmark_map_layout);
        searchSettingView = findViewById(R.id.action_settings_search_layout);

        // Placed after both section views are found because changeAction changes their
        // backgrounds; this makes map the default type.
        changeAction(ACTION_TYPE_MAP);
        
        // 地図選択
        mapButton = (Button) findViewById(R.id.action_settings_input_bookmark_map);
        // Launches an input plugin with the button's view id as request code, which
        // onActivityResult matches to route the result; the third argument is a different fixed
        // value for each input button.
        mapButton.setOnClickListener(new View.OnClickListener() { 
            @Override
            public void onClick(View v) {
                // Map
            	mActionManager.startInputActivityWithMode(GourmetSearchActionActivity.this,
						mapButton.getId(),
						262146,
						mMode);
            } 
        }); 
               
        /*
         * Keyword select button 
         */
        searchKeywordButton = (Button) findViewById(R.id.action_settings_input_search_keyword);
        searchKeywordButton.setOnClickListener(new View.OnClickListener() { 
                  public void onClick(View v) {
					mActionManager.startInputActivityWithMode(GourmetSearchActionActivity.this,
							searchKeywordButton.getId(), 
							8192,
							mMode);
                  } 
        }); 
        
        /*
         * Location select button 
         */
        searchLocationButton = (Button) findViewById(R.id.action_settings_input_search_location);
        searchLocationButton.setOnClickListener(new View.OnClickListener() { 
                  public void onClick(View v) {
					mActionManager.startInputActivityWithMode(GourmetSearchActionActivity.this,
							searchLocationButton.getId(), 
							262154,
							mMode);
                  } 
        }); 
        
        genreButton = (Button) findViewById(R.id.action_settings_input_search_genre);
        genreButton.setOnClickListener(new View.OnClickListener() { 
                  public void onClick(View v) {
                	  // The genre screen returns a Genre under "GENRE_CODE", handled in
                	  // onActivityResult.
                	  Intent intent = new Intent(GourmetSearchActionActivity.this, GenreCodeActivity.class);
                	  GourmetSearchActionActivity.this.startActivityForResult(intent, GENRE_REQUEST_CODE);
                  } 
        }); 
        
        budgetButton = (Button) findViewById(R.id.action_settings_input_search_budget);
        budgetButton.setOnClickListener(new View.OnClickListener() { 
                  public void onClick(View v) {
                	  Intent intent = new Intent(GourmetSearchActionActivity.this, BudgetCodeActivity.class);
                	  // The current list is sent so the budget screen starts from the existing
                	  // choice; the result comes back under the same extra name.
                	  intent.putExtra("BUDGET_CODE_LIST", mBudgetList);
                	  GourmetSearchActionActivity.this.startActivityForResult(intent, BUDGET_REQUEST_CODE);
                  } 
        }); 
        
        /*
		 * Order button
		 */
        orderButton = (Button) findViewById(R.id.action_settings_input_search_sort_order);
        // Starting label matches the default ORDER_RECOMMENDED in order.
        orderButton.setText(getString(R.string.order_recommended));
        orderButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v)
            {
          	  final AlertDialog dialog = createSortOrderDialog();
          	  dialog.show();
            } 
        }); 
        
        orderButtonDistance = (Button) findViewById(R.id.action_settings_input_search_sort_order_distance);
        // When a location is chosen, checkSearchLocationType replaces this label with the name for
        // orderLocation.
        orderButtonDistance.setText(getString(R.string.order_distance));
        orderButtonDistance.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v)
            {
          	  final AlertDialog dialog = createSortOrderDialogLocation();
          	  dialog.show();
            } 
        }); 
        
        manualButton = (Button) findViewById(R.id.action_settings_manual);
        manualButton.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View v) {
                // Opens the manual screen without waiting for a result.
                Intent intent = new Intent(GourmetSearchActionActivity.this, GourmetSearchActionManual.class);
                startActivity(intent);
            } 
        });
    }
    
    /**
     * For map, only a map app name is needed; for search, any one of keyword app name, location
     * app name, or a genre or budget label other than "not specified" is enough. The genre and
     * budget checks read the button text, not the fields.
     */
    private boolean isCompletedSetting()
    {
    	boolean returnValue = false;
    	
    	final String actionType = getActionType();
        if (actionType.equals(ACTION_TYPE_MAP)) {
			if (!TextUtils.isEmpty(mMapInputAppName)) {
				returnValue = true;
			}
        } else if (actionType.equals(ACTION_TYPE_SEARCH)) {
			if (!TextUtils.isEmpty(mKeywordInputAppName)
					|| !TextUtils.isEmpty(mLocationInputAppName)
					|| !genreButton.getText().equals(getString(R.string.not_specified))
	                || !budgetButton.getText().equals(getString(R.string.not_specified))) {
				returnValue = true;
			}
        } else {
        	returnValue = true;
        }

    	return returnValue;
    }
    
    /**
     * Exactly one of the two sort buttons is visible after each call: the distance dialog's button
     * when a location app name is set, the plain sort button otherwise, each labelled from its own
     * sort field.
     */
    private void checkSearchLocationType() 
    {
		if (!TextUtils.isEmpty(mLocationInputAppName)) {
			orderButton.setVisibility(View.GONE);
			orderButtonDistance.setVisibility(View.VISIBLE);
			orderButtonDistance.setText(getSortOrderName(orderLocation, Constants.AREA_SEARCH_TYPE.SPOT_LOCATION));
			areaSearchType = Constants.AREA_SEARCH_TYPE.SPOT_LOCATION;
		} else {
	        orderButton.setVisibility(View.VISIBLE);
	        orderButtonDistance.setVisibility(View.GONE);
			orderButton.setText(getSortOrderName(order, Constants.AREA_SEARCH_TYPE.NONE));
			areaSearchType = Constants.AREA_SEARCH_TYPE.NONE;
		}
    }
    
    /**
     * Everything is unselected first, so at most one section is highlighted and checked; an
     * unknown type leaves both unselected.
     */
    private void changeAction(String actionType)
    {
    	Log.d(TAG,"change action type: " + actionType);
    	
        unselectAll();

        if (actionType.equals(ACTION_TYPE_MAP)) {
        	mapSettingView.setBackgroundResource(FRAME_CURRENT_ACTION);
        	mapRadioBtn.setChecked(true);
        	mapRadioBtn.setTextColor(Color.WHITE);
        } else if (actionType.equals(ACTION_TYPE_SEARCH)) {
        	searchSettingView.setBackgroundResource(FRAME_CURRENT_ACTION);
        	searchRadioBtn.setChecked(true);
        	searchRadioBtn.setTextColor(Color.WHITE);
        }
    }
    
    private void unselectAll()
    {
    	mapSettingView.setBackgroundResource(FRAME_NOT_CURRENT_ACTION);
    	mapRadioBtn.setChecked(false);
    	mapRadioBtn.setTextColor(Color.BLACK);
    	
    	searchSettingView.setBackgroundResource(FRAME_NOT_CURRENT_ACTION);
    	searchRadioBtn.setChecked(false);
    	searchRadioBtn.setTextColor(Color.BLACK);
    }

    /**
     * A cancelable notice dialog whose single OK button only dismisses it.
     */
    private AlertDialog createAlertDialog(String title, String msg) 
    {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	 builder.setCancelable(true);
    	 builder.setMessage(msg);
    	 builder.setTitle(title);
    	 builder.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
    		 @Override
    		 public void onClick(DialogInterface dialog, int which) {
    			 dialog.dismiss();
    		 }
         });
    	 return builder.create();
    }

    /**
     * The choice is mapped back by comparing the tapped label with each string resource; tapping
     * the second item, the genre label, sets order to ORDER_GENRE, and the label is copied onto
     * the button.
     */
    private AlertDialog createSortOrderDialog() 
    {
        items.clear();
        items.add(getString(R.string.order_kana));
        items.add(getString(R.string.order_genre));
        items.add(getString(R.string.order_area));
        items.add(getString(R.string.order_recommended));

        final String[] itemsArray = new String[items.size()];
        items.toArray(itemsArray);

           AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setCancelable(true);
           builder.setItems(itemsArray, new DialogInterface.OnClickListener() { 
               public void onClick(DialogInterface dialog, int which) {
                   if (getString(R.string.order_kana).equals(itemsArray[which])) {
                       order = GourmetSearchCondition.ORDER_KANA;
                   } else if (getString(R.string.order_genre).equals(itemsArray[which])) {
                       order = GourmetSearchCondition.ORDER_GENRE;
                   } else if (getString(R.string.order_area).equals(itemsArray[which])) {
                       order = GourmetSearchCondition.ORDER_SMALL_AREA;
                   } else if (getString(R.string.order_recommended).equals(itemsArray[which])) {
                       order = GourmetSearchCondition.ORDER_RECOMMENDED;
                   }
                   orderButton.setText(itemsArray[which]);
                   dialog.dismiss();
               }
           });
           return builder.create();
    }

    /**
     * Offers only distance and recommended, and writes orderLocation and the distance-side button
     * rather than order.
     */
    private AlertDialog createSortOrderDialogLocation() 
    {
        items.clear();
        items.add(getString(R.string.order_distance));
        items.add(getString(R.string.order_recommended));

        final String[] itemsArray = new String[items.size()];
        items.toArray(itemsArray);

           AlertDialog.Builder builder = new AlertDialog.Builder(this);
           builder.setCancelable(true);
           builder.setItems(itemsArray, new DialogInterface.OnClickListener() { 
               public void onClick(DialogInterface dialog, int which) {
                   if (getString(R.string.order_distance).equals(itemsArray[which])) {
                       orderLocation = GourmetSearchCondition.ORDER_DISTANCE;
                   } else if (getString(R.string.order_recommended).equals(itemsArray[which])) {
                       orderLocation = GourmetSearchCondition.ORDER_RECOMMENDED;
                   }
                   orderButtonDistance.setText(itemsArray[which]);
                   dialog.dismiss();
               }
           });
           return builder.create();
    }
    
    /**
     * Puts the delimiter before every item except the first, found with hasPrevious; three items
     * a, b, c give "a, b, c", and an empty list gives an empty string. Each item's text is
     * whatever its toString returns.
     */
    private String attachStrings(List<?> array, String delim) {
        StringBuilder sb = new StringBuilder("");
        
        ListIterator<?> iterator = array.listIterator();
        while (iterator.hasNext()) {
            if (iterator.hasPrevious()) {
                sb.append(delim);
            }
            String name = iterator.next().toString();
            if (name != null) {
                sb.append(name);
            } else {
                sb.append(getString(R.string.not_specified));
            }
        }
        return sb.toString();
    }
    
    /**
     * Maps a sort label back to its constant; a label that matches none of the five gives -1.
     */
    private int getSortOrder(String itemString) 
    {
    	if (getString(R.string.order_kana).equals(itemString)) {
    		return GourmetSearchCondition.ORDER_KANA;
    	} else if (getString(R.string.order_genre).equals(itemString)) {
    		return GourmetSearchCondition.ORDER_GENRE;
    	} else if (getString(R.string.order_area).equals(itemString)) {
    		return GourmetSearchCondition.ORDER_SMALL_AREA;
        } else if (getString(R.string.order_recommended).equals(itemString)) {
        	return GourmetSearchCondition.ORDER_RECOMMENDED;
        } else if (getString(R.string.order_distance).equals(itemString)) {
        	return GourmetSearchCondition.ORDER_DISTANCE;
        }
    	return -1;
    }

    /**
     * ORDER_KANA is shown as the kana label only for AREA_CODE or NONE searches and as the
     * distance label for any other search type; order values with no matching case give null.
     */
    private String getSortOrderName(int order, Constants.AREA_SEARCH_TYPE searchType) 
    {
    	String orderName = null;
    	switch(order) {
    	case GourmetSearchCondition.ORDER_KANA:
    	    if (searchType == Constants.AREA_SEARCH_TYPE.AREA_CODE 
    	            || searchType == Constants.AREA_SEARCH_TYPE.NONE) {
    	        orderName = getString(R.string.order_kana);
    	    } else {
                orderName = getString(R.string.order_distance);
    	    }
    		break;
		case GourmetSearchCondition.ORDER_GENRE:
			orderName = getString(R.string.order_genre);
			break;
		case GourmetSearchCondition.ORDER_SMALL_AREA:
			orderName = getString(R.string.order_area);
			break;
	    case GourmetSearchCondition.ORDER_RECOMMENDED:
	    	orderName = getString(R.string.order_recommended);
	    	break;
    	}
    	return orderName;
    }

}
