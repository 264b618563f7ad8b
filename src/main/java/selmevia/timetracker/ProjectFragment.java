/*
 * Shows the unarchived projects, each with its task rows, in a RecyclerView and keeps their
 * timers, goals and deadline texts current. loadData reads the projects and all their tasks from
 * the database, assigns tasks to projects and rebinds the list; bindProjectRow inflates a fresh
 * row per task and wires the start/stop, finish-toggle, menu and dialog actions. While the
 * fragment is resumed, a background thread sends refreshHandler a message each second. On the main
 * thread that handler updates running task buttons on every tick, and goal text and idle rows on
 * 5-second ticks, then updates or removes the running-session notification. Starting a session
 * inserts a history entry with endTime 0; ending it goes through a dialog that either saves the
 * chosen duration and note or deletes the entry. The shared refreshPending flag is set by
 * startTimer and by user actions and cleared after a tick walks the projects; it forces the next
 * tick to redraw goals whatever the clock second.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.util.AppPreferences;
import app.util.FragmentChecks;
import app.util.HistoryEntry;
import app.util.Project;
import app.util.ReminderNotifier;
import app.util.Task;
import app.util.TotalsPair;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class ProjectFragment extends Fragment {

    // request codes
    public static final int REQUEST_EDIT_PROJECT = 1;
    public static final int REQUEST_CHANGE_PROJECT = 2;
    public static final int REQUEST_PROJECT_SORT = 3;
    public static final int REQUEST_TASK_HISTORY = 4;
    public static final int REQUEST_HISTORY_CHART = 5;
    public static final int REQUEST_ADD_PROJECT = 6;

    /**
     * Unarchived projects as loaded by loadData. Adapter position n binds projects.get(n)
     * directly, and each project's tasks list is filled from taskList by loadTasks. The timer tick
     * also walks this list by index to find on-screen rows.
     */
    public List<Project> projects = new ArrayList<>();
    /**
     * All tasks of the loaded projects, fetched in one query by the joined project keys and then
     * shared out to each project by loadTasks.
     */
    public ArrayList<Task> taskList = new ArrayList<>();

    // view
    public TextView debugText;
    public RecyclerView recyclerView;
    public ProjectAdapter adapter;

    // layout
    public View rootView;
    /**
     * Shown in place of the list when projects is empty; updateEmptyState swaps the two.
     */
    public LinearLayout emptyLayout;
    /**
     * Besides adding projects, this button anchors the fragment's snackbars; deleteProject skips
     * its snackbar while the button is null.
     */
    public com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton addProjectButton;

    // timer
    public Thread clockThread;

    // ui
    public int finishIconColor;
    /**
     * These colors are placeholders until initColors fills them from resources, which onCreateView
     * does before any row is bound.
     */
    public int unfinishIconColor;
    public int deadlineFinishColor;
    public int taskFinishColor;
    public int deadlinePassColor;
    public int deadlineNormalColor;
    public int deadlineWarningColor;

    // preferences
    public boolean showEstimateText = false;
    /**
     * With includeSavedTime off, updateInnerTaskButton adds 600 ms to a running session's elapsed
     * time before formatting it; updateStartStopButton does not.
     */
    public boolean roundEstimateUp = true;
    /**
     * When on, running buttons show the task's saved totalTime plus the live session; when off,
     * they show only the live session.
     */
    public boolean includeSavedTime = false;
    public boolean keepTaskNameStyle = false;

    // button size
    public int minWidthLongText = 115;
    /**
     * Minimum button widths chosen by text length: 9 or more characters use the long width,
     * exactly 8 the medium, fewer the short, and blank text the empty width. initColors replaces
     * these pixel defaults from dimension resources.
     */
    public int minWidthMediumText = 100;
    public int minWidthShortText = 70;
    public int minWidthEmptyText = 32;
    /**
     * Icon padding for a button with text and for a blank one, also replaced in initColors.
     */
    public int iconPaddingText = -2;
    public int iconPaddingEmpty = -5;
    public boolean showTotalRow = true;
    /**
     * When on, bindProjectRow hides a task's static history button while the task is running and
     * shows it otherwise; when off, the layout's own visibility stays.
     */
    public boolean showStaticHistoryButton = true;
    /**
     * When off, task point icons are hidden and updateTaskViews styles task names by finish state,
     * with strike-through and the finish color; when on, point icons show and names are left
     * alone.
     */
    public boolean showTaskTimer = false;
    /**
     * Shows the chart icon on each project row; the project menu hides its chart item while this
     * is on.
     */
    public boolean showHistoryChartButton = true;

    // global settings
    public boolean refreshPending = false;

    // internal usage
    public String tabName = "Project";

    /**
     * The tab name goes into the arguments bundle, which the system keeps when it recreates the
     * fragment, so onCreate can read it back.
     */
    public static ProjectFragment newInstance(String tabName) {
        ProjectFragment fragment = new ProjectFragment();
        Bundle args = new Bundle();
        args.putString("tabName", tabName);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the key list for DBHelperTask.getTasksByProjectIds. For example, keys 3, 7 and 12
     * give "3, 7, 12", and no projects give an empty string.
     */
    public static String joinProjectIds(List<Project> list) {
        ArrayList<String> idList = new ArrayList<>();
        for (Project p : list) {
            idList.add("" + p.projectKey);
        }

        String s = TextUtils.join(", ", idList);
        return idList.size() == 0 ? "" : s;
    }

    /**
     * Joins task keys with ", " the same way joinProjectIds joins project keys; an empty list
     * gives an empty string.
     */
    public static String joinTaskIds(List<Task> list) {
        ArrayList<String> idList = new ArrayList<>();
        for (Task item : list) {
            idList.add("" + item.taskKey);
        }

        String s = TextUtils.join(", ", idList);
        return idList.size() == 0 ? "" : s;
    }

    /**
     * Returns 0 while projects is null, so callers need no null check.
     */
    public int getProjectCount() {
        if (projects != null) {
            return projects.size();
        } else {
            return 0;
        }
    }

    /**
     * Reads tabName from the arguments set by newInstance; without arguments the default "Project"
     * stays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            tabName = getArguments().getString("tabName");
        }
    }

    /**
     * initColors runs before anything is bound, so rows get real colors and sizes. rootView is
     * inflated before the add button, list and debug view look up their children in it. The list
     * is loaded and its adapter set here, with the activity as context.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();

        // init
        initColors();
        rootView = inflater.inflate(R.layout.fragment_project, container, false);
        initAddButton();
        initList(activity);
        initDebugView();

        return rootView;
    }

    /**
     * Stops the clock thread again on destroy; stopTimer does nothing when the reference is
     * already null.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTimer();
    }

    /**
     * Interrupts the one-second ticking so no refresh messages arrive while the fragment is
     * paused; onResume starts a fresh thread.
     */
    @Override
    public void onPause() {
        super.onPause();
        Log.d("Timetracker", "*** Project pause");
        stopTimer();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("Timetracker", "*** Project resume");
        // Preferences are reloaded first. When FragmentChecks.isStaleProjectFragment(this) holds,
        // only the main activity is refreshed and no timer is started; otherwise the one-second
        // timer restarts.
        if (getActivity() != null) {
            // Preferences are reloaded before the stale check and the timer start, so everything
            // after this reads the fresh values.
            AppPreferences.getInstance(getActivity()).loadAll();
        }

        // Refresh activity
        if (FragmentChecks.isStaleProjectFragment(this)) {
            FragmentChecks.restartMainActivity();
        } else {
            // start the background timer
            startTimer();
        }
    }

    private void initDebugView() {
        debugText = rootView.findViewById(R.id.tvProjectDebug);
        debugText.setVisibility(View.GONE);
    }

    /**
     * The add button opens EditProjectActivity only while the free project limit is not reached or
     * the full app is bought; otherwise it asks the main activity to show its limit dialog. The
     * button's label is cleared, and fabModeIndex sets its visibility.
     */
    private void initAddButton() {
        addProjectButton = rootView.findViewById(R.id.fabAddProject);
        addProjectButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if ((MainActivity.isUnderFreeProjectLimit(getActivity()) == true) || (AppPreferences.buyFullApp == true)) {
                    if (getContext() != null) {
                        Intent i = new Intent();
                        i.setClass(getContext(), EditProjectActivity.class);
                        // -999 is passed as the idpk for the new-project request.
                        // REQUEST_ADD_PROJECT makes onActivityResult reload the list when the
                        // screen returns RESULT_OK.
                        i.putExtra("idpk", -999);
                        startActivityForResult(i, REQUEST_ADD_PROJECT);
                    }
                } else {
                    if (App.mainActivity != null) {
                        App.mainActivity.showFreeProjectLimitDialog();
                    }
                }
            }
        });
        addProjectButton.setText("");

        updateAddButtonVisibility();
    }

    /**
     * On first creation, adapter is still null when loadData runs, so loadData's refreshProjects
     * call does nothing. The closing updateEmptyState applies the empty state once emptyLayout and
     * recyclerView have been found.
     */
    private void initList(Context context) {
        loadData(context);

        emptyLayout = rootView.findViewById(R.id.emptyLayout);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.lvProject);

        adapter = new ProjectAdapter(context, R.layout.project_list_row);
        recyclerView.setAdapter(adapter);
        // The footer takes one extra position after the last project. getItemCount and
        // getItemViewType count it, and onBindViewHolder leaves it unbound.
        adapter.setFooterView(LayoutInflater.from(context).inflate(R.layout.dummy_footer_no_splitter, null));

        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        updateEmptyState();
    }

    /**
     * Loads the unarchived projects, then all their tasks in one query, and gives the full task
     * list to every project's loadTasks. Each database helper is closed in finally, even if its
     * query throws. Afterwards the list is rebound and the first tab's badge shows the project
     * count. A null context, as when the fragment is detached, changes nothing and keeps the old
     * lists.
     */
    private void loadData(Context context) {
        if (context != null) {

            DBHelperProject dbProject = null;
            try {
                dbProject = new DBHelperProject(context);
                projects = dbProject.getProjectsByArchived(false);
            } finally {
                if (dbProject != null) dbProject.close();
            }

            // retrieve all the tasks from the projects
            String projectIdList = joinProjectIds(projects);
            DBHelperTask dbTask = null;
            try {
                dbTask = new DBHelperTask(context);
                taskList = dbTask.getTasksByProjectIds(projectIdList);
            } finally {
                if (dbTask != null) dbTask.close();
            }

            // assign the tasks into respective project
            for (Project project : projects) {
                project.loadTasks(context, taskList);
            }

            refreshProjects();

            // update the badge
            MainActivity mainActivity = App.mainActivity;
            if (mainActivity != null) {
                // Tab index 0 gets the number of loaded projects as its badge.
                mainActivity.updateTabBadge(0, projects.size());
            }
        }
    }

    /**
     * Same as loadData, callable from outside the fragment.
     */
    public void reloadData(Context context) {
        loadData(context);
    }

    /**
     * Sets the project goal to the sum of its task goals.
     */
    public static void updateProjectTotal(Context context, int projectIdpk) {

        // Keys of 0 or below and a null context are ignored. The task goals are summed before the
        // project is read; then the project is saved with the sum and its total time recomputed.
        if (projectIdpk > 0) {
            if (context != null) {
                // read current project
                Project project;
                long goalMinutesTotal = 0;

                DBHelperTask dbTask = null;
                try {
                    dbTask = new DBHelperTask(context);
                    List<Task> allTask = dbTask.getTasksByProjectId(projectIdpk);
                    for (Task task : allTask) {
                        // The project goal is the sum of its tasks' goals, e.g. tasks
                        // of 30 and 45 give 75.
                        goalMinutesTotal += task.goalNum;
                    }

                } finally {
                    if (dbTask != null) dbTask.close();
                }

                DBHelperProject dbProject = null;
                try {
                    dbProject = new DBHelperProject(context);
                    // The project row is read fresh here and written back whole by updateProject,
                    // with only goalNum changed.
                    project = dbProject.getProject(projectIdpk);
                    // The project goal is kept in goalNum, which updateGoalText reads as the
                    // project's goal in minutes.
                    project.goalNum = goalMinutesTotal;

                    // update to table
                    dbProject.updateProject(project);
                } finally {
                    if (dbProject != null) dbProject.close();
                }

                project.updateTotalTime(context);
            }
        }
    }

    /**
     * getDimension returns pixels as a float, so the int casts truncate; for example, 114.75 px
     * becomes 114.
     */
    public final void initColors() {
        finishIconColor = this.getResources().getColor(R.color.status_finish_icon_color);
        unfinishIconColor = this.getResources().getColor(R.color.status_unfinish_icon_color);
        deadlineFinishColor = this.getResources().getColor(R.color.deadline_finish_color);
        taskFinishColor = this.getResources().getColor(R.color.task_finish_color);
        deadlinePassColor = this.getResources().getColor(R.color.deadline_pass_color);
        deadlineNormalColor = this.getResources().getColor(R.color.deadline_normal_color);
        deadlineWarningColor = this.getResources().getColor(R.color.deadline_warning_color);

        minWidthLongText = (int) this.getResources().getDimension(R.dimen.add_history_btn_min_width_text_available_len9);
        minWidthMediumText = (int) this.getResources().getDimension(R.dimen.add_history_btn_min_width_text_available_len8);
        minWidthShortText = (int) this.getResources().getDimension(R.dimen.add_history_btn_min_width_text_available_len5);
        minWidthEmptyText = (int) this.getResources().getDimension(R.dimen.add_history_btn_min_width_text_not_available);
        iconPaddingText = (int) this.getResources().getDimension(R.dimen.add_history_btn_icon_padding_text_available);
        iconPaddingEmpty = (int) this.getResources().getDimension(R.dimen.add_history_btn_icon_padding_text_not_available);
    }

    public final void updateTaskTimeText(Context context, long deadline, TextView timeText) {
        if (context != null) {
            if (timeText != null) {
                // The sign at the start of this string picks the color below: "+" gives the normal
                // color, "-" the passed color, and anything else the finished color.
                String remainingText = AppUtils.formatSignedDuration(context, deadline);

                // Set color based on sign
                if (remainingText.startsWith("+")) {
                    timeText.setTextColor(deadlineNormalColor);
                } else if (remainingText.startsWith("-")) {
                    timeText.setTextColor(deadlinePassColor);
                } else {
                    timeText.setTextColor(deadlineFinishColor);
                }

                // Runs after the sign check so the warning color wins whenever the deadline has
                // passed.
                if (AppUtils.isPast(deadline)) {
                    timeText.setTextColor(deadlineWarningColor);
                }

                timeText.setText(remainingText);
                // Made visible every time, since updateTaskViews hides this same view for finished
                // tasks and for tasks with no deadline.
                timeText.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Sets a task row's status: a deadline above 1 counts as set, and a finishTime of 0 means not
     * finished. A non-zero finishTime marks the task finished whether or not a deadline is set. Does
     * nothing if the context, time text or icon is null.
     */
    public final void updateTaskViews(Context context, long deadline, long finishTime, ImageView pointIcon, TextView timeLeftText, TextView taskName) {
        if (context != null) {
            if (timeLeftText != null) {
                if (pointIcon != null) {
                    // Values of 0 and 1 are both treated as "no deadline".
                    if (deadline > 1) {
                        // An unfinished task with a deadline changes only its time text here. The
                        // point icon keeps whatever image and tint it already has, which
                        // bindProjectRow sets to the unfinished dot before calling.
                        if (finishTime == 0) // not finished
                        {
                            // task timer
                            updateTaskTimeText(context, deadline, timeLeftText);

                            // With the timer off, name styling follows finish state, so a task
                            // marked unfinished again loses its strike-through.
                            if (showTaskTimer == false) {
                                clearStrikeThrough(taskName);
                            }
                        } else {
                            // finished already
                            timeLeftText.setText(getString(R.string.task_finished));
                            // The finished text is set and then hidden at once, so the row shows
                            // completion through the finished icon and, with the timer off, the
                            // struck-through name.
                            timeLeftText.setTextColor(deadlineFinishColor);
                            timeLeftText.setVisibility(View.GONE);
                            pointIcon.setImageResource(R.drawable.ic_point_finished);
                            pointIcon.setColorFilter(finishIconColor);

                            if (showTaskTimer == false) {
                                addStrikeThrough(taskName);
                                taskName.setTextColor(taskFinishColor);
                            }
                        }
                    } else {
                        // No deadline and not finished: the time text is cleared and hidden.
                        if (finishTime == 0) // not defined
                        {
                            timeLeftText.setText("");
                            timeLeftText.setVisibility(View.GONE);

                            if (showTaskTimer == false) {
                                clearStrikeThrough(taskName);
                            }
                        } else {
                            // finished already
                            timeLeftText.setText(getString(R.string.task_finished));
                            timeLeftText.setTextColor(deadlineFinishColor);
                            timeLeftText.setVisibility(View.GONE);
                            pointIcon.setImageResource(R.drawable.ic_point_finished);
                            pointIcon.setColorFilter(finishIconColor);

                            if (showTaskTimer == false) {
                                addStrikeThrough(taskName);
                                taskName.setTextColor(taskFinishColor);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * OR-ing in the flag keeps every other paint flag, and applying it twice changes nothing. Null
     * views are ignored.
     */
    public final void addStrikeThrough(TextView textView) {
        if (textView != null) {
            textView.setPaintFlags(textView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
        }
    }

    /**
     * AND with the inverted flag clears only strike-through; clearing it when it is not set leaves
     * the flags as they were.
     */
    public final void clearStrikeThrough(TextView textView) {
        if (textView != null) {
            textView.setPaintFlags(textView.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
        }
    }

    /**
     * Rebinds every row from the in-memory lists, without reading the database, and reapplies the
     * empty state. Does nothing before the adapter exists.
     */
    public final void refreshProjects() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            updateEmptyState();
        }
    }

    /**
     * Toggles between the list and the empty layout depending on whether projects is empty. It
     * acts only on the main thread, and only once projects, recyclerView and emptyLayout are all
     * non-null; otherwise the call does nothing.
     */
    public final void updateEmptyState() {
        // ตรวจสอบว่าเป็น Main Thread หรือไม่
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (projects != null && recyclerView != null && emptyLayout != null) {
                if (projects.isEmpty()) {
                    recyclerView.setVisibility(View.INVISIBLE);
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /*
     * Timer Thread
     */
    public Runnable timerRunnable = new Runnable() {
        // Runs on clockThread: sends message 1 to refreshHandler, then sleeps one second. The
        // interrupt from stopTimer makes sleep throw, which breaks the loop. An interrupt that
        // lands while sending leaves the interrupt flag set, so the next sleep throws at once.
        public void run() {
            while (true) {
                refreshHandler.sendEmptyMessage(1);

                /*
                 * render every second
                 */
                try {
                    Thread.sleep(1000);
                } catch (Exception ex) {
                    // leave the loop
                    Log.d("Timetracker", "*** Thread ENDed.");
                    break;
                }
            }
        }
    };

    /**
     * Tied to the main looper, so handleMessage runs on the UI thread even though the messages
     * come from clockThread. The message's what value is not read.
     */
    public Handler refreshHandler = new Handler(Looper.getMainLooper()) {
        // Each tick gives up early when the fragment is detached, the keyguard is locked or the
        // main screen is not resumed. Otherwise it walks every project, refreshes matching
        // on-screen task rows and gathers all running entries. It ends by updating or removing the
        // running-session notification. Any exception is printed and ends only that tick; the
        // thread keeps sending.
        public void handleMessage(@NonNull Message msg) {

            super.handleMessage(msg);
            try{
                Context context = getContext();
                // A null context means the fragment is not attached, so no view is touched.
                if (context==null)
                    return;
                KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
                // While the keyguard is locked, the tick returns before anything else and
                // refreshPending is not cleared, so the first tick after unlocking still redraws
                // goals.
                if (keyguardManager != null) {
                    boolean phoneLocked = keyguardManager.isKeyguardLocked();
                    if (phoneLocked == true){
                        return;
                    }
                }

                // Rows are updated only while the main screen is resumed.
                if (App.isMainScreenResumed() == true) {
                    if (adapter != null) {
                        // update the text
                        if (projects.size() > 0) {
                            Calendar c = Calendar.getInstance();
                            // The wall-clock second decides the goal refresh. At seconds 0, 5, 10
                            // … 55, goal texts and idle rows are redrawn; on other seconds only
                            // running buttons change, unless refreshPending forces a full pass.
                            int seconds = c.get(Calendar.SECOND);
                            // Running entries of every project, collected for the single
                            // notification update after the loop.
                            ArrayList<HistoryEntry> runningEntries = new ArrayList<>();

                            for (int i = 0; i != projects.size(); i++) {
                                Project project = projects.get(i);

                                LinearLayoutManager lm = (LinearLayoutManager) recyclerView.getLayoutManager();

                                // Without a layout manager no row can be found, and the project is
                                // skipped entirely, including its running entries.
                                if (lm == null) {
                                    continue;
                                }
                                // Only visible rows have child views, so project i is child i
                                // minus the first visible position. For example, with position 3
                                // first visible, project 5 is child 2. getChildAt returns null for
                                // indexes outside the children, so off-screen projects get a null
                                // row, while their running entries are still collected.
                                int firstVisibleItem = lm.findFirstVisibleItemPosition();
                                View projectRow = recyclerView.getChildAt(i - firstVisibleItem);

                                // This project's running entries only; their live times are summed
                                // below for the project goal text.
                                ArrayList<HistoryEntry> projectRunningEntries = new ArrayList<>();
                                // Set only when an on-screen task row with a start/stop button
                                // matched, which also guarantees that projectRow is non-null for
                                // the project goal update below.
                                boolean rowUpdated = false;
                                for (Task task : project.tasks) {
                                    // A non-null latestEntry marks the task as running. The entry
                                    // is linked to its project and task before it is passed on to
                                    // ReminderNotifier with the others.
                                    HistoryEntry runningEntry = task.latestEntry;
                                    if (runningEntry != null) {
                                        // running task
                                        runningEntry.project = project;
                                        runningEntry.task = task;
                                        projectRunningEntries.add(runningEntry);
                                        runningEntries.add(runningEntry);

                                        // Find the task row by task key
                                        if (projectRow != null) {
                                            LinearLayout taskListLayout = projectRow.findViewById(R.id.taskListLayout);
                                            // Task rows are matched by the Task stored in each
                                            // row's tag, compared by taskKey; hint rows carry no
                                            // tag and are passed over.
                                            for (int taskNum = 0; taskNum != taskListLayout.getChildCount(); taskNum++) {
                                                View taskRow = taskListLayout.getChildAt(taskNum);
                                                Task taskRowItem = (Task) taskRow.getTag();
                                                if (taskRowItem != null && task.taskKey == taskRowItem.taskKey) {
                                                    MaterialButton btnAddRow = taskRow.findViewById(R.id.btnInnerAddHistory);
                                                    TextView goalText = (TextView) taskRow.findViewById(R.id.tvInnerTaskGoalValue);
                                                    TextView taskName = (TextView) taskRow.findViewById(R.id.tvInnerTaskName);
                                                    TextView taskTimeLeftText = (TextView) taskRow.findViewById(R.id.tvTimeLeft);
                                                    ImageView pointIcon = (ImageView) taskRow.findViewById(R.id.ivPoint);
                                                    ProgressBar progressBar = (ProgressBar) taskRow.findViewById(R.id.innerTaskProgressBar);
                                                    LinearLayout buttonDivider = (LinearLayout) taskRow.findViewById(R.id.idButtonDivider);

                                                    // Deadline text, point icon and name styling refresh
                                                    // on every tick for running tasks.
                                                    updateTaskViews(context, task.deadlineNum, task.finishNum, pointIcon, taskTimeLeftText, taskName);

                                                    // Only update the goal text roughly every 5 seconds
                                                    if (btnAddRow != null) {
                                                        // The running entry is passed in, so the button
                                                        // shows pause and the live elapsed time without
                                                        // another lookup.
                                                        updateInnerTaskButton(context, project, task, btnAddRow, buttonDivider, runningEntry);

                                                        if ((seconds % 5 == 0) || (refreshPending)) {
                                                            if (goalText != null) {
                                                                // Passing the entry makes updateGoalText add the
                                                                // live session to the task's saved total.
                                                                updateGoalText(context, goalText, progressBar, project, task, runningEntry);
                                                            }
                                                        }
                                                        rowUpdated = true;
                                                    }
                                                }
                                            }
                                        }

                                        // update the project goal with the running sessions of this project
                                        if (rowUpdated && (seconds % 5 == 0 || refreshPending)) {
                                            // projectRow cannot be null here, because rowUpdated
                                            // is only set inside the projectRow check.
                                            TextView projectGoalText = (TextView) projectRow.findViewById(R.id.tvProjectGoalValue);
                                            ProgressBar projectProgressBar = (ProgressBar) projectRow.findViewById(R.id.projectProgressBar);
                                            LinearLayout projectButtonDivider = (LinearLayout) projectRow.findViewById(R.id.idButtonDivider);
                                            long sessionElapse = 0;
                                            // Sums the live time of every running entry found so
                                            // far in this project; a start time in the future adds
                                            // nothing. For example, sessions of 90,000 ms and
                                            // 30,000 ms give 120,000. Because this runs inside the
                                            // task loop, the pass for the project's last running
                                            // task covers all of them, and its text is the one
                                            // that stays.
                                            for (HistoryEntry projectEntry : projectRunningEntries) {
                                                long elapsed = System.currentTimeMillis() - projectEntry.startTime;
                                                if (elapsed > 0) {
                                                    sessionElapse += elapsed;
                                                }
                                            }
                                            // task is null, so the project's saved total and goal
                                            // are used, with the summed session time added.
                                            updateGoalTextElapsed(context, projectGoalText, projectProgressBar, project, null, sessionElapse);
                                        }
                                    } else if ((seconds % 5 == 0 || refreshPending) && projectRow != null) {
                                        // This block updates tasks that are NOT running (showing estimates or finished status)
                                        LinearLayout taskListLayout = (LinearLayout) projectRow.findViewById(R.id.taskListLayout);
                                        // Idle tasks are matched the same way. Only their deadline
                                        // text, icon and name styling are refreshed; their
                                        // start/stop buttons stay as last bound.
                                        for (int taskNum = 0; taskNum != taskListLayout.getChildCount(); taskNum++) {
                                            View childView = taskListLayout.getChildAt(taskNum);
                                            Task taskRowItem = (Task) childView.getTag();
                                            if (taskRowItem != null && task.taskKey == taskRowItem.taskKey) {
                                                TextView timeLeftText = childView.findViewById(R.id.tvTimeLeft);
                                                ImageView pointIcon = childView.findViewById(R.id.ivPoint);
                                                TextView taskName = childView.findViewById(R.id.tvInnerTaskName);

                                                updateTaskViews(context, task.deadlineNum, task.finishNum, pointIcon, timeLeftText, taskName);
                                            }
                                        }
                                    }
                                }
                            } // for (int i = 0; i != projects.size(); i++)
                            // Cleared once every project has had its forced refresh.
                            refreshPending = false;

                            // Update notification for running entries (once per tick, not per project)
                            if (runningEntries.size() > 0) {
                                // All projects' running entries go out in one call per tick.
                                ReminderNotifier.updateNotifications(context, runningEntries, false);
                            } else {
                                // Projects exist but none is running, so the notification is
                                // removed.
                                ReminderNotifier.removeNotification(context);
                            }
                        } else {
                            // With no projects at all, the notification is removed too.
                            ReminderNotifier.removeNotification(context);
                        }
                    } // adapter != null
                } // if (App.isMainScreenResumed() == true)
            }catch(Exception ex){
                // An exception ends only this tick; the next message tries again from the start.
                ex.printStackTrace();
            }
        }
    };

    /**
     * Interrupts the clock thread, which ends its loop at the next sleep, and drops the reference.
     * With no thread it does nothing; exceptions are printed.
     */
    public final void stopTimer() {
        try {
            if (clockThread != null) {
                if (clockThread.isInterrupted() == false) {
                    clockThread.interrupt();
                }
            }
            clockThread = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * stopTimer runs first, so the previous thread is interrupted before a new one starts.
     */
    public void startTimer() {
        stopTimer();
        try {
            // The first tick after a start or restart redraws goals whatever the clock second.
            refreshPending = true;

            clockThread = new Thread(timerRunnable);
            clockThread.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens EditProjectActivity for this project with edit set to false. On RESULT_OK,
     * onActivityResult reloads the list and refreshes the history tab.
     */
    public void openViewProject(Project project) {
        FragmentActivity activity = getActivity();
        if (project != null) {
            if (activity != null) {
                Intent i = new Intent();
                i.setClass(activity, EditProjectActivity.class);
                i.putExtra("idpk", project.projectKey);
                i.putExtra("edit", false);
                startActivityForResult(i, REQUEST_EDIT_PROJECT);
            }
        }
    }

    /**
     * Same screen as openViewProject, but with edit set to true. Both use REQUEST_EDIT_PROJECT, so
     * their results are handled alike.
     */
    public void openEditProject(Project project) {
        FragmentActivity activity = getActivity();
        if (project != null) {
            if (activity != null) {
                Intent i = new Intent();
                i.setClass(activity, EditProjectActivity.class);
                i.putExtra("idpk", project.projectKey);
                i.putExtra("edit", true);
                startActivityForResult(i, REQUEST_EDIT_PROJECT);
            }
        }
    }

    /**
     * On RESULT_OK the list is reloaded from the database, which picks up the new order.
     */
    private void openSortScreen() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Intent i = new Intent();
            i.setClass(activity, ProjectSortActivity.class);
            startActivityForResult(i, REQUEST_PROJECT_SORT);
        }
    }

    /**
     * Every handled request except REQUEST_TASK_HISTORY reloads the projects and refreshes the
     * history tab, and only on RESULT_OK. Other results and unknown codes change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        FragmentActivity activity = getActivity();
        if (requestCode == REQUEST_EDIT_PROJECT) {
            if (resultCode == Activity.RESULT_OK) {
                // If the fragment is detached, activity is null and loadData does nothing, though
                // the history tab is still refreshed.
                loadData(activity);

                // refresh activity
                refreshHistoryTab(activity);
            }
        } else if (requestCode == REQUEST_CHANGE_PROJECT) {
            if (resultCode == Activity.RESULT_OK) {
                loadData(activity);

                // refresh activity
                refreshHistoryTab(activity);
            }
        } else if (requestCode == REQUEST_PROJECT_SORT) {
            if (resultCode == Activity.RESULT_OK) {
                loadData(activity);

                // refresh activity
                refreshHistoryTab(activity);
            }
        } else if (requestCode == REQUEST_TASK_HISTORY) {

        } else if (requestCode == REQUEST_HISTORY_CHART) {
            if (resultCode == Activity.RESULT_OK) {
                loadData(activity);

                // refresh activity
                refreshHistoryTab(activity);
            }
        } else if (requestCode == REQUEST_ADD_PROJECT) {
            if (resultCode == Activity.RESULT_OK) {
                loadData(activity);

                // refresh activity
                refreshHistoryTab(activity);
            }
        }
    }

    /**
     * Refreshes through the global main activity reference; nothing happens when it is null.
     */
    public final void refreshHistoryTab(Context context) {
        MainActivity mainActivity = App.mainActivity;
        if (mainActivity != null) {
            mainActivity.refreshHistoryTab();
        }
    }

    /**
     * Finds the bound row at an adapter position and restyles the start/stop button of the task
     * row whose tag matches, using the given entry. An off-screen position gives no holder, and
     * nothing changes. No divider is passed, so its visibility is left alone.
     */
    public final void updateTaskButtonAt(Context context, int position, Project project, Task task, HistoryEntry runningEntry) {
        if (context != null && project != null && task != null) {
            ProjectAdapter.ProjectViewHolder holder = (ProjectAdapter.ProjectViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
            if (holder != null) {
                ViewGroup taskListLayout = holder.taskListLayout;
                if (taskListLayout != null) {
                    for (int taskNum = 0; taskNum != taskListLayout.getChildCount(); taskNum++) {
                        View taskRow = taskListLayout.getChildAt(taskNum);
                        Task taskRowItem = (Task) taskRow.getTag();
                        // The hint and empty-task rows carry no task tag.
                        if (taskRowItem != null && task.taskKey == taskRowItem.taskKey) {
                            MaterialButton btnAddRow = (MaterialButton) taskRow.findViewById(R.id.btnInnerAddHistory);
                            if (btnAddRow != null) {
                                updateInnerTaskButton(context, project, task, btnAddRow, null, runningEntry);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the add-history dialog for a task whose anchor tag matches by task and project key. If
     * that task is running, a snackbar is shown instead. The snackbar's action clicks the task's
     * start/stop button, which leads to the end-session dialog.
     */
    public final void handleAddHistoryClick(Context context, View anchor, Button dialogButton, Project project, Task task) {
        if (context != null) {
            if (project != null) {
                if (task != null) {
                    // Set before the checks, so even a rejected click forces the next tick to
                    // redraw goals.
                    refreshPending = true;

                    // check the task
                    Task tagTask = (Task) anchor.getTag();
                    if (tagTask != null) {
                        if ((tagTask.taskKey == task.taskKey) && (tagTask.projectKey == project.projectKey)) {
                            if (tagTask.latestEntry != null) {
                                // running, can not start with the history recording function
                                String tipMsg = getString(R.string.please_stop_this_session_first_before_add_new_history);
                                Snackbar.make(rootView.findViewById(R.id.innerCoordinatorLayout), tipMsg, Snackbar.LENGTH_LONG)
                                        .setAction(getString(R.string.stop_tracking), new View.OnClickListener() {
                                            @Override
                                            public void onClick(View mView) {
                                                // The start/stop button is clicked only while its
                                                // tag still names this task and project.
                                                if (dialogButton != null) {
                                                    Task innerTag = (Task) dialogButton.getTag();
                                                    if (innerTag != null) {
                                                        if ((innerTag.taskKey == task.taskKey) && (innerTag.projectKey == project.projectKey)) {
                                                            dialogButton.performClick();
                                                        }
                                                    }
                                                }
                                            }
                                        })
                                        .setAnchorView(addProjectButton)
                                        .show();
                                // Returning here keeps the add-history dialog closed for a running
                                // task.
                                return;
                            }

                            AppUtils.showAddHistoryDialog(context, task, project);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks up the running entry itself and styles the button as play when idle or as pause when
     * running, then sizes it by text length. Unlike updateInnerTaskButton, it never adds the 600
     * ms rounding, and it clears the MaterialButton icon before setting the pause image.
     */
    public final void updateStartStopButton(Context context, Project project, MaterialButton button, LinearLayout divider, Task task) {
        if (context != null) {
            if (project != null) {
                if (task != null) {
                    if (button != null) {
                        HistoryEntry runningEntry = AppUtils.getRunningEntry(context, project.projectKey, task.taskKey);

                        if (runningEntry == null) {
                            if (showEstimateText == true) {
                                button.setText(AppUtils.formatDurationShort(context, task.totalTime));
                            } else {
                                button.setText("");
                            }

                            Drawable img = getContext().getResources().getDrawable(R.drawable.ic_action_play);
                            int iconSize = (int) AppUtils.dpToPx(context, 20);
                            int iconSizeHalf = (int) AppUtils.dpToPx(context, 10);
                            // Bounds from 10 dp to 30 dp across and 20 dp tall place a 20 dp icon
                            // 10 dp in from the left. For example, at density 2 that is 20 to 60
                            // px across and 40 px high.
                            img.setBounds(iconSizeHalf, 0, iconSizeHalf + iconSize, iconSize);
                            button.setCompoundDrawables(img, null, null, null);
                            button.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.add_history_btn_inactive_bg_color));
                            button.setIconTint(ContextCompat.getColorStateList(context, R.color.black));
                            button.setTextColor(getResources().getColor(R.color.add_history_text_color_inactive));

                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                        } else {
                            button.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.add_history_btn_active_bg_color));
                            // A running button wraps its content, so it widens with the elapsed
                            // text.
                            button.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

                            // clear the original icon before setting the drawable
                            button.setIcon(null);

                            Drawable img = getContext().getResources().getDrawable(R.drawable.ic_action_pause);
                            int iconSize = (int) AppUtils.dpToPx(context, 20);
                            int iconSizeHalf = (int) AppUtils.dpToPx(context, 10);
                            img.setBounds(iconSizeHalf, 0, iconSizeHalf + iconSize, iconSize);
                            button.setCompoundDrawables(img, null, null, null);
                            button.setIconTint(ContextCompat.getColorStateList(context, R.color.white));
                            button.setTextColor(getResources().getColor(R.color.add_history_text_color_active));

                            if (includeSavedTime == true) {
                                long savedTime = task.totalTime;
                                // For example, a saved total of 3,600,000 ms and a session started
                                // 90,000 ms ago show 3,690,000 ms.
                                long newTime = System.currentTimeMillis() - runningEntry.startTime + savedTime;
                                button.setText(AppUtils.formatElapsed(context, newTime));
                            } else {
                                button.setText(AppUtils.formatElapsed(context, System.currentTimeMillis() - runningEntry.startTime));
                            }

                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                        }

                        // Blank text gets the empty padding and width. Otherwise the text length
                        // picks the width: 9 or more characters get the long width, exactly 8 the
                        // medium, and 7 or fewer the short; an 8-character label gets the medium
                        // width.
                        if (TextUtils.isEmpty(button.getText().toString().trim())) {
                            button.setIconPadding(iconPaddingEmpty);
                            button.setMinWidth(minWidthEmptyText);
                        } else {
                            button.setIconPadding(iconPaddingText);

                            int textLength = button.getText().toString().length();

                            if (textLength >= 9) {
                                button.setMinWidth(minWidthLongText);
                            } else if (textLength >= 8) {
                                button.setMinWidth(minWidthMediumText);
                            } else {
                                button.setMinWidth(minWidthShortText);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Styles a task's start/stop button from the entry it is given, with no lookup. Null means
     * idle: play, with the saved total when showEstimateText is on. Non-null means running: pause,
     * with the elapsed time. The timer tick and updateTaskButtonAt both call it.
     */
    public final void updateInnerTaskButton(Context context, Project project, Task task, MaterialButton button, LinearLayout divider, HistoryEntry runningEntryOverride) {
        if (context != null) {
            if (project != null) {
                if (task != null) {
                    if (button != null) {
                        if (runningEntryOverride == null) {
                            Drawable img = getContext().getResources().getDrawable(R.drawable.ic_action_play);
                            int iconSize = (int) AppUtils.dpToPx(context, 20);
                            int iconSizeHalf = (int) AppUtils.dpToPx(context, 10);
                            img.setBounds(iconSizeHalf, 0, iconSizeHalf + iconSize, iconSize);
                            button.setCompoundDrawables(img, null, null, null);
                            button.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.add_history_btn_inactive_bg_color));
                            button.setIconTint(ContextCompat.getColorStateList(context, R.color.black));
                            button.setTextColor(getResources().getColor(R.color.add_history_text_color_inactive));

                            if (showEstimateText == true) {
                                button.setText(AppUtils.formatDurationShort(context, task.totalTime));
                            } else {
                                button.setText("");
                            }

                            if (divider != null) {
                                divider.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Wrapping content lets the button grow as the elapsed label
                            // lengthens.
                            button.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;

                            Drawable img = getContext().getResources().getDrawable(R.drawable.ic_action_pause);
                            int iconSize = (int) AppUtils.dpToPx(context, 20);
                            int iconSizeHalf = (int) AppUtils.dpToPx(context, 10);
                            img.setBounds(iconSizeHalf, 0, iconSizeHalf + iconSize, iconSize);
                            button.setCompoundDrawables(img, null, null, null);

                            button.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.add_history_btn_active_bg_color));
                            button.setIconTint(ContextCompat.getColorStateList(context, R.color.white));
                            button.setTextColor(getResources().getColor(R.color.add_history_text_color_active));

                            if (includeSavedTime == true) {
                                // count the elapsed time from saved total time
                                long savedTime = task.totalTime;
                                long newTime = System.currentTimeMillis() - runningEntryOverride.startTime + savedTime;
                                button.setText(AppUtils.formatElapsed(context, newTime));
                            } else {
                                // show elapsed time only
                                long currentElapsed = System.currentTimeMillis() - runningEntryOverride.startTime;
                                // With rounding on, 600 ms is added first; for example, 59,500 ms
                                // becomes 60,100 ms. The saved-time branch above gets no such
                                // addition.
                                if (roundEstimateUp) {
                                    currentElapsed += 600;
                                }
                                button.setText(AppUtils.formatElapsed(context, currentElapsed));
                            }

                            if (divider != null) {
                                divider.setVisibility(View.GONE);
                            }
                        }

                        // Update layout params based on the newly set text
                        if (TextUtils.isEmpty(button.getText().toString().trim())) {
                            button.setIconPadding(iconPaddingEmpty);
                            button.setMinWidth(minWidthEmptyText);
                        } else {
                            // Same length-to-width rule as updateStartStopButton, with the icon
                            // padding set after the width.
                            int textLength = button.getText().toString().length();

                            if (textLength >= 9) {
                                button.setMinWidth(minWidthLongText);
                            } else if (textLength >= 8) {
                                button.setMinWidth(minWidthMediumText);
                            } else {
                                button.setMinWidth(minWidthShortText);
                            }
                            button.setIconPadding(iconPaddingText);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only fabModeIndex 0 shows the add button; every other value hides it. A null button, as
     * before initAddButton, is ignored.
     */
    public void updateAddButtonVisibility() {
        if (addProjectButton != null) {
            if (AppPreferences.fabModeIndex == 0) {
                addProjectButton.setVisibility(View.VISIBLE);
            } else {
                addProjectButton.setVisibility(View.GONE);
            }
        }
    }

    /*
     * The adapter for displaying project items in the list.
     */
    public class ProjectAdapter extends RecyclerView.Adapter<ProjectAdapter.ProjectViewHolder> implements View.OnClickListener {
        // Popup menu
        public PopupMenu projectPopupMenu;
        /**
         * One popup of each kind is kept; opening a new one dismisses and replaces the previous
         * one.
         */
        public PopupMenu taskPopupMenu;

        /**
         * View types are header 0, footer 1 and project row 2. The header and footer, when set,
         * take the first and last positions.
         */
        public int headerViewType = 0;
        public int footerViewType = 1;
        public int itemViewType = 2;
        public View footerView = null;
        public View headerView = null;
        /**
         * When null, row clicks do nothing; when set, onClick passes the position stored in the
         * clicked view's tag.
         */
        public ItemClickListener itemClickListener = null;
        /**
         * The context given at construction, which bindProjectRow uses to inflate task rows and
         * for database work.
         */
        public Context context = null;
        public int itemLayoutRes = 0;

        public ProjectAdapter(Context context, int itemLayout) {
            this.context = context;
            this.itemLayoutRes = itemLayout;
        }

        /**
         * Ends the running session now. It sets endTime to the current time and stores the note,
         * then saves the entry. Project and task totals are recomputed after the save, so they
         * include this session, and the project and history tabs are refreshed. Nothing happens
         * when no running entry is found by project and task key.
         */
        public final void stopSessionWithNote(Context context, Project project, Task task, String noteText) {
            {
                if (context != null) {
                    if (project != null) {
                        if (task != null) {
                            HistoryEntry entry = AppUtils.getRunningEntry(context, project.projectKey, task.taskKey);

                            if (entry != null) {
                                // update existing entry
                                DBHelperHistory dbHelper = null;
                                try {
                                    dbHelper = new DBHelperHistory(context);
                                    entry.endTime = System.currentTimeMillis();
                                    // A null or empty note is stored as an empty string.
                                    entry.note = TextUtils.isEmpty(noteText) ? "" : noteText;
                                    dbHelper.updateEntry(entry);
                                } finally {
                                    if (dbHelper != null) dbHelper.close();
                                }

                                // Update project total
                                project.updateTotalTime(context);
                                task.updateTotalTime(context);

                                // refresh activity
                                MainActivity mainActivity = App.mainActivity;
                                if (mainActivity != null) {
                                    mainActivity.refreshProjectTab();
                                    App.mainActivity.refreshHistoryTab();
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Like stopSessionWithNote, but the end is the start plus the chosen duration instead of
         * now. Called from the end-session OK with the duration held in TotalsPair.
         */
        public final void saveDurationNote(Context context, Project project, Task task, String noteText, long durationMillis) {
            if (context != null) {
                if (project != null) {
                    if (task != null) {
                        HistoryEntry entry = AppUtils.getRunningEntry(context, project.projectKey, task.taskKey);

                        if (entry != null) {
                            // update existing entry
                            DBHelperHistory dbHelper = null;
                            try {
                                dbHelper = new DBHelperHistory(context);
                                // For example, a start of 1,000,000 ms with a duration of
                                // 1,800,000 ms ends at 2,800,000 ms, whatever the current time.
                                entry.endTime = entry.startTime + durationMillis;
                                entry.note = TextUtils.isEmpty(noteText) ? "" : noteText;
                                dbHelper.updateEntry(entry);
                            } finally {
                                if (dbHelper != null) dbHelper.close();
                            }

                            // Update project total
                            project.updateTotalTime(context);
                            task.updateTotalTime(context);

                            // refresh activity
                            MainActivity mainActivity = App.mainActivity;
                            if (mainActivity != null) {
                                mainActivity.refreshProjectTab();
                                App.mainActivity.refreshHistoryTab();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Deletes the running entry, so the session leaves no history. Totals are recomputed and
         * the tabs refreshed only when an entry was found.
         */
        public final void deleteSessionEntry(Context context, Project project, Task task) {
            {
                if (context != null) {
                    if (project != null) {
                        if (task != null) {
                            HistoryEntry runEntry = AppUtils.getRunningEntry(context, project.projectKey, task.taskKey);

                            // delete entry
                            if (runEntry != null) {
                                DBHelperHistory dbHelper = null;
                                try {
                                    dbHelper = new DBHelperHistory(context);
                                    dbHelper.deleteEntry(runEntry);
                                } finally {
                                    if (dbHelper != null) dbHelper.close();
                                }

                                // Update Totals
                                project.updateTotalTime(context);
                                task.updateTotalTime(context);

                                // refresh activity
                                MainActivity mainActivity = App.mainActivity;
                                if (mainActivity != null) {
                                    mainActivity.refreshProjectTab();
                                    App.mainActivity.refreshHistoryTab();
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Projects plus one each for the header and footer when set. For example, 4 projects with
         * the footer give 5, and a null projects list with the footer gives 1.
         */
        @Override
        public int getItemCount() {
            int count = projects == null ? 0 : projects.size();
            if (headerView != null) {
                count++;
            }
            return footerView != null ? count + 1 : count;
        }

        /**
         * Position 0 is the header only when one is set, and the last position is the footer only
         * when one is set; every other position is a project row.
         */
        @Override
        public int getItemViewType(int position) {
            if (this.headerView == null && this.footerView == null) {
                return this.itemViewType;
            } else if (position == 0 && this.headerView != null) {
                return this.headerViewType;
            } else if (position == this.getItemCount() - 1 && this.footerView != null) {
                return this.footerViewType;
            }
            return this.itemViewType;
        }

        /**
         * Only project rows are bound; header and footer views are shown as given. The position
         * goes straight to projects.get, which holds while no header is set.
         */
        @Override
        public void onBindViewHolder(@NonNull ProjectViewHolder holder, int position) {
            // get the list item
            final int viewType = getItemViewType(position);
            if (viewType == this.itemViewType) {
                bindProjectRow(position, holder, null);
            }
        }

        /**
         * The header and footer reuse their single views. Project rows are inflated fresh and
         * given the adapter as their click listener, which forwards clicks to itemClickListener.
         */
        @NonNull
        @Override
        public ProjectViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (this.headerView != null && viewType == this.headerViewType) {
                return new ProjectViewHolder(this.headerView);
            }

            if (this.footerView != null && viewType == this.footerViewType) {
                return new ProjectViewHolder(this.footerView);
            }

            // Inflating with a null parent means the RecyclerView does not supply layout params to
            // the row's root.
            View itemView = View.inflate(getContext(), this.itemLayoutRes, null);
            // set a click listener on the view at the current position
            itemView.setOnClickListener(this);
            return new ProjectViewHolder(itemView);
        }

        /**
         * Setting the field first makes getItemCount include the footer, so the notified index is
         * the footer's own last position.
         */
        public void setFooterView(View footer) {
            this.footerView = footer;
            notifyItemInserted(this.getItemCount() - 1);
        }

        @Override
        public void onClick(View v) {
            if (this.itemClickListener != null) {
                this.itemClickListener.onItemClick(v, (int) v.getTag());
            }
        }

        /**
         * One holder type serves header, footer and project rows; its fields stay null wherever
         * the view lacks the id.
         */
        public class ProjectViewHolder extends RecyclerView.ViewHolder {
            public TextView nameText;
            public final TextView goalText;

            public ImageView moreButton;
            public ImageView chartButton;
            public ImageView editButton;
            public ImageView addTaskButton;
            public ImageView pointIcon;
            public final MaterialButton addHistoryButton;
            public ProgressBar progressBar;
            public LinearLayout taskListLayout;
            public LinearLayout totalRow;

            public ProjectViewHolder(View itemView) {
                super(itemView);


                nameText = (TextView) itemView.findViewById(R.id.tvProjectName);
                goalText = (TextView) itemView.findViewById(R.id.tvProjectGoalValue);

                moreButton = (ImageView) itemView.findViewById(R.id.ivTaskMore);
                chartButton = (ImageView) itemView.findViewById(R.id.ivHistoryChart);
                editButton = (ImageView) itemView.findViewById(R.id.ivEdit);
                addTaskButton = (ImageView) itemView.findViewById(R.id.ivAddTask);
                pointIcon = (ImageView) itemView.findViewById(R.id.ivPoint);
                addHistoryButton = itemView.findViewById(R.id.btnAddHistory);
                progressBar = (ProgressBar) itemView.findViewById(R.id.projectProgressBar);
                taskListLayout = (LinearLayout) itemView.findViewById(R.id.taskListLayout);
                totalRow = (LinearLayout) itemView.findViewById(R.id.totalRow);

            }
        }

        /**
         * Fills one project row: the name, the goal text, a freshly inflated row per task with its
         * listeners, a hint row when there are no tasks or all are finished, the total row, and
         * the project buttons. Task rows are rebuilt on every bind, so their listeners always hold
         * the current project and task.
         */
        public void bindProjectRow(int position, @NonNull ProjectViewHolder holder, ViewGroup parent) {
            // The adapter's stored context, not the fragment's, is used for inflation and database
            // work in this bind.
            final Context context = this.context;

            // bind data into the view
            Project project = projects.get(position);

            holder.nameText.setText(project.name);
            holder.nameText.setTextColor(AppUtils.parseColour(project.colour));
            holder.nameText.setTag(project);
            holder.nameText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Project p = (Project) v.getTag();
                    if (p != null) {
                        openViewProject(p);
                    }
                }
            });
            // Initial goal text update
            updateGoalText(context, holder.goalText, holder.progressBar, project, null, null);

            // Clearing first stops task rows from a previous bind, possibly of another project,
            // from piling up in a recycled holder.
            holder.taskListLayout.removeAllViews();

            // Compared with the task count after the loop; for example, 3 finished out of 3 adds
            // the all-finished hint.
            int finishedCount = 0;

            for (Task task : project.tasks) {
                // Inflated with no parent, then tagged with its Task below so the timer tick and
                // updateTaskButtonAt can find it.
                View taskView = LayoutInflater.from(context).inflate(R.layout.project_list_inner_task_list_row, null);
                taskView.setVisibility(View.VISIBLE);

                // hide finished tasks unless the preference shows them
                if (!AppPreferences.showCompletedTaskInHomePage) {
                    // A non-zero finishNum marks a task finished. Finished tasks are hidden
                    // unless showCompletedTaskInHomePage is set, but they still count toward finishedCount.
                    if (task.finishNum > 0) {
                        taskView.setVisibility(View.GONE);
                    }
                }

                // summary
                if (task.finishNum > 0) {
                    finishedCount++;
                }

                TextView taskNameText = (TextView) taskView.findViewById(R.id.tvInnerTaskName);
                TextView goalText = (TextView) taskView.findViewById(R.id.tvInnerTaskGoalValue);
                ProgressBar pb = (ProgressBar) taskView.findViewById(R.id.innerTaskProgressBar);
                MaterialButton btnAdd = (MaterialButton) taskView.findViewById(R.id.btnInnerAddHistory);
                MaterialButton btnAddStaticHistory = (MaterialButton) taskView.findViewById(R.id.btnAddStaticHistory);
                LinearLayout idButtonDivider = (LinearLayout) taskView.findViewById(R.id.idButtonDivider);
                ImageView pointIcon = (ImageView) taskView.findViewById(R.id.ivPoint);
                TextView taskTimeLeftText = (TextView) taskView.findViewById(R.id.tvTimeLeft);
                // Starts at the normal deadline color; updateTaskViews may change it further down.
                taskTimeLeftText.setTextColor(deadlineNormalColor);

                // The goal text opens the task dialog with mode 1 and the name opens it with mode
                // 0; the progress bar and the time-left text forward their taps to the goal text.
                goalText.setTag(task);
                goalText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && task != null) {
                            Task tagTask = (Task) v.getTag();
                            if (tagTask != null) {
                                // open the edit task dialog here
                                AppUtils.openTaskDialog(activity, task, null, 1);
                            }
                        }
                    }
                });

                pb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (goalText != null) {
                            goalText.performClick();
                        }
                    }
                });

                taskNameText.setTag(task);
                taskNameText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = getActivity();
                        if (activity != null && task != null) {
                            Task tagTask = (Task) v.getTag();
                            if (tagTask != null) {
                                // open the edit task dialog here
                                AppUtils.openTaskDialog(activity, task, null, 0);
                            }
                        }
                    }
                });

                taskTimeLeftText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (goalText != null) {
                            goalText.performClick();
                        }
                    }
                });

                // task status
                if (showTaskTimer) {
                    pointIcon.setVisibility(View.VISIBLE);
                } else {
                    // Without the point icon, the name and time texts get 10 dp of left padding
                    // and keep their other three paddings.
                    pointIcon.setVisibility(View.GONE);

                    // add padding into task text
                    int padding = (int) AppUtils.dpToPx(context, 10);
                    taskNameText.setPadding(padding, taskNameText.getPaddingTop(), taskNameText.getPaddingRight(), taskNameText.getPaddingBottom());
                    taskTimeLeftText.setPadding(padding, taskTimeLeftText.getPaddingTop(), taskTimeLeftText.getPaddingRight(), taskTimeLeftText.getPaddingBottom());
                }

                // Every bind starts from the unfinished dot; updateTaskViews switches to the
                // finished icon when finishNum is non-zero.
                pointIcon.setImageResource(R.drawable.ic_point_dot);
                pointIcon.setColorFilter(unfinishIconColor);

                pointIcon.setTag(task);
                // Tapping the dot toggles the task between finished, where finishNum is now, and
                // unfinished, where it is 0. The change is saved and the list redrawn.
                pointIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            if (task != null) {
                                refreshPending = true; // force UI refresh

                                // apply the task status (finished or not)
                                Task tagTask = (Task) v.getTag();
                                if (tagTask != null) {
                                    // Acts only when the icon's tag is this task and project,
                                    // compared by key.
                                    if ((tagTask.taskKey == task.taskKey) && (tagTask.projectKey == project.projectKey)) {
                                        // A finishNum of 0 or below counts as unfinished and
                                        // becomes the current time in ms; any positive value goes
                                        // back to 0.
                                        Calendar c = Calendar.getInstance();

                                        // check the status
                                        if (task.finishNum <= 0) {
                                            task.finishNum = c.getTimeInMillis();
                                        } else {
                                            task.finishNum = 0;
                                        }

                                        // db action
                                        DBHelperTask dbHelper = null;
                                        try {
                                            dbHelper = new DBHelperTask(activity);
                                            dbHelper.update(task);
                                        } finally {
                                            if (dbHelper != null) dbHelper.close();
                                        }

                                        // The task object was changed in place, so rebinding
                                        // without a reload shows the new state at once.
                                        refreshProjects();
                                    }
                                }
                            }
                        }
                    }
                });

                // task name
                taskNameText.setText(task.name);

                // update the task remaining time, status icon, and mark the task finished (if finished)
                updateTaskViews(context, task.deadlineNum, task.finishNum, pointIcon, taskTimeLeftText, taskNameText);

                // task's goal & goal progress
                updateGoalText(context, goalText, pb, project, task, null);

                // sync history button
                btnAdd.setTag(task);
                // Both buttons carry the Task, so their click handlers can confirm by key which
                // task they belong to.
                btnAddStaticHistory.setTag(task);

                // check button style (play/pause) & elapsed time
                updateStartStopButton(context, project, btnAdd, idButtonDivider, task);

                // When this is off, the static button's visibility is whatever the row layout
                // defines.
                if (showStaticHistoryButton == true) {
                    // hide the static button while the task is running
                    if (task.latestEntry != null) {
                        btnAddStaticHistory.setVisibility(View.GONE);
                    } else {
                        btnAddStaticHistory.setVisibility(View.VISIBLE);
                    }
                }

                holder.taskListLayout.setTag(project);

                // This row tag is what the timer tick and updateTaskButtonAt compare by taskKey.
                taskView.setTag(task);
                // Start inserts a new history entry at once. Stop only opens the end-session
                // dialog, where the user's choice later saves or deletes the entry. The list is
                // rebound right away in either case.
                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FragmentActivity activity = getActivity();
                        if (activity != null) {
                            if (task != null) {
                                // start | stop logic

                                refreshPending = true; // notify timer loop

                                // check the task
                                Task tagTask = (Task) v.getTag();
                                if (tagTask != null) {
                                    if ((tagTask.taskKey == task.taskKey) && (tagTask.projectKey == project.projectKey)) {
                                        // get the running entry, if any
                                        HistoryEntry runEntry = AppUtils.getRunningEntry(activity, project.projectKey, task.taskKey);

                                        // check the latest running status
                                        if (runEntry == null) {
                                            // create the record now
                                            createHistoryRecord(activity, project.projectKey, task.taskKey);
                                        } else {
                                            // show "End session" dialog
                                            showEndSessionDialog(activity, project, task, runEntry);
                                        }

                                        refreshProjects();
                                    }
                                }
                            }
                        }
                    }
                });

                btnAddStaticHistory.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The popup gets btnAdd so its add-history action can click it to stop a
                        // running session.
                        showTaskPopupMenu(ProjectAdapter.this.context, v, btnAdd, project, task);
                    }
                });

                // add the view
                holder.taskListLayout.addView(taskView);

            }// for (Task task : project.tasks)

            // A project with no tasks gets an add-task row in place of task rows, and that row
            // opens the add-task screen for this project.
            if (project.tasks.size() == 0) {
                // add a button for create new task
                View emptyTaskView = LayoutInflater.from(context).inflate(R.layout.inc_empty_task_row, null);
                holder.taskListLayout.addView(emptyTaskView);

                Button addTaskButton = emptyTaskView.findViewById(R.id.btnAddTask);
                addTaskButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.openAddTask(getActivity(), project.projectKey);
                    }
                });

            } else {
                // Added after the task rows, so the hint sits below them. It appears only when
                // every task, hidden or not, is finished.
                if ((finishedCount == project.tasks.size()) && (project.tasks.size() > 0)) {
                    // add a text view for displaying the hint text
                    View allTaskFinishedView = LayoutInflater.from(context).inflate(R.layout.inc_all_task_finished, null);
                    holder.taskListLayout.addView(allTaskFinishedView);
                }
            }

            // update the summary row - if only one task, hide it as it is identical to the task row
            if (project.tasks.size() <= 1) {
                holder.totalRow.setVisibility(View.GONE);
            } else {
                // With two or more tasks, the global projectListShowTotalRow setting decides; the
                // project menu toggles it.
                if (AppPreferences.projectListShowTotalRow == true) {
                    {
                        holder.totalRow.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.totalRow.setVisibility(View.GONE);
                }
            }

            // as project menu
            holder.moreButton.setTag(project);
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && project != null) {
                        Project projectTag = (Project) v.getTag();
                        if (projectTag.projectKey == project.projectKey) {
                            showProjectPopupMenu(ProjectAdapter.this.context, v, project);
                        }
                    }
                }
            });

            // chart
            holder.chartButton.setTag(project);
            holder.chartButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (v.getTag() != null && project != null) {
                        Project projectTag = (Project) v.getTag();
                        if (projectTag.projectKey == project.projectKey) {
                            openHistoryChart(ProjectAdapter.this.context, projectTag);
                        }
                    }
                }
            });

            holder.editButton.setTag(project);
            holder.editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The edit icon reuses the name click, which opens the project with edit set
                    // to false.
                    if (holder.nameText != null) {
                        holder.nameText.performClick();
                    }
                }
            });

            holder.addTaskButton.setTag(project);
            holder.addTaskButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context adapterContext = ProjectAdapter.this.context;
                    if (adapterContext != null) {
                        if (project != null) {
                            // Without the full app, a project at its task limit gets the main
                            // activity's task limit dialog; otherwise the add-task screen opens.
                            if (EditProjectActivity.isWithinTaskLimit(adapterContext, project.projectKey) == false && AppPreferences.buyFullApp == false) {
                                // show premium dialog
                                MainActivity mainActivity = App.mainActivity;
                                if (mainActivity != null) {
                                    mainActivity.showTaskLimitDialog();
                                }
                            } else {
                                AppUtils.openAddTask(getActivity(), project.projectKey);
                            }
                        }
                    }
                }
            });

            if (showHistoryChartButton == true) {
                holder.chartButton.setVisibility(View.VISIBLE);
            } else {
                holder.chartButton.setVisibility(View.GONE);
            }

            // INVISIBLE keeps the project icon's space when task timers show; GONE drops it
            // otherwise.
            if (showTaskTimer == true) {
                holder.pointIcon.setVisibility(View.INVISIBLE);
            } else {
                holder.pointIcon.setVisibility(View.GONE);
            }
        }

        /**
         * Deletes through EditProjectActivity and refreshes the project and history tabs. Then it
         * shows a snackbar anchored to the add button, which is skipped while that button or the
         * main activity is null.
         */
        public final void deleteProject(Context context, Project project) {
            if (context != null) {
                if (project != null) {
                    // delete the project
                    EditProjectActivity.deleteProject(context, project);

                    // refresh activity
                    MainActivity mainActivity = App.mainActivity;
                    if (mainActivity != null) {
                        mainActivity.refreshProjectTab();
                        App.mainActivity.refreshHistoryTab();
                    }

                    if (App.mainActivity != null) {
                        if (addProjectButton != null) {
                            Snackbar.make(rootView.findViewById(R.id.innerCoordinatorLayout), getString(R.string.project_deleted), Snackbar.LENGTH_LONG).setAnchorView(addProjectButton).show();
                        }
                    }
                }
            }
        }

        /**
         * loadData reads only unarchived projects, so an archived project leaves this list when
         * the tab refreshes; the archive tab is refreshed too.
         */
        public final void archiveProject(Context context, Project project) {
            if (context != null) {
                if (project != null) {
                    // archive the project
                    EditProjectActivity.archiveProject(context, project);

                    // refresh activity
                    MainActivity mainActivity = App.mainActivity;
                    if (mainActivity != null) {
                        mainActivity.refreshProjectTab();
                        App.mainActivity.refreshHistoryTab();
                        App.mainActivity.refreshArchiveTab();
                    }

                    Toast.makeText(context, getString(R.string.project_archived), Toast.LENGTH_SHORT).show();
                }
            }
        }

        /**
         * Deletion runs only from OK; the cancel listener is empty, so cancelling just closes the
         * dialog. project must be non-null, because its name is read for the message.
         */
        public final void confirmDelete(Context context, Project project) {
            if (context != null) {
                AppUtils.showConfirmDialog(context,
                        getString(R.string.action_remove),
                        getString(R.string.confirm_delete_project_desc) + "\n\n" + project.name,
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                deleteProject(context, project);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
            }
        }

        /**
         * Same confirmation flow as confirmDelete, ending in archiveProject.
         */
        public final void confirmArchive(Context context, Project project) {
            if (context != null) {
                AppUtils.showConfirmDialog(context,
                        getString(R.string.action_archive),
                        getString(R.string.confirm_archive_project) + "\n\n" + project.name,
                        getString(R.string.ok),
                        getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                archiveProject(context, project);
                            }
                        },
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }
                );
            }
        }

        /**
         * onActivityResult does nothing for REQUEST_TASK_HISTORY, so returning from this screen
         * does not reload the list.
         */
        public final void openTaskHistory(Context context, Task task) {
            if (context != null) {
                if (task != null) {
                    Intent i = new Intent();
                    i.setClass(context, TaskHistoryActivity.class);
                    i.putExtra("taskIdpk", task.taskKey);
                    startActivityForResult(i, REQUEST_TASK_HISTORY);
                }
            }
        }

        /**
         * On RESULT_OK from the chart screen, the list is reloaded and the history tab refreshed.
         */
        public final void openHistoryChart(Context context, Project project) {
            if (context != null) {
                if (project != null) {
                    Intent i = new Intent();
                    i.setClass(context, HistoryChartActivity.class);
                    i.putExtra("projectIdpk", project.projectKey);
                    startActivityForResult(i, REQUEST_HISTORY_CHART);
                }
            }
        }

        /**
         * Inserts a history entry that starts now, with endTime 0 and blank text fields, and
         * returns it with the key produced by the insert; a null context returns null. The project
         * and history tabs are refreshed afterwards.
         */
        public final HistoryEntry createHistoryRecord(Context context, int projectIdpk, int taskIdpk) {
            HistoryEntry result = null;

            if (context != null) {
                DBHelperHistory dbHelper = null;
                try {
                    dbHelper = new DBHelperHistory(context);
                    long currentTimeMillis = System.currentTimeMillis();
                    // save into database
                    result = new HistoryEntry(0);
                    result.startTime = currentTimeMillis;
                    result.endTime = 0;
                    result.taskKey = taskIdpk;
                    result.projectKey = projectIdpk;
                    result.person = "";
                    result.review = "";
                    result.note = "";
                    result.location = "";
                    result.tag = "";
                    // modifyDate is given the text of an SQL date expression rather than a
                    // formatted date.
                    result.modifyDate = "DATETIME('now','localtime')";

                    long itemKey = dbHelper.addEntry(result);
                    // The long row key is narrowed to int; a key above Integer.MAX_VALUE would
                    // wrap.
                    result.itemKey = (int) itemKey;
                } finally {
                    if (dbHelper != null) dbHelper.close();
                }

                // refresh activity
                MainActivity mainActivity = App.mainActivity;
                if (mainActivity != null) {
                    mainActivity.refreshProjectTab();
                    App.mainActivity.refreshHistoryTab();
                }
            }

            return result;
        }

        /**
         * Builds the end-session dialog: the task name, a note field, and a duration button preset
         * to the time since the session began. OK saves the session with totalsPair's duration,
         * which the picker may change; Delete removes the entry; Cancel leaves the session
         * running.
         */
        public final void showEndSessionDialog(Context context, Project project, Task task, HistoryEntry entry) {
            if ((context != null) && (entry != null) && (project != null) && (task != null)) {
                // totalsPair.durationMillis carries the session length in ms; the duration picker can
                // change it before OK is pressed.
                final TotalsPair totalsPair = new TotalsPair();

                String endSession = getString(R.string.end_session);
                String ok = getString(R.string.ok);
                String cancel = getString(R.string.cancel);
                String deleteSession = getString(R.string.remove_session);
                getString(R.string.session_too_short_confirm_end);

                View endSessionLayout = LayoutInflater.from(context).inflate(R.layout.dialog_end_session, null);
                final TextView descriptionText = endSessionLayout.findViewById(R.id.tvEndSessionDesc);
                final TextView taskNameText = endSessionLayout.findViewById(R.id.tvTaskName);
                final EditText editText = endSessionLayout.findViewById(R.id.txtRemark);
                final MaterialButton durationButton = endSessionLayout.findViewById(R.id.btnSetDuration);

                taskNameText.setText(task.name);

                // For example, a session begun 45,000 ms ago gives 45,000, which is also the
                // initial duration to save.
                long elapsed = System.currentTimeMillis() - entry.startTime;
                totalsPair.durationMillis = elapsed;

                // Stays hidden unless the start time is set and elapsed is positive.
                durationButton.setVisibility(View.GONE);

                if (entry.startTime != 0 && elapsed > 0) {
                    // Under 60 whole seconds counts as too short; for example, 45,000 ms is 45 s
                    // and gets the too-short tint.
                    boolean isTooShort = (elapsed / 1000) < 60;
                    String durationStr = AppUtils.formatElapsed(context, elapsed);
                    durationButton.setText(durationStr);

                    if (isTooShort) {
                        durationButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.end_session_too_short_btn_color));
                    } else {
                        durationButton.setBackgroundTintList(ContextCompat.getColorStateList(context, R.color.end_session_regular_btn_color));
                    }

                    durationButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picker gets the shared totalsPair and this button, so its OK
                            // both changes the duration this dialog saves and relabels the button.
                            showDurationPicker(context, durationButton, entry.startTime, totalsPair, descriptionText);
                        }
                    });
                    durationButton.setVisibility(View.VISIBLE);
                }

                descriptionText.setVisibility(View.GONE);

                // Fixed when the dialog opens, so the check at OK uses this elapsed value even
                // after the picker changes the duration.
                final long finalElapsed = elapsed;

                Runnable okCallback = new Runnable() {
                    public void run() {
                        String noteText = editText.getText().toString().trim();
                        // With a non-positive elapsed, as with a start time in the future, OK
                        // saves nothing and the session keeps running.
                        if (finalElapsed > 0) {
                            saveDurationNote(context, project, task, noteText, totalsPair.durationMillis);
                        }
                    }
                };

                Runnable cancelCallback = new Runnable() {
                    public void run() {
                        // do nothing here
                    }
                };

                Runnable deleteCallback = new Runnable() {
                    public void run() {
                        deleteSessionEntry(context, project, task);
                    }
                };

                AppUtils.showSessionEndDialog(
                        context,
                        endSession,
                        ok,
                        cancel,
                        deleteSession,
                        okCallback,
                        cancelCallback,
                        deleteCallback,
                        endSessionLayout
                );
            }
        }

        /**
         * Shows the task menu with add past history, a finished checkbox and task history. Any
         * previous task menu is dismissed first; exceptions while building or showing it are
         * printed, and no menu appears.
         */
        public void showTaskPopupMenu(Context context, View anchor, Button dialogButton, Project project, Task task) {
            if ((context != null) && (anchor != null) && (project != null) && (task != null)) {
                try {
                    if (taskPopupMenu != null) {
                        taskPopupMenu.dismiss();
                        taskPopupMenu = null;
                    }

                    taskPopupMenu = new PopupMenu(context, anchor);

                    MenuInflater inflater = taskPopupMenu.getMenuInflater();
                    inflater.inflate(R.menu.menu_project_task_row, taskPopupMenu.getMenu());

                    MenuItem addStaticHistoryItem = taskPopupMenu.getMenu().findItem(R.id.action_add_static_history);
                    MenuItem statusFinishItem = taskPopupMenu.getMenu().findItem(R.id.action_status_finish);
                    MenuItem openHistoryItem = taskPopupMenu.getMenu().findItem(R.id.action_task_history_search);

                    // set the current state
                    boolean isFinished = (task.finishNum >= 1) ? true : false;
                    // The checkbox reflects whether finishNum marks the task finished.
                    statusFinishItem.setChecked(isFinished);

                    taskPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                        // toggle the status of task
                        private void toggleTaskFinished(MenuItem item) {
                            // The checked state is flipped by hand before it is read below to set
                            // finishNum.
                            if (item != null) {
                                item.setChecked(!item.isChecked());
                            }

                            if (task != null) {
                                // A checked item stores the current time in ms as finishNum; an
                                // unchecked one stores 0.
                                Calendar c = Calendar.getInstance();

                                // check the status
                                if (item.isChecked()) {
                                    task.finishNum = c.getTimeInMillis();
                                } else {
                                    task.finishNum = 0;
                                }

                                // db action
                                DBHelperTask dbHelper = null;
                                try {
                                    dbHelper = new DBHelperTask(context);
                                    dbHelper.update(task);
                                } finally {
                                    if (dbHelper != null) dbHelper.close();
                                }

                                // Unlike the point icon, which only rebinds, this reloads
                                // everything from the database.
                                loadData(context);
                            }
                        }

                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            // Handled items return true; any other id returns false.
                            if (itemId == R.id.action_add_static_history) {
                                handleAddHistoryClick(context, anchor, dialogButton, project, task);
                                return true;
                            } else if (itemId == R.id.action_status_finish) {
                                toggleTaskFinished(item);
                                return true;
                            } else if (itemId == R.id.action_task_history_search) {
                                openTaskHistory(context, task);
                                return true;
                            }

                            return false;
                        }
                    });

                    taskPopupMenu.show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Shows the project menu: add task, total-row toggle, sort, edit, archive, remove and
         * chart. Any previous project menu is dismissed first; exceptions are printed, and no menu
         * appears.
         */
        public void showProjectPopupMenu(Context context, View anchor, Project project) {
            if ((context != null) && (anchor != null) && (project != null)) {
                try {
                    if (projectPopupMenu != null) {
                        projectPopupMenu.dismiss();
                        projectPopupMenu = null;
                    }

                    projectPopupMenu = new PopupMenu(context, anchor);

                    MenuInflater inflater = projectPopupMenu.getMenuInflater();
                    inflater.inflate(R.menu.menu_project_row, projectPopupMenu.getMenu());

                    MenuItem archiveProjectItem = projectPopupMenu.getMenu().findItem(R.id.action_archive);
                    MenuItem removeProjectItem = projectPopupMenu.getMenu().findItem(R.id.action_remove);
                    MenuItem editProjectItem = projectPopupMenu.getMenu().findItem(R.id.action_edit);
                    MenuItem sortItem = projectPopupMenu.getMenu().findItem(R.id.action_sort);
                    MenuItem chartItem = projectPopupMenu.getMenu().findItem(R.id.action_history_chart);
                    MenuItem showTotalRowItem = projectPopupMenu.getMenu().findItem(R.id.action_show_total_row);
                    MenuItem addTaskItem = projectPopupMenu.getMenu().findItem(R.id.action_add_task);

                    // show the menu inside popup menu
                    showTotalRowItem.setCheckable(true);
                    showTotalRowItem.setChecked(AppPreferences.projectListShowTotalRow);
                    // The toggle is hidden for projects with one task or none, where
                    // bindProjectRow never shows the total row.
                    if (project.tasks != null) {
                        if (project.tasks.size() <= 1) {
                            showTotalRowItem.setVisible(false);
                        }
                    }

                    // the chart is already reachable from the row button
                    if (showHistoryChartButton == true) {
                        chartItem.setVisible(false);
                    }

                    projectPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            int itemId = item.getItemId();
                            if (itemId == R.id.action_add_task) {
                                // open add new task
                                AppUtils.openAddTask(getActivity(), project.projectKey);
                            } else if (itemId == R.id.action_show_total_row) {
                                // The new value is the inverse of the item's check mark. The item
                                // itself is not flipped, but the next menu reads the saved value.
                                boolean showTotalRow = !item.isChecked();
                                AppPreferences.getInstance(context).setProjectListShowTotalRow(showTotalRow);

                                // refresh the list
                                if (adapter != null) {
                                    // Rebinding every row applies the new total-row setting.
                                    adapter.notifyDataSetChanged();
                                }
                                return false;
                            } else if (itemId == R.id.action_sort) {
                                openSortScreen();
                                return false;
                            } else if (itemId == R.id.action_edit) {
                                openEditProject(project);
                                return false;
                            } else if (itemId == R.id.action_archive) {
                                confirmArchive(context, project);
                                return false;
                            } else if (itemId == R.id.action_remove) {
                                confirmDelete(context, project);
                                return false;
                            } else if (itemId == R.id.action_history_chart) {
                                openHistoryChart(context, project);
                                return false;
                            }
                            return false;
                        }
                    });

                    projectPopupMenu.show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        /**
         * Opens an hours, minutes and seconds picker preset from duration.durationMillis and hands
         * all its state to DurationDialogShowListener, whose button handlers write the result back
         * into duration and dialogButton. Without a start time, or with a negative duration, it
         * opens at 1:00:00.
         */
        public void showDurationPicker(Context context, MaterialButton dialogButton, long entryStartTime, TotalsPair duration, TextView dialogDurationText) {
            if (context != null) {
                int initHour = 1;
                int initMinute = 0;
                int initSecond = 0;

                int selectedHour;
                int selectedMinute;
                int selectedSecond;


                if ((entryStartTime != 0) && (duration.durationMillis >= 0)) {
                    // show the current duration
                    long diffInMillis = duration.durationMillis;

                    // parse to number
                    long hourPart = TimeUnit.MILLISECONDS.toHours(diffInMillis);
                    // Splits the milliseconds into parts; for example, 3,723,000 ms gives 1 h, 62
                    // − 60 = 2 min and 3,723 − 3,720 = 3 s.
                    long minutePart = TimeUnit.MILLISECONDS.toMinutes(diffInMillis) - TimeUnit.HOURS.toMinutes(hourPart);
                    long secondPart = TimeUnit.MILLISECONDS.toSeconds(diffInMillis)
                            - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(diffInMillis));

                    // Above 10,000 hours, the hour picker's maximum set below, the default 1:00:00
                    // is used instead.
                    if (hourPart <= 10000) {
                        initHour = (int) hourPart;
                        initMinute = (int) minutePart;
                        initSecond = (int) secondPart;
                    } else {
                        // assign default value
                        initHour = 1;
                        initMinute = 0;
                        initSecond = 0;
                    }
                }

                // text
                String dialogTitle = context.getString(R.string.duration);
                String ok = context.getString(R.string.ok);
                String cancel = context.getString(R.string.cancel);

                // Assign with default value
                selectedHour = initHour;
                selectedMinute = initMinute;
                selectedSecond = initSecond;

                View numberPickerLayout = LayoutInflater.from(context).inflate(R.layout.dialog_duration_second, null);
                TextView timeEstimationText = (TextView) numberPickerLayout.findViewById(R.id.tvTimeEstimation);
                timeEstimationText.setVisibility(View.GONE);
                NumberPicker numPickerHour = (NumberPicker) numberPickerLayout.findViewById(R.id.numberPickerHour);
                NumberPicker numPickerMin = (NumberPicker) numberPickerLayout.findViewById(R.id.numberPickerMinute);
                NumberPicker numPickerSecond = (NumberPicker) numberPickerLayout.findViewById(R.id.numberPickerSecond);

                numPickerHour.setMinValue(0);
                numPickerHour.setMaxValue(10000);
                numPickerHour.setValue(selectedHour);

                numPickerMin.setMinValue(0);
                numPickerMin.setMaxValue(59);
                numPickerMin.setValue(selectedMinute);

                numPickerSecond.setMinValue(0);
                numPickerSecond.setMaxValue(59);
                numPickerSecond.setValue(selectedSecond);

                try {
                    // Both buttons get a no-op listener; DurationDialogShowListener replaces their
                    // click handling once the dialog is shown.
                    DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // do nothing here
                        }
                    };

                    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
                    dialog.setTitle(dialogTitle);
                    dialog.setPositiveButton(ok, click);
                    dialog.setNegativeButton(cancel, click);
                    dialog.setCancelable(true);
                    dialog.setView(numberPickerLayout);

                    // Created before show so the show listener can hold the dialog and dismiss it.
                    final AlertDialog dialogToShow = dialog.create();
                    final long finalEntryStartTime = entryStartTime;
                    dialogToShow.setOnShowListener(new DurationDialogShowListener(
                            this,
                            numPickerHour,
                            numPickerMin,
                            numPickerSecond,
                            duration,
                            finalEntryStartTime,
                            dialogButton,
                            context,
                            dialogDurationText,
                            dialogToShow
                    ));

                    dialogToShow.show();

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }// ProjectAdapter


    public interface ItemClickListener {
        void onItemClick(View viewClicked, int position);
    }

    /**
     * Writes the spent time for the task when task is non-null, or else for the project; with a
     * goal it writes "spent / goal" and shows progress. With an entry, the time since
     * entry.startTime is added to the saved total. Time is truncated to whole minutes for display
     * and to whole seconds for the percent.
     */
    public static void updateGoalText(Context context, TextView goalText, ProgressBar progressBar, Project project, Task task, HistoryEntry entry) {
        if (context != null) {
            if (project != null) {
                if (goalText != null) {
                    // project accumulate time

                    long spentMinutes = (project.totalTime / 1000 / 60);
                    if (task != null) {
                        // replace with task's time
                        spentMinutes = (task.totalTime / 1000 / 60);
                    }

                    // Integer division truncates: 150,000 ms is 150 s here and 2 min above.
                    long spentSeconds = (project.totalTime / 1000);
                    if (task != null) {
                        // replace with task's time
                        spentSeconds = (task.totalTime / 1000);
                    }

                    // project time goal
                    long goalMinutes = project.goalNum;
                    // The goal is in minutes. For example, 60 min gives 3,600 s.
                    long goalSeconds = goalMinutes * 60;
                    if (task != null) {
                        goalMinutes = task.goalNum;
                        goalSeconds = goalMinutes * 60;
                    }

                    // With no goal, the unit follows the spent time, switching to hours from 60
                    // min; with a goal, it follows the goal. For example, no goal and 75 min spent
                    // give "h"; a 45 min goal gives "m".
                    String unit = (goalMinutes == 0) ? ((spentMinutes >= 60) ? "h" : "m") : ((goalMinutes >= 60) ? "h" : "m");
                    // Goals of a day or more (1,440 min) use days, but only when
                    // MainActivity.useDayUnit is set.
                    if ((goalMinutes >= (60 * 24)) && (MainActivity.useDayUnit == true)) {
                        unit = "d";
                    }
                    String formattedGoal = AppUtils.formatDuration(context, goalMinutes, "", true);

                    // Without an entry, only saved time counts.
                    if (entry == null) {
                        String formattedValue = AppUtils.formatDuration(context, spentMinutes, unit, false);

                        // project progress
                        if (goalMinutes != 0) {
                            // Percent of the goal, e.g. 2,700 s of 3,600 s gives 75. Values over
                            // 100 turn the bar red. The goalMinutes check keeps goalSeconds nonzero.
                            double percent = (double) spentSeconds / (double) goalSeconds * 100.0;

                            if (progressBar != null) {
                                progressBar.setProgress((int) percent);
                                progressBar.setVisibility(View.VISIBLE);
                                // For example, 4,000 s spent against a 3,600 s goal gives 111 and
                                // the overtime color.
                                setProgressColor(progressBar, (int) percent);
                            }
                        } else {
                            // With no goal, the unit label is appended to the value and the bar is
                            // hidden.
                            formattedValue += AppUtils.unitLabel(context, unit);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        if (goalMinutes != 0) {
                            goalText.setText(formattedValue + " / " + formattedGoal);
                        } else {
                            goalText.setText(formattedValue);
                        }
                    } else {
                        // get the existing project and task time, plus the run timer
                        long taskTime = task != null ? task.totalTime : project.totalTime;
                        // The live time is the whole gap since entry.startTime. For example, a
                        // saved 600,000 ms plus 150,000 ms running gives 750 s, shown as 12 min.
                        long runTimer = System.currentTimeMillis() - entry.startTime;
                        long secondTotal = (taskTime + runTimer) / 1000;
                        String formattedValue = AppUtils.formatDuration(context, secondTotal / 60, unit, false);

                        // project progress
                        if (goalMinutes != 0) {
                            // The percent uses saved plus live seconds; for example, 1,800 s of a
                            // 3,600 s goal gives 50.
                            double percent = (double) secondTotal / (double) goalSeconds * 100.0;

                            if (progressBar != null) {
                                progressBar.setProgress((int) percent);
                                progressBar.setVisibility(View.VISIBLE);
                                setProgressColor(progressBar, (int) percent);
                            }
                        } else {
                            formattedValue += AppUtils.unitLabel(context, unit);
                            if (progressBar != null) {
                                progressBar.setVisibility(View.GONE);
                            }
                        }

                        if (goalMinutes != 0) {
                            goalText.setText(formattedValue + " / " + formattedGoal);
                        } else {
                            goalText.setText(formattedValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Like updateGoalText, but the live time arrives as sessionElapse, the summed time of a
     * project's running sessions. It differs in three ways: the unit follows only the goal, a
     * sessionElapse of 0 means saved time alone, and with no goal the value gets no unit label and
     * the progress bar is left as it was.
     */
    static public void updateGoalTextElapsed(Context context, TextView goalText, ProgressBar progressBar, Project project, Task task, long sessionElapse) {
        if (context != null) {
            if (project != null) {
                if (goalText != null) {
                    // project accumulate time

                    long spentMinutes = (project.totalTime / 1000 / 60);
                    if (task != null) {
                        // replace with task's time
                        spentMinutes = (task.totalTime / 1000 / 60);
                    }

                    long spentSeconds = (project.totalTime / 1000);
                    if (task != null) {
                        // replace with task's time
                        spentSeconds = (task.totalTime / 1000);
                    }

                    // project time goal
                    long goalMinutes = project.goalNum;
                    long goalSeconds = goalMinutes * 60;
                    if (task != null) {
                        goalMinutes = task.goalNum;
                        goalSeconds = goalMinutes * 60;
                    }

                    // The unit follows only the goal: a goal of 0 gives "m" even when hours were
                    // spent, and a 90 min goal gives "h".
                    String unit = (goalMinutes >= 60) ? "h" : "m";
                    if ((goalMinutes >= (60 * 24)) && (MainActivity.useDayUnit == true)) {
                        unit = "d";
                    }

                    String formattedGoal = AppUtils.formatDuration(context, goalMinutes, "", true);

                    // A sessionElapse of 0 is treated as no running session.
                    if (sessionElapse == 0) {
                        String formattedValue = AppUtils.formatDuration(context, spentMinutes, unit, false);

                        // project progress
                        if (goalMinutes != 0) {
                            double percent = (double) spentSeconds / (double) goalSeconds * 100.0;

                            if (progressBar != null) {
                                progressBar.setProgress((int) percent);
                                progressBar.setVisibility(View.VISIBLE);
                                setProgressColor(progressBar, (int) percent);
                            }
                        }
                        if (goalMinutes != 0) {
                            goalText.setText(formattedValue + " / " + formattedGoal);
                        } else {
                            goalText.setText(formattedValue);
                        }
                    } else {
                        // get the existing project and task time, plus the run timer
                        long taskTime = task != null ? task.totalTime : project.totalTime;
                        long runTimer = sessionElapse;

                        // For example, a saved 3,000,000 ms plus 120,000 ms of sessions gives
                        // 3,120 s, shown as 52 min; against a 60 min goal that is 86 percent after
                        // truncation.
                        long secondTotal = (taskTime + runTimer) / 1000;
                        String formattedValue = AppUtils.formatDuration(context, secondTotal / 60, unit, false);

                        // project progress
                        if (goalMinutes != 0) {
                            double percent = (double) secondTotal / (double) goalSeconds * 100.0;

                            if (progressBar != null) {
                                progressBar.setProgress((int) percent);
                                progressBar.setVisibility(View.VISIBLE);
                                setProgressColor(progressBar, (int) percent);
                            }
                        }

                        if (goalMinutes != 0) {
                            goalText.setText(formattedValue + " / " + formattedGoal);
                        } else {
                            goalText.setText(formattedValue);
                        }
                    }
                }
            }
        }
    }

    /**
     * Posted to the view's queue so the scroll runs after the current work. The target is the last
     * position, which is the footer when one is set.
     */
    public void scrollToEnd() {
        if ((this.recyclerView != null)) {
            this.recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.getLayoutManager().scrollToPosition(ProjectFragment.this.recyclerView.getAdapter().getItemCount() - 1);
                }
            });
        }
    }

    /**
     * mutate() stops the drawable from sharing state with others loaded from the same resource, so
     * tinting one bar leaves the rest alone. Progress up to and including 100 gets the first
     * color; above 100 it gets the overtime color.
     */
    public static void setProgressColor(ProgressBar progressBar, int progress) {
        if (progressBar != null) {
            if (progress <= 100) {
                // under 100%
                Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
                progressDrawable.setColorFilter(Color.parseColor("#4CAF50"), PorterDuff.Mode.SRC_ATOP); // green
                progressBar.setProgressDrawable(progressDrawable);
            } else {
                // overtime
                Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
                progressDrawable.setColorFilter(Color.parseColor("#D32F2F"), PorterDuff.Mode.SRC_ATOP); // dark red
                progressBar.setProgressDrawable(progressDrawable);
            }
        }
    }

}
