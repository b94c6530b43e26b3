/*
 * Collects the parts of a restaurant search, namely area mode, area code or spot, genre, budgets
 * and a free word, and then runs the search. onCreate builds the views and a reusable progress
 * dialog. onStart reads the lookup data from the launching intent and wires the click handlers.
 * The area, genre and budget choices open child activities, and onActivityResult stores what they
 * return in the m-prefixed fields. startSearch copies those fields into one shared
 * GourmetSearchCondition. For a current-location search it waits for one location fix before
 * runSearchTask. Otherwise it runs the task at once, and the task's result opens
 * SearchResultActivity.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants.AREA_SEARCH_TYPE;
import com.almevex.plugin.apps.BloccoGourmet.entity.Area;
import com.almevex.plugin.apps.BloccoGourmet.entity.AreaCodeTree;
import com.almevex.plugin.apps.BloccoGourmet.entity.Budget;
import com.almevex.plugin.apps.BloccoGourmet.entity.BudgetRequestResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.Genre;
import com.almevex.plugin.apps.BloccoGourmet.entity.GenreRequestResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchCondition;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchResult;
import com.almevex.plugin.apps.BloccoGourmet.service.GourmetSearchTask;
import com.almevex.plugin.apps.BloccoGourmet.util.GeoUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

public class SearchConditionActivity extends Activity {
    /** Tag for debug */
    private static final String TAG = "SearchConditionActivity";
    /** Flag for debug */
    private static final boolean DEBUG = true;

    /** select area request */
    private static final int	AREA_REQUEST	= 1;
    /** select genre request */
    private static final int	GENRE_REQUEST	= 2;
    /** select budget request */
    private static final int	BUDGET_REQUEST	= 3;
    /** select spot request */
    private static final int	SPOT_REQUEST	= 4;

    /**
     * Item id for the bookmark entry added in onCreateOptionsMenu and matched in
     * onOptionsItemSelected.
     */
    private static final int MENU_BOOKMARK_LIST = 0;

    /**
     * Joins the budget names so each one appears on its own line in mBudgetView.
     */
    private static final String SEPARATOR = "\n";

    /**
     * Created once in onCreate and reused by every search. startSearch overwrites most fields each
     * time, but areaSearchType comes only from the area dialog, and the coordinates and freeword
     * keep earlier values unless they are set again.
     */
    private GourmetSearchCondition condition;

    private LinearLayout mAreaButton;
    private LinearLayout mGenreButton;
    private LinearLayout mBudgetButton;

    private TextView mAreaView;
    private TextView mGenreView;
    private TextView mBudgetView;

    private EditText freewordEdit;
    /**
     * Set to true by the editor-action listener; nothing in this class sets it back to false.
     */
    private boolean isEnteredFreeword;

    private LocationManager	mLocationManager;
    /**
     * Assigned inside the requestLocationUpdates call in startSearch, so removeLocationUpdates can
     * unregister it on cancel or destroy.
     */
    private LocationListener	mLocationListener;
    private String			mLocationProviderName;

    private ProgressDialog	mProgressDialog;

    private AreaCodeTree mAreaCodeTree;
    /**
     * Null means no area code is chosen; otherwise it holds the last area returned with a non-null
     * code.
     */
    private Area				mArea;
    private Address			mSpot;
    private GenreRequestResult	mGenreRequestResult;
    private Genre				mGenre;
    private BudgetRequestResult	mBudgetRequestResult;
    /**
     * Sent back to BudgetCodeActivity as the current selection; it is null until a budget result
     * arrives.
     */
    private ArrayList<Budget>	mBudgetList;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.condition);

        condition = new GourmetSearchCondition();

        mAreaButton = (LinearLayout) findViewById(R.id.area);
        mAreaView = (TextView) findViewById(R.id.area_value);
        mAreaView.setText(getText(R.string.not_specified));
        mGenreButton = (LinearLayout) findViewById(R.id.genre);
        mGenreView = (TextView) findViewById(R.id.genre_value);
        mGenreView.setText(getText(R.string.not_specified));
        mBudgetButton = (LinearLayout) findViewById(R.id.budget);
        mBudgetView = (TextView) findViewById(R.id.budget_value);
        mBudgetView.setText(getText(R.string.not_specified));
        freewordEdit = (EditText) findViewById(R.id.freeword);
        // The grey prompt acts as a placeholder. startSearch compares the field's text with this
        // same string to tell the prompt apart from a real keyword.
        freewordEdit.setTextColor(Color.LTGRAY);
        freewordEdit.setText(getText(R.string.prompt_input_keyword));
        freewordEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click clears the field, including any text the user already typed.
                freewordEdit.setTextColor(Color.BLACK);
                freewordEdit.setText("");
            }
        });
        freewordEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // if the method is called, it means that the user selects a keyword. 
                isEnteredFreeword = true; 
                // Returning true marks the editor action as consumed.
                return true;
            }
        });

        // Created once and reused by every current-location search. Cancelling it cancels the
        // search waiting for a fix.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // runSearchTask is called only from onLocationChanged, so cancelling here also
                // stops that search from ever running.
                removeLocationUpdates();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregisters any pending listener first, so a late fix cannot start a search for a
        // destroyed activity.
        removeLocationUpdates();
        super.onDestroy();
    }

    /**
     * Stops waiting for the fix a current-location search asked for, if it is still awaited.
     */
    private void removeLocationUpdates() {
        // mLocationManager is set in startSearch before the listener is assigned, so a non-null
        // listener means the manager is set too.
        if(mLocationListener != null) {
            mLocationManager.removeUpdates(mLocationListener);
            mLocationListener = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // This array and the next are parallel. The dialog's index which picks both a label and a
        // type, so their orders must match; for example, which = 2 gives the search_area label and
        // AREA_CODE.
        final CharSequence[] AREA_SEARCH_TYPE_STRING_ARRAY = {
            getText(R.string.search_around_here),
            getText(R.string.search_around_spot),
            getText(R.string.search_area),
            getText(R.string.not_specified)
        };

        final AREA_SEARCH_TYPE[] AREA_SEARCH_TYPE_ARRAY = {
            AREA_SEARCH_TYPE.PRESENT_LOCATION,
            AREA_SEARCH_TYPE.SPOT_LOCATION,
            AREA_SEARCH_TYPE.AREA_CODE,
            AREA_SEARCH_TYPE.NONE
        };

        // Data for the selection screens
        Intent intent = getIntent();
        // Read in onStart, so these are fetched again each time the activity returns to the
        // foreground. They are passed unchanged to the child activities.
        mAreaCodeTree = (AreaCodeTree)intent.getSerializableExtra("AREA_CODE_TREE");
        mGenreRequestResult = (GenreRequestResult)intent.getSerializableExtra("GENRE_REQUEST_RESULT");
        mBudgetRequestResult = (BudgetRequestResult)intent.getSerializableExtra("BUDGET_REQUEST_RESULT");

        mAreaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked Place");
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(SearchConditionActivity.this);
                alertDialogBuilder.setTitle(getText(R.string.place));

                alertDialogBuilder.setItems(AREA_SEARCH_TYPE_STRING_ARRAY, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stored before the child activity answers, so the type stays chosen even
                        // when that activity returns without RESULT_OK.
                        condition.areaSearchType = AREA_SEARCH_TYPE_ARRAY[which];

                        if(condition.areaSearchType == AREA_SEARCH_TYPE.AREA_CODE) {
                            Intent intent = new Intent(SearchConditionActivity.this, AreaCodeActivity.class);
                            intent.putExtra("AREA_CODE_TREE", mAreaCodeTree);
                            startActivityForResult(intent, AREA_REQUEST);
                        } else if(condition.areaSearchType == AREA_SEARCH_TYPE.SPOT_LOCATION) {
                            Log.d(TAG, "Clicked Spot");
                            Intent intent = new Intent(SearchConditionActivity.this, GeoCoderActivity.class);
                            startActivityForResult(intent, SPOT_REQUEST);
                        } else
                            mAreaView.setText(AREA_SEARCH_TYPE_STRING_ARRAY[which]);
                    }
                });
                alertDialogBuilder.setCancelable(true);

                alertDialogBuilder.create().show();
            }
        });

        mGenreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchConditionActivity.this, GenreCodeActivity.class);
                intent.putExtra("GENRE_REQUEST_RESULT", mGenreRequestResult);
                startActivityForResult(intent, GENRE_REQUEST);
            }
        });

        mBudgetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(SearchConditionActivity.this, BudgetCodeActivity.class);
                // The current list is sent so the picker can start from the previous choice; it is
                // null the first time.
                intent.putExtra("BUDGET_CODE_LIST", mBudgetList);
                startActivityForResult(intent, BUDGET_REQUEST);
            }
        });

        LinearLayout runButton = (LinearLayout) findViewById(R.id.run);
        runButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Clicked Run Button.");
                startSearch();
            }
        });
        
        
        ImageView hotpepper = (ImageView)findViewById(R.id.hotpepper_view);
        hotpepper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpToHotpepper();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
    	
    	menu.add(Menu.NONE, MENU_BOOKMARK_LIST, Menu.NONE, getText(R.string.menu_open_bookmarks));
    	return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
    	boolean rtn = false;
    	
    	// Only the bookmark item is handled. Any other id returns false, which leaves the item to
    	// default handling.
    	switch(item.getItemId()) {
    	case MENU_BOOKMARK_LIST:
    		Intent intent = new Intent(SearchConditionActivity.this, BookmarkListActivity.class);
    		startActivity(intent);
    		rtn = true;
    		break;
    	}
    	return rtn;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Get selected code from the dialogs

        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == AREA_REQUEST) {
                Area area = (Area)data.getSerializableExtra("AREA_CODE");
                if (DEBUG) Log.i(TAG, "AreaCode: " + area.code);
                // A returned area with a null code stands for not specified and clears the earlier
                // choice.
                if(area.code != null) {
                    mArea = area;
                    mAreaView.setText(area.name);
                } else {
                    mArea = null;
                    mAreaView.setText(getText(R.string.not_specified));
                }

            } else if(requestCode == SPOT_REQUEST) {
                // A null spot leaves the label unchanged, but mSpot becomes null, so startSearch
                // then sets no spot coordinates.
                mSpot = (Address)data.getParcelableExtra("SPOT");
                if(mSpot != null) {
                	// The label is the address's feature name followed by a fixed suffix.
                	mAreaView.setText(mSpot.getFeatureName() + " 周辺");
                }
            } else if(requestCode == GENRE_REQUEST) {
                Genre genre = (Genre)data.getSerializableExtra("GENRE_CODE");
                if (DEBUG) Log.i(TAG, "GenreCode: " + genre.code);
                // Same rule as the area result: a null code clears the genre and restores the
                // not-specified label.
                if(genre.code != null) {
                    mGenre = genre;
                    mGenreView.setText(genre.name);
                } else {
                    mGenre = null;
                    mGenreView.setText(getText(R.string.not_specified));
                }

            } else if(requestCode == BUDGET_REQUEST) {
                // A null list leaves the label unchanged, while mBudgetList becomes null, so the
                // search sends no budgets.
                mBudgetList = (ArrayList<Budget>)data.getSerializableExtra("BUDGET_CODE_LIST");
                if(mBudgetList != null) {
                    mBudgetView.setText(attachStrings(mBudgetList, SEPARATOR));
                }
            }
        }
    }

    /**
     * Builds one string from each element's toString. The separator goes before every element
     * except the first, and a null string is replaced by the not-specified text. For example, [A,
     * B, C] with "\n" gives "A\nB\nC", and an empty list gives "".
     */
    private String attachStrings(List<?> list, String separator) {
        StringBuilder	buf = new StringBuilder("");
        ListIterator<?> iterator = list.listIterator();

        while(iterator.hasNext()) {
            // hasPrevious is false only before the first next() call, so the first element gets no
            // leading separator.
            if(iterator.hasPrevious())
                buf.append(separator);

            String str = iterator.next().toString();
            if(str != null)
                buf.append(str);
            else
                buf.append(getString(R.string.not_specified));
        }

        return buf.toString();
    }

    private void startSearch() {
        // The field holds the prompt until it is first clicked; any other text is the keyword.
        if(isEnteredFreeword || !getString(R.string.prompt_input_keyword).equals(freewordEdit.getText().toString())) {
            condition.freeword = freewordEdit.getText().toString();
        }

        // All three values are fixed and overwritten on every search.
        condition.searchType = GourmetSearchCondition.REFINE_SEARCH;
        condition.range = 5;
        condition.count = 20;

        // A null choice clears the area left in condition by an earlier search.
        if(mArea != null) {
            condition.area = mArea;
        } else {
            condition.area = null;
        }

        if(mGenre != null) {
            condition.setGenre(mGenre);
        } else {
            condition.setGenre(null);
        }

        if(mBudgetList != null) {
            condition.budgetCodeList = mBudgetList;
        } else {
            condition.budgetCodeList = null;
        }

        // Spot coordinates are set only when a spot was returned. If not, latitude and longitude
        // keep whatever values condition already held.
        if(condition.areaSearchType == AREA_SEARCH_TYPE.SPOT_LOCATION && mSpot != null) {
            condition.latitude = mSpot.getLatitude();
            condition.longitude = mSpot.getLongitude();
        }

        // Tries the network provider first and falls back to GPS. If neither is enabled, it shows
        // an alert and returns without searching.
        if(condition.areaSearchType == AREA_SEARCH_TYPE.PRESENT_LOCATION) {
            mLocationManager = GeoUtil.getLocationManager(this);
                mLocationProviderName = LocationManager.NETWORK_PROVIDER;
                if(mLocationManager.isProviderEnabled(mLocationProviderName)) {
                    Log.i(TAG, mLocationProviderName + " provider is available.");
                } else {
                    // Fall back to GPS_PROVIDER
                    Log.w(TAG, mLocationProviderName + " provider is NOT AVAILABLE.");
                    mLocationProviderName = LocationManager.GPS_PROVIDER;
                    if(mLocationManager.isProviderEnabled(mLocationProviderName)) {
                        Log.i(TAG, mLocationProviderName + " provider is available.");
                    } else {
                        Log.w(TAG, mLocationProviderName + " provider is NOT AVAILABLE.");
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getText(R.string.message_location_provider_not_available));
                        builder.setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }});
                        AlertDialog dialog = builder.create();
                        dialog.show();
                        // Returns before the progress dialog is shown and before any listener is
                        // registered.
                        return;
                    }
                }

            mProgressDialog.setMessage(getText(R.string.message_obtaining_current_location));
            mProgressDialog.show();
            // With minTime and minDistance both 0, updates come as soon as they are available. The
            // listener removes itself after the first fix, so each tap gives at most one search.
            mLocationManager.requestLocationUpdates(mLocationProviderName,
				    						        0,        // minTime, N/A here
								    	            0,        // minDistance, N/A here
									                mLocationListener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // The coordinates must be in condition before runSearchTask, because the task
                    // is given this same condition object.
                    mProgressDialog.dismiss();
                    Log.d(TAG, "Location changed");
                    condition.latitude = location.getLatitude();
                    condition.longitude = location.getLongitude();
                    mLocationManager.removeUpdates(this); // no more updates
                    runSearchTask();
                }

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
            });
        } else {
            // Every area type other than PRESENT_LOCATION searches at once, using whatever
            // coordinates condition now holds.
            runSearchTask();
        }
    }

    /**
     * Searches with the condition and shows the result in SearchResultActivity.
     */
    private void runSearchTask() {
        // Calls super.onPostExecute first, then opens the result screen with the same condition
        // object the task searched with.
        new GourmetSearchTask(SearchConditionActivity.this, condition, true) {
            @Override
            public void onPostExecute(GourmetSearchResult result) {
                super.onPostExecute(result);
                SearchResultActivity.show(SearchConditionActivity.this, condition, result);
            }
        }.execute();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only logs after the framework's handling; no views or choices are rebuilt here.
        super.onConfigurationChanged(newConfig);
        Log.v(TAG, "#onConfigurationChanged()");
    }
    
    private void jumpToHotpepper() {
        // ACTION_VIEW opens the page in whatever app handles the URI. startActivity throws
        // ActivityNotFoundException if no app can.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://webservice.recruit.co.jp/"));
        startActivity(intent);
    }
}
