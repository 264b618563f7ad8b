/*
 * Shows the tasks that match a search text and a from/to date range, read through DBHelperTask.
 * Each row shows the task's project name and colour, a finish icon, goal progress and the creation
 * date. The arguments, the lifecycle flags and the once-per-view setupList work as in
 * SearchProjectFragment: the list is built only after the view exists and the fragment is resumed.
 * A load replaces the tasks field, fetches the tasks' projects in one DBHelperProject query and
 * attaches them, then posts the result count on the default EventBus and refreshes the adapter.
 * Tapping a row opens a task dialog through AppUtils.
 */
package selmevia.timetracker;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;

import app.util.IntPairHolder;
import app.util.Project;
import app.util.Task;
import org.greenrobot.eventbus.EventBus;

public class SearchTaskFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    public static final String ARG_SEARCH_TEXT = "search_text";
    public static final String ARG_FROM_DATE = "from_date";
    public static final String ARG_TO_DATE = "to_date";

    /**
     * Set from getActivity in onCreateView. It stays null until a view exists, and setupList and
     * loadTasks return early on null.
     */
    public Context activity;

    public long fromDate= 0;
    public long toDate= 0;
    public String searchText;
    /**
     * Replaced by each load. The adapter reads it through getTasks, so notifyDataSetChanged shows
     * the new list.
     */
    public List<Task> tasks = new ArrayList<>();

    public ListView taskList;
    public TaskAdapter adapter;
    public TextView emptyView;
    public View rootView;

    /**
     * Flags for loadIfReady: resumed follows onResume and onPause, viewCreated marks an inflated
     * view, and loaded marks that setupList has run for it.
     */
    public boolean resumed = false;
    public boolean viewCreated = false;
    public boolean loaded = false;

    /**
     * The search values are kept in the arguments bundle, so they come back when the system
     * recreates the fragment.
     */
    public static SearchTaskFragment newInstance(String searchText, long fromDate, long toDate) {
        SearchTaskFragment fragment = new SearchTaskFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_TEXT, searchText);
        args.putLong(ARG_FROM_DATE, fromDate);
        args.putLong(ARG_TO_DATE, toDate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs setupList once per view, after both onCreateView and onResume. Pausing does not reset
     * loaded.
     */
    private void loadIfReady() {
        if (resumed && viewCreated && !loaded) {
            setupList(activity);
            loaded = true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchText = getArguments().getString(ARG_SEARCH_TEXT);
            fromDate = getArguments().getLong(ARG_FROM_DATE);
            toDate = getArguments().getLong(ARG_TO_DATE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        activity = getActivity();
        viewCreated = true;
        // Reset so that each newly inflated view gets its own list setup.
        loaded = false;
        rootView = inflater.inflate(R.layout.fragment_search_task, container, false);
        loadIfReady();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Timetracker", "*** SearchTask pause");
        // Cleared so that a view created while paused waits for the next onResume before loading.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Timetracker", "*** SearchTask resume");
        resumed = true;

        loadIfReady();
    }

    public void setupList (Context activity) {
        // Returns without loading, but loadIfReady still sets loaded, so this view is not set up
        // again.
        if (activity == null || rootView == null) return;

        emptyView = (TextView)rootView.findViewById(R.id.emptyView);
        taskList = (ListView)rootView.findViewById(R.id.lvTask);
        taskList.setEmptyView(emptyView);

        taskList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(position);
            }
        });

        adapter = new TaskAdapter(this.activity, R.layout.search_task_list_row);
        taskList.setAdapter(adapter);

        loadTasks(activity);
    }

    /**
     * Stores the new criteria first, so later reloads use them as well.
     */
    public void updateSearch (Context activity, String searchText, long fromDate, long toDate) {
        this.searchText = searchText;
        this.fromDate = fromDate;
        this.toDate = toDate;

        loadTasks(activity);
    }

    private void loadTasks(Context activity) {
        if (activity == null) return;

        DBHelperTask dbHelperTask = null;
        try {
            dbHelperTask = new DBHelperTask(activity);

            tasks = dbHelperTask.searchTasks(searchText, fromDate, toDate);

            // Collects each distinct project key once, in the order first seen. For example, tasks
            // with keys 3, 7, 3 give [3, 7], which are joined below as "3, 7".
            List<Integer> projectKeys = new ArrayList<>();
            for (Task t: tasks) {
                if(!projectKeys.contains((int)t.projectKey)) {
                    projectKeys.add((int)t.projectKey);
                }
            }

            String projectKeyStr = TextUtils.join(", ", projectKeys);
            List<Project> projects;
            DBHelperProject dbHelperProject = null;
            try {
                dbHelperProject = new DBHelperProject(activity);
                // All of the needed projects are fetched in one query from the joined key list,
                // rather than one query per task.
                projects = dbHelperProject.getProjectsByIds(projectKeyStr);
            }
            finally {
                // Closed in its own finally, so the project helper is released before the task
                // helper even if the lookup throws.
                if (dbHelperProject != null)
                    dbHelperProject.close();
            }

            // map projects for easy search
            Hashtable<Integer, Project> ht = new Hashtable<Integer, Project>();
            // The task's projectKey is cast to int so that its boxed key matches the Integer keys
            // stored here.
            for( Project p : projects) {
                ht.put(p.projectKey, p);
            }

            for( Task t : tasks) {
                Project p = ht.get((int)t.projectKey);
                // A task whose project is not returned keeps its existing project value. If that
                // value is null, its row hides the project name.
                if (p != null) {
                    t.project = p;
                }
            }

            IntPairHolder pair = new IntPairHolder();
            // The same event type as the project search, with first set to 1 and second the count;
            // for example, 4 tasks give (1, 4).
            pair.first = 1;
            pair.second = tasks.size();
            EventBus.getDefault().post(pair);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        finally {
            // The task helper is closed even if the search or the project lookup throws.
            if (dbHelperTask != null)
                dbHelperTask.close();
        }
    }

    /**
     * Searches with the given values without storing them and without looking up projects. Each
     * t.project is therefore whatever searchTasks returned.
     */
    public void queryTasks(Context activity, String searchText, long fromDate, long toDate) {
        if (activity == null) return;

        DBHelperTask dbHelperTask = null;
        try {
            dbHelperTask = new DBHelperTask(activity);

            tasks = dbHelperTask.searchTasks(searchText, fromDate, toDate);
            IntPairHolder pair = new IntPairHolder();
            pair.first = 1;
            pair.second = tasks.size();
            EventBus.getDefault().post(pair);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        finally {
            if (dbHelperTask != null)
                dbHelperTask.close();
        }
    }


    private void handleItemClick(int position) {
        openTask(position);
    }

    public final void openTask(int position) {
        Context context = getActivity();
        // Ignores a click on a row past the end of the current list, as after a reload that shrank
        // it, and does nothing when the fragment has no activity.
        if (position < tasks.size() && context != null) {
            Task task = tasks.get(position);
            AppUtils.openTaskDialog(getActivity(), task, this, 0);
        }
    }

    /**
     * An inner class, so that at draw time it can read the fragment's current tasks.
     */
    public class TaskAdapter extends ArrayAdapter<Task> {
        public Context context;
        public int layoutResourceId;

        public TaskAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, getTasks());
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            List<Task> data = getTasks();
            // Counts the fragment's current list, not the one given to the ArrayAdapter
            // constructor, which a load replaces.
            return (data==null)?0:tasks.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TaskViewHolder holder = null;

            // A recycled row reuses the TaskViewHolder stored in its tag; a new row is inflated
            // and tagged once.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutResourceId, null);
                holder = new TaskViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (TaskViewHolder) convertView.getTag();
            }

            Task t = getTasks().get(position);

            // A recycled row may have hidden the project name, so it is made visible again
            // whenever a project is attached.
            if (t.project!=null) {
                holder.projectNameView.setText(t.project.name);
                holder.projectNameView.setTextColor(AppUtils.parseColour(t.project.colour));
                holder.projectNameView.setVisibility(View.VISIBLE);
            } else {
                holder.projectNameView.setVisibility(View.GONE);
            }

            holder.taskNameView.setText(t.name);

            // A task with finishNum above 0 shows the finish icon. Otherwise the icon's space is
            // kept.
            if (t.finishNum > 0) {
                holder.finishIcon.setVisibility(View.VISIBLE);
            } else {
                holder.finishIcon.setVisibility(View.INVISIBLE);
            }

            // Show progress
            IdUtils.updateGoalText(context, holder.goalView, holder.progressBar, t.project, t, t.latestEntry);

            // The row date is parsed from the creation date.
            Date d = AppUtils.parseDate(t.createDate);
            String dateStr = AppUtils.formatDate(context, d.getTime());
            holder.dateView.setText(dateStr);

            return convertView;
        }
    }

    /**
     * Holds the row's views, looked up once for each inflated row.
     */
    public static class TaskViewHolder {
        public TextView projectNameView;
        public TextView taskNameView;
        public TextView dateView;
        public TextView goalView;

        public ProgressBar progressBar;

        public ImageView finishIcon;

        public TaskViewHolder(View view){
            projectNameView = (TextView)view.findViewById(R.id.tvProjectName);
            taskNameView = (TextView)view.findViewById(R.id.tvTaskName);
            dateView = (TextView)view.findViewById(R.id.tvCreateDate);
            goalView = (TextView)view.findViewById(R.id.tvTaskGoalValue);

            progressBar = (ProgressBar) view.findViewById(R.id.taskProgressBar);
            finishIcon = (ImageView)view.findViewById(R.id.ivFinish);
        }
    }

    /**
     * The single accessor through which the adapter reads the fragment's current list.
     */
    private List<Task> getTasks() {
        return tasks;
    }
}
