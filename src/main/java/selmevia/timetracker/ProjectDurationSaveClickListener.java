/*
 * Checks the trimmed project name and shows an error, leaving the dialog open, if it is empty.
 * Otherwise it creates the project with an empty description, a goal in minutes and the icon tag,
 * refreshes the project tab and dismisses.
 */
package selmevia.timetracker;

import android.view.View;

public class ProjectDurationSaveClickListener implements View.OnClickListener {
    public final ProjectDurationDialogListener outer;

    public ProjectDurationSaveClickListener(ProjectDurationDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        String projectName = outer.nameInput.getText().toString().trim();
        if (projectName.equals("")) {
            outer.nameInput.setError(outer.activity.getString(R.string.please_enter_project_name));
        } else {
            outer.minutePicker.clearFocus();
            outer.hourPicker.clearFocus();
            String description = "";
            Integer iconResId = (Integer) outer.iconView.getTag();
            // The goal is hours times 60 plus minutes, so 2 and 30 give 150.
            long goalMinutes = ((outer.hourPicker.getValue()* 60) + (long) outer.minutePicker.getValue());
            AppUtils.createProjectEntry(outer.activity, projectName, description, goalMinutes, iconResId);
            if (App.mainActivity != null)
                App.mainActivity.refreshProjectTab();

            outer.dialog.dismiss();
        }
    }
}
