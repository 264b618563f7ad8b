/*
 * Adds a task to a project. It inserts the task with an empty description and a goal from the
 * pickers. If the insert does not return -1, it resets the project's goal to the sum of its tasks'
 * goals, refreshes the main activity's tabs and has the editing activity reload its task list. An
 * empty name keeps the dialog open; otherwise the dialog closes whether or not the insert worked.
 */
package selmevia.timetracker;

import android.view.View;

import app.util.Project;
import app.util.Task;

import java.util.List;

public class ProjectEditSaveClickListener implements View.OnClickListener {
    public final ProjectEditDialogListener outer;

    public ProjectEditSaveClickListener(ProjectEditDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        String taskName = outer.nameInput.getText().toString().trim();
        if (taskName.equals("")) {
            outer.nameInput.setError(outer.activity.getString(R.string.please_enter_task_name));
        } else {
            String description = "";

            outer.hourPicker.clearFocus();
            outer.minutePicker.clearFocus();
            // For example, 2 hours and 15 minutes give 135 minutes.
            long goalNum = ((outer.hourPicker.getValue()* 60) + (long) outer.minutePicker.getValue());
            long taskRowId = AppUtils.insertTask(outer.activity, taskName, description, goalNum, outer.projectId);
            // On -1 the goal recompute and all refreshes are skipped, but the dialog still closes.
            if (taskRowId != -1L) {
                long projectGoalMinutes = 0;
                DBHelperTask dbHelper = null;
                try {
                    dbHelper = new DBHelperTask(outer.activity);
                    // The query runs after the insert, so the new task is counted: goals of 60, 45
                    // and 30 give 135.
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
                    p.goalNum = projectGoalMinutes;
                    dbHelperProject.updateProject(p);
                } finally {
                    if (dbHelperProject != null)
                        dbHelperProject.close();
                }

                if (App.mainActivity != null) {
                    App.mainActivity.refreshAllTabs();
                }
                outer.activity.reloadTasks();
                outer.activity.refreshTaskFragment();
            }
            outer.dialog.dismiss();
        }
    }
}
