/*
 * Creates a project from the dialog. An empty trimmed name switches to the first tab and shows an
 * error, with the dialog left open. Otherwise the project takes the name, a description that falls
 * back to the name, the task's goal, deadline and finish values, and the icon tag. The radio
 * button then chooses between reloading every project and applying only this one.
 */
package selmevia.timetracker;

import android.view.View;

import app.util.Project;
import app.util.Task;

public class ProjectSaveClickListener implements View.OnClickListener {
    public final ProjectSaveDialogListener outer;

    public ProjectSaveClickListener(ProjectSaveDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        String projectName = outer.nameInput.getText().toString().trim();
        String description = outer.descriptionInput.getText().toString().trim();
        // The fallback runs before the name check, so with a name of "A" and a blank description,
        // the description becomes "A".
        if (description.isEmpty())
            description = projectName;
        if (projectName.equals("")) {
            outer.tabLayout.getTabAt(0).select();
            outer.nameInput.setError(outer.activity.getString(R.string.please_enter_project_name));
        } else {
            boolean reloadAll = outer.reloadButton.isChecked();
            final Task task = outer.task;
            final Project project = AppUtils.createProject(outer.activity, projectName, description, task.goalNum, task.deadlineNum, (Integer) outer.iconView.getTag(), task.finishNum);
            // A null result skips the refresh, but the dialog still closes.
            if (project != null) {
                if (App.mainActivity != null) {
                    if (reloadAll == true) {
                        App.mainActivity.refreshProjectTab();
                        App.mainActivity.reloadProjects();
                    } else {
                        App.mainActivity.onProjectUpdated(project);
                        App.mainActivity.refreshProjectTab();
                    }
                }
            }
            outer.dialog.dismiss();
        }
    }
}
