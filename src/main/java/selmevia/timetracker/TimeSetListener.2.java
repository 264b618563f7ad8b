package selmevia.timetracker;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * Writes the picked time of day into the shared calendar and the task, then refreshes the labels.
 */
public class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    public final TimePickerClickListener outer;

    public TimeSetListener(TimePickerClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        outer.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        outer.calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed, so the stored time falls exactly on the minute.
        outer.calendar.set(Calendar.SECOND, 0);
        outer.calendar.set(Calendar.MILLISECOND, 0);
        // The date part is whatever the calendar already held.
        outer.task.lastStartTime = outer.calendar.getTimeInMillis();
        AppUtils.updateDateLabel(outer.context, outer.task.lastStartTime, outer.dateLabel);
        AppUtils.updateTimeLabels(outer.context, outer.task.lastStartTime, outer.timeLabel, outer.rangeLabel);
    }
}
