/*
 * Fragment that searches time-history entries by note text within a date range and lists them with
 * their project, task, time span and duration. The search criteria come from newInstance arguments
 * read in onCreate, or from later calls to search, and stay in fields for every reload. The list
 * is built once both onCreateView and onResume have happened, through loadIfReady and setupView;
 * loadHistory then queries the history, project and task helpers and replaces historyList.
 * HistoryAdapter reads that field directly, so each reload shows the new list after
 * notifyDataSetChanged, and each load posts the result count on the default EventBus. Tapping a
 * row opens the editor, and an OK result from it triggers a reload.
 */
package selmevia.timetracker;

import android.app.Activity;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.util.HistoryEntry;
import app.util.IntPairHolder;
import app.util.Project;
import app.util.Task;

public class SearchHistoryFragment extends Fragment {
    public static final String SEARCH_TEXT_KEY = "search_text";
    public static final String FROM_DATE_KEY = "from_date";
    public static final String TO_DATE_KEY = "to_date";
    /**
     * Request code matched in onActivityResult to reload after an edit.
     */
    public static final int REQUEST_EDIT_HISTORY = 1;
    /**
     * Criteria reused by every loadHistory call; they are set from the arguments in onCreate or by
     * search, and the dates default to 0.
     */
    public String searchText;
    public long fromDate = 0;
    public long toDate = 0;
    /**
     * Replaced rather than mutated on each load; the adapter always reads this field, not the list
     * it was constructed with.
     */
    public List<HistoryEntry> historyList;
    /**
     * Set from getActivity in onCreateView and used as the adapter's Context.
     */
    public Context activity;
    public View rootView;

    public TextView emptyView;
    public ListView listView;

    public HistoryAdapter adapter;
    /**
     * resumed and isViewCreated are the two conditions loadIfReady waits for; isLoaded stops a
     * second build for the same view.
     */
    public boolean resumed = false;
    public boolean isViewCreated = false;
    public boolean isLoaded = false;
    /**
     * Builds the list once per view, only after both onCreateView and onResume have run.
     * isLoaded is reset only by a new view.
     */
    private void loadIfReady() {
        if (resumed && isViewCreated && !isLoaded) {
            setupView(activity);
            isLoaded = true;
        }
    }

    /**
     * Starts with an empty list so the adapter has something to count before the first load.
     */
    public SearchHistoryFragment() {
        historyList = new ArrayList<HistoryEntry>();
    }

    /**
     * The arguments go into the fragment's Bundle so onCreate can read them back.
     */
    public static SearchHistoryFragment newInstance(String searchText, long fromDate, long toDate) {
        SearchHistoryFragment fragment = new SearchHistoryFragment();
        Bundle args = new Bundle();
        args.putString(SEARCH_TEXT_KEY, searchText);
        args.putLong(FROM_DATE_KEY, fromDate);
        args.putLong(TO_DATE_KEY, toDate);
        fragment.setArguments(args);
        return fragment;
    }

    public final void openEditHistory(int position) {
        FragmentActivity innerActivity = getActivity();
        // position comes from the ListView click and is checked against the current list size; the
        // fragment must also still be attached to have an activity to launch from.
        if (position < historyList.size() && innerActivity != null) {
            HistoryEntry historyEntry = this.historyList.get(position);
            Intent editHistoryIntent = new Intent();
            editHistoryIntent.setClass(innerActivity, EditHistoryActivity.class);
            // The editor receives the entry's itemKey under the idpk extra.
            editHistoryIntent.putExtra("idpk", historyEntry.itemKey);
            // Started through the fragment so that its own onActivityResult receives
            // REQUEST_EDIT_HISTORY.
            startActivityForResult(editHistoryIntent, REQUEST_EDIT_HISTORY);
        }
    }

    // Loads matching history and attaches the related projects and tasks
    public final void loadHistory(Context context) {
        List<Project> projectList;
        List<Task> taskList;

        // A null context does nothing, leaving the previous list and the adapter untouched.
        if (context != null) {
            DBHelperHistory dbHelperHistory = null;
            DBHelperProject dbHelperProject = null;
            DBHelperTask dbHelperTask = null;
            try {
                dbHelperHistory = new DBHelperHistory(context);
                // Replaces the list wholesale; project and task objects are attached below by id.
                historyList = dbHelperHistory.searchByNote(searchText, fromDate, toDate);
                ArrayList<Integer> projectIds = new ArrayList<>();
                for (HistoryEntry historyEntry : historyList) {
                    // Duplicates are skipped so each id is queried once.
                    if (!projectIds.contains((int) historyEntry.projectKey)) {
                        projectIds.add((int) historyEntry.projectKey);
                    }
                }

                // Distinct ids are joined into one comma-separated string, for example entries
                // with project keys 3, 7 and 3 give "3, 7", and both the project and the task
                // query take this string.
                String joinedProjectIds = TextUtils.join(", ", projectIds);
                dbHelperProject = new DBHelperProject(context);
                projectList = dbHelperProject.getProjectsByIds(joinedProjectIds);
                // Each helper is closed and nulled as soon as its query finishes, so the finally
                // block only closes what an exception left open.
                dbHelperProject.close();
                dbHelperProject = null;

                // Keyed by id so each entry needs one hash lookup instead of a scan of
                // projectList.
                Hashtable<Integer, Project> projectHashtable = new Hashtable<Integer, Project>();
                for (Project project : projectList) {
                    projectHashtable.put(project.projectKey, project);
                }

                dbHelperTask = new DBHelperTask(context);
                // Tasks are fetched by the same project ids, so only tasks under the matched
                // projects can be attached.
                taskList = dbHelperTask.getTasksByProjectIds(joinedProjectIds);
                dbHelperTask.close();
                dbHelperTask = null;

                Hashtable<Integer, Task> taskHashtable = new Hashtable<Integer, Task>();
                for (Task task : taskList) {
                    taskHashtable.put(task.taskKey, task);
                }

                for (HistoryEntry historyEntry : historyList) {
                    // Keys are narrowed to int to match the Integer keys of the table; an entry
                    // whose project was not returned keeps its current project.
                    Project project = projectHashtable.get((int) historyEntry.projectKey);
                    if (project != null) {
                        historyEntry.project = project;
                    }
                    // Entries without a matching task keep whatever project or task they already had.
                    Task task = taskHashtable.get((int) historyEntry.taskKey);
                    if (task != null) {
                        historyEntry.task = task;
                    }
                }

                // The pair's second value carries the number of matching entries to EventBus
                // subscribers.
                IntPairHolder result = new IntPairHolder();
                result.first = 2;
                result.second = historyList.size();
                org.greenrobot.eventbus.EventBus.getDefault().post(result);
                // The adapter exists only after setupView; before that, only the list and the
                // event are updated.
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } finally {
                // Runs even when a query throws, closing the history helper and any helper not
                // already closed above.
                if (dbHelperHistory != null) {
                    dbHelperHistory.close();
                }
                if (dbHelperProject != null) {
                    dbHelperProject.close();
                }
                if (dbHelperTask != null) {
                    dbHelperTask.close();
                }
            }
        }
    }

    public void setupView(Context context) {
        // Needs the inflated root view, so it does nothing before onCreateView has run.
        if (context != null && rootView != null) {
            emptyView = (TextView) rootView
                    .findViewById(R.id.emptyView);
            listView = (ListView) rootView
                    .findViewById(R.id.lvHistory);
            // The ListView shows this view on its own whenever the adapter reports a count of 0.
            listView.setEmptyView(emptyView);

            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    openEditHistory(position);
                }
            });
            // Built with the stored activity field rather than the context argument.
            adapter = new HistoryAdapter(activity,
                    R.layout.search_history_list_row);
            listView.setAdapter(adapter);
            // The load runs after the adapter is attached, so its notifyDataSetChanged reaches the
            // list.
            loadHistory(context);
        }
    }

    /**
     * Stores the new criteria before loading, so later reloads, such as the one after an edit,
     * repeat this search.
     */
    public void search(Context context, String searchText, long fromDate, long toDate) {
        this.searchText = searchText;
        this.fromDate = fromDate;
        this.toDate = toDate;
        loadHistory(context);
    }

    /**
     * Unlike search, this stores no criteria and attaches no projects or tasks; rows then show a
     * project or task only if searchByNote already set one.
     */
    public void searchHistory(Context context, String searchText, long fromDate,
                              long toDate) {
        if (context == null)
            return;

        DBHelperHistory dbHelperHistory = null;
        try {
            dbHelperHistory = new DBHelperHistory(context);
            historyList = dbHelperHistory.searchByNote(searchText, fromDate, toDate);
            IntPairHolder result = new IntPairHolder();
            result.first = 2;
            result.second = historyList.size();
            org.greenrobot.eventbus.EventBus.getDefault().post(result);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } finally {
            if (dbHelperHistory != null) {
                dbHelperHistory.close();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful edit reloads with the stored criteria; a cancelled edit leaves the
        // list unchanged.
        if (requestCode == REQUEST_EDIT_HISTORY
                && resultCode == Activity.RESULT_OK) {
            loadHistory(getActivity());
            // The project tab of App.mainActivity is refreshed as well, but only while that
            // reference is set.
            if (App.mainActivity != null)
                App.mainActivity.refreshProjectTab();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, the criteria keep their field defaults: null text and 0 for both
        // dates.
        if (getArguments() != null) {
            searchText = getArguments().getString(SEARCH_TEXT_KEY);
            fromDate = getArguments().getLong(FROM_DATE_KEY);
            toDate = getArguments().getLong(TO_DATE_KEY);
        }
    }

    /**
     * Its count and its rows come from the fragment's current historyList, not from the list given
     * to the superclass, so reassigning that field takes effect on notifyDataSetChanged.
     */
    public class HistoryAdapter extends ArrayAdapter<HistoryEntry> {
        public Context context;
        public int layoutResourceId;

        public HistoryAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, historyList);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            // A null list is reported as 0 rows instead of failing.
            if (historyList == null) {
                return 0;
            }
            return historyList.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewHolder holder;

            // A recycled row already carries its ViewHolder as a tag, so views are looked up only
            // when a row is first inflated.
            if (row == null) {
                row = View.inflate(getContext(), layoutResourceId, null);
                holder = new ViewHolder(row);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            HistoryEntry historyEntry = historyList.get(position);
            Project project = historyEntry.project;
            // Project and task labels are hidden with GONE when the entry has none, so a recycled
            // row never shows a stale name.
            if (project != null) {
                holder.projectName.setText(project.name);
                holder.projectName.setVisibility(View.VISIBLE);
            } else {
                holder.projectName.setVisibility(View.GONE);
            }

            Task task = historyEntry.task;
            if (task != null) {
                holder.taskName.setText(task.name);
                holder.taskName.setVisibility(View.VISIBLE);
            } else {
                holder.taskName.setVisibility(View.GONE);
            }

            // The two flags pick the start or end moment and the date or time part; the end values
            // below use the same pairs with the first flag false.
            String startDate = AppUtils.formatHistoryTime(context, historyEntry, true, true);
            String startTime = AppUtils.formatHistoryTime(context, historyEntry, true, false);
            String startText = startDate + " " + startTime;

            String endName;
            String endDate = AppUtils.formatHistoryTime(context, historyEntry, false, true);
            String endTime = AppUtils.formatHistoryTime(context, historyEntry, false, false);

            // The end date is only shown when it differs from the start date
            if (!startDate.equals(endDate)) {
                endName = endDate + " " + endTime;
            } else {
                endName = endTime;
            }

            // A "-" end date replaces the whole end part with " ~ ", so such a row reads as its
            // start text, the arrow and a tilde.
            if (endDate.equals("-")) {
                endName = " ~ ";
            }

            String timeRange = startText + " " + getString(R.string.arrow_bc) + " " + endName;
            holder.startDate.setText(timeRange);
            holder.note.setText(historyEntry.note.trim());

            String durationText = AppUtils.formatDuration(context, historyEntry);
            // A "-" duration is shown as the in-progress text in red; any other value is drawn in
            // black, which resets the colour of a recycled row.
            if (durationText.equals("-")) {
                holder.duration.setText(getString(R.string.in_progress));
                holder.duration.setTextColor(Color.RED);
            } else {
                holder.duration.setText(durationText);
                holder.duration.setTextColor(Color.BLACK);
            }
            return row;
        }
    }

    /**
     * Caches the five row TextViews so getView can bind a row without repeated findViewById calls.
     */
    public static class ViewHolder {
        public TextView projectName;
        public TextView taskName;
        public TextView note;
        public TextView startDate;
        public TextView duration;

        public ViewHolder(View view) {
            projectName = (TextView) view.findViewById(R.id.tvProjectName);
            taskName = (TextView) view.findViewById(R.id.tvTaskName);
            note = (TextView) view.findViewById(R.id.tvNote);
            startDate = (TextView) view.findViewById(R.id.tvStartDate);
            duration = (TextView) view.findViewById(R.id.tvDuration);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        // Marks the view as ready; loading still waits for onResume if the fragment is not resumed
        // yet.
        isViewCreated = true;
        isLoaded = false;
        rootView = inflater.inflate(R.layout.fragment_search_history, container, false);
        // Builds at once only when the fragment is already resumed; otherwise onResume does it.
        loadIfReady();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Timetracker", "*** SearchTask pause");
        // Clearing resumed blocks loadIfReady until the next onResume; the list already built
        // stays as it is.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Timetracker", "*** SearchTask resume");
        resumed = true;
        // Builds only if nothing has been built for the current view yet, so resuming after a
        // pause does not reload.
        loadIfReady();
    }
}
