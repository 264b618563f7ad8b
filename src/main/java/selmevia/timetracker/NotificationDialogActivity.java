/*
 * A popup that lists, for each task of the unarchived projects, its latest history entry and the
 * time elapsed since it started. onCreate first finishes any running MainActivity held in
 * App.mainActivity and records when the popup was shown. initLayout then loads projects and tasks,
 * builds the entry list, binds the adapter and wires the buttons. The close icon and close button
 * only finish the popup. The more button opens MainActivity in a fresh task, but no sooner than
 * 1.5 seconds after the popup appeared.
 */
package selmevia.timetracker;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.safedk.android.utils.Logger;

import app.util.HistoryEntry;
import app.util.Project;
import app.util.Task;

import java.util.ArrayList;
import java.util.List;

public class NotificationDialogActivity extends AppCompatActivity {


    public NotificationAdapter adapter;
    public List<Project> projects = new ArrayList<>();
    public ArrayList<Task> tasks = new ArrayList<>();
    public ArrayList <HistoryEntry> histories = new ArrayList <>();
    public List<Task> pendingTasks = new ArrayList<>();
    public View contentView;
    public ListView taskList;
    public TextView emptyView;
    public Button closeButton;
    public Button moreButton;
    public ImageView closeIcon;
    /**
     * Set in onCreate. scheduleFinish measures its minimum display time from this value.
     */
    public long lastShownTime = 0;

    /**
     * buildHistories replaces the histories list object, so setupList must come after it for the
     * adapter to be created over the final list.
     */
    private void initLayout() {
        setContentView(R.layout.notification_popup);

        loadData(this);
        buildHistories();

        setupList();
        setupButtons();
    }

    /**
     * getCount and getView read the activity's histories field directly.
     */
    public class NotificationAdapter extends ArrayAdapter<HistoryEntry> {

        public Context context;
        public int layoutResourceId;

        public NotificationAdapter(Context context, int layoutResourceId) {
            super(context, layoutResourceId, histories);
            this.context = context;
            this.layoutResourceId = layoutResourceId;
        }

        @Override
        public int getCount() {
            if (histories == null) {
                return 0;
            } else {
                return histories.size();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = null;

            if (convertView == null) {

                row = View.inflate(getContext(), layoutResourceId, null);

                NotificationViewHolder holder = new NotificationViewHolder(row);

                row.setTag(holder);

            } else {
                row = convertView;
            }

            NotificationViewHolder holder = (NotificationViewHolder) row.getTag();

            HistoryEntry entry = histories.get(position);
            Project project = entry.project;

            if (project != null) {
                holder.projectView.setText(project.name);
            }
            // Visibility is reset on every bind because a recycled row may have been hidden by the
            // same-project check below.
            holder.projectView.setVisibility(View.VISIBLE);

            // Elapsed time is measured at bind time and gets 600 ms added. An entry started 59,400
            // ms ago is passed as 60,000 ms, and the text does not update while the row stays
            // visible.
            long elapsed = System.currentTimeMillis() - entry.startTime;
            elapsed += 600;
            String s = AppUtils.formatElapsed(context, elapsed);
            holder.timeView.setText(s);

            // do not show project name if it is the same as in the previous entry
            if (position != 0) {
                // buildHistories adds entries project by project, so same-project rows sit
                // together. Project keys 5, 5, 8 show a name only on rows 0 and 2.
                if (histories.get(position - 1).projectKey == entry.projectKey) {
                    holder.projectView.setVisibility(View.GONE);
                }
            }

            Task task = entry.task;
            if (task != null) {
                holder.taskView.setText(task.name);
            }

            return row;
        }

    }

    public static class NotificationViewHolder {
        public TextView projectView;
        public TextView taskView;
        public TextView timeView;

        public NotificationViewHolder(View view) {
            projectView = (TextView) view.findViewById(R.id.tvProject);
            taskView = (TextView) view.findViewById(R.id.tvTask);
            timeView = (TextView) view.findViewById(R.id.tvTime);
        }
    }

    /**
     * Loads the unarchived projects and the tasks for their joined keys, then hands the full task
     * list to each project. buildHistories later reads project.tasks and task.latestEntry.
     */
    private void loadData(Context context) {
        if (context == null) return;
        DBHelperProject dbHelperProject = null;

        try {
            dbHelperProject = new DBHelperProject(context);
            projects = dbHelperProject.getProjectsByArchived(false);
            dbHelperProject.close();

            String ids = ProjectFragment.joinProjectIds(projects);
            DBHelperTask dbHelperTask = null;

            try {
                dbHelperTask = new DBHelperTask(context);
                tasks = dbHelperTask.getTasksByProjectIds(ids);
                dbHelperTask.close();

                // associate tasks with their project
                for (Project project : projects) {
                    project.loadTasks(context, tasks);
                }

                // update tab badge
                MainActivity mainActivity = App.mainActivity;
                if (mainActivity != null) {
                    mainActivity.updateTabBadge(0, projects.size());
                }

            } finally {
                if (dbHelperTask != null) dbHelperTask.close();
            }

        } finally {
            if (dbHelperProject != null) dbHelperProject.close();
        }
    }

    /**
     * Clearing the static reference after finishing keeps later code from using the finished
     * activity. The zero transition makes the switch to the popup happen without animation.
     */
    public final void dismissPrevious() {
        // if MainActivity is running, dismiss it
        MainActivity mainActivity = App.mainActivity;
        if (mainActivity != null) {
            mainActivity.finish();
            App.mainActivity = null;
            overridePendingTransition(0, 0);
        }
    }

    /**
     * Opens MainActivity at once if 1500 ms have passed since the popup appeared; otherwise it
     * posts the open for the remaining time. A tap 400 ms after showing waits 1100 ms, and a tap
     * at 2000 ms opens immediately.
     */
    public final void scheduleFinish() {
        long delta = System.currentTimeMillis() - lastShownTime;

        if (delta >= 1500L) {
            openMainActivity();
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openMainActivity();
                }
            }, 1500L - delta);
        }
    }

    public final void setupButtons() {
        closeIcon = (ImageView) findViewById(R.id.ivClose);
        closeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        closeButton = (Button) findViewById(R.id.btnClose);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        moreButton = (Button) findViewById(R.id.btnMore);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled so a second tap cannot queue another launch of
                // MainActivity.
                moreButton.setEnabled(false);
                scheduleFinish();
            }
        });
    }

    public final void setupList() {
        emptyView = (TextView) findViewById(R.id.emptyView);
        taskList = (ListView) findViewById(R.id.lvTask);
        taskList.setEmptyView(emptyView);
        adapter = new NotificationAdapter(this, R.layout.notification_popup_row);
        taskList.setAdapter(adapter);
    }

    /**
     * Runs only when projects exist; otherwise histories stays the empty list from field
     * initialisation. Each latest entry gets back-references to its project and task, so the
     * adapter can show their names, and the order follows projects, then tasks within each
     * project.
     */
    public final void buildHistories() {
        if (projects.size() > 0) {
            // latest history entry of each task
            histories = new ArrayList<>();

            for (int i = 0; i != projects.size(); i++) {
                Project project = projects.get(i);

                for (Task task : project.tasks) {
                    if (task.latestEntry != null) {
                        task.latestEntry.project = project;
                        task.latestEntry.task = task;
                        histories.add(task.latestEntry);
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dismissPrevious();

        lastShownTime = System.currentTimeMillis();

        initLayout();
    }

    public final void openMainActivity() {
        Intent intent = new Intent();
        intent.setClass(NotificationDialogActivity.this, MainActivity.class);
        // NEW_TASK together with CLEAR_TASK makes MainActivity the root of a fresh task and
        // removes any activities already in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivityWithLog(NotificationDialogActivity.this, intent);

        overridePendingTransition(0, 0);

        finish();
    }

    /**
     * Logs a fixed trace line first. A null intent then returns without starting anything.
     */
    public static void startActivityWithLog(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
