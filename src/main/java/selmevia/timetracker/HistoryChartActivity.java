/*
 * Shows one project's history as a contribution chart next to a history list. onCreate reads the
 * project key from the "projectIdpk" extra, loads that project, sets up the action bar, then
 * initViews sizes the two containers and places a ContributionFragment and a HistoryFragment2 for
 * that project. Tapping a day in the chart makes the history fragment filter to that day, and
 * updateView then redraws the header with the date, the total time and any task deadlines on that
 * day. The activity returns RESULT_OK unless the extra is missing.
 */
package selmevia.timetracker;

import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.util.Project;
import app.util.Task;
import app.util.TimeStats;

public class HistoryChartActivity extends AppCompatActivity {

    public static final int REQUEST_CODE_EDIT = 1;
    public Project project;
    public LinearLayout specialEventLayout;
    public TextView dateView;
    public TextView totalTimeView;
    public HistoryFragment2 historyFragment;
    public ContributionFragment contributionFragment;
    public FrameLayout contentContainer;
    public FrameLayout listContainer;

    /**
     * -1 means no key was supplied. loadProject fails in that case, and the fragments receive the
     * key that was read.
     */
    public int projectId = -1;


    /**
     * Only a missing extra counts as failure. A key with no stored project still returns true, and
     * the screen keeps its generic title.
     */
    private boolean loadProject() {
        boolean valid = false;
        Intent intent = getIntent();
        if (intent == null) return valid;
        projectId = intent.getIntExtra("projectIdpk", -1);
        if (projectId == -1) return valid;

        DBHelperProject dbHelperProject = new DBHelperProject(HistoryChartActivity.this);
        project = dbHelperProject.getProject(projectId);
        dbHelperProject.close();

        if (project != null) {
            setTitle(project.name);
        }

        valid = true;
        return valid;
    }


    private void setupActionBar() {

        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // The generic title is set first and then replaced by the project name when a project was
        // loaded.
        setTitle(getString(R.string.action_history_chart));

        if (project != null) {
            setTitle(project.name);
        }


    }


    /**
     * Both containers get the screen width, converted from dp to px. On a wide screen each
     * container takes the full width; otherwise each takes half. For example, if the width
     * converts to 801 px, integer division gives each container 400 px.
     */
    public final void setupLayout() {
        contentContainer = (FrameLayout) findViewById(R.id.content);
        listContainer = (FrameLayout) findViewById(R.id.list);

        if (AppUtils.isWideScreen(this)) {
            int totalWidthPx = (int) AppUtils.dpToPx(this, AppUtils.getScreenWidthDp(this));
            LinearLayout.LayoutParams paramsContent = new LinearLayout.LayoutParams(
                    totalWidthPx,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            contentContainer.setLayoutParams(paramsContent);
            LinearLayout.LayoutParams paramsList = new LinearLayout.LayoutParams(
                    totalWidthPx,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            listContainer.setLayoutParams(paramsList);
        } else {
            int totalWidthPx = (int) AppUtils.dpToPx(this, AppUtils.getScreenWidthDp(this));
            int halfWidth = totalWidthPx / 2;

            LinearLayout.LayoutParams paramsContent = new LinearLayout.LayoutParams(
                    halfWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            contentContainer.setLayoutParams(paramsContent);

            LinearLayout.LayoutParams paramsList = new LinearLayout.LayoutParams(
                    halfWidth,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            listContainer.setLayoutParams(paramsList);
        }
    }

    private void initViews() {
        setContentView(R.layout.activity_history_chart);
        dateView = (TextView) findViewById(R.id.tvCurrentDay);
        totalTimeView = (TextView) findViewById(R.id.tvTotalWorkTime);
        specialEventLayout = (LinearLayout) findViewById(R.id.specialEventLayout);

        setupLayout();

        FragmentManager fragmentManager = getSupportFragmentManager();
        // The listener is attached before commit, and both replace calls go into one transaction
        // so the two fragments are added together under the tags "contribution" and "history".
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        historyFragment = HistoryFragment2.newInstance("history", projectId);
        contributionFragment = ContributionFragment.newInstance(projectId);
        contributionFragment.setListener(new ContributionFragment.OnDayClickListener() {
            @Override
            public void onDaySelected(TimeStats stats) {
                // A null stats value or a missing history fragment is ignored. Otherwise the day's
                // millis filter the history list, and the header is redrawn to match.
                if (stats == null) return;
                if (historyFragment == null) return;
                historyFragment.loadHistoryForDate(HistoryChartActivity.this, stats.dayMillis);
                updateView();
            }
        });
        transaction.replace(R.id.content, contributionFragment, "contribution");
        transaction.replace(R.id.list, historyFragment, "history");
        transaction.commit();
        updateView();
    }

    public final void updateView() {
        if (historyFragment == null) return;
        // A filterDate of 0 means no day is selected, and the header then shows the all-history
        // label without a total.
        if (historyFragment.filterDate != 0) {
            String day = DateUtils.formatDateTime(this, historyFragment.filterDate, DateUtils.FORMAT_SHOW_DATE);
            dateView.setText(day);
            long totalTime = historyFragment.getTotalDuration();
            String s = AppUtils.formatElapsed(this, totalTime);
            totalTimeView.setText(s);
            totalTimeView.setVisibility(View.VISIBLE);
            // A total of zero hides the total view that was just made visible.
            if (totalTime == 0) {
                totalTimeView.setVisibility(View.GONE);
            }

        } else {
            dateView.setText(getString(R.string.all_history));
            totalTimeView.setVisibility(View.GONE);
        }

        if (specialEventLayout != null) {
            // Cleared and hidden first, then shown only if at least one task's deadlineNum falls
            // on the selected day. Tasks with deadlineNum 0 or less are skipped.
            if (historyFragment.filterDate != 0) {
                specialEventLayout.setVisibility(View.GONE);
                specialEventLayout.removeAllViews();
                LayoutInflater inflater = LayoutInflater.from(HistoryChartActivity.this);
                for (Task task : historyFragment.getTasks()) {
                    if (task.deadlineNum <= 0) continue;
                    if (AppUtils.isSameDay(task.deadlineNum, historyFragment.filterDate)) {
                        // A row is inflated without a parent for each matching task and appended,
                        // so several deadlines on one day appear as several rows.
                        LinearLayout taskLayout = (LinearLayout) inflater.inflate(R.layout.inc_calendar_description_inner_info_row, null);
                        TextView deadlineTimeView = (TextView) taskLayout.findViewById(R.id.tvDeadlineTime);
                        TextView taskNameView = (TextView) taskLayout.findViewById(R.id.tvTaskName);
                        ImageView imgView = (ImageView) taskLayout.findViewById(R.id.image);

                        taskNameView.setText(task.name);
                        String s = AppUtils.formatTime(this, task.deadlineNum);
                        deadlineTimeView.setText(s);
                        imgView.setImageResource(R.drawable.ic_cal_deadline);

                        specialEventLayout.addView(taskLayout);
                        specialEventLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // OK is set early so a normal close reports success. It is overwritten with canceled only
        // when loadProject fails.
        setResult(RESULT_OK);

        AppUtils.setupActivity(this);

        boolean valid = loadProject();
        if (!valid) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        setupActionBar();

        initViews();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow closes the screen, and the item is still passed to super.
        if (id == android.R.id.home) {

            finish();

        }

        return super.onOptionsItemSelected(item);
    }

    public void refreshContribution() {
        if (contributionFragment != null) {
            contributionFragment.loadData(this);
        }
    }

}
