/*
 * Shows tracked time history as an expandable list grouped by project, filtered by a saved date
 * range and a saved set of project tags. Loading waits until the fragment is both resumed and has
 * a view. buildListView then calls loadHistory, which reads non-archived projects, their tasks and
 * their history entries through the DB helpers, groups the entries by project key into
 * entriesByGroupId, and keeps in visibleGroups only the projects that have entries.
 * HistoryListAdapter renders those two shared structures. The range and tag dialogs write to
 * AppPreferences and call reloadHistory, which reruns loadHistory and pushes the new data into the
 * existing adapter. Clicking an entry opens EditHistoryActivity, and an OK result reloads the
 * list.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.AbstractCursor;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.cursoradapter.widget.SimpleCursorAdapter;
import androidx.fragment.app.Fragment;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import app.util.AppPreferences;
import app.util.FragmentChecks;
import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Holds the load state and the list widgets in public fields shared with its inner classes;
 * TagCursor reads visibleGroups and tasks straight from the enclosing fragment.
 */
public class HistoryFragment extends Fragment {

    /**
     * Request code for entry edits; onActivityResult acts only on this code together with
     * RESULT_OK.
     */
    public static final int REQUEST_EDIT_HISTORY = 1000;

    /**
     * Projects shown as list groups: non-archived, matching the tag selection, and with at least
     * one entry in the range. The adapter holds this same list object, so loadHistory clears,
     * refills and sorts it in place rather than replacing it.
     */
    public List<Project> visibleGroups = new ArrayList<>();
    /**
     * Every non-archived project from the last load, regardless of the tag filter; it supplies the
     * tag dialog's choices and decides whether the header row is shown.
     */
    public List<Project> allGroups = new ArrayList<>();
    /**
     * History entries of the visible projects within the date range, as last read by loadHistory.
     */
    public ArrayList<HistoryEntry> allEntries = new ArrayList<>();
    /**
     * Tasks of the visible projects, read by TagCursor; it stays null until the first load has
     * run.
     */
    public ArrayList<Task> tasks;
    /**
     * Maps a project key to its entries in allEntries order; a new map is built on each load and
     * handed to the adapter.
     */
    public HashMap<Integer, List<HistoryEntry>> entriesByGroupId;
    /**
     * When true, every group is expanded after a load; otherwise only the first group is.
     */
    public boolean expandAll = false;

    public Context context;

    public ExpandableListView listView;
    public HistoryListAdapter adapter;

    public LinearLayout headerLayout;
    public LinearLayout emptyLayout;
    public View headerView;
    public View footerView;
    public TextView rangeText;
    public ImageView filterImage;
    public View rootView;

    public SearchView searchView;
    public LinearLayout tagRangeLayout;
    public TextView tagText;
    public ChipGroup chipGroup;

    /**
     * resumed, viewCreated and loaded together gate loadWhenVisible so the list is built once per
     * view and only while the fragment is in the foreground.
     */
    public boolean resumed = false;
    public boolean viewCreated = false;
    public boolean loaded = false;
    /**
     * When true, groups are ordered by where each project first appears in allEntries instead of
     * the order the project query returns.
     */
    public boolean sortByRecent = false;

    /**
     * Recomputed by every loadHistory call: true when any non-archived project has a non-empty tag
     * line, which enables the tag label.
     */
    public boolean hasTags = false;

    /**
     * Default label, replaced in onCreate by the "tabName" argument set in newInstance.
     */
    public String tabName = "History";

    /**
     * Builds the list once both lifecycle flags are set and no build has happened yet for the
     * current view, so whichever of onCreateView and onResume runs second triggers it.
     */
    private void loadWhenVisible()
    {
        if(this.resumed && this.viewCreated && !this.loaded) {
            buildListView(getActivity());
            this.loaded = true;
        }

        // Runs on every call; before the first build rangeText is still null, so only the header
        // visibility is updated.
        refreshRangeHeader();
    }

    /**
     * Stores the tab name in the argument bundle, which the fragment manager keeps with the
     * fragment, so onCreate can read it back after the system recreates the fragment.
     */
    public static HistoryFragment newInstance(String tabName) {
        HistoryFragment fragment = new HistoryFragment();

        // Create the Bundle object to store the arguments.
        Bundle args = new Bundle();
        // Put the arguments into it.
        args.putString("tabName", tabName);
        // Assign it to the Fragment object's arguments.
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads projects, prunes and applies the saved tag selection, loads tasks and entries for the
     * matching projects, groups the entries per project, optionally reorders the groups, drops
     * groups with no entries, then updates the adapter and the group expansion. Without a context
     * it returns at once and leaves every field unchanged.
     */
    private void loadHistory(Context context)
    {
        if(context == null) {
            return;
        }

        // Start time of the load, used for the debug log at the end.
        long tick = System.currentTimeMillis();

        final Hashtable<Integer, Project> projectsById = new Hashtable<>();
        Hashtable<Integer, Task> tasksById = new Hashtable<>();

        DBHelperProject projectDB = null;
        try {
            projectDB = new DBHelperProject(context);
            // Each DB helper is closed in a finally block, so a failing query does not leave it
            // open.
            allGroups = projectDB.getProjectsByArchived(false);
        }
        finally {
            if(projectDB != null) {
                projectDB.close();
            }
        }
        // The saved selection is a semicolon-joined string; when it is empty, split returns one
        // empty element, which the isEmpty check keeps out of tagList.
        String[] tagAry = AppPreferences.lastHistory2TagSelection.split(";");
        ArrayList<String> tagList = new ArrayList<>();

        if(!TextUtils.isEmpty(AppPreferences.lastHistory2TagSelection)) {
            tagList.addAll(Arrays.asList(tagAry));
        }
        // Collects each distinct tag used by any project, trimmed; "work; home" yields "work" and
        // "home".
        ArrayList<String> projectTags = new ArrayList<>();
        hasTags = false;
        for(Project project: allGroups)
        {
            if(!TextUtils.isEmpty(project.tagLine))
            {
                hasTags = true;
                String[] projectTagAry = project.tagLine.split(";");
                for(String tag: projectTagAry)
                {
                    if(!TextUtils.isEmpty(tag) && !projectTags.contains(tag))
                    {
                        projectTags.add(tag.trim());
                    }
                }
            }
        }

        // drop saved tag selections that no project uses anymore
        ArrayList<String> removingTags = new ArrayList<>();
        // Saved tags are compared trimmed, so a saved " work" still counts as used by a project
        // tagged "work".
        for(String tag: tagList)
        {
            if(!projectTags.contains(tag.trim()))
            {
                removingTags.add(tag.trim());
            }
        }

        // Removal runs as a second pass because removing from tagList inside its own for-each loop
        // would throw ConcurrentModificationException.
        for(String tag : removingTags)
        {
            tagList.remove(tag);
        }

        // The pruned selection is written back; the filter below reads lastHistory2TagSelection
        // again rather than tagList.
        String newTags = TextUtils.join(";", tagList);
        AppPreferences.getInstance(context).setLastHistory2TagSelection(newTags);

        // Cleared and refilled instead of replaced, because the adapter holds this same list.
        visibleGroups.clear();

        // With a selection, a project is shown when any of its trimmed tags is selected, and the
        // break stops it from being added twice. Example: the selection "work;" splits to just
        // "work", since split drops trailing empty strings, and a project tagged "home;work"
        // matches on its second tag.
        if(!TextUtils.isEmpty(AppPreferences.lastHistory2TagSelection))
        {
            String[] selectedTagAry = AppPreferences.lastHistory2TagSelection.split(";");
            ArrayList<String> selectedTagList = new ArrayList<>();
            selectedTagList.addAll(Arrays.asList(selectedTagAry));

            for(Project p: allGroups)
            {
                String[] tags = p.tagLine.split(";");
                for(String tag: tags)
                {
                    if(selectedTagList.contains(tag.trim()))
                    {
                        visibleGroups.add(p);
                        break;
                    }
                }
            }
        }
        else {
            visibleGroups.addAll(allGroups);
        }

        // Builds a key list such as "3, 7, 12" for the project-id queries, and indexes the
        // projects by key so entries can be linked to them.
        ArrayList<String> strIds = new ArrayList<>();
        for (Project p : visibleGroups) {
            strIds.add("" + p.projectKey);
            projectsById.put(p.projectKey, p);
        }

        String ids = TextUtils.join(", ", strIds);

        // With no visible project the id string stays empty, and both queries below are skipped.
        if (strIds.size() == 0) {
            ids = "";
        }

        DBHelperTask taskDB = null;
        try {
            taskDB = new DBHelperTask(context);
            // tasks starts as an empty list, so it is non-null after any load, even when no query
            // runs.
            tasks = new ArrayList<>();

            if (strIds.size() > 0) {
                tasks = taskDB.getTasksByProjectIds(ids);
            }
        } finally {
            if (taskDB != null) {
                taskDB.close();
            }
        }
        for (Task t : tasks)
        {
            tasksById.put(t.taskKey, t);
        }

        // -1 means all time; any other value is midnight of the day that many days back.
        long rangeStartMs = getRangeStartMillis();

        DBHelperHistory db = null;
        try {
            db = new DBHelperHistory(context);

            // With no visible project, allEntries is cleared instead of queried, so the grouping
            // below produces an empty map.
            if (strIds.size() > 0) {
                if (rangeStartMs == -1) {
                    allEntries = db.getByProjects(ids);
                }
                else {
                    allEntries = db.getByProjectsFrom(ids, rangeStartMs);
                }
            } else {
                allEntries.clear();
            }
        } finally {
            if (db != null) {
                db.close();
            }
        }

        entriesByGroupId = new HashMap<>();

        ArrayList<Integer> sortedProjectIds = new ArrayList<>();
        for(HistoryEntry e : allEntries)
        {
            // The loop records each
            // project the first time it appears in allEntries, so sortedProjectIds keeps that
            // first-seen order for the recent sort below.
            int projectId = (int)e.projectKey;
            if(!sortedProjectIds.contains(projectId))
            {
                sortedProjectIds.add(projectId);
            }
        }

        // Orders groups by their position in sortedProjectIds: entries from projects 7, 3, 7, 5
        // give groups 7, 3, 5. A project with no entries gets index -1 and sorts first, but the
        // pass further down removes it.
        if(sortByRecent) {
            Collections.sort(visibleGroups, new Comparator<Project>() {
                @Override
                public int compare(Project p1, Project p2) {
                    int id1 = p1.projectKey;
                    int id2 = p2.projectKey;

                    int idIndex1 = sortedProjectIds.indexOf(id1);
                    int idIndex2 = sortedProjectIds.indexOf(id2);

                    // A lower first-seen index sorts earlier.
                    int c = Integer.compare(idIndex1, idIndex2);
                    // Equal indexes only happen between projects that both have index -1. Ties
                    // fall back to orderNum, then projectKey, so the order is total and
                    // repeatable.
                    if (c == 0) {
                        if (p1.orderNum > p2.orderNum) {
                            return 1;
                        } else if (p1.orderNum < p2.orderNum) {
                            return -1;
                        } else {
                            if (p1.projectKey > p2.projectKey) {
                                return 1;
                            } else if (p1.projectKey < p2.projectKey) {
                                return -1;
                            } else {
                                return 0;
                            }
                        }
                    } else {
                        return c;
                    }
                }
            });
        }

        // Receives one key per entry, duplicates included; it is only used for contains checks.
        ArrayList<Integer> existProjectIds = new ArrayList<>();
        // Links each entry to its Project and Task and appends it to its project's list, so
        // entries keep allEntries order within each group.
        for (HistoryEntry e : allEntries) {
            int pId = (int)e.projectKey;

            e.project = projectsById.get(pId);
            // getChildView reads child.project.name, so every
            // entry must resolve to a visible project; an entry whose task is gone shows no task.
            e.task = tasksById.get((int)e.taskKey);

            existProjectIds.add(pId);

            // The first entry of a project creates its list; later entries append to it.
            if (!entriesByGroupId.containsKey(pId)) {
                ArrayList<HistoryEntry> list = new ArrayList<>();
                list.add(e);
                entriesByGroupId.put(pId, list);
            }
            else {
                ArrayList<HistoryEntry> list = (ArrayList<HistoryEntry>)entriesByGroupId.get(pId);
                if(list != null) {
                    list.add(e);
                }
            }
        }

        // hide projects without any history in the range
        ArrayList<Project> removeProjects = new ArrayList<>();
        // Uses the same two-pass removal as the tag pruning, so visibleGroups is not changed while
        // it is being iterated.
        for(Project p: visibleGroups)
        {
            if(!existProjectIds.contains(p.projectKey))
            {
                removeProjects.add(p);
            }
        }

        for(Project p : removeProjects)
        {
            visibleGroups.remove(p);
        }

        // The duration of the load is written to the debug log.
        long tock = System.currentTimeMillis();
        long timeSpan = (tock - tick) / 1000;
        Log.d("Timetracker", "*** history 2 read time: " + timeSpan + "ms");

        // The adapter exists only after buildListView, so on the first load this is skipped and
        // buildListView creates the adapter from the fresh data instead.
        if(adapter != null) {
            adapter.updateData(visibleGroups, entriesByGroupId);
            adapter.notifyDataSetChanged();
        }

        // listView is also null on the first load, and buildListView applies the same expansion
        // rule after it sets the adapter. Group positions are indexes into visibleGroups.
        if(listView != null) {
            if (this.expandAll) {
                for (int i = 0; i < visibleGroups.size(); i++) {
                    listView.expandGroup(i);
                }
            } else {
                if(visibleGroups.size() > 0) {
                    listView.expandGroup(0);
                }
            }
        }
    }

    /**
     * Adds a checked chip with the given text just before the group's last child, so a trailing
     * view stays at the end; on an empty group the index is -1, which addView treats as append.
     * Does nothing if context or group is null.
     */
    public final void addChip(Context context, String text, final ChipGroup group)
    {
        if(context == null || group == null)
        {
            return;
        }

        final Chip c = new Chip(context);
        c.setCloseIconVisible(false);
        c.setCheckable(true);
        c.setChecked(true);
        c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            }
        });
        c.setOnCloseIconClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        c.setText(text);

        int newPos = group.getChildCount() - 1;

        group.addView(c, newPos);
    }

    /**
     * Looks up the day count at the saved range index in dialog_range_option_array_value, which
     * must line up with the label array used by refreshRangeHeader and the range dialog. A value
     * of -1 means no lower bound, and a value that does not parse falls back to 7 days.
     */
    public final long getRangeStartMillis()
    {
        int days = 7;
        String[] values = getResources().getStringArray(R.array.dialog_range_option_array_value);

        try {
            days = Integer.parseInt(values[AppPreferences.historyFilterDateRangeIndex]);
            if (days == -1) {
                return -1;
            }
        } catch (NumberFormatException e) {
        }

        Calendar cal = Calendar.getInstance();

        // Time-of-day fields are zeroed before the subtraction so the range starts on a day
        // boundary; a value of 0 gives midnight today.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        // Adding to DAY_OF_YEAR rolls over month and year boundaries, so 7 days back from 3
        // January lands on 27 December of the previous year.
        cal.add(Calendar.DAY_OF_YEAR, -days);


        long ms = cal.getTimeInMillis();
        return ms;
    }

    /**
     * Only RESULT_OK for REQUEST_EDIT_HISTORY triggers work: the list is reloaded from the
     * database, and the main activity's project tab is refreshed when App holds a main activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_EDIT_HISTORY) {
            if (resultCode == Activity.RESULT_OK) {
                loadHistory(this.getActivity());
                if (App.mainActivity != null) {
                    App.mainActivity.refreshProjectTab();
                }
            }
        }
    }

    /**
     * Restores tabName from the arguments; without arguments the default "History" stays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the arguments and use them.
        if(getArguments() != null) {
            tabName = getArguments().getString("tabName");
        }
    }

    /**
     * Only inflates the view and records it; the list itself is built in loadWhenVisible once the
     * fragment is also resumed. context is taken from the host activity here and later used by the
     * click handlers and dialogs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        context  = this.getActivity();
        rootView = inflater.inflate(R.layout.fragment_history2, container, false);

        viewCreated = true;
        // A new view, as after a tab pager dropped the old one, needs its list built again.
        loaded = false;
        loadWhenVisible();

        return rootView;
    }

    /**
     * Clearing resumed keeps a later onCreateView from building the list while the fragment is not
     * in the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        Log.d("Timetracker", "*** History2 pause");

        resumed = false;
    }

    /**
     * When FragmentChecks.isStaleHistoryFragment returns true the main activity is restarted and
     * nothing loads; otherwise this is where the list is built if the view already exists.
     */
    @Override
    public void onResume() {
        super.onResume();

        Log.d("Timetracker", "*** History2 resume");

        resumed = true;

        if(FragmentChecks.isStaleHistoryFragment(this)) {
            FragmentChecks.restartMainActivity();
        }
        else {
            loadWhenVisible();
        }
    }

    /**
     * Looks up the range label and the filter icon in rootView, so it must run after inflation. A
     * tap on the icon is forwarded to the label, so both open the date range dialog.
     */
    public final void bindHeaderViews() {
        rangeText = (TextView)rootView.findViewById(R.id.tvRange);
        filterImage = (ImageView)rootView.findViewById(R.id.ivFilter);

        rangeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showDateRangeDialog(context);
            }
        });

        filterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                rangeText.performClick();
            }
        });

        refreshRangeHeader();
    }

    /**
     * Loads data first, so visibleGroups and entriesByGroupId exist before the adapter is created
     * from them, then binds the header, the tag row and the footer. Each call creates a new
     * adapter and new listeners.
     */
    public final void buildListView(Context context)
    {
        if(context == null) {
            return;
        }

        loadHistory(context);

        headerLayout = (LinearLayout) rootView.findViewById(R.id.headerLayout);
        emptyLayout = (LinearLayout) rootView.findViewById(R.id.emptyLayout);

        listView = (ExpandableListView) rootView.findViewById(R.id.expandableListView);
        // The list shows emptyLayout whenever the adapter reports no groups.
        listView.setEmptyView(emptyLayout);

        headerView = LayoutInflater.from(context).inflate(
                R.layout.inc_history_list_search_range_filter_header, null);

        footerView = LayoutInflater.from(context).inflate(
                R.layout.project_list_dummy_footer, null);

        bindHeaderViews();
        bindTagRow();

        // Added before setAdapter, and the false argument makes the footer non-selectable.
        listView.addFooterView(footerView, null, false);

        adapter = new HistoryListAdapter(context, visibleGroups, entriesByGroupId);
        listView.setAdapter(adapter);

        if (expandAll) {
            for (int i = 0; i < visibleGroups.size(); i++) {
                listView.expandGroup(i);
            }
        } else {
            if(visibleGroups.size() > 0) {
                listView.expandGroup(0);
            }
        }

        // show details for clicked child
        listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                try {
                    if(adapter != null && adapter.groups != null) {
                        int groupId = adapter.groups.get(groupPosition).projectKey;

                        ArrayList<HistoryEntry> childList = (ArrayList<HistoryEntry>) entriesByGroupId.get(groupId);
                        if (childList != null) {
                            HistoryEntry child = childList.get(childPosition);

                            Intent intent = new Intent();
                            intent.setClass(context, EditHistoryActivity.class);
                            intent.putExtra("idpk", child.itemKey);
                            startActivityForResult(intent, REQUEST_EDIT_HISTORY);
                        }
                    }
                } catch(Exception ex) {
                    ex.printStackTrace();
                }

                return false;
            }
        });
    }

    /**
     * Binds the tag label to the tag dialog and sets its text; hasTags must already be set by
     * loadHistory for the label to be right.
     */
    public final void bindTagRow()
    {
        tagRangeLayout = rootView.findViewById(R.id.tagRangeLayout);
        tagText = rootView.findViewById(R.id.tvTag);

        tagText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showTagDialog(context);
            }
        });

        updateTagLabel();
    }

    /**
     * Shows the label at the saved range index, and hides the whole header row when there are no
     * non-archived projects. Each part is skipped while its view does not exist yet.
     */
    public final void refreshRangeHeader() {
        if(rangeText != null) {
            String[] rangeOptions = getResources().getStringArray(R.array.dialog_range_option_array);
            rangeText.setText(rangeOptions[AppPreferences.historyFilterDateRangeIndex]);
        }

        if(rootView != null) {
            headerLayout = (LinearLayout) rootView.findViewById(R.id.headerLayout);

            if (allGroups.size() == 0) {
                headerLayout.setVisibility(View.GONE);
            } else {
                headerLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Refreshes the tag label after loading, because loading may prune the saved selection and
     * change hasTags.
     */
    public void reloadHistory(Context context)
    {
        loadHistory(context);
        updateTagLabel();
    }

    /**
     * With no project tags at all, the label is greyed out and disabled. Otherwise it reads
     * all_tag_filter when nothing is selected, or the tag string followed by the number of
     * selected tags, such as " (2)" for "work;home".
     */
    public final void updateTagLabel() {
        if (tagText != null) {
            if(hasTags) {
                if (TextUtils.isEmpty(AppPreferences.lastHistory2TagSelection)) {
                    String noFilter = getString(R.string.all_tag_filter);
                    tagText.setText(noFilter);
                } else {
                    // Counts the split pieces; a trailing separator adds no piece, so "work;"
                    // counts as 1.
                    int count = AppPreferences.lastHistory2TagSelection.split(";").length;

                    String filterTag = getString(R.string.tag);
                    String filtered = filterTag + " (" + count + ")";

                    tagText.setText(filtered);
                }

                tagText.setEnabled(true);
                tagText.setTextColor(Color.BLACK);
            }
            else {
                tagText.setEnabled(false);
                tagText.setTextColor(Color.LTGRAY);
            }
        }
    }

    /**
     * On OK, the checked position in the dialog's list becomes the new range index, and then the
     * header and the list are rebuilt; cancel changes nothing. The current index is passed in as
     * the initially checked item.
     */
    public final void showDateRangeDialog(Context context) {
        if (context == null) {
            return;
        }

        AppUtils.showSingleChoiceDialog(context,
                getString(R.string.date_range),
                getString(R.string.ok),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AlertDialog alertDialog = (AlertDialog) dialog;
                        ListView list = alertDialog.getListView();

                        int checkedItem = list.getCheckedItemPosition();
                        AppPreferences.getInstance(context).setHistoryFilterDateRangeIndex(checkedItem);

                        refreshRangeHeader();
                        reloadHistory(context);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing...
                    }
                },
                getResources().getStringArray(R.array.dialog_range_option_array),
                AppPreferences.historyFilterDateRangeIndex);
    }

    /**
     * Offers the trimmed, distinct tags of every non-archived project, not only the visible ones,
     * and pre-checks those in the saved selection. Each toggle writes the selection at once; OK
     * reloads the list, the all-tags button clears the selection and reloads, and cancel only
     * closes the dialog without reloading.
     */
    public final void showTagDialog(Context context) {
        if (context == null || allGroups == null) {
            return;
        }

        ArrayList<String> tagList = new ArrayList<>();

        for(Project project: allGroups) {
            if(!TextUtils.isEmpty(project.tagLine.trim())) {
                String[] tags = project.tagLine.split(";");

                for(String tag: tags) {
                    if(!tagList.contains(tag.trim())) {
                        tagList.add(tag.trim());
                    }
                }
            }
        }

        // Kept final so the multi-choice listener can map a clicked position back to its tag name.
        final String[] tagNames = new String[tagList.size()];
        tagList.toArray(tagNames);

        String[] selectedTags = AppPreferences.lastHistory2TagSelection.split(";");

        ArrayList<String> selectedTagList = new ArrayList<>();
        for(String tag:selectedTags) {
            if(!selectedTagList.contains(tag.trim())) {
                selectedTagList.add(tag.trim());
            }
        }

        // Positions follow tagList order, which is also the order of tagNames.
        final boolean[] checkedItems = new boolean[tagList.size()];

        for(int i=0;i!=tagList.size();i++) {
            String itemName = tagList.get(i);

            if(selectedTagList.contains(itemName)) {
                checkedItems[i] = true;
            }
        }

        AppUtils.showMultiChoiceDialog(
                context,
                context.getString(R.string.tag),
                context.getString(R.string.ok),
                context.getString(R.string.cancel),
                context.getString(R.string.all_tag),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reloadHistory(context);
                        updateTagLabel();
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // do nothing...
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        AppPreferences.getInstance(context).setLastHistory2TagSelection("");

                        reloadHistory(context);
                        updateTagLabel();
                    }
                },
                tagNames,
                checkedItems,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Updates the saved selection on every toggle. Example: "work;home" with
                        // "home" unchecked becomes "work", while checking "travel" on an empty
                        // selection saves "travel;", whose trailing separator split ignores later.
                        Log.d("Timetracker", "*** select: " + which + " (" + isChecked + ")");

                        String tag = tagNames[which].trim();
                        String newTags = "";

                        if(!TextUtils.isEmpty(AppPreferences.lastHistory2TagSelection)) {
                            String[] checkBefore = AppPreferences.lastHistory2TagSelection.split(";");
                            ArrayList<String> checkBeforeTags = new ArrayList<>();
                            checkBeforeTags.addAll(Arrays.asList(checkBefore));

                            ArrayList<String> newList = new ArrayList<>();

                            // The list changes only when the saved state differs from the new one,
                            // so checking a tag that is already saved adds no duplicate.
                            if(checkBeforeTags.contains(tag)) {
                                if(!isChecked) {
                                    checkBeforeTags.remove(tag);
                                }
                            }
                            else {
                                if(isChecked) {
                                    checkBeforeTags.add(tag);
                                }
                            }

                            newTags = TextUtils.join(";", checkBeforeTags);
                            AppPreferences.getInstance(context).setLastHistory2TagSelection(newTags);
                        }
                        else {
                            if(isChecked) {
                                AppPreferences.getInstance(context).setLastHistory2TagSelection(tag + ";");
                            }
                            else {

                                AppPreferences.getInstance(context).setLastHistory2TagSelection("");
                            }
                        }
                    }
                });
    }

    /**
     * One group per project in groups and one child per entry in that project's list in
     * entriesByGroupId. updateData replaces both references together, and callers must call
     * notifyDataSetChanged afterwards.
     */
    public class HistoryListAdapter extends BaseExpandableListAdapter {

        public Context context;
        public List<Project> groups;
        public HashMap<Integer, List<HistoryEntry>> entriesByGroupId;

        public HistoryListAdapter(Context context, List<Project> groups, HashMap<Integer, List<HistoryEntry>> entriesByGroupId) {
            this.context = context;
            this.groups = groups;
            this.entriesByGroupId = entriesByGroupId;
        }

        public void updateData(List<Project> groups, HashMap<Integer, List<HistoryEntry>> entriesByGroupId) {
            this.groups = groups;
            this.entriesByGroupId = entriesByGroupId;
        }

        /**
         * Expects the group's key to have a list in the map; loadHistory keeps only projects whose
         * key has one.
         */
        @Override
        public Object getChild(int groupPosition, int childPosition) {
            int groupId = groups.get(groupPosition).projectKey;
            return this.entriesByGroupId.get(groupId).get(childPosition);
        }

        /**
         * Ids are positions; because hasStableIds returns false, the list does not rely on them
         * across data changes.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return childPosition;
        }

        /**
         * Reuses convertView when one is given, then fills in the task name, the start and end
         * times, the note and the duration.
         */
        @Override
        public View getChildView(int groupPosition, int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {
            final HistoryEntry child = (HistoryEntry) getChild(
                    groupPosition, childPosition);

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.history_list_item, null);
            }

            TextView tvStartBox = (TextView) convertView.findViewById(R.id.tvStartDate);
            TextView tvTaskName = (TextView) convertView.findViewById(R.id.tvTaskName);
            TextView tvDuration = (TextView) convertView.findViewById(R.id.tvDuration);
            TextView tvTag = (TextView) convertView.findViewById(R.id.tvNote);

            tvTaskName.setText(child.task != null ? child.task.name : "");

            // don't show the task name if there is no task or it is the same as the project name
            if (child.task == null || child.task.name.equals(child.project.name))
                tvTaskName.setVisibility(View.GONE);
            else
                tvTaskName.setVisibility(View.VISIBLE);

            // Start and end are each formatted as separate date and time parts, so the dates can
            // be compared below.
            String startDate = AppUtils.formatHistoryTime(context, child, true, true);
            String startTime = AppUtils.formatHistoryTime(context, child, true, false);
            String endDate = AppUtils.formatHistoryTime(context, child, false, true);
            String endTime = AppUtils.formatHistoryTime(context, child, false, false);

            String startDateTime = startDate + " " + startTime;
            String endDateTime = endDate + " " + endTime;


            // if start date = end date, don't show same date at end date
            if(startDate.equals(endDate))
            {
                endDateTime = endTime;
            }

            // if not finished yet, don't show end time
            if(endDate.equals("-"))
            {
                endDateTime = " ~ ";
            }

            // Example: when start and end share a date, the row shows the start date and time, the
            // arrow string and then only the end time; an entry whose end date is "-" ends with "
            // ~ ".
            tvStartBox.setText(startDateTime + " " + getString(R.string.arrow_bc) + " " + endDateTime);

            if (!TextUtils.isEmpty(child.note)) {
                tvTag.setText(child.note);
                tvTag.setVisibility(View.VISIBLE);
            } else {
                tvTag.setText("");
                tvTag.setVisibility(View.GONE);
            }

            // A "-" duration also marks an entry that has not ended; it is shown in red as
            // in_progress.
            String duration = AppUtils.formatDuration(context, child);

            if (duration.equals("-")) {
                tvDuration.setText(getString(R.string.in_progress));
                tvDuration.setTextColor(Color.RED);
            } else {
                tvDuration.setText(duration);
                tvDuration.setTextColor(Color.BLACK);
            }

            return convertView;
        }

        /**
         * Returns 0 when the project has no list in the map.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            int groupId = groups.get(groupPosition).projectKey;

            if(entriesByGroupId.get(groupId) != null) {
                return entriesByGroupId.get(groupId).size();
            }
            else {
                return 0;
            }
        }

        @Override
        public Object getGroup(int groupPosition) {
            return groups.get(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return groups.size();
        }

        @Override
        public long getGroupId(int groupPosition) {
            return groupPosition;
        }

        /**
         * Shows the project name in bold in the project's colour, with its total time converted
         * from milliseconds to whole minutes before formatting: 5,400,000 ms gives 90, and the
         * integer division makes 119,999 ms give 1.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded,
                                 View convertView, ViewGroup parent) {
            Project group = (Project) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater inf = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inf.inflate(R.layout.history_list_group, null);
            }

            TextView tvGroupTitle = (TextView) convertView.findViewById(R.id.tvGroupTitle);
            TextView tvTotalTime = (TextView) convertView.findViewById(R.id.tvTotalTime);

            tvGroupTitle.setTypeface(null, Typeface.BOLD);
            tvGroupTitle.setText(group.name);
            // Concatenating with "" turns the colour value into the string that parseColour takes.
            tvGroupTitle.setTextColor(AppUtils.parseColour("" + group.colour));

            long totalMinutes = group.totalTime / DateUtils.MINUTE_IN_MILLIS;

            String totalTimeStr = AppUtils.formatDuration(context, totalMinutes, "", true);

            tvTotalTime.setText(totalTimeStr);

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Children must be selectable for the list's child click listener to fire.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }
    }

    /**
     * Suggestion adapter that shows the "result" column in simple_list_item_1 rows. It starts with
     * no cursor, and each filter query produces a TagCursor.
     */
    public class TagFilterAdapter extends SimpleCursorAdapter {

        /**
         * CursorAdapter needs an "_id" column; TagCursor answers it with the row position.
         */
        public String[] columnNames = new String[] {
                "_id",
                "result"
        };

        public String[] resultColumns = new String[] {
                "result"
        };

        /**
         * The single target view, text1 of simple_list_item_1.
         */
        public final int[] boundViewIds = new int[] { android.R.id.text1 };

        /**
         * Computes every row in the constructor: the distinct trimmed tags and names of the
         * visible projects, then task names, after which rows not containing the constraint are
         * dropped. Example: "wo" keeps "Work" and "Homework".
         */
        public class TagCursor extends AbstractCursor {

            public ArrayList<String> matchingTags = new ArrayList<>();

            public TagCursor(CharSequence constraint) {
                matchingTags.clear();

                for(Project p: visibleGroups)
                {
                    if(!TextUtils.isEmpty(p.tagLine.trim()))
                    {
                        String[] tags = p.tagLine.split(";");

                        for(String tag: tags)
                        {
                            boolean exist = matchingTags.contains(tag.trim());

                            if(!exist)
                            {
                                matchingTags.add(tag.trim());
                            }
                        }
                    }

                    if(!TextUtils.isEmpty(p.name.trim())) {
                        boolean exist = matchingTags.contains(p.name.trim());

                        if(!exist)
                        {
                            matchingTags.add(p.name.trim());
                        }
                    }
                }

                for(Task t: tasks)
                {
                    if(!TextUtils.isEmpty(t.name.trim())) {
                        boolean exist = matchingTags.contains(t.name.trim());

                        if(!exist)
                        {
                            matchingTags.add(t.name.trim());
                        }
                    }
                }

                if (!TextUtils.isEmpty(constraint)) {
                    // Lowercasing with Locale.ROOT keeps matching independent of the device
                    // language, such as the Turkish dotted i.
                    String c = constraint.toString().toLowerCase(Locale.ROOT);

                    // Iterator.remove drops rows during the loop without causing
                    // ConcurrentModificationException.
                    for (Iterator<String> it = matchingTags.iterator(); it.hasNext();) {
                        String next = it.next();
                        if (!next.toLowerCase(Locale.ROOT).contains(c)) {
                            it.remove();
                        }
                    }

                }
            }

            @Override
            public int getCount() {
                return matchingTags.size();
            }

            @Override
            public String[] getColumnNames() {
                return columnNames;
            }

            /**
             * Column 0 is "_id" and returns mPos, the current row position that AbstractCursor
             * keeps.
             */
            @Override
            public long getLong(int column) {
                if (column == 0) {
                    return mPos;
                }
                throw new UnsupportedOperationException("unimplemented");
            }

            /**
             * Column 1 is "result", the matched text for the current row.
             */
            @Override
            public String getString(int column) {
                if (column == 1) {
                    return matchingTags.get(mPos);
                }
                throw new UnsupportedOperationException("unimplemented");
            }

            /**
             * Only getLong on column 0 and getString on column 1 are supported; the other typed
             * getters throw.
             */
            @Override
            public short getShort(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public int getInt(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public float getFloat(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            @Override
            public double getDouble(int column) {
                throw new UnsupportedOperationException("unimplemented");
            }

            /**
             * No cell is ever null.
             */
            @Override
            public boolean isNull(int column) {
                return false;
            }
        }

        /**
         * Passes a null cursor and zero flags to SimpleCursorAdapter; rows appear only once a
         * query supplies a cursor.
         */
        public TagFilterAdapter(Context context, String[] from, int[] to) {
            super(
                    context,
                    android.R.layout.simple_list_item_1,
                    null,
                    from,
                    to,
                    0);
        }

        /**
         * Each query builds a new TagCursor from the current fragment data.
         */
        @Override
        public Cursor runQueryOnBackgroundThread(final CharSequence constraint) {
            return new TagCursor(constraint);
        }
    }
}
