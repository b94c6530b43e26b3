/*
 * Lists the shops from a gourmet search and loads more of them as the user reaches the end of the
 * list. show puts the first result, the condition and the search position into the intent. onStart
 * copies these into fields, adds a footer entry after the shops when more results exist, and binds
 * the list through ShopAdapter. Each time the footer row is rendered, drawFooter advances
 * mCondition and runs a GourmetSearchTask whose callback inserts the new shops before the footer
 * and drops the footer once everything is loaded. maxSize marks where the shop rows end and the
 * footer begins, and mIsLoadingNext allows only one page request at a time.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchCondition;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.ShopData;
import com.almevex.plugin.apps.BloccoGourmet.service.GourmetSearchTask;
import com.almevex.plugin.apps.BloccoGourmet.util.DrawableCache;
import com.almevex.plugin.apps.BloccoGourmet.util.GeoUtil;
import com.almevex.plugin.apps.BloccoGourmet.util.LogUtil;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class SearchResultActivity extends Activity {

    private static final String TAG = "SearchResultActivity";

    // Menu id
    private static final int MENU_SEARCH = 3;

    private Double mLatitude;
    private Double mLongitude;
    private GourmetSearchCondition mCondition;
    private Constants.AREA_SEARCH_TYPE mAreaSearchType;

    private ListView resultView;
    private ShopAdapter adapter;
    /**
     * Count of real shop rows at the front of the adapter; any position at or above it is the
     * footer. onStart sets it, the ShopAdapter constructor overwrites it with the same list size,
     * and each loaded page makes it larger.
     */
    private int maxSize;
    private ProgressDialog mProgressDialog;

    /**
     * Total number of matching shops as reported by the latest search; it is refreshed from every
     * page result.
     */
    private int mResultsAvailable;
    /**
     * Number of shops shown so far, displayed by updateReturnedNumber.
     */
    private int mResultsReturned;
    private int mCountPerRequest;
    private TextView mResultsReturnedView;

    /**
     * Sentinel entry placed after the shops. It is static, so every instance of this activity
     * appends the same object.
     */
    private static final ShopData mFooter = new ShopData();

    /** True while a next page is being fetched. */
    private boolean mIsLoadingNext = false;

    /**
     * Shows a search's result: starts this activity with the extras onStart reads.
     */
    public static void show(Context context, GourmetSearchCondition condition, GourmetSearchResult result) {
        Intent intent = new Intent(context, SearchResultActivity.class);
        intent.putExtra("RESULT", result);
        intent.putExtra("CONDITION", condition);
        intent.putExtra("LATITUDE", condition.latitude);
        intent.putExtra("LONGITUDE", condition.longitude);
        intent.putExtra("AREA_SEARCH_TYPE", condition.areaSearchType);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shoplist);
    }

    @Override
    public void onStart() {
        super.onStart();

        Intent intent = getIntent();
        // The RESULT extra must be present, because it is dereferenced here with no null check.
        GourmetSearchResult result = (GourmetSearchResult)intent.getSerializableExtra("RESULT");
        mResultsAvailable = result.resultsAvailable;
        mResultsReturned = result.resultsReturned;
        maxSize = result.resultsReturned;
        mCondition = (GourmetSearchCondition)intent.getSerializableExtra("CONDITION");

        // When there are no results the alert is shown, but the empty list is still built below.
        if (mResultsAvailable < 1) {
            Util.showSimpleAlert(SearchResultActivity.this, getString(R.string.menu_search_results), getString(R.string.message_no_result), true);
        }

        // drawFooter first advances start past the shops returned, then asks ten at a time. The
        // condition may be one that paging has already moved on, so start goes back to the result's.
        mCondition.start = result.resultsStart;
        mCondition.count = result.resultsReturned;
        mLatitude = intent.getDoubleExtra("LATITUDE", 0.0);
        mLongitude = intent.getDoubleExtra("LONGITUDE", 0.0);
        mAreaSearchType = (Constants.AREA_SEARCH_TYPE)intent.getSerializableExtra("AREA_SEARCH_TYPE");

        mResultsReturnedView = (TextView)findViewById(R.id.results_returned);
        updateReturnedNumber();

        ArrayList<ShopData> list = new ArrayList<ShopData>();
        list.addAll(result.resultsShopList);

        // The footer is added only when the first page did not cover every result, for example 10
        // returned out of 25 available.
        if (maxSize < mResultsAvailable) {
            list.add(mFooter);
        }

        resultView = (ListView)findViewById(R.id.list_shop);

        // Passing the shop count instead of list.size() keeps the footer outside maxSize.
        adapter = new ShopAdapter(this, list, result.resultsShopList.size());

        resultView.setAdapter(adapter);
        resultView.setScrollingCacheEnabled(false);

        resultView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                ListView listView = (ListView)parent;
                ShopData item = (ShopData)listView.getItemAtPosition(position);

                // A tap on the footer only logs. Loading is started by drawFooter when the footer
                // is rendered, not by a click.
                if (position < maxSize) { // Not footer             
                    Intent intent = new Intent(SearchResultActivity.this, ShopDetailActivity.class);
                    intent.putExtra("SHOP", item);
                    startActivity(intent);
                } else {
                    Log.d(TAG, "Start to load next results.");
                }
            }
        });

        LogUtil.i("TEST", "FooMoo end.");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);

        menu.add(0, MENU_SEARCH, 0, getText(R.string.menu_search));

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean status = false;

        switch(item.getItemId()) {
        // Only this item is handled and returns true; any other id is reported as unhandled.
        case MENU_SEARCH:
            
            // Open search options
            Intent intent = new Intent(SearchResultActivity.this, SearchConditionActivity.class);
            startActivity(intent);

            status = true;
            break;
        }

        return status;
    }

    /**
     * Array adapter over the shops plus the optional footer. It writes the activity's maxSize and
     * decides for each position whether to draw a shop row or the footer.
     */
    private class ShopAdapter extends ArrayAdapter<ShopData> {

        private LayoutInflater mInflater;

        public ShopAdapter(Context context, List<ShopData> objects, int size) {

            super(context, 0, objects);

            maxSize = size;
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            Log.d(TAG, "size: " + maxSize);
            Log.d(TAG, "size + footer: " + objects.size());
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ShopData item = getItem(position);

            // The draw methods inflate a new layout on every call, so convertView is replaced
            // rather than reused.
            if (position < maxSize) { // Not footer             
                convertView =  drawShopData(item, mInflater, position, convertView, parent);
            } else if (maxSize <= mResultsAvailable) { // Footer
                convertView = drawFooter(item, mInflater, position, convertView, parent);
            }

            return convertView;
        }
    }

    /**
     * Each time the footer row is rendered with no page on its way, this advances mCondition and
     * starts a search for the next page, so rendering is what drives paging.
     */
    private View drawFooter(ShopData item, LayoutInflater mInflater, int position, View convertView, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.shoplist_footer, null);

        Log.d(TAG, "Footer");
        if (mIsLoadingNext) {
            // The next page is already on its way: the footer is only drawn again.
            return view;
        }

        // Example with 25 available and a first page at start 1 with count 10: start becomes 11
        // and remained is 25 - 10 = 15, so count stays 10. On the next footer render start becomes
        // 21, remained is 5 and count shrinks to 5.
        mCondition.start += mCondition.count;
        mCondition.count = 10;

        int remained = mResultsAvailable - (mCondition.start - 1);
        if (remained < mCondition.count) {
            mCondition.count = remained;
        }

        Log.d(TAG, "Results Available: " + mResultsAvailable);
        Log.d(TAG, "Next start: " + mCondition.start);
        Log.d(TAG, "Next count: " + mCondition.count);

        // The task receives mCondition itself, which is the same object the next footer render
        // will advance.
        GourmetSearchTask task = new GourmetSearchTask(SearchResultActivity.this, mCondition, true) {

            // This empty override replaces the task's own pre-execute step for page loads.
            @Override
            public void onPreExecute() {
            }

            @Override
            public void onPostExecute(GourmetSearchResult result) {
                mIsLoadingNext = false;

                int size = result.resultsShopList.size();

                // New shops are inserted from index maxSize onward, just before the footer, so the
                // footer stays last.
                for (int i = 0, j = maxSize; i < size; i++, j++) {
            		adapter.insert(result.resultsShopList.get(i), j);
                    Log.d(TAG, "New result list inserted to index " + j);
                }

                mResultsAvailable = result.resultsAvailable;
                mResultsReturned += size;
                updateReturnedNumber();

                maxSize += size;
                // Once the loaded rows reach the total, the footer entry is removed, so getView no
                // longer draws it and paging stops.
                if (maxSize >= mResultsAvailable) {
                    adapter.remove(mFooter);
                }
            }
        };

        // The flag is set before execute, so a footer render that happens before the result
        // arrives returns early instead of requesting the same page again.
        mIsLoadingNext = true;
        task.execute();

        return view;
    }

    /**
     * Builds a shop row from a newly inflated layout and starts one ImageRequestTask for its icon,
     * so every re-render of a row looks up or fetches the icon again.
     */
    private View drawShopData(ShopData item, LayoutInflater mInflater, int position, View convertView, ViewGroup parent) {
        View view = mInflater.inflate(R.layout.shoplist_row, null);

        if (item != null) {
            TextView nameView = (TextView)view.findViewById(R.id.shop_name);
            TextView genreNameView = (TextView)view.findViewById(R.id.genre_name);
            TextView distanceValueView = (TextView)view.findViewById(R.id.distance_value);
            TextView budgetCapacityView = (TextView)view.findViewById(R.id.shop_budget_capacity);

            nameView.setText(item.name);
            genreNameView.setText(item.genreName);
            budgetCapacityView.setText("" + item.capacity + getText(R.string.seats) + " : " + item.budgetAverage);
            ImageView icon = (ImageView)view.findViewById(R.id.shop_icon);

            ImageRequestTask irTask = new ImageRequestTask(icon);
            irTask.execute(item.photoMobileSmall);

            // Distance is shown only for present-location searches and is measured from the
            // coordinates passed in the intent.
            if (mAreaSearchType == Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION) {
                LinearLayout distanceView = (LinearLayout)view.findViewById(R.id.distance_view); 
                distanceView.setVisibility(View.VISIBLE);

                distanceValueView.setText(GeoUtil.getDistanceString(mLatitude, mLongitude, item.latitude, item.longitude, GeoUtil.METER));
            }
        }

        Log.d(TAG, "position: " + String.valueOf(position));

        return view;
    }

    /**
     * Shows the header line in Japanese, giving the total available and the number loaded so far.
     */
    private void updateReturnedNumber() {
        mResultsReturnedView.setText("全"+mResultsAvailable+"件中 "+mResultsReturned+"件");
    }

    /**
     * Loads one row icon off the UI thread. It first looks the URL up in DrawableCache and fetches
     * it through getImage when there is no cached entry.
     */
    private class ImageRequestTask extends AsyncTask<String, Void, Drawable> {

        private ImageView mView;

        public ImageRequestTask(ImageView v) {
            mView = v;
        }

        @Override
        protected Drawable doInBackground(String... uri) {

            String url = uri[0];
            Drawable d = DrawableCache.getDrawable(url);

            // If not cached, make request to Pull images.
            if (d == null) {     
                d = getImage(mView.getContext(), url);
            }

            return d;
        }

        @Override
        protected void onPostExecute(Drawable drawable) {
            // A null drawable from a failed fetch leaves the icon empty.
            mView.setImageDrawable(drawable);
        }
    }

    /**
     * Turns the stream returned by fetch into a Drawable. Malformed URLs and I/O errors are
     * printed and produce null.
     */
    private Drawable getImage(Context context, String url) {
        Drawable d = null;

        try {
            InputStream is = (InputStream)this.fetch(url);
            d = Drawable.createFromStream(is, "src");
            is.close();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }   

        return d;
    }

    /**
     * getImage casts the result to InputStream, so this relies on URL.getContent returning a
     * stream for the image URL.
     */
    private Object fetch(String address) throws MalformedURLException, IOException {

        URL url = new URL(address);
        return url.getContent();
    }
}
