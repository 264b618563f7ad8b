/*
 * Hides the keyboard for nameInput, then closes the dialog.
 */
package selmevia.timetracker;

import android.view.View;

public class TaskProjectCancelClickListener implements View.OnClickListener {
    public final TaskProjectDialogListener outer;

    public TaskProjectCancelClickListener(TaskProjectDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        AppUtils.hideKeyboard(outer.activity, outer.nameInput);
        outer.dialog.dismiss();
    }
}
