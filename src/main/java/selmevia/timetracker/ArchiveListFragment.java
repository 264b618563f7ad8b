/*
 * Shows archived projects in a list and lets the user open, edit, unarchive or delete each one.
 * The list is built once per view: onCreateView and onResume both call prepareListIfReady, and the
 * three flags decide which call does the work. prepareMainList then loads rows through
 * loadProjects and attaches the inner adapter, a footer and a tap handler. The adapter reads the
 * fragment's projects field on every call, so reloading that field and notifying the adapter is
 * enough to update the screen. Edits and row actions reload the data and refresh the other tabs
 * through App.mainActivity when it is set.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import app.util.FragmentChecks;
import app.util.Project;

import java.util.ArrayList;
import java.util.List;

public class ArchiveListFragment extends Fragment {

    /**
     * Shared by row taps and editProject, and matched in onActivityResult to decide whether to
     * reload.
     */
    public static final int EDIT_REQUEST_CODE = 1;
    public Context activity;
    public View rootView;
    /**
     * Replaced, not changed in place, by each loadProjects call; the adapter, badge and tap
     * handler all read this field.
     */
    public List<Project> projects = new ArrayList<>();

    public ListView listView;
    public ArchiveProjectAdapter adapter;
    public LinearLayout emptyLayout;
    /**
     * The default applies only until onCreate finds a tabName argument, which newInstance always
     * stores.
     */
    public String tabName = "Archive";
    public boolean resumed = false;
    public boolean viewCreated = false;
    public boolean listPrepared = false;

    public static ArchiveListFragment newInstance(String tabName) {
        ArchiveListFragment fragment = new ArchiveListFragment();
        Bundle args = new Bundle();
        args.putString("tabName", tabName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, as when the fragment is built by the plain constructor, the default
        // tab name is kept.
        if (getArguments() != null) {
            tabName = getArguments().getString("tabName");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Stored at view creation; the list-building code calls getActivity again rather than
        // reading this field.
        activity = getActivity();
        rootView = inflater.inflate(R.layout.fragment_archive, container, false);
        // Sets the view half of the two-flag gate, so the list is built here only if onResume has
        // already run. A new view, as after a tab pager dropped the old one, needs its list again.
        viewCreated = true;
        listPrepared = false;
        prepareListIfReady();
        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Timetracker", "*** Archive pause");
        // listPrepared stays true, so a later resume of the same view does not build the list a
        // second time.
        resumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Timetracker", "*** Archive resume");
        // Set before the stale check, so the gate in prepareListIfReady is already open if the
        // view exists.
        resumed = true;
        // When FragmentChecks reports this fragment as stale, the main activity is restarted and
        // the list is not built.
        if (FragmentChecks.isStaleArchiveFragment(this)) {
            FragmentChecks.restartMainActivity();
        } else {
            prepareListIfReady();
        }
    }

    // The list is built once per view, after the fragment is both resumed and has its view.
    public final void prepareListIfReady() {
        // Example: onCreateView runs first with resumed false and returns here; onResume then sets
        // resumed and the second call builds the list. A third call, before a new view is made,
        // returns at listPrepared.
        if (!resumed || !viewCreated || listPrepared) {
            return;
        }
        prepareMainList(getActivity());
        listPrepared = true;
    }

    public final void prepareMainList(final Context context) {
        // getActivity returns null once the fragment is detached, and then nothing is built.
        if (null == context) return;

        // Loaded before the adapter exists, so loadProjects skips notifyDataSetChanged on this
        // first pass.
        loadProjects(context);

        emptyLayout = (LinearLayout)rootView.findViewById(R.id.emptyLayout);
        this.listView = (ListView) rootView.findViewById(R.id.lvProject);
        // The empty layout is shown in place of the list while the adapter's count is zero.
        this.listView.setEmptyView(emptyLayout);

        final View footerView = LayoutInflater.from(context).inflate(R.layout.project_list_dummy_footer, null);
        // Passing false makes the footer not selectable; it still takes the position right after
        // the last project.
        listView.addFooterView(footerView, null, false);

        // getCount and getView are overridden to read the fragment's field, so the list given to
        // the superclass does not decide what is shown.
        this.adapter = new ArchiveProjectAdapter(getActivity(), R.layout.archive_list_row);
        this.listView.setAdapter(adapter);

        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position after the last project is the dummy footer.
                if(position == getProjects(ArchiveListFragment.this).size()) {
                    return;
                }
                if (null != context) {
                    // With no header views, a list position is the same as an index into projects.
                    Project project = projects.get(position);

                    Intent intent = new Intent();
                    intent.setClass(context, EditProjectActivity.class);
                    intent.putExtra("idpk", project.projectKey);
                    // A row tap passes edit=false, while editProject from the row menu passes true.
                    intent.putExtra("edit", false);
                    startActivityForResult(intent, EDIT_REQUEST_CODE);
                }
            }
        });

        Log.d("Timetracker", "*** prepareMainList complete");
    }

    /**
     * Returns the fragment's projects list.
     */
    public static List<Project> getProjects(ArchiveListFragment fragment) {
        return fragment.projects;
    }

    private void loadProjects(Context context) {
        if (null == context) return;

        DBHelperProject dbHelperProject = null;
        // The helper is closed in finally even when the query throws; the exception still leaves
        // this method.
        try {
            dbHelperProject = new DBHelperProject(context);
            // The new list takes the place of the old one, which is why the adapter reads through
            // getProjects.
            projects = dbHelperProject.getProjectsByArchived(true);
        } finally {
            if (dbHelperProject != null) {
                dbHelperProject.close();
            }
        }
        // The adapter is null on the first load from prepareMainList and set on every later
        // reload.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        if (App.mainActivity != null) {
            // The archive tab's badge is index 2 and shows the number of archived projects just
            // loaded.
            App.mainActivity.updateTabBadge(2, projects.size());
        }
    }

    /**
     * Reloads the data, adapter and badge without rebuilding the list view, footer or listeners.
     */
    public void refresh(Context context) {
        loadProjects(context);
    }

    /**
     * Leaves out the archive tab, which the caller has already reloaded through loadProjects.
     */
    public final void refreshOtherTabs() {
        if (App.mainActivity != null) {
            App.mainActivity.refreshHistoryTab();
            App.mainActivity.refreshProjectTab();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK from the edit screen reloads; a cancelled edit leaves the list as it is.
        if (requestCode == EDIT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            loadProjects(getActivity());
            refreshOtherTabs();
        }
    }

    /**
     * Holds one row's child views, looked up once at inflation, so a recycled row skips
     * findViewById.
     */
    public static class ArchiveRowHolder {
        public TextView nameView;
        public TextView dateView;
        public TextView taskProgressView;
        public TextView goalView;
        public ProgressBar progressBar;
        public ImageView moreButton;

        public ArchiveRowHolder(View view) {
            nameView = (TextView) view.findViewById(R.id.tvProjectName);
            dateView = (TextView) view.findViewById(R.id.tvArchiveDate);
            taskProgressView = (TextView) view.findViewById(R.id.tvProjectRowTaskProgress);
            goalView = (TextView) view.findViewById(R.id.tvProjectGoalValue);
            progressBar = (ProgressBar) view.findViewById(R.id.projectProgressBar);
            moreButton = (ImageView) view.findViewById(R.id.ivTaskMore);
        }
    }

    public class ArchiveProjectAdapter extends ArrayAdapter<Project> {
        public Context context;
        public int layoutResId;
        public PopupMenu popupMenu;

        public ArchiveProjectAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, getProjects(ArchiveListFragment.this));
            this.context = context;
            this.layoutResId = layoutResourceId;
        }

        @Override
        public int getCount() {
            // Guards against a null list, which loadProjects would leave if the helper returned
            // null.
            if (getProjects(ArchiveListFragment.this) == null) {
                return 0;
            } else {
                return projects.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ArchiveRowHolder archiveRowHolder;

            // A null convertView means a new row, and a holder is attached as its tag; a recycled
            // row reuses the tag.
            if (row == null) {
                LayoutInflater inflater = LayoutInflater.from(getContext());
                row = inflater.inflate(layoutResId, null);
                archiveRowHolder = new ArchiveRowHolder(row);
                row.setTag(archiveRowHolder);
            } else {
                archiveRowHolder = (ArchiveRowHolder) row.getTag();
            }

            // Reads the fragment's current list, which matches getCount after each
            // notifyDataSetChanged.
            final Project project = getProjects(ArchiveListFragment.this).get(position);
            archiveRowHolder.nameView.setText(project.name);
            // Each project's own colour tints its name.
            int projectColour = AppUtils.parseColour(project.colour);
            archiveRowHolder.nameView.setTextColor(projectColour);
            ProjectFragment.updateGoalText(context, archiveRowHolder.taskProgressView, archiveRowHolder.progressBar, project, null, null);

            // Listener and tag are set again on every bind, so a recycled button always carries
            // the project now shown in its row.
            archiveRowHolder.moreButton.setTag(project);
            archiveRowHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (view.getTag() != null && project != null) {
                        int projectId = ((Project) view.getTag()).projectKey;
                        // The menu opens only when the tagged project's key matches the captured
                        // project's key.
                        if (projectId == project.projectKey) {
                            showRowMenu(context, view, project);
                        }
                    }
                }
            });
            // The archive time is formatted as the archive date.
            String archiveDate = AppUtils.formatArchiveDate(context, project.archivedNum);
            archiveRowHolder.dateView.setText(archiveDate);

            archiveRowHolder.nameView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            return row;
        }

        public void showRowMenu(final Context context, View anchor, final Project project) {
            if (null == context || null == anchor || null == project) return;

            try {
                // Any menu still open from an earlier tap is dismissed, so at most one row menu is
                // shown.
                if (popupMenu != null) {
                    popupMenu.dismiss();
                    popupMenu = null;
                }
                popupMenu = new PopupMenu(context, anchor);
                popupMenu.getMenuInflater().inflate(R.menu.menu_archive_row, popupMenu.getMenu());
                popupMenu.getMenu().findItem(R.id.action_unarchive);
                popupMenu.getMenu().findItem(R.id.action_remove);
                popupMenu.getMenu().findItem(R.id.action_edit);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Unarchive and remove go through a confirmation dialog first, while edit
                        // opens the editor at once.
                        switch (item.getItemId()) {
                            case R.id.action_unarchive:
                                confirmUnarchive(context, project);
                                return true;
                            case R.id.action_edit:
                                editProject(project);
                                return true;
                            case R.id.action_remove:
                                confirmDelete(context, project);
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void editProject(Project project) {
            if (project == null) return;

            Intent intent = new Intent();
            intent.setClass(context, EditProjectActivity.class);
            intent.putExtra("idpk", project.projectKey);
            // Opens the same editor as a row tap, with edit set to true.
            intent.putExtra("edit", true);
            startActivityForResult(intent, EDIT_REQUEST_CODE);
        }

        public final void confirmDelete(final Context context, final Project project) {
            if (context == null) return;

            // performDelete runs only from the positive button; the negative listener does
            // nothing.
            AppUtils.showConfirmDialog(context,
                    getString(R.string.action_remove),
                    getString(R.string.confirm_delete_project_desc) + "\n\n" + project.name,
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            performDelete(context, project);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
        }

        public final void performDelete(Context context, Project project){
            if (context == null || project == null) return;

            // After EditProjectActivity.deleteProject, all three tabs are refreshed, but only when the main
            // activity is set.
            EditProjectActivity.deleteProject(context, project);
            if (App.mainActivity != null) {
                App.mainActivity.refreshProjectTab();
                App.mainActivity.refreshHistoryTab();
                App.mainActivity.refreshArchiveTab();
            }
            // The toast appears only when App.mainActivity is set, like the refreshes above.
            if (App.mainActivity != null) {
                Toast.makeText(context, getString(R.string.project_deleted), Toast.LENGTH_SHORT).show();
            }
        }

        public final void confirmUnarchive(final Context context, final Project project) {
            if (context == null) return;

            // Same dialog pattern as confirmDelete, with performUnarchive run only on the positive
            // button.
            AppUtils.showConfirmDialog(context,
                    getString(R.string.action_unarchive),
                    getString(R.string.confirm_unarchive_project) + "\n\n" + project.name,
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            performUnarchive(context, project);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    });
        }

        public final void performUnarchive(Context context, Project project) {
            if (context == null || project == null) return;

            // Unlike performDelete, the toast below is shown whether or not the main activity is
            // set.
            EditProjectActivity.unarchiveProject(context, project);
            if (App.mainActivity != null) {
                App.mainActivity.refreshProjectTab();
                App.mainActivity.refreshHistoryTab();
                App.mainActivity.refreshArchiveTab();
            }
            Toast.makeText(context, getString(R.string.project_unarchived), Toast.LENGTH_SHORT).show();
        }

    }

}
