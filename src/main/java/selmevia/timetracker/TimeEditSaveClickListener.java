/*
 * Derives a deadline from the hour, the minute and the current deadline, stores it with
 * setDeadlineNum, then refreshes the time, range and date labels and dismisses.
 */
package selmevia.timetracker;

import android.view.View;

public class TimeEditSaveClickListener implements View.OnClickListener {
    public final TimeEditDialogListener outer;

    public TimeEditSaveClickListener(TimeEditDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        // Clearing focus commits any value typed into the pickers before they are read.
        outer.minutePicker.clearFocus();
        outer.hourPicker.clearFocus();
        long deadline = AppUtils.computeTimeFromPickers(outer.hourPicker, outer.minutePicker, outer.task.deadlineNum);

        outer.task.setDeadlineNum(deadline);
        // The labels read task.deadlineNum after the setter runs, so they show whatever the task
        // actually stored.
        AppUtils.updateTimeLabels(outer.context, outer.task.deadlineNum, outer.timeLabel, outer.rangeLabel);
        AppUtils.updateDateLabel(outer.context, outer.task.deadlineNum, outer.dateLabel);

        outer.dialog.dismiss();
    }
}
