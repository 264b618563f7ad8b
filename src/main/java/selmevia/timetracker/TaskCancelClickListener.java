/*
 * Closes the task dialog, then hides the soft keyboard for nameInput using the dialog's activity.
 */
package selmevia.timetracker;

import android.view.View;

public class TaskCancelClickListener implements View.OnClickListener {
    public final TaskSaveDialogListener outer;

    public TaskCancelClickListener(TaskSaveDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        outer.dialog.dismiss();
        AppUtils.hideKeyboard(outer.activity, outer.nameInput);
    }
}
