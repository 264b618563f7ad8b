/*
 * Shows the time-tracking history entries of one task in a list and lets the user open any entry
 * for editing. onCreate reads the task key from the "taskIdpk" intent extra and closes the screen
 * if that task cannot be loaded. Otherwise it builds the layout, action bar and list; loadData
 * fills the shared histories field, the title and the subtitle. When an edit comes back with
 * RESULT_OK, the data is reloaded and the main activity's project and history tabs are refreshed.
 */
package selmevia.timetracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

import java.util.ArrayList;
import java.util.List;

/**
 * Display a task's histories
 */
public class TaskHistoryActivity extends AppCompatActivity {
    /**
     * Request code that onActivityResult matches to recognise replies from EditHistoryActivity.
     */
    public static final int REQUEST_EDIT_HISTORY = 7001;

    public TextView emptyView;
    public HistoryAdapter adapter;
    public ListView listView;
    /**
     * loadData replaces this list with a new one, but the adapter's getCount and getView read this
     * field on every call, so notifyDataSetChanged shows the new list.
     */
    public List<HistoryEntry> histories = new ArrayList<HistoryEntry>();// ListView's input
    public Task selectedTask = null;
    public Project project = null;
    public Task loadedTask = null;
    public ActionBar actionBar;

    /**
     * Returns true only when the extra is present, is not the -1 default, and the database returns
     * a task; the helper is closed in finally on every path, including the early returns.
     */
    private boolean loadSelectedTask() {
        Intent intent = getIntent();
        if (intent != null) {
            int taskKey;
            taskKey = intent.getIntExtra("taskIdpk", -1);
            if (taskKey != -1) {
                DBHelperTask dbHelper = null;
                try {
                    dbHelper = new DBHelperTask(this);
                    selectedTask = dbHelper.getTask(taskKey);
                    if (selectedTask == null) {
                        return false;
                    }
                    return true;

                } finally {
                    if (dbHelper != null) {
                        dbHelper.close();
                    }
                }
            }
        }

        return false;
    }


    /**
     * setupActionBar must run before setupListView, because loadData, called from setupListView,
     * sets the subtitle only when actionBar is already assigned.
     */
    private void initViews() {
        setContentView(R.layout.activity_task_history);

        setupActionBar();

        setupListView();
    }

    private void setupActionBar() {
        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.history));
        }
    }

    /**
     * Does nothing if the context or selectedTask is null. Otherwise it makes three separate
     * database reads, each with its own helper closed in finally, then refreshes the title, the
     * subtitle and the list.
     */
    private void loadData(Context context) {
        if (context == null || selectedTask == null) {
            return;
        }
        // getByTasks takes task ids as a string, so the single key is turned into text by
        // concatenation.
        String taskIds = "" + selectedTask.taskKey;
        DBHelperHistory dbHelper = null;
        try {
            dbHelper = new DBHelperHistory(context);

            histories = dbHelper.getByTasks(taskIds);
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }

        DBHelperProject projectDbHelper = null;
        try {
            projectDbHelper = new DBHelperProject(context);
            // projectKey is narrowed to int because that is the argument type getProject takes.
            project = projectDbHelper.getProject((int) selectedTask.projectKey);
        } finally {
            if (projectDbHelper != null) {
                projectDbHelper.close();
            }
        }

        DBHelperTask taskDbHelper = null;
        try {
            taskDbHelper = new DBHelperTask(context);
            // The task is read again on each load, not taken from selectedTask, so the title and
            // totals pick up changes after an edit.
            loadedTask = taskDbHelper.getTask(selectedTask.taskKey);
        } finally {
            if (taskDbHelper != null) {
                taskDbHelper.close();
            }
        }

        // Cache project and task
        for (HistoryEntry history : histories) {
            // Every entry points to the same project and task objects, which are null if either
            // lookup found nothing.
            history.project = project;
            history.task = loadedTask;
        }

        if (loadedTask != null) {
            setTitle(loadedTask.name);

            // set subtitle
            if (actionBar != null) {
                // A goal of 0 or 1 is treated as unset, so only the total duration is
                // shown.
                if (loadedTask.goalNum > 1) {
                    // totalTime is in milliseconds and integer division turns it into whole
                    // minutes: 5,400,000 ms gives 90, and 119,999 ms gives 1.
                    String subtitle = AppUtils.getTaskSubtitle(context, loadedTask.goalNum,
                            loadedTask.totalTime / DateUtils.MINUTE_IN_MILLIS);
                    actionBar.setSubtitle(subtitle);
                } else {
                    actionBar.setSubtitle(AppUtils.formatElapsed(context, loadedTask.totalTime));
                }
            }
        }

        // On the first call from setupListView the adapter does not exist yet, so this is skipped.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setupListView() {
        loadData(this);

        emptyView = (TextView) findViewById(R.id.emptyView);
        listView = (ListView) findViewById(R.id.lvHistory);
        listView.setEmptyView(emptyView);
        adapter = new HistoryAdapter(this, R.layout.task_history_list_row);
        listView.setAdapter(adapter);
        // Actions
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {


            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Edit history
                position -= listView.getHeaderViewsCount();
                HistoryEntry selectedHistory = histories.get(position);
                Intent intent = new Intent();
                intent.setClass(TaskHistoryActivity.this, EditHistoryActivity.class);
                // The entry's key is passed under the "idpk" extra for the editor to load.
                intent.putExtra("idpk", selectedHistory.itemKey);
                TaskHistoryActivity.this.startActivityForResult(intent, REQUEST_EDIT_HISTORY);

            }


        });
    }

    /**
     * Public entry point that reloads everything through loadData with the given context.
     */
    public void refresh(Context context) {
        loadData(context);
    }

    // ViewHolder: To contain views of each row and only init once on row added
    public static class HistoryViewHolder {
        public TextView startDateView;
        public TextView durationView;
        public TextView noteView;
        public ImageView imageView;
        public LinearLayout noteLayout;

        /**
         * Looks up the row's child views once, so recycled rows can reuse them through the tag.
         */
        public HistoryViewHolder(View base) {
            this.startDateView = (TextView) base.findViewById(R.id.tvStartDate);
            this.durationView = (TextView) base.findViewById(R.id.tvDuration);
            this.noteView = (TextView) base.findViewById(R.id.tvNote);
            this.imageView = (ImageView) base.findViewById(R.id.image);
            this.noteLayout = (LinearLayout) base.findViewById(R.id.noteLayout);
        }
    }

    // History Adapter
    public class HistoryAdapter extends ArrayAdapter<HistoryEntry> {
        public Context context;
        public int layoutId;

        public HistoryAdapter(Context context, int resource) {
            // The superclass gets the list as it is now, but the overridden getCount and getView
            // always read the current histories field.
            super(context, resource, histories);
            this.context = context;
            layoutId = resource;
        }

        @Override
        public int getCount() {
            if (histories == null) {
                return 0;
            }
            return histories.size();
        }

        @Override
        public View getView(int position, View row, ViewGroup parent) {
            HistoryViewHolder holder;
            if (row == null) {
                // The row is inflated without a parent, and a holder is attached only to new rows.
                row = View.inflate(getContext(), layoutId, null);
                holder = new HistoryViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (HistoryViewHolder) row.getTag();
            }
            // Set data
            HistoryEntry entry = histories.get(position);
            holder.noteView.setText(entry.note);

            // startDate
            String rangeText = "";
            String startDate = AppUtils.formatHistoryTime(context, entry, true, true);
            String startTime = AppUtils.formatHistoryTime(context, entry, true, false);
            rangeText = startDate + " " + startTime;

            // endDate
            String endDate = AppUtils.formatHistoryTime(context, entry, false, true);
            String endTime = AppUtils.formatHistoryTime(context, entry, false, false);
            String endDateStr = endDate + " " + endTime;
            // If the start and end fall on the same day, only the end time follows the arrow.
            if (startDate.equals(endDate)) {
                endDateStr = endTime;
            }
            // A "-" end date means the entry has no end yet, so " ~ " is shown in place of an end.
            if (endDate.equals("-")) {
                endDateStr = " ~ ";
            }
            rangeText = rangeText + " " + getString(R.string.arrow_bc) + " " + endDateStr;

            holder.startDateView.setText(rangeText);

            // duration
            String duration = AppUtils.formatDuration(context, entry);
            // A "-" duration marks an entry still running, which is shown as in-progress text in
            // red. The colour is set on both branches because recycled rows keep their old colour.
            if (duration.equals("-")) {
                holder.durationView.setText(getString(R.string.in_progress));
                holder.durationView.setTextColor(Color.RED);
            } else {
                holder.durationView.setText(duration);
                holder.durationView.setTextColor(Color.BLACK);
            }

            // note
            if (!TextUtils.isEmpty(entry.note)) {
                holder.noteLayout.setVisibility(View.VISIBLE);
                holder.noteView.setText(entry.note);
                holder.noteView.setVisibility(View.VISIBLE);
            } else {
                holder.noteLayout.setVisibility(View.GONE);
                holder.noteView.setText("");
                holder.noteView.setVisibility(View.GONE);
            }
            return row;
        }

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (loadSelectedTask()) {
            // Defaults the result to canceled; it becomes RESULT_OK only after a successful edit.
            setResult(RESULT_CANCELED);
            initViews();
        } else {
            finish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_HISTORY) {
            if (resultCode == RESULT_OK) {
                // History data has changed. Need to reload
                loadData(this);
                // Tells the caller that history data changed, so it can refresh too.
                setResult(RESULT_OK);
                // The main activity is held in a static field that may be null, so the tab refresh
                // is skipped in that case.
                MainActivity mainActivity = App.mainActivity;
                if (mainActivity != null) {
                    // Refresh Project Tab
                    mainActivity.refreshProjectTab();
                    // Refresh History Tab
                    App.mainActivity.refreshHistoryTab();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();

        // The home button closes the screen, and the event is still passed to the superclass
        // afterwards.
        if (itemId == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

}
