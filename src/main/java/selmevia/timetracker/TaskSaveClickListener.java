/*
 * Saves edits to an existing task. An empty trimmed name switches to the first tab and shows an
 * error, keeping the dialog open. Otherwise the task gets the name, the icon id as description,
 * and goal, deadline and finish values copied from source. It is written through DBHelperTask, and
 * its project's goal is reset to the sum of that project's task goals. Then a TaskFragment host
 * reloads, an event string is posted, tabs refresh, the keyboard hides and the dialog closes.
 */
package selmevia.timetracker;

import android.view.View;

import app.util.Project;
import app.util.Task;
import org.greenrobot.eventbus.EventBus;

import java.util.Calendar;
import java.util.List;

public class TaskSaveClickListener implements View.OnClickListener {
    public final TaskSaveDialogListener outer;

    public TaskSaveClickListener(TaskSaveDialogListener outer) {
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
            Calendar.getInstance();
            // The icon tag may be absent, and then the description stays empty. Otherwise the
            // description holds the id as text, so a tag of 42 gives "42".
            Integer iconResId = (Integer) outer.iconView.getTag();
            if (iconResId != null)
                description += "" + iconResId;
            outer.task.description = description;
            // Values flow from source into task, which is the object written to the database
            // below.
            outer.task.goalNum = outer.source.goalNum;
            outer.task.deadlineNum = outer.source.deadlineNum;
            outer.task.name = outer.nameInput.getText().toString().trim();
            outer.task.setFinishNum(outer.source.finishNum);

            long projectGoalMinutes = 0;
            DBHelperTask dbHelper = null;
            try {
                dbHelper = new DBHelperTask(outer.activity);
                // The update comes before the query, so the sum sees the new goal: siblings of 20
                // and 40 plus this task's 60 give 120.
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
                dbHelperProject = new DBHelperProject(outer.activity);
                Project p = dbHelperProject.getProject((int) outer.task.projectKey);
                // The project's goal is overwritten with the sum of its tasks' goals. No tasks give 0.
                p.goalNum = projectGoalMinutes;
                dbHelperProject.updateProject(p);
            } finally {
                if (dbHelperProject != null)
                    dbHelperProject.close();
            }

            if (outer.fragment != null) {
                // fragment is typed Object, so only a TaskFragment is reloaded and any other value
                // is skipped.
                if (outer.fragment instanceof TaskFragment) {
                    ((TaskFragment) outer.fragment).loadTasks(false);
                }
            }
            // Subscribers on the default bus that accept String events receive this text.
            EventBus.getDefault().post("event_update_task_result");

            if (App.mainActivity != null)
                App.mainActivity.refreshAllTabs();
            AppUtils.hideKeyboard(outer.activity, outer.nameInput);
            outer.dialog.dismiss();
        }
    }
}
