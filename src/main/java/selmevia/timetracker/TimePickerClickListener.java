package selmevia.timetracker;

import android.app.TimePickerDialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.util.Task;

import java.util.Calendar;

/**
 * Opens a time picker for the task's deadline, sharing its calendar with the set listener.
 */
public class TimePickerClickListener implements View.OnClickListener {
    public final Context context;
    public final Calendar calendar;
    public final Task task;
    public final TextView dateLabel;
    public final TextView timeLabel;
    public final TextView rangeLabel;

    public TimePickerClickListener(Context context, Calendar calendar, Task task, TextView dateLabel, TextView timeLabel, TextView rangeLabel) {
        this.context = context;
        this.calendar = calendar;
        this.task = task;
        this.dateLabel = dateLabel;
        this.timeLabel = timeLabel;
        this.rangeLabel = rangeLabel;
    }

    @Override
    public void onClick(View v) {
        // Seeds from the calendar as it stands, not from task.deadlineNum, so the calendar must
        // already hold the task's time. The final true selects the 24-hour view.
        new TimePickerDialog(
                context,
                new TimeSetListener(this),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                true).show();
    }
}
