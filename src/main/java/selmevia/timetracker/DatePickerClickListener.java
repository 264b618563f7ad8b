/*
 * Opens a calendar-style date dialog for a task's deadline. Each click first loads the deadline
 * into the shared calendar, then seeds the dialog's year, zero-based month and day from it. It
 * hands this listener to DateSetListener, which can then reach the calendar, task and labels held
 * here.
 */
package selmevia.timetracker;

import android.app.DatePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.util.Task;

import java.util.Calendar;

/**
 * Opens a date picker seeded from the task's deadline. The calendar is shared with the set
 * listener.
 */
public class DatePickerClickListener implements View.OnClickListener {
    public final Context context;
    public final Calendar calendar;
    public final Task task;
    public final TextView dateLabel;
    public final TextView timeLabel;
    public final TextView rangeLabel;

    public DatePickerClickListener(Calendar calendar, Task task, Context context, TextView dateLabel, TextView timeLabel, TextView rangeLabel) {
        this.calendar = calendar;
        this.task = task;
        this.context = context;
        this.dateLabel = dateLabel;
        this.timeLabel = timeLabel;
        this.rangeLabel = rangeLabel;
    }

    @Override
    public void onClick(View v) {
        // Reloading from the task on every click discards anything an earlier pick left in the
        // shared calendar, and a deadline of 0 seeds the epoch.
        calendar.setTimeInMillis(task.deadlineNum);
        DatePickerDialog dlg = new DatePickerDialog(
                context,
                new DateSetListener(this),
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        dlg.getDatePicker().setSpinnersShown(false);
        dlg.show();
    }
}
