/*
 * Shows usage statistics computed from three local databases: projects, tasks and recorded history
 * entries. After the layout is inflated and the views are found, loadData reads each table through
 * its helper, closes the helper, and then refreshes the matching text views. History yields a
 * count, a mean, a maximum and a total duration. Projects report how many are archived out of all,
 * and tasks report how many are finished and how many with a deadline finished by it. The lists
 * are fields, so each update method works on whatever its loader last stored.
 */
package selmevia.timetracker;

import android.content.Context;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

import java.util.ArrayList;
import java.util.List;

public class AchievementActivity extends AppCompatActivity {
    public Context context = this;

    public TextView totalTimeView;
    public TextView completedProjectView;
    public TextView completedTaskView;
    public TextView deadlineView;
    public TextView historyCountView;
    public TextView averageHistoryView;
    public TextView maxHistoryView;
    public List<HistoryEntry> histories = new ArrayList<>();
    public List<Task> tasks = new ArrayList<>();
    public List<Project> projects = new ArrayList<>();

    // -- called by Activity Life cycles --

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setupActivity(this);

        setupActionBar();

        setupLayout();


    }

    // -- set up views --

    private void setupLayout() {
        setContentView(R.layout.activity_achievement);
        // findViews must come before loadData, because each loader ends by writing into these
        // views and would throw on null references.
        findViews();
        loadData();
    }

    // -- set up action bar --
    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            setTitle(getString(R.string.achievement));
        }
    }

    private void findViews() {
        totalTimeView = findViewById(R.id.tvTotalTime);
        completedProjectView = findViewById(R.id.tvCompletedProject);
        completedTaskView = findViewById(R.id.tvCompletedTask);
        deadlineView = findViewById(R.id.tvDeadline);
        historyCountView = findViewById(R.id.tvHistoryCount);
        averageHistoryView =
                findViewById(R.id.tvAverageHistoryDuration);
        maxHistoryView =
                findViewById(R.id.tvMaxHistoryDuration);
    }

    /**
     * Keeps a running mean instead of a sum, moving the mean by each value's difference divided by
     * its position. Example: 10, 20, 30 gives 10, then 10 + 10/2 = 15, then 15 + 15/3 = 20. An
     * empty list returns 0.
     */
    public double averageDuration(ArrayList<Long> values) {
        try {
            int count = 1;
            double average = 0;
            for (long val : values) {
                average += (val - average) / count;
                count++;
            }
            return average;
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    public final void loadData() {
        // Each loader opens its helper, reads everything, closes the helper in a finally block
        // even if the read throws, and then updates its own views.
        loadProjects();
        loadTasks();
        loadHistory();
    }

    public final void loadHistory() {
        DBHelperHistory dbHelperHistory = null;
        try {
            dbHelperHistory = new DBHelperHistory(context);
            histories = dbHelperHistory.getAll();
        } finally {
            if (dbHelperHistory != null) dbHelperHistory.close();
        }

        updateHistoryViews();
    }

    public final void loadProjects() {
        DBHelperProject db = null;
        try {
            db = new DBHelperProject(context);
            projects = db.getAllProjects();
        } finally {
            if (db != null) db.close();
        }

        updateProjectViews();
    }

    public final void loadTasks() {
        DBHelperTask db = null;
        try {
            db = new DBHelperTask(context);
            tasks = db.getAllTasks();
        } finally {
            if (db != null) db.close();
        }

        updateTaskViews();
    }

    public final void updateHistoryViews() {
        if (histories.size() > 0) {
            // The count includes every entry, even open ones and those with no positive duration,
            // which are left out of the figures below.
            historyCountView.setText(histories.size() + "");

            ArrayList<Long> durations = new ArrayList<>();
            // Starting at 0 means a zero or negative duration can never become the maximum.
            long max = 0;
            for (HistoryEntry h : histories) {
                if (h.endTime == 0) {
                    continue; // entries without an end time are skipped
                }

                long duration = h.endTime - h.startTime;

                if (duration > max) {
                    max = duration;
                }

                // Only positive durations feed the average and total. Example: one entry lasting
                // 60000 ms, one lasting 0 ms and one still open show a count of 3, but the average
                // and total cover only the 60000 ms entry.
                if (duration > 0) {
                    durations.add(duration);
                }
            }

            double average = averageDuration(durations);

            // The cast truncates the mean to whole units before formatting.
            averageHistoryView.setText(
                    AppUtils.formatElapsed(
                            context,
                            (long) average
                    ));

            maxHistoryView.setText(
                    AppUtils.formatElapsed(
                            context,
                            max
                    ));

            // The total is the average times the count, rounded, so it equals the sum.
            totalTimeView.setText(
                    AppUtils.formatElapsed(
                            context,
                            Math.round(average * durations.size())
                    ));
        } else {
            // With no history at all, the count reads 0 and the three duration fields show a dash.
            historyCountView.setText("0");
            averageHistoryView.setText("-");
            maxHistoryView.setText("-");
            totalTimeView.setText("-");
        }
    }

    public final void updateProjectViews() {
        if (projects.size() > 0) {
            int count = 0;
            for (Project p : projects) {
                // A project counts as completed only when its archivedNum is positive.
                if (p.archivedNum > 0) {
                    count++;
                }
            }

            // Shown as archived over all, e.g. "2 / 5".
            completedProjectView.setText(
                    "" + count + " / " + projects.size());
        } else {
            completedProjectView.setText("-");
        }
    }

    public final void updateTaskViews() {
        if (tasks.size() > 0) {
            int completed = 0;
            for (Task task : tasks) {
                // A task counts as completed when finishNum is positive.
                if (task.finishNum > 0) {
                    completed++;
                }
            }
            completedTaskView.setText(
                    "" + completed + " / " + tasks.size());
            int total = 0;
            int onTime = 0;
            // Only tasks with a positive deadlineNum count toward the total. A task counts as on
            // time when it has finishNum and deadlineNum is not before it.
            for (Task task : tasks) {
                // Example: deadline 100 with finish 90 counts as on time; deadline 100 with finish
                // 120, or with no finish, counts only toward the total.
                if (task.deadlineNum > 0) {
                    total++;

                    if (task.finishNum > 0
                            && task.deadlineNum >= task.finishNum) {
                        onTime++;
                    }
                }
            }
            deadlineView.setText(
                    "" + onTime + " / " + total);

            // Overwrites the "0 / 0" just set, so when no task has a deadline the view shows a
            // dash.
            if (total == 0) {
                deadlineView.setText("-");
            }
        } else {
            // With no tasks, both views show a plain 0 rather than a fraction.
            completedTaskView.setText("0");
            deadlineView.setText("0");
        }
    }

    // -- overrides --

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up/Home finishes this activity; any other item is left to the superclass.
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home: {
                finish();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
