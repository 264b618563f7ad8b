/*
 * Fragment that lists the time-history entries of one project, either all of them or only those of
 * a single day. setupViews calls loadHistory, which reads the project, its tasks and its entries
 * through three database helpers and attaches the project and matching task to each entry; it then
 * binds the list to a new HistoryAdapter. The adapter reads the fragment's historyItems field on
 * every call, so a reload that assigns a new list appears after notifyDataSetChanged. Tapping a
 * row opens EditHistoryActivity for a result, and a successful edit reloads the list and refreshes
 * the chart and the main project tab.
 */
package selmevia.timetracker;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;

import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

public class HistoryFragment2 extends Fragment {
    /**
     * Request code that onActivityResult uses to recognise the edit result.
     */
    public static final int REQUEST_EDIT_HISTORY = 1000;
    public Context context;
    public View rootView;
    public ListView listView;
    public List<HistoryEntry> historyItems = new ArrayList<>();
    public HistoryAdapter adapter;
    public TextView emptyView;
    public String tabName = "History";
    /**
     * -1 means no project, and loadHistory then loads nothing. It is read from the projectIdpk
     * argument.
     */
    public int projectId = -1;
    public Project project = null;
    public long filterDate = 0; // 0 = show all
    /**
     * Replaced by each loadHistory call with the project's tasks; getTasks returns it.
     */
    public ArrayList<Task> tasks = new ArrayList<>();

    public HistoryFragment2() {
    }

    /**
     * Rebuilds the list view and the adapter, loading the data again first.
     */
    private void reloadViews() {
        this.setupViews();
    }

    /**
     * Arguments survive recreation of the fragment and are read back in onCreate under the same
     * keys.
     */
    public static HistoryFragment2 newInstance(String tabName, int projectId) {
        HistoryFragment2 fragment = new HistoryFragment2();
        Bundle arguments = new Bundle();
        arguments.putString("tabName", tabName);
        arguments.putInt("projectIdpk", projectId);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void loadHistory(Context context) {
        // Each database helper is closed in a finally block even if its query throws. The start
        // time is taken only to log how long the reads took.
        if (context == null)
            return;

        // With no project set, the previous entries and tasks are kept unchanged.
        if (this.projectId == -1)
            return;

        long now = System.currentTimeMillis();
        // get project item list
        DBHelperProject dbProject = null;
        // Looks up each entry's task by key, so the task list is not scanned once per entry.
        Hashtable<Integer, Task> tasksById = new Hashtable<>();
        try {
            dbProject = new DBHelperProject(context);
            project = dbProject.getProject(this.projectId);
        } finally {
            if (dbProject != null)
                dbProject.close();
        }

        // get task item list
        tasks = new ArrayList<>();
        DBHelperTask dbTask = null;
        try {
            dbTask = new DBHelperTask(context);
            tasks = dbTask.getTasksByProjectIds(this.projectId + "");
        } finally {
            if (dbTask != null)
                dbTask.close();
        }
        for (Task t : tasks) {
            tasksById.put(t.taskKey, t);
        }

        DBHelperHistory db = null;
        try {
            db = new DBHelperHistory(context);
            if (filterDate == 0) {
                historyItems = db.getByProjects(this.projectId + "");
            } else {
                // Create Calendar instances
                Calendar startCal = Calendar.getInstance();
                // Example: a filterDate at 14:30 gives a range from 00:00:00.000 to 23:59:59.999
                // of that same day in the default time zone. The range covers the whole day,
                // including its last millisecond.
                startCal.setTimeInMillis(filterDate);
                startCal.set(Calendar.HOUR_OF_DAY, 0);
                startCal.set(Calendar.MINUTE, 0);
                startCal.set(Calendar.SECOND, 0);
                startCal.set(Calendar.MILLISECOND, 0);
                long startOfDayMillis = startCal.getTimeInMillis();

                Calendar endCal = Calendar.getInstance();
                endCal.setTimeInMillis(filterDate);
                endCal.set(Calendar.HOUR_OF_DAY, 23);
                endCal.set(Calendar.MINUTE, 59);
                endCal.set(Calendar.SECOND, 59);
                endCal.set(Calendar.MILLISECOND, 999);
                long endOfDayMillis = endCal.getTimeInMillis();

                historyItems = db.getByProjectsInRange(this.projectId + "", startOfDayMillis, endOfDayMillis);
            }
        } finally {
            if (db != null)
                db.close();
        }
        // put project & task object
        for (HistoryEntry hist : historyItems) {
            // Every entry refers to the same project object loaded above.
            hist.project = this.project;
            // When no task has the entry's task key, the entry's task is null.
            hist.task = tasksById.get((int) hist.taskKey);
        }
        long mSec = System.currentTimeMillis() - now;
        Log.d("Timetracker", "*** history read time: " + mSec + "ms");

        // On the first load from setupViews the adapter is still null or the previous one, and it
        // is replaced right after.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void setupViews() {
        this.loadHistory(context);
        // ListView
        emptyView = rootView.findViewById(R.id.emptyView);
        listView = rootView.findViewById(R.id.lvHistory);
        // The empty view shows whenever the adapter reports zero rows, including when no project
        // is set.
        listView.setEmptyView(emptyView);
        // Each setupViews call creates a new adapter over the current entries.
        adapter = new HistoryAdapter(context, R.layout.history_list_row);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
                if (context == null)
                    return;

                // Turns the list position into an index into historyItems by skipping any header
                // rows.
                pos = pos - listView.getHeaderViewsCount();
                HistoryEntry hist = historyItems.get(pos);
                Intent i = new Intent();
                i.setClass(context, EditHistoryActivity.class);
                // Only the entry's key is passed, under idpk.
                i.putExtra("idpk", hist.itemKey);
                HistoryFragment2.startActivityForResultSafely(HistoryFragment2.this, i, REQUEST_EDIT_HISTORY);
            }
        });
    }

    public ArrayList<Task> getTasks() {
        return tasks;
    }

    // Public method to get the total duration
    public long getTotalDuration() {
        // Example: entries 10:00–10:30 and 11:00–11:15 add up to 2,700,000 ms. A running entry
        // with endTime 0, or one that ends at or before its start, adds nothing.
        long totalDurationMs = 0;
        if (historyItems != null) {
            for (HistoryEntry history : historyItems) {
                // Ensure valid start and end times before calculating duration
                if (history.startTime > 0 && history.endTime > 0 && history.endTime > history.startTime) {
                    totalDurationMs += (history.endTime - history.startTime);
                }
            }
        }
        return totalDurationMs;
    }

    /**
     * Loads history entries for a specific date.
     *
     * @param context     The context.
     * @param dateMillis  The long timestamp of the selected date.
     */
    public void loadHistoryForDate(Context context, long dateMillis) {
        // A value of zero clears the filter. Only the data is reloaded, and the existing adapter
        // is notified rather than replaced.
        this.filterDate = dateMillis;
        loadHistory(context);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled edits and other request codes leave the list as it is.
        if (requestCode == REQUEST_EDIT_HISTORY) {
            if (resultCode == FragmentActivity.RESULT_OK) {
                // Reload the history to reflect any changes
                loadHistory(getActivity());
                // Refresh the chart by calling the activity's method
                FragmentActivity activity = getActivity();
                // Only the chart activity has a chart to refresh; other hosts skip this step.
                if ((activity != null) && (activity instanceof HistoryChartActivity)) {
                    ((HistoryChartActivity) activity).refreshContribution();
                }
                // refresh the main screen's project tab
                MainActivity mainActivity = App.mainActivity;
                if (mainActivity != null) {
                    mainActivity.refreshProjectTab();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults stay, which are History and -1.
        if (getArguments() != null) {
            tabName = getArguments().getString("tabName");
            projectId = getArguments().getInt("projectIdpk", -1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The hosting activity serves as the context for loading and for the adapter; it is null
        // if the fragment is not attached.
        context = this.getActivity();
        View view = inflater.inflate(R.layout.fragment_history, container, false);

        rootView = view;
        this.setupViews();

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Inner class, so it reads the fragment's historyItems field directly instead of the list that
     * was handed to ArrayAdapter.
     */
    public class HistoryAdapter extends ArrayAdapter<HistoryEntry> {
        public Context context;
        public int layoutResourceId;

        public HistoryAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, historyItems);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            // Counts the current field, so after a reload it reports the size of the new list. A
            // null list gives zero rows.
            if (historyItems == null)
                return 0;
            return historyItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Reuses a recycled row and its ViewHolder tag, so the views are looked up only once
            // per created row.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutResourceId, null);
                vh = new ViewHolder(convertView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            HistoryEntry e = historyItems.get(position);
            // Example: when start and end fall on the same date, the text reads start date, start
            // time, arrow and end time only. Different dates also show the end date. A missing
            // end, reported as "-", shows " ~ " in place of the end.
            String startDate = AppUtils.formatHistoryTime(context, e, true, true);
            String txt = startDate + " " + AppUtils.formatHistoryTime(context, e, true, false);
            String endDate = AppUtils.formatHistoryTime(context, e, false, true);
            String endTime = AppUtils.formatHistoryTime(context, e, false, false);
            String endTxt = endDate + " " + endTime;
            if (startDate.equals(endDate))
                endTxt = endTime;
            if (endDate.equals("-"))
                endTxt = " ~ ";
            txt = txt + " " + getString(R.string.arrow_bc)
                    + " " + endTxt;
            vh.startDate.setText(txt);
            String durStr = AppUtils.formatDuration(context, e);
            // A duration of "-" marks a running entry, which is shown as in progress in red. The
            // colour is set in both branches because rows are reused.
            if (durStr.equals("-")) {
                vh.duration.setText(getString(R.string.in_progress));
                vh.duration.setTextColor(Color.RED);
            } else {
                vh.duration.setText(durStr);
                vh.duration.setTextColor(Color.BLACK);
            }


            // When the task has the same name as the project, the task line is hidden to avoid
            // showing the name twice. An entry without its task or project shows no task line.
            if (e.task == null || e.project == null || e.project.name.equals(e.task.name)) {
                vh.projectName.setText(e.project != null ? e.project.name : "");
                vh.taskName.setText("");
                vh.taskName.setVisibility(View.GONE);
            } else {
                vh.projectName.setText(e.project.name);
                vh.taskName.setText(e.task.name);
                vh.taskName.setVisibility(View.VISIBLE);
            }
            // The project colour is turned into a string before parseColour reads it.
            if (e.project != null)
                vh.projectName.setTextColor(AppUtils.parseColour(e.project.colour + ""));
            else
                vh.projectName.setTextColor(Color.BLACK);

            vh.note.setText(e.note);
            // The note row is shown only for a non-empty note.
            if (!TextUtils.isEmpty(e.note))
                vh.noteLayout.setVisibility(View.VISIBLE);
            else
                vh.noteLayout.setVisibility(View.GONE);

            return convertView;
        }
    }

    /**
     * Holds the row's views after a single lookup and is stored as the row's tag.
     */
    public static class ViewHolder {
        public ImageView image;
        public TextView projectName;
        public TextView taskName;
        public TextView startDate;
        public TextView duration;
        public TextView note;
        public LinearLayout noteLayout;

        public ViewHolder(View v) {
            projectName = v.findViewById(R.id.tvProjectName);
            taskName = v.findViewById(R.id.tvTaskName);
            startDate = v.findViewById(R.id.tvStartDate);
            duration = v.findViewById(R.id.tvDuration);
            note = v.findViewById(R.id.tvNote);
            image = v.findViewById(R.id.image);
            noteLayout = v.findViewById(R.id.noteLayout);
        }
    }

    /**
     * Logs the call, then starts the activity only for a non-null intent, so the result comes back
     * to this fragment's onActivityResult.
     */
    private static void startActivityForResultSafely(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent != null) {
            fragment.startActivityForResult(intent, requestCode);
        }
    }

}
