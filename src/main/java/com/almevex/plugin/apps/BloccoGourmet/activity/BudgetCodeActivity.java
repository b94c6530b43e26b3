/*
 * Shows the budget master as a checkable list and returns the checked entries to the caller as a
 * list extra. onCreate reads the caller's earlier selection and counts it, onStart loads the
 * master from local storage (fetching it first if absent), and load builds the adapter, whose
 * initial checks come from isChecked. Check state lives in the adapter's position-keyed map while
 * mCount tracks how many are on, and both the row click and the checkbox click apply the same
 * LIMIT_BUDGET rule to them. The submit button collects the checked positions, falling back to one
 * not-specified entry.
 */
package com.almevex.plugin.apps.BloccoGourmet.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.almevex.plugin.apps.BloccoGourmet.R;
import com.almevex.plugin.apps.BloccoGourmet.entity.ApiResult;
import com.almevex.plugin.apps.BloccoGourmet.entity.Budget;
import com.almevex.plugin.apps.BloccoGourmet.service.BudgetCodeRequestTask;
import com.almevex.plugin.apps.BloccoGourmet.util.BudgetCodeXmlParser;
import com.almevex.plugin.apps.BloccoGourmet.util.MasterDataStorage;
import com.almevex.plugin.apps.BloccoGourmet.util.Util;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;

/**
 * This activity diplays Budget code list (ListView). You can check several item
 * as the code you want.
 */
public class BudgetCodeActivity extends Activity {
    static final private String TAG = "BudgetCodeActivity";
    /**
     * Upper bound on checked rows, enforced by both click handlers against mCount.
     */
    static final private int LIMIT_BUDGET = 2;
    /**
     * Shared placeholder sent back when nothing is checked, so the result list is never empty.
     */
    static final private Budget mNotSpecifiedBudget = new Budget();

    private ListView mBudgetListView;
    private ListView mBudgetListHeaderView;
    private Button mSubmitButton;
    private BudgetAdapter mAdapter;
    private Context mContext;
    private List<Budget> mBudgetList;
    /**
     * Selection handed in by the caller; isChecked compares master entries to it when the adapter
     * is built, and it is null when the caller sent no list.
     */
    private List<Budget> mCheckedList;
    /**
     * Number of rows currently checked; it starts from the incoming list and is changed only by
     * the two click handlers, so it must stay in step with the adapter's map.
     */
    private int mCount;
    private MasterDataStorage storage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.budgetlist);
        setTitle(this.getText(R.string.title) + ": 予算");
        mContext = this.getApplicationContext();
        // With no extra under this key the list is null and mCount stays 0.
        mCheckedList = (ArrayList<Budget>) this.getIntent().getSerializableExtra("BUDGET_CODE_LIST");
        if (mCheckedList != null) {
            // Only entries with a non-null code count; e.g. codes A, null and B start mCount at 2,
            // already at LIMIT_BUDGET.
            mCount = getCheckedCount(mCheckedList);
        }
        mBudgetListView = (ListView) findViewById(R.id.list_budget);
        mBudgetListView.setScrollingCacheEnabled(false);

        mSubmitButton = (Button) findViewById(R.id.submit_condition);
        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The adapter exists only after a successful load, so until then the button does
                // nothing and the screen stays open.
                if (mAdapter != null) {
                    ArrayList<Budget> selectedList = new ArrayList<Budget>();
                    // Adapter positions index mBudgetList directly, since the adapter wraps that
                    // same list in the same order.
                    for (int i = 0; i < mAdapter.getCount(); i++) {
                        if (mAdapter.getCheckStatus(i)) {
                            Budget item = mBudgetList.get(i);
                            selectedList.add(item);
                        }
                    }
                    // An empty selection is replaced by the placeholder, so the caller always
                    // receives at least one entry.
                    if (selectedList.size() < 1) {
                        selectedList.add(mNotSpecifiedBudget);
                    }
                    dump(selectedList);
                    Intent data = new Intent();
                    data.putExtra("BUDGET_CODE_LIST", selectedList);
                    setResult(Activity.RESULT_OK, data);
                    finish();
                }
            }
        });

        mBudgetListHeaderView = (ListView) findViewById(R.id.list_budget_header);

        storage = new MasterDataStorage(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mAdapter != null) {
            // The list is built once, so a restart keeps the checks made so far and mCount with them.
            return;
        }
        // A stored master file is read at once; otherwise the request task fetches it and load
        // runs from onPostExecute, on the UI thread, after the task finishes.
        if (storage.exists(MasterDataStorage.BUDGET_FILE)) {
            load();
        } else {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage("通信中...");
            progress.show();
            new BudgetCodeRequestTask(null, this) {
                @Override
                public void onPostExecute(ApiResult result) {
                    super.onPostExecute(result);
                    progress.dismiss();
                    // load runs whatever the result holds, so what it shows depends on what the
                    // task left in storage.
                    load();
                }
            }.execute(false);
        }
    }

    /**
     * Load the successful request of the Budget code actually.
     */
    private void load() {
        try {
            InputStream is = storage.load(MasterDataStorage.BUDGET_FILE);
            // The stream is needed only for DOM parsing, so it is closed before the list is built.
            Document document = Util.getDom(is);
            is.close();
            BudgetCodeXmlParser parser = new BudgetCodeXmlParser();
            mBudgetList = parser.parse(document.getDocumentElement()).resultsBudgetList;
            // A null list from the parser leaves the screen with no adapter, which also keeps the
            // submit button inert.
            if (mBudgetList != null) {
                displayList();
            }
        } catch (IOException e) {
            // A read failure leaves the list empty; the notice closes the picker, and the next
            // one fetches the master again if it is missing.
            Util.showSimpleAlert(this, "接続エラー", getString(R.string.error_failed_to_connect), true);
            return;
        }
    }

    /**
     * Display the Budget: ListView.
     */
    private void displayList() {
        // The adapter wraps mBudgetList itself, so its positions match the indexes read back on
        // submit.
        mAdapter = new BudgetAdapter(this, R.layout.budgetlist_row, (ArrayList<Budget>) mBudgetList);
        mBudgetListView.setAdapter(mAdapter);
        mBudgetListView.setClickable(true);
        mBudgetListView.setOnItemClickListener(new ListView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "Budget item clicked at position=" + position);
                // The checkbox is found in the clicked row so that the widget and the adapter map
                // are flipped together.
                CheckBox checkBox = (CheckBox) view.findViewById(R.id.selected_flag);
                if (checkBox != null) {
                    boolean isChecked = checkBox.isChecked();
                    // Below the limit any toggle is allowed and mCount moves with it; at the limit
                    // only unchecking is. With LIMIT_BUDGET 2 and two rows checked, clicking a
                    // third row shows the toast and changes nothing, while clicking a checked row
                    // unchecks it and drops mCount to 1.
                    if (mCount < LIMIT_BUDGET) {
                        checkBox.setChecked(!isChecked);
                        mAdapter.setCheckStatus(position, !isChecked);
                        if (!isChecked) {
                            mCount++;
                        } else {
                            mCount--;
                        }
                    } else {
                        if (!isChecked) {
                            Toast.makeText(mContext, "どれか1つ選択を外して下さい", Toast.LENGTH_LONG).show();
                        } else {
                            checkBox.setChecked(!isChecked);
                            mAdapter.setCheckStatus(position, !isChecked);
                            mCount--;
                        }
                    }
                } else {
                    Log.d(TAG, "Budget CheckBox is NOT obtained.");
                }
            }
        });
    }

    private void dump(SparseBooleanArray array) {
        if (array != null) {
            Log.d(TAG, "Size of array: " + array.size());
            for (int i = 0; i < array.size(); i++) {
                Log.d(TAG, i + " : key=" + array.keyAt(i) + " value=" + array.valueAt(i));
            }
        }
    }

    private void dump(List<?> list) {
        for (int i = 0; i < list.size(); i++) {
            Log.d(TAG, i + ": value=" + list.get(i).toString());
        }
    }

    /**
     * Counts the true values, returning -1 rather than 0 for a null array so that absence and no
     * checks stay distinct.
     */
    private int countCheckedItem(SparseBooleanArray array) {
        int count = 0;
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                if (array.valueAt(i)) {
                    count++;
                }
            }
            return count;
        } else {
            return -1;
        }
    }

    /**
     * Matches by code against the caller's earlier selection. When both codes are null it reports
     * a match, so a selected entry without a code checks every master entry without one; a
     * selected entry with a null code is skipped for candidates that have a code.
     */
    private boolean isChecked(Budget budget) {
        if (mCheckedList != null) {
            for (Budget item : mCheckedList) {
                if (item.code == null && budget.code == null) {
                    return true;
                } else if (item.code == null || budget == null) {
                    continue;
                } else {
                    if (item.code.equals(budget.code)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Counts entries with a non-null code; entries without one never add to the total.
     */
    private int getCheckedCount(List<Budget> list) {
        int count = 0;
        for (Budget item : list) {
            if (item.code != null) {
                count++;
            }
        }
        return count;
    }

    /**
     * Adapter keeping each row's checked flag and name in maps keyed by position, filled once in
     * the constructor; rows are drawn from these maps, so a checkbox shows the stored state rather
     * than the widget's own.
     */
    private class BudgetAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private int mResourceId;
        /**
         * Position to checked flag; every position from 0 to size-1 gets an entry, so the unboxing
         * reads below always find a value.
         */
        private HashMap<Integer, Boolean> mCheckBoxes;
        private HashMap<Integer, String> mNames;
        private ArrayList<Budget> mList;
        private ViewHolder holder;

        public BudgetAdapter(Context context, int resourceId, ArrayList<Budget> objectList) {
            super();
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mCheckBoxes = new HashMap<Integer, Boolean>();
            mNames = new HashMap<Integer, String>();

            mList = objectList;
            for (Budget budget : mList) {
                // Initial checks come from the caller's selection via isChecked.
                addItem(budget, isChecked(budget));
            }
            mResourceId = resourceId;
        }

        private void addItem(Budget item, boolean isChecked) {
            // The key is the map's current size, so keys run 0, 1, 2 in list order; the third
            // budget added gets key 2.
            mCheckBoxes.put(mCheckBoxes.size(), isChecked);
            mNames.put(mNames.size(), item.name);
        }

        public int getCount() {
            return mList.size();
        }

        public Object getItem(int position) {
            return mList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            // A new row is inflated and wired on each call; convertView is not reused.
            View view = mInflater.inflate(mResourceId, null);
            holder = new ViewHolder();
            holder.name = (TextView) view.findViewById(R.id.budget_name);
            holder.checkBox = (CheckBox) view.findViewById(R.id.selected_flag);
            // Applies the same limit rule as the row click, but to the map only; the box is then
            // set from the map, so a refused click does not leave it checked.
            holder.checkBox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    View parent = (View) v.getParent();
                    holder = (ViewHolder) parent.getTag();
                    // Read before any change; the constructor gave every position an entry.
                    boolean isChecked = mCheckBoxes.get(position);
                    if (mCount < LIMIT_BUDGET) {
                        mCheckBoxes.put(position, !isChecked);
                        if (!isChecked) {
                            mCount++;
                        } else {
                            mCount--;
                        }
                    } else {
                        if (!isChecked) {
                            Toast.makeText(mContext, "どれか1つ選択を外して下さい", Toast.LENGTH_LONG).show();
                        } else {
                            mCheckBoxes.put(position, !isChecked);
                            mCount--;
                        }
                    }
                    Log.d(TAG, "Number of checked items: " + mCount);
                    Log.i(TAG, "Clicked CheckBox.");
                    updateHolder(position, holder);
                    // Redraws the list so every row shows the map's current state.
                    notifyDataSetChanged();
                }
            });
            // The tag lets the checkbox listener reach this holder through the clicked box's
            // parent.
            view.setTag(holder);
            updateHolder(position, holder);
            Budget budget = mList.get(position);
            // Entries without a code show the footer in place of a checkbox.
            if (budget.code == null) {
                TextView footer = (TextView) view.findViewById(R.id.footer);
                footer.setVisibility(TextView.VISIBLE);
                holder.checkBox.setVisibility(View.GONE);
            }
            return view;
        }

        private void updateHolder(int position, ViewHolder holder) {
            // A missing holder is logged and the row is left as drawn.
            if (holder == null) {
                Log.w(TAG, "holder is NULL: " + position);
                return;
            }
            Log.i(TAG, "holder exist: " + position);
            // The map is the state that submit reads, so the widget is set from it.
            holder.checkBox.setChecked(mCheckBoxes.get(position));
            holder.name.setText(mNames.get(position));
        }

        private boolean getCheckStatus(int position) {
            return mCheckBoxes.get(position);
        }

        private void setCheckStatus(int position, boolean isChecked) {
            // Writes the flag only; callers adjust mCount themselves.
            mCheckBoxes.put(position, isChecked);
        }
    }

    static class ViewHolder {
        TextView name;
        CheckBox checkBox;
    }
}
