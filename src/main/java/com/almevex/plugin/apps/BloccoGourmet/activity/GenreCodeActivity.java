/*
 * Shows the genre master as a single-choice list with a not-specified row first, and returns the
 * tapped genre to the caller as an extra. onStart reads the master from local storage, fetching it
 * first through the request task when no file exists, and load parses it into mGenreList before
 * displayList builds the adapter. Tapping any row ends the activity with RESULT_OK.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.entity.ApiResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.Genre;
import com.almevex.plugin.apps.BloccoGourmet.service.GenreCodeRequestTask;
import com.almevex.plugin.apps.BloccoGourmet.util.GenreCodeXmlParser;
import com.almevex.plugin.apps.BloccoGourmet.util.MasterDataStorage;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;

/**
 * This activity diplays Genre code ListView. You can select one item as the
 * code you want.
 */
public class GenreCodeActivity extends Activity {
    static final private String TAG = "GenreCodeActivity";

    /**
     * Placeholder shown as the first row; getView draws it with the not-specified text when its
     * name is null.
     */
    private static final Genre mNotSpecifiedGenre = new Genre();

    private ListView mGenreListView;
    private List<Genre> mGenreList;

    private MasterDataStorage storage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.genrelist);
        setTitle(this.getText(R.string.title) + ": ジャンル");
        mGenreListView = (ListView) findViewById(R.id.list_genre);
        storage = new MasterDataStorage(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Each start runs load again and sets a new adapter.
        if (storage.exists(MasterDataStorage.GENRE_FILE)) {
            load();
        } else {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("通信中...");
            progress.show();
            // The fetch runs only when no stored file exists; load is called from onPostExecute on
            // the UI thread once the task finishes, whatever its result.
            new GenreCodeRequestTask(null, this) {
                @Override
                public void onPostExecute(ApiResult result) {
                    super.onPostExecute(result);
                    progress.dismiss();
                    load();
                }
            }.execute(false);
        }
    }

    /**
     * Load the successful request of the Genre code actually.
     */
    private void load() {
        try {
            InputStream is = storage.load(MasterDataStorage.GENRE_FILE);
            Document document = Util.getDom(is);
            // Closed after DOM parsing, before the list is built.
            is.close();
            GenreCodeXmlParser parser = new GenreCodeXmlParser();
            mGenreList = parser.parse(document.getDocumentElement()).resultsGenreList;
            // A null list leaves the screen empty with nothing to pick.
            if (mGenreList != null) {
                displayList();
            }
        } catch (IOException e) {
            // A read failure leaves the list empty; the notice closes the picker, and the next
            // one fetches the master again if it is missing.
            Util.showSimpleAlert(this, "接続エラー", getString(R.string.error_failed_to_connect), true);
            return;
        }
    }

    private void displayList() {
        List<Genre> genreList = new ArrayList<Genre>();
        // The placeholder takes position 0 and the master follows, so master entry i sits at
        // position i + 1.
        genreList.add(mNotSpecifiedGenre);
        genreList.addAll(mGenreList);
        GenreAdapter adapter = new GenreAdapter(this, genreList);

        mGenreListView.setAdapter(adapter);
        mGenreListView.setScrollingCacheEnabled(false);
        mGenreListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ListView listView = (ListView) parent;
                // The item comes from the adapter, so a tap on position 0 returns the placeholder
                // itself.
                Genre item = (Genre) listView.getItemAtPosition(position);
                Intent data = new Intent();
                data.putExtra("GENRE_CODE", item);
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        });
    }

    private class GenreAdapter extends ArrayAdapter<Genre> {
        private LayoutInflater mInflater;

        public GenreAdapter(Context context, List<Genre> objects) {
            super(context, 0, objects);
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so the name is set on every call by one of the two
            // branches below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.genrelist_row, null);
            }
            Genre item = getItem(position);
            if (item != null) {
                TextView genreName = (TextView) convertView.findViewById(R.id.genre_name);
                // A null name shows the not-specified string instead of leaving a recycled row's
                // previous text.
                if (item.name != null) {
                    genreName.setText(item.name);
                } else {
                    genreName.setText(GenreCodeActivity.this.getText(R.string.not_specified));
                }
            }
            return convertView;
        }
    }
}
