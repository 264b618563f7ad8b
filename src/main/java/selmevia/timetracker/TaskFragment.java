/*
 * Shows the tasks of one project as a list and lets the user edit, remove, reorder or browse the
 * history of each task. A factory stores the tab name and project id as arguments, onCreate reads
 * them, and onCreateView sets the context, inflates the layout and calls setupListView. loadTasks
 * fills the shared tasks list from the database and attaches each task's project and running
 * entry, and the inner TaskAdapter renders that list. Each row's more button opens a popup menu
 * whose actions call back into the adapter. Sorting and history screens return through
 * onActivityResult, which rebuilds the list.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.safedk.android.utils.Logger;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import app.util.Project;
import app.util.Task;

public class TaskFragment extends Fragment {

    /**
     * Request codes passed to startActivityForResult; onActivityResult compares them against
     * requestCode to decide which screen returned.
     */
    public static final int REQUEST_TASK_HISTORY = 8002;
    public static final int REQUEST_SORT = 8001;

    public String tabName = "Task";
    /**
     * Set to the host activity in onCreateView, so database access through loadTasks needs
     * onCreateView to have run first.
     */
    public Context context = null;


    public View rootView;
    public FullHeightListView listView;
    public TaskAdapter adapter;
    /**
     * Shared by the fragment and its adapter; loadTasks replaces this list rather than filling it,
     * and the adapter reads the field on every call, so it always sees the newest list.
     */
    public ArrayList<Task> tasks = new ArrayList<Task>();
    /**
     * -1 means no project is chosen, and loadTasks does nothing in that case.
     */
    public int projectId = -1;
    /**
     * Compared with each task's taskKey in getView to mark the default task.
     */
    public int defaultTaskId = -1;


    public Project project = null;
    /**
     * Holds the popup that is currently open so that opening another one first dismisses it.
     */
    public PopupMenu popupMenu;


    private void initList() {
        setupListView();
    }


    public TaskFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param tabName Parameter 1.
     * @return A new instance of fragment TaskFragment.
     */
    public static TaskFragment newInstance(String tabName, int projectId) {
        // The project id is stored under the key "projectIdpk", and onCreate reads it back under
        // the same key.
        TaskFragment fragment = new TaskFragment();
        Bundle args = new Bundle();
        args.putString("tabName", tabName);
        args.putInt("projectIdpk", projectId);

        fragment.setArguments(args);
        return fragment;
    }

    private void setupListView() {
        // Tasks are loaded before the adapter exists, so loadTasks skips notifyDataSetChanged
        // here; the adapter built next reads the freshly loaded list.
        this.loadTasks(true);

        this.listView = (FullHeightListView) rootView.findViewById(R.id.lvTask);
        // A new adapter is built on every call, so a rebuild after a returned result drops any
        // rows that were drawn before.
        this.adapter = new TaskAdapter(context, R.layout.task_list_row);
        this.listView.setAdapter(adapter);
    }

    /**
     * Passes false so changing the project reloads only this list without asking the main activity
     * to refresh its project tab.
     */
    public void setProjectId(int projectId) {
        this.projectId = projectId;
        this.loadTasks(false);
    }

    /**
     * Reads the project and then its tasks, each through its own helper that the finally block
     * closes even when the query throws. It then links every task to the project and its running
     * entry and updates the adapter. The project tab is refreshed only when refreshProjectTab is
     * true.
     */
    public void loadTasks(boolean refreshProjectTab) {
        if (this.projectId == -1) {
            return;
        }

        DBHelperProject helperProject = null;
        try {
            helperProject = new DBHelperProject(this.context);
            project = helperProject.getProject(this.projectId);
        } finally {
            if (helperProject != null) {
                helperProject.close();
            }
        }

        DBHelperTask helper = null;
        try {
            helper = new DBHelperTask(this.context);
            tasks = helper.getTasksByProjectId(this.projectId);
        } finally {
            if (helper != null) {
                helper.close();
            }
        }

        // set up task
        for (Task task : tasks) {
            // Each task keeps a reference to its project, because getView reads project.archivedNum
            // to decide what the status line shows.
            task.project = this.project;
        }

        // Get task entry
        for (Task task : tasks) {
            // Attaches the running time entry of each task, which updateGoalText later uses to
            // draw the goal progress.
            task.latestEntry = AppUtils.getRunningEntry(this.context, (int) task.projectKey, task.taskKey);
        }

        // The adapter is null during the first setupListView call, and notifying is skipped then.
        if (this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }

        // Calls that must leave the project tab alone, such as setProjectId, pass false here.
        if (refreshProjectTab) {
            if (App.mainActivity != null) {
                App.mainActivity.refreshProjectTab();
            }
        }
    }

    public void refresh() {
        this.loadTasks(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On a successful sort or task history edit, the list view and adapter are rebuilt so the
        // changes are shown.
        if (requestCode == REQUEST_SORT) {
            if (resultCode == Activity.RESULT_OK) {
                setupListView();
            }
        }
        else if (requestCode == REQUEST_TASK_HISTORY) {
            if (resultCode == Activity.RESULT_OK) {
                setupListView();
            }
        }
    }

    //region main

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Arguments are present only when the fragment was built by newInstance; otherwise the
        // field defaults stay in place, including projectId -1.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tabName = getArguments().getString("tabName");
            projectId = getArguments().getInt("projectIdpk");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must come before setupListView, because both the database helpers and the adapter use
        // this context.
        this.context = this.getActivity();

        rootView = inflater.inflate(R.layout.fragment_task, container, false);

        setupListView();

        return rootView;
    }

    //endregion

    //region adapter

    public class TaskAdapter extends ArrayAdapter<Task> {

        public Context context;
        public int layoutRes;

        public TaskAdapter(Context context, int layoutRes) {
            // The list passed to the superclass is only the first tasks list; getCount and getView
            // below read the fragment's current field instead.
            super(context, layoutRes, tasks);

            this.context = context;
            this.layoutRes = layoutRes;
        }

        @Override
        public int getCount() {
            // A null list is shown as an empty list instead of causing a failure.
            if (tasks == null) {
                return 0;
            } else {
                return tasks.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are reused; a new row is inflated and its ViewHolder stored as its tag only the
            // first time, and later calls take the cached holder from the tag.
            if (convertView == null) {
                convertView = View.inflate(getContext(), this.layoutRes, null);
                holder = new ViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            final Task task = tasks.get(position);

            holder.nameView.setText(task.name);
            // The default task gets a short suffix in parentheses after its name, for example
            // "Write" becomes "Write (" plus the default_short text plus ")".
            if (task.taskKey == defaultTaskId) {
                holder.nameView.setText(task.name + " (" + TaskFragment.this.getText(R.string.default_short) + ")");
            }

            holder.goalView.setText(AppUtils.formatDuration(this.context, task.goalNum, "", true));

            // status
            String sDeadlineOrFinished = "", sDeadline = "";
            sDeadlineOrFinished = AppUtils.formatDateTime(this.context, task.deadlineNum);
            // sDeadline always holds the formatted deadline date, while sDeadlineOrFinished starts
            // as the deadline date-time and is replaced by the finish text below.
            sDeadline = String.format(getString(R.string.deadline_fmt), AppUtils.formatDate(this.context, task.deadlineNum));
            // A finishNum above 1 counts as a finish time: the deadline text becomes "finished at"
            // and the finish icon is shown.
            if (task.finishNum > 1) {
                sDeadlineOrFinished = String.format(TaskFragment.this.getString(R.string.finished_at), AppUtils.formatDate(this.context, task.finishNum));
                holder.finishIcon.setVisibility(View.VISIBLE);
            } else {
                holder.finishIcon.setVisibility(View.GONE);
            }
            // For an unfinished task in an active project, for example, the status reads the
            // deadline line, a newline and the deadline date-time; trim removes the trailing space
            // when the second part is empty.
            String sStatus = sDeadline + "\n" + sDeadlineOrFinished.trim();

            // For projects with a positive archivedNum, only the deadline line is shown. Otherwise
            // two lines appear, the deadline and then the deadline date-time or finish text.
            if (task.project != null && task.project.archivedNum > 0) {
                sStatus = sDeadline;
            }
            holder.statusView.setText(sStatus.trim());

            // goal
            ProjectFragment.updateGoalText(this.context, holder.goalView, holder.progressBar,
                TaskFragment.this.project, task, task.latestEntry);

            // The tag is set on every bind because reused rows would otherwise keep the task of an
            // earlier position.
            holder.moreButton.setTag(task);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click opens the menu only when the button's tag still names the same
                    // taskKey as the task this listener was created for.
                    if (v.getTag() != null) {
                        if (task != null) {
                            if (((Task) v.getTag()).taskKey == task.taskKey) {
                                showPopupMenu(context, v, task);
                            }
                        }
                    }
                }
            });

            return convertView;
        }

        //region task

        public final void finishDelete(Context context, Task task) {
            // Deletes the task, posts "event_update_task_result" on the default EventBus, then
            // refreshes the project and history tabs of the main activity when that activity
            // exists.
            if (context == null) { return; }
            if (task== null) {
                return;
            }

            // Deletion (which shows the task-deleted toast), then the task-result event and the tab
            // refreshes.
            deleteTaskData(context, task);
            EventBus.getDefault().post("event_update_task_result");

            if (App.mainActivity != null) {
                App.mainActivity.refreshProjectTab();
                App.mainActivity.refreshHistoryTab();
            }
        }

        /**
         * Deletes the task's history entries before the task itself. It then recomputes the
         * project total, reloads this list (which also refreshes the project tab) and the history
         * tab, and shows a short toast.
         */
        public final void deleteTaskData(Context context, Task task) {
            if (context == null || task == null) {
                return;
            }

            // remove task's history
            DBHelperHistory helperHistory = null;
            try {
                helperHistory = new DBHelperHistory(context);
                helperHistory.deleteByTask(task.taskKey);
            } finally {
                if (helperHistory != null) {
                    helperHistory.close();
                }
            }

            // remove task
            DBHelperTask helperTask = null;
            try {
                helperTask = new DBHelperTask(context);
                helperTask.deleteTask(task);
            } finally {
                if (helperTask != null) {
                    helperTask.close();
                }
            }

            // update total
            ProjectFragment.updateProjectTotal(context, (int) task.projectKey);

            // refresh
            TaskFragment.this.refresh();
            if (App.mainActivity != null) {
                App.mainActivity.refreshHistoryTab();
            }

            Toast.makeText(context, TaskFragment.this.getString(R.string.task_deleted), Toast.LENGTH_SHORT).show();

        }

        public final void showRemoveDialog(final Context context, final Task task) {
            if (context == null) { return; }
            if (task== null) {
                return;
            }

            String title = getString(R.string.action_remove);
            String message = getString(R.string.confirm_delete_task_desc) + "\n\n" + task.name;

            // Only the OK button deletes the task, through finishDelete; the cancel listener does
            // nothing, so the dialog just closes.
            AppUtils.showConfirmDialog(context, title, message, getString(R.string.ok), getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishDelete(context, task);
                    }
                },
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        }


        //endregion

        //region popup

        public final void startSort() {
            // Opens the sort screen for the current project; when it returns RESULT_OK,
            // onActivityResult rebuilds the list.
            Intent intent = new Intent();
            intent.setClass(context, TaskSortActivity.class);
            intent.putExtra("projectIdpk", TaskFragment.this.projectId);
            TaskFragment.this.startActivityForResultSafely(TaskFragment.this, intent, REQUEST_SORT);
        }

        /**
         * Opens the history screen for one task, identified by its taskKey, and rebuilds the list
         * on RESULT_OK as well.
         */
        public final void startTaskHistory(Context appContext, Task task) {
            if (appContext == null) { return; }
            if (task== null) {
                return;
            }
            Intent intent = new Intent();
            intent.setClass(appContext, TaskHistoryActivity.class);
            intent.putExtra("taskIdpk", task.taskKey);
            TaskFragment.this.startActivityForResultSafely(TaskFragment.this, intent, REQUEST_TASK_HISTORY);
        }


        public void showPopupMenu(final Context context, View anchorView, final Task task) {
            if (context == null) { return; }
            if (anchorView == null) { return; }
            if (task== null) {
                return;
            }

            // Any exception while the menu is built, including one from the database helpers, is
            // caught and printed, and the menu is not shown.
            try {
                if (popupMenu != null) {
                    popupMenu.dismiss();
                    popupMenu = null;
                }
                popupMenu = new PopupMenu(context, anchorView);

                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.menu_task_row, popupMenu.getMenu());

                MenuItem itemEdit = popupMenu.getMenu().findItem(R.id.action_edit);
                final MenuItem itemRemove = popupMenu.getMenu().findItem(R.id.action_remove);
                final MenuItem itemSort = popupMenu.getMenu().findItem(R.id.action_sort);
                final MenuItem itemTaskHistory = popupMenu.getMenu().findItem(R.id.action_task_history_search);

                DBHelperProject helperProject = null;
                try {
                    helperProject = new DBHelperProject(context);
                    // The task's project is read again from the database, so the visibility
                    // follows its stored archivedNum.
                    long archivedNum = helperProject.getProject((int) task.projectKey).archivedNum;
                    // Remove is hidden for archived projects.
                    if (archivedNum > 0) {
                        itemRemove.setVisible(false);
                    } else {
                        itemRemove.setVisible(true);
                    }
                } finally {
                    if (helperProject != null) {
                        helperProject.close();
                    }
                }

                DBHelperTask helperTask = null;
                ArrayList<Task> tasks = null;

                try {
                    helperTask = new DBHelperTask(context);
                    tasks = helperTask.getTasksByProjectId((int) task.projectKey);
                } finally {
                    if (helperTask != null) {
                        helperTask.close();
                    }
                }
                // Remove stays visible but disabled when the project has one task or none, so a
                // project cannot lose its last task through this menu; with two tasks or more it
                // is enabled.
                if (tasks.size() > 1) {
                    itemRemove.setEnabled(true);
                } else {
                    itemRemove.setEnabled(false);
                }

                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        switch (item.getItemId()) {
                            case R.id.action_edit:
                                // The host activity is cast to EditProjectActivity, so the edit
                                // action needs the fragment to be hosted by that activity.
                                AppUtils.showEditTaskDialog((EditProjectActivity) TaskFragment.this.getActivity(), task,
                                        TaskFragment.this, 0);
                                return true;
                            case R.id.action_remove:
                                showRemoveDialog(context, task);
                                return true;

                            case R.id.action_sort:
                                startSort();
                                return true;

                            case R.id.action_task_history_search:
                                startTaskHistory(context, task);
                                return true;
                            default:
                                break;
                        }

                        return false;
                    }
                });

                popupMenu.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //endregion
    }

    //endregion
    
    public static void startActivityForResultSafely(Fragment fragment, Intent intent,
        int requestCode) {
        // Logs a fixed debug line and then starts the activity on the given fragment, so the
        // result comes back to that fragment's onActivityResult; a null intent is ignored.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/fragment/app/Fragment;->startActivityForResult(Landroid/content/Intent;I)V");
        if (intent == null) {
            return;
        }
        fragment.startActivityForResult(intent, requestCode);
    }
    
    //region view holder

    public static class ViewHolder {

        public TextView nameView;
        public TextView statusView;
        public TextView goalView;
        public ProgressBar progressBar;
        public ImageView finishIcon;
        public ImageView moreButton;

        /**
         * Looks up each row view once, when the row is inflated, so reused rows skip findViewById.
         */
        public ViewHolder(View v) {
            nameView = (TextView) v.findViewById(R.id.tvTaskName);
            statusView = (TextView) v.findViewById(R.id.tvStatus);
            goalView = (TextView) v.findViewById(R.id.tvTaskGoalValue);
            moreButton = (ImageView) v.findViewById(R.id.ivTaskMore);
            progressBar = (ProgressBar) v.findViewById(R.id.taskProgressBar);
            finishIcon = (ImageView) v.findViewById(R.id.ivFinish);
        }
    }

    //endregion
}
