/*
 * Derives a new deadline from the hour, the minute and the current deadline, stores it through
 * setDeadlineNum and closes the dialog.
 */
package selmevia.timetracker;

import android.view.View;

/**
 * Applies the picker time to the task's deadline without touching any labels.
 */
public class PickerOffsetSaveClickListener implements View.OnClickListener {
    public final PickerOffsetDialogListener outer;

    public PickerOffsetSaveClickListener(PickerOffsetDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        // Clearing focus commits any number typed into a picker's text field before it is read.
        outer.minutePicker.clearFocus();
        outer.hourPicker.clearFocus();
        long t = AppUtils.computeTimeFromPickers(outer.hourPicker, outer.minutePicker, outer.task.deadlineNum);
        outer.task.setDeadlineNum(t);

        outer.dialog.dismiss();
    }
}
