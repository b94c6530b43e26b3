/*
 * For an intent whose TYPE extra is LOCATION_SEARCH, builds a present-location search condition
 * from the device's current position, runs the search task, and hands the condition and result to
 * the search result screen before closing. Any other type leaves the activity open with nothing to
 * do.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.common.Constants;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchCondition;
import com.almevex.plugin.apps.BloccoGourmet.entity.GourmetSearchResult;
import com.almevex.plugin.apps.BloccoGourmet.service.GourmetSearchTask;
import com.almevex.plugin.apps.BloccoGourmet.util.GeoUtil;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

public class GatewayActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Read in onStart, so each start with this type runs a new search.
        final String type = getIntent().getStringExtra("TYPE");
        if("LOCATION_SEARCH".equals(type)){
            final GourmetSearchCondition condition = new GourmetSearchCondition();
            condition.areaSearchType = Constants.AREA_SEARCH_TYPE.PRESENT_LOCATION;
            condition.range = 5;
            Location location = GeoUtil.getPresentLocation(this);
            // Without a location no search starts and the alert reports that the provider is
            // unavailable.
            if (location == null) {
                Util.showSimpleAlert(this, null, getString(R.string.message_location_provider_not_available), true);
                return;
            }
            condition.latitude = location.getLatitude();
            condition.longitude = location.getLongitude();
            new GourmetSearchTask(this, condition, true) {
                public void onPostExecute(GourmetSearchResult result) {
                    super.onPostExecute(result);
                    // The result screen opens before finish, so this activity leaves once the
                    // search completes.
                    SearchResultActivity.show(GatewayActivity.this, condition, result);
                    GatewayActivity.this.finish();
                }
            }.execute();
        }
    }
}
