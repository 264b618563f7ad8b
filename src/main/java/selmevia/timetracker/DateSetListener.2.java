package selmevia.timetracker;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Writes the picked date into the shared calendar and the task, then refreshes the labels.
 */
public class DateSetListener implements DatePickerDialog.OnDateSetListener {
    public final DatePickerClickListener outer;

    public DateSetListener(DatePickerClickListener outer) {
        this.outer = outer;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        outer.calendar.set(Calendar.YEAR, year);
        // Month is zero-based in both DatePicker and Calendar, so it passes through unchanged.
        outer.calendar.set(Calendar.MONTH, month);
        outer.calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        // Hour, minute and second already held by the calendar are kept. Only the date changes.
        outer.task.lastStartTime = outer.calendar.getTimeInMillis();
        AppUtils.updateDateLabel(outer.context, outer.task.lastStartTime, outer.dateLabel);
        AppUtils.updateTimeLabels(outer.context, outer.task.lastStartTime, outer.timeLabel, outer.rangeLabel);
    }
}
