/*
 * Lists the stored history entries of every project, and each row shows its project, task, start
 * time and duration. onCreate sets the layout, then setupList runs loadHistory before it creates
 * the adapter. loadHistory reads all projects, then their tasks, then the history for those
 * project keys, and links each entry to its Project and Task through two lookup tables. The
 * history field is the data shared between loading and display. The adapter reads that field on
 * every call, so it sees a list that loadHistory has replaced.
 */
package selmevia.timetracker;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class DebugHistoryActivity extends AppCompatActivity {



    /**
     * The activity itself serves as the Context for the database helpers, the formatters and the
     * adapter.
     */
    public Context context = DebugHistoryActivity.this;
    /**
     * loadHistory either replaces this list with a query result or clears it, so other code must
     * not keep a reference to the old list object.
     */
    public List <HistoryEntry> history = new ArrayList <>();

    public ListView listView;
    public HistoryAdapter adapter;
    public TextView emptyTextView;
    public View placeholderView;

    /**
     * getCount and getView read the activity's history field, not the list passed to super. A list
     * swapped in by loadHistory therefore shows up after notifyDataSetChanged.
     */
    public class HistoryAdapter extends ArrayAdapter<HistoryEntry> {

        public Context context;
        public int layoutResourceId;

        public HistoryAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, history);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            // If history is null the count is 0, so the ListView shows its empty view and never
            // calls getView.
            if (history == null) {
                return 0;
            } else {
                return history.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;

            // Each newly inflated row gets its holder once, stored as the tag. A recycled row
            // already carries its holder and reuses it.
            if (convertView == null) {

                row = View.inflate(getContext(), layoutResourceId, null);

                HistoryViewHolder holder = new HistoryViewHolder(row);

                row.setTag(holder);

            } else {
                row = convertView;
            }

            HistoryViewHolder holder = (HistoryViewHolder) row.getTag();

            HistoryEntry entry = history.get(position);

            // The prefix is 1-based. Position 0 shows "(1) " before the project name. The entry's
            // project and task must already have been attached by loadHistory.
            String t = "(" + (position + 1) + ") ";
            holder.projectNameView.setText(t + entry.project.name);
            holder.taskNameView.setText(entry.task.name);
            holder.taskNameView.setVisibility(View.VISIBLE);

            t = AppUtils.formatHistoryTime(context, entry, true, true);
            t += " " + AppUtils.formatHistoryTime(context, entry, true, false);
            holder.startDateView.setText(t);

            // Notes are never shown in this list, and hiding them on every bind also covers
            // recycled rows.
            holder.noteLayout.setVisibility(View.GONE);

            // duration
            // -- calculate duration
            String duration = AppUtils.formatDuration(context, entry);
            // formatDuration's "-" result is shown as red in-progress text. Both branches set the
            // colour because a recycled row may keep the colour from its previous entry.
            if (duration.equals("-")) {
                holder.durationView.setText(getString(R.string.in_progress));
                holder.durationView.setTextColor(Color.RED);
            } else {
                holder.durationView.setText(duration);
                holder.durationView.setTextColor(Color.BLACK);
            }

            return row;
        }

    }

    /**
     * Caches the view lookups for one row of history_list_row, so getView does not repeat
     * findViewById on every bind.
     */
    public static class HistoryViewHolder {
        public TextView projectNameView;
        public TextView taskNameView;
        public TextView durationView;
        public ImageView imageView;
        public TextView startDateView;
        public LinearLayout noteLayout;

        public HistoryViewHolder(View view) {
            projectNameView = (TextView) view.findViewById(R.id.tvProjectName);
            taskNameView = (TextView) view.findViewById(R.id.tvTaskName);
            imageView = (ImageView) view.findViewById(R.id.image);
            durationView = (TextView) view.findViewById(R.id.tvDuration);
            startDateView = (TextView) view.findViewById(R.id.tvStartDate);
            noteLayout = (LinearLayout) view.findViewById(R.id.noteLayout);
        }
    }

    /**
     * Three nested try/finally blocks close the project, task and history helpers even when a
     * query throws. On the normal path each helper is closed right after use, and closed again in
     * its finally block. Project keys are joined into one string, so keys 3 and 7 give "3, 7", and
     * that string is passed to both the task and the history queries.
     */
    public final void loadHistory() {
        long start = System.currentTimeMillis();
        Hashtable<Integer, Project> projectsById = new Hashtable<Integer, Project>();
        Hashtable<Integer, Task> tasksById = new Hashtable<Integer, Task>();

        DBHelperProject dbHelperProject = null;
        try {
            dbHelperProject = new DBHelperProject(context);
            List<Project> allProjects = dbHelperProject.getAllProjects();
            dbHelperProject.close();
            List<String> idList = new ArrayList<>();
            String ids = "";
            for (Project project : allProjects) {
                idList.add(project.projectKey + "");
                projectsById.put(project.projectKey, project);
            }
            ids = TextUtils.join(", ", idList);
            // With no projects, ids stays empty and both queries that use it are skipped below.
            // History is then cleared instead of queried.
            if (idList.size() == 0) ids = "";
            DBHelperTask dbHelperTask = null;
            try {
                dbHelperTask = new DBHelperTask(context);
                List<Task> tasks = new ArrayList<>();
                if (idList.size() > 0) {
                    tasks = dbHelperTask.getTasksByProjectIds(ids);
                }
                dbHelperTask.close();
                for (Task task : tasks) {
                    tasksById.put(task.taskKey, task);
                }
                DBHelperHistory dbHelperHistory = null;
                try {

                    // -- get history
                    dbHelperHistory = new DBHelperHistory(context);
                    if (idList.size() > 0) {
                        history = dbHelperHistory.getByProjects(ids);
                    } else {
                        history.clear();
                    }
                    // This full read is used only to log the total count of history rows, for
                    // comparison with the filtered list.
                    List <HistoryEntry> all = dbHelperHistory.getAll();
                    Log.d("Timetracker", "*** ALL history count: " + all.size());
                    dbHelperHistory.close();
                    // Hashtable.get returns null for a missing key, so an entry whose project or
                    // task was not loaded ends up with a null reference.
                    for (HistoryEntry entry : history) {
                        // Both keys are narrowed to int to match the map keys.
                        entry.project = projectsById.get((int) entry.projectKey);
                        entry.task = tasksById.get((int) entry.taskKey);
                    }

                } finally {
                    if (dbHelperHistory != null) dbHelperHistory.close();
                }

            } finally {
                if (dbHelperTask != null) dbHelperTask.close();
            }

        } finally {
            if (dbHelperProject != null) dbHelperProject.close();
        }

        long elapsed = System.currentTimeMillis() - start;
        Log.d("Timetracker", "*** history read time: " + elapsed / 1000 + "ms");
        // On the first call from setupList the adapter does not exist yet, so nothing is notified.
        // Later calls refresh the list in place.
        if (adapter != null) adapter.notifyDataSetChanged();

    }

    /**
     * The data loads first so the adapter starts out over the filled list. The empty view appears
     * when loadHistory produced no entries.
     */
    public final void setupList() {
        loadHistory();
        emptyTextView = (TextView) findViewById(R.id.emptyView);
        listView = (ListView) findViewById(R.id.lvHistory);
        listView.setEmptyView(emptyTextView);
        adapter = new HistoryAdapter(context, R.layout.history_list_row);
        listView.setAdapter(adapter);
    }


    private void setupView() {
        setContentView( R.layout.activity_history_debug);

        setupList();

    }

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupView();
    }


}
