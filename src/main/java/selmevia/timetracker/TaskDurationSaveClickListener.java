/*
 * Saves an edited task. An empty trimmed name shows an error and keeps the dialog open. Otherwise
 * the task gets the new name and a goal from the pickers, is written through DBHelperTask, and its
 * project's goal is reset to the sum of all that project's task goals. Afterwards the fragment's
 * list and the main activity's tabs are refreshed and the dialog closes.
 */
package selmevia.timetracker;

import android.view.View;

import app.util.Project;
import app.util.Task;

import java.util.List;

public class TaskDurationSaveClickListener implements View.OnClickListener {
    public final TaskDurationDialogListener outer;

    public TaskDurationSaveClickListener(TaskDurationDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        String taskName = outer.nameInput.getText().toString().trim();
        if (taskName.equals("")) {
            outer.nameInput.setError(outer.context.getString(R.string.please_enter_task_name));
        } else {
            // Clearing focus commits any value typed into a picker before getValue reads it.
            outer.minutePicker.clearFocus();
            outer.hourPicker.clearFocus();
            // For example, 2 hours and 5 minutes give 125.
            long goalMinutes = ((outer.hourPicker.getValue()* 60) + (long) outer.minutePicker.getValue());
            outer.task.goalNum = goalMinutes;
            outer.task.name = taskName;

            long projectGoalMinutes = 0;
            DBHelperTask dbHelper = null;
            try {
                dbHelper = new DBHelperTask(outer.context);
                // The update comes before the query, so the sum uses the new goal: a sibling of 30
                // plus this task's 125 gives 155.
                dbHelper.update(outer.task);

                //after updating task, update the project's (current) total time
                List<Task> tasks = dbHelper.getTasksByProjectId((int) outer.task.projectKey);
                for (Task t1 : tasks) {
                    projectGoalMinutes += t1.goalNum;
                }
            } finally {
                if (dbHelper != null)
                    dbHelper.close();
            }

            DBHelperProject dbHelperProject = null;
            try {
                dbHelperProject = new DBHelperProject(outer.context);
                Project p = dbHelperProject.getProject((int) outer.task.projectKey);
                // The project goal becomes the sum of its task goals. No tasks give
                // 0.
                p.goalNum = projectGoalMinutes;
                dbHelperProject.updateProject(p);
            } finally {
                if (dbHelperProject != null)
                    dbHelperProject.close();
            }

            if (outer.fragment != null) {
                outer.fragment.loadTasks(false);
            }
            if (App.mainActivity != null)
                App.mainActivity.refreshAllTabs();
            outer.dialog.dismiss();
        }
    }
}
