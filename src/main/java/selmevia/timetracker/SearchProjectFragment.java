/*
 * Shows the projects that match a search text and a from/to date range, read through
 * DBHelperProject, in a list. Each row shows the project's name, colour, creation date, its tags
 * that match as chips, and an archive icon. newInstance puts the search values into the arguments,
 * and onCreate copies them into fields. setupList builds the list once the view exists and the
 * fragment is resumed. Each load replaces the projects field, posts an IntPairHolder with the
 * result count on the default EventBus and refreshes the adapter, which reads that field directly.
 * Tapping a row opens EditProjectActivity for that project, and an OK result reloads the list.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.safedk.android.utils.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.util.IntPairHolder;
import app.util.Project;
import org.greenrobot.eventbus.EventBus;

public class SearchProjectFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    public static final String ARG_SEARCH_TEXT = "search_text";
    public static final String ARG_FROM_DATE = "from_date";
    public static final String ARG_TO_DATE = "to_date";
    /**
     * Request code passed when openProject starts the edit screen, and matched in onActivityResult
     * to decide whether to reload.
     */
    public static final int REQUEST_EDIT_PROJECT =1;

    /**
     * Set from getActivity in onCreateView and passed by loadIfReady to setupList. It stays null
     * until a view has been created, and setupList and loadProjects return early on null.
     */
    public Context activity;

    public long fromDate= 0;
    public long toDate= 0;
    public String searchText;
    /**
     * Replaced, not changed in place, by each load. The adapter reads it through getProjects, so
     * rows follow the newest list once notifyDataSetChanged runs.
     */
    public List<Project> projects = new ArrayList<>();

    public ListView projectList;
    public ProjectAdapter adapter;
    public TextView emptyView;
    public View rootView;

    /**
     * Flags for loadIfReady: resumed follows onResume and onPause, viewCreated is set once a view
     * is inflated, and loaded records that setupList has run for the current view.
     */
    public boolean resumed = false;
    public boolean viewCreated = false;
    public boolean loaded = false;

    /**
     * The search values go into the arguments bundle rather than fields, so they come back when
     * the system recreates the fragment.
     */
    public static SearchProjectFragment newInstance(String searchText, long fromDate, long toDate) {
        SearchProjectFragment fragment = new SearchProjectFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_TEXT, searchText);
        args.putLong(ARG_FROM_DATE, fromDate);
        args.putLong(ARG_TO_DATE, toDate);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Loads only after both onCreateView and onResume have run, in either order. loaded is reset
     * only by a new view, so later resumes of the same view do not reload.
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
        // Without arguments the fields keep their defaults: searchText null and both dates 0.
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
        // Reset so that each newly inflated view gets its own list, listener and adapter bound,
        // instead of relying on ones set up for an earlier view.
        loaded = false;
        rootView = inflater.inflate(R.layout.fragment_search_project, container, false);
        // Loads here only if the fragment is already resumed; otherwise onResume does the load.
        loadIfReady();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Timetracker", "*** SearchProject pause");
        // Cleared so that a view created while paused waits for the next onResume before loading.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Timetracker", "*** SearchProject resume");
        resumed = true;

        loadIfReady();
    }

    // =============================================================================================
    // Project
    // =============================================================================================
    public void setupList(Context activity) {
        // With no context or inflated view there is nothing to bind. loadIfReady still sets loaded
        // afterwards, so this view is not set up again later.
        if (activity == null || rootView == null) return;

        emptyView = (TextView) rootView.findViewById(R.id.emptyView);
        projectList = (ListView)rootView.findViewById(R.id.lvProject);
        // The ListView shows emptyView by itself whenever the adapter reports zero rows.
        projectList.setEmptyView(emptyView);

        projectList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClick(position);
            }
        });

        // this.activity is the same object the parameter receives when setupList is called from
        // loadIfReady.
        adapter = new ProjectAdapter(this.activity, R.layout.search_project_list_row);
        projectList.setAdapter(adapter);

        loadProjects(activity);
    }

    /**
     * Stores the new criteria before loading, so later reloads, such as after an edit returns OK,
     * use them too. If activity is null, only the fields change.
     */
    public void updateSearch (Context activity, String searchText, long fromDate, long toDate) {
        this.searchText = searchText;
        this.fromDate = fromDate;
        this.toDate = toDate;

        loadProjects(activity);
    }

    private void loadProjects(Context activity) {
        if (activity == null) return;

        DBHelperProject dbHelperProject = null;
        try {
            dbHelperProject = new DBHelperProject(activity);

            // The list is replaced before the count is posted, so the event and the adapter
            // refresh describe the same results.
            projects = dbHelperProject.searchProjects(searchText, fromDate, toDate);
            IntPairHolder pair = new IntPairHolder();
            pair.first = 0;
            pair.second = projects.size();
            // Posts first as 0 and second as the result count; for example, 5 matches give (0, 5).
            // The task search posts the same type with first set to 1.
            EventBus.getDefault().post(pair);
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        finally {
            // The helper is closed even if the search throws, and the exception still reaches the
            // caller.
            if (dbHelperProject != null)
                dbHelperProject.close();
        }
    }

    /**
     * Runs the same search as loadProjects with the given values but does not store them. A later
     * reload therefore goes back to the stored searchText and dates.
     */
    public void queryProjects (Context activity, String searchText, long fromDate, long toDate) {
        if (activity == null) return;

        DBHelperProject dbHelperProject = null;
        try {
            dbHelperProject = new DBHelperProject(activity);

            projects = dbHelperProject.searchProjects(searchText, fromDate, toDate);
            IntPairHolder pair = new IntPairHolder();
            pair.first = 0;
            pair.second = projects.size();
            EventBus.getDefault().post(pair);

            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
        finally {
            if (dbHelperProject != null)
                dbHelperProject.close();
        }
    }

    private void handleItemClick(int position) {
        openProject(position);
    }

    public final void openProject(int position) {
        Context context = getActivity();
        // A project is editable only when archivedNum is 0. Rows with archivedNum above 0 are the ones
        // shown with the archive icon.
        if (position < projects.size() && context != null) {
            Project project = projects.get(position);

            Intent i = new Intent();
            i.setClass(context, EditProjectActivity.class);
            i.putExtra("idpk", project.projectKey);
            if (project.archivedNum == 0) {
                i.putExtra("edit", true);
            }
            else {
                i.putExtra("edit", false);
            }

            // Started through the fragment, so the result comes back to this fragment's
            // onActivityResult under REQUEST_EDIT_PROJECT.
            startFragmentActivityForResult(this, i, REQUEST_EDIT_PROJECT);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Context context = getActivity();
        // Other request codes and cancelled edits leave the list as it is. loadProjects also
        // returns at once if the fragment has no activity.
        if (requestCode == REQUEST_EDIT_PROJECT)  {
            if (resultCode == Activity.RESULT_OK) {
                loadProjects(context);
            }
        }
    }

    // logs the call, then starts the activity unless the intent is null
    public static void startFragmentActivityForResult(Fragment fragment, Intent intent, int requestCode) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }

    /**
     * An inner class, so that at draw time it can read the fragment's current projects and
     * searchText.
     */
    public class ProjectAdapter extends ArrayAdapter<Project> {
        public Context context;
        public int layoutResourceId;

        public ProjectAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, getProjects());
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            // Counts the fragment's current list, not the one passed to the ArrayAdapter
            // constructor, which a load replaces.
            List<Project> data = getProjects();
            return (data==null)?0:projects.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ProjectViewHolder holder = null;

            // A recycled row keeps its ProjectViewHolder in the tag, which saves repeating the
            // findViewById lookups. A new row is inflated and tagged once.
            if (convertView == null) {
                convertView = View.inflate(getContext(), layoutResourceId, null);
                holder = new ProjectViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ProjectViewHolder) convertView.getTag();
            }

            Project project = getProjects().get(position);

            holder.nameView.setText(project.name);
            // A null or unparsable colour gives black.
            holder.nameView.setTextColor(AppUtils.parseColour(project.colour));

            // The row date is parsed from the creation date.
            Date d = AppUtils.parseDate(project.createDate);
            String dateStr = AppUtils.formatDate(context, d.getTime());
            holder.dateView.setText(dateStr);

            // split tags to use Chip view
            holder.tagGroup.setVisibility(View.GONE);
            // The group starts hidden and empty because a recycled row still holds the previous
            // project's chips. It becomes visible only when at least one chip is added.
            holder.tagGroup.removeAllViews();
            String tags = project.tagLine;
            String[] parts = tags.split(";");
            for ( String part : parts) {
                if (!TextUtils.isEmpty(part)) {
                    // Only tags that contain the search text, ignoring case, get a chip. For
                    // example, tagLine "Work;;home;Networking" with searchText "wor" gives chips
                    // for Work and Networking. The empty part between ;; is skipped and home is
                    // filtered out.
                    if (!part.toLowerCase().contains(searchText.toLowerCase()))
                        continue;
                    Chip chip = new Chip(context);
                    chip.setText(part);
                    chip.setCheckable(false);
                    chip.setFocusable(false);
                    holder.tagGroup.addView(chip);
                    holder.tagGroup.setVisibility(View.VISIBLE);
                }
            }

            // INVISIBLE keeps the icon's space in rows that are not archived, where GONE would
            // remove it.
            if (project.archivedNum > 0) {
                holder.archiveIcon.setVisibility(View.VISIBLE);
            } else {
                holder.archiveIcon.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }

    /**
     * Holds the four row views, looked up once for each inflated row.
     */
    public static class ProjectViewHolder {
        public TextView nameView;
        public TextView dateView;
        public ChipGroup tagGroup;
        public ImageView archiveIcon;

        public ProjectViewHolder(View view){
            nameView = (TextView) view.findViewById(R.id.tvName);
            dateView = (TextView) view.findViewById(R.id.tvCreateDate);
            tagGroup = (ChipGroup) view.findViewById(R.id.chipGroup);
            archiveIcon = (ImageView)view.findViewById(R.id.ivArchive);
        }
    }

    /**
     * The single accessor through which the adapter reads the fragment's current list.
     */
    private List<Project> getProjects() {
        return projects;
    }
}
