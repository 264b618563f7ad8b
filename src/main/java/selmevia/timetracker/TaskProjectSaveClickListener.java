/*
 * Adds a task to project projectId. An empty trimmed name switches to the first tab and shows an
 * error. Otherwise the new task takes the name, the icon id as its description, and the source
 * task's goal, deadline and finish values. If the insert does not return -1, the project goal is
 * reset to the sum of its tasks' goals, tabs refresh, and an EditProjectActivity host reloads its
 * tasks. The keyboard then hides and the dialog closes either way.
 */
package selmevia.timetracker;

import android.view.View;

import app.util.Project;
import app.util.Task;

import java.util.List;

public class TaskProjectSaveClickListener implements View.OnClickListener {
    public final TaskProjectDialogListener outer;

    public TaskProjectSaveClickListener(TaskProjectDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        String taskName = outer.nameInput.getText().toString().trim();
        if (taskName.equals("")) {
            outer.tabLayout.getTabAt(0).select();
            outer.nameInput.setError(outer.activity.getString(R.string.please_enter_task_name));
        } else {
            String description = "";
            outer.radioButton.isChecked();

            Task source = outer.task;
            // Only these values are copied; source itself is neither changed nor saved.
            long goalNum = source.goalNum;
            long deadlineNum = source.deadlineNum;
            long finishNum = source.finishNum;
            Integer iconResId = (Integer) outer.iconView.getTag();
            // The chosen icon id is stored as text in the description, as the task editor does.
            if (iconResId != null)
                description += "" + iconResId;
            long rowId = AppUtils.insertTask(outer.activity, taskName, description, goalNum, deadlineNum, outer.projectId, finishNum);

            if (rowId != -1L) {
                long projectGoalMinutes = 0;
                DBHelperTask dbHelper = null;
                try {
                    dbHelper = new DBHelperTask(outer.activity);
                    // The goals are read after the insert, so the new task counts: an existing 60
                    // plus a new 40 give 100.
                    List<Task> tasks = dbHelper.getTasksByProjectId(outer.projectId);
                    for (Task t1 : tasks) {
                        projectGoalMinutes += t1.goalNum;
                    }
                } finally {
                    if (dbHelper != null)
                        dbHelper.close();
                }

                DBHelperProject dbHelperProject = null;
                try {
                    dbHelperProject = new DBHelperProject(outer.activity);
                    Project p = dbHelperProject.getProject(outer.projectId);
                    // The project goal is overwritten with that sum.
                    p.goalNum = projectGoalMinutes;
                    dbHelperProject.updateProject(p);
                } finally {
                    if (dbHelperProject != null)
                        dbHelperProject.close();
                }

                if (App.mainActivity != null) {
                    App.mainActivity.refreshAllTabs();
                }

                // Only an EditProjectActivity host has a task list to refresh here; other
                // activities are left alone.
                if (outer.activity instanceof EditProjectActivity) {
                    EditProjectActivity a = (EditProjectActivity) outer.activity;
                    a.reloadTasks();
                    a.refreshTaskFragment();
                }
            }
            AppUtils.hideKeyboard(outer.activity, outer.nameInput);
            outer.dialog.dismiss();
        }
    }
}
