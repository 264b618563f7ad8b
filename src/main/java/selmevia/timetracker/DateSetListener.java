/*
 * Applies a date picked in a DatePickerDialog to a Calendar that already carries the wanted time
 * of day, then writes the result back. When built with a DateClickListener, it updates the start
 * or the end of the activity's history entry, refreshes the clicked label and the total, and marks
 * the activity dirty. When built with a DatePickerClickListener, it stores the time as that
 * listener's task deadline and refreshes that listener's labels instead.
 */
package selmevia.timetracker;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import java.util.Calendar;

public class DateSetListener implements DatePickerDialog.OnDateSetListener
{
    public final DateClickListener listener;

    /**
     * The caller seeds this from the timestamp being edited. Only year, month and day are
     * replaced, so hour, minute and second survive: a start of 14:05:30 moved to another day still
     * reads 14:05:30.
     */
    public final Calendar calendar;

    /**
     * Set only when DatePickerClickListener built this listener: the picked date then goes into
     * its task.
     */
    public DatePickerClickListener outer;

    public DateSetListener(DateClickListener listener, Calendar calendar)
    {
        this.listener = listener;
        this.calendar = calendar;
    }

    public DateSetListener(DatePickerClickListener outer) {
        this.listener = null;
        this.calendar = outer.calendar;
        this.outer = outer;
    }


    @Override
    public void onDateSet(DatePicker datePicker, int year, int month, int day)
    {
        calendar.set(Calendar.YEAR, year);
        calendar.set(Calendar.MONTH, month);
        calendar.set(Calendar.DAY_OF_MONTH, day);

        // This check must come first, because the DatePickerClickListener constructor leaves
        // listener null.
        if (outer != null) {
            outer.task.deadlineNum = outer.calendar.getTimeInMillis();
            AppUtils.updateDateLabel(outer.context, outer.task.deadlineNum, outer.dateLabel);
            AppUtils.updateTimeLabels(outer.context, outer.task.deadlineNum, outer.timeLabel, outer.rangeLabel);
            return;
        }

        if (listener.isStart)
        {
            listener.activity.history.startTime = calendar.getTimeInMillis();
            listener.clickedView.setText(AppUtils.formatHistoryTime
                    (
                            listener.activity,
                            listener.activity.history,
                            listener.isStart, true
                    ));

        }
        else
        {
            listener.activity.history.endTime = calendar.getTimeInMillis();
            listener.clickedView.setText(AppUtils.formatHistoryTime
                    (
                            listener.activity,
                            listener.activity.history,
                            listener.isStart, true
                    ));

        }

        // Runs after the new time is stored. Picking a start later than the end therefore pulls
        // the end up to the new start, and the end labels are refreshed.
        listener.activity.clampEndToStartTime();

        // Marks unsaved changes, so that leaving the screen writes the entry through
        // updateHistory.
        listener.activity.dirty = true;

        // update total
        if (listener.totalView != null)
        {
            String s = AppUtils.formatDuration(
                    listener.activity,
                    listener.activity.history);
            listener.totalView.setText(s);
        }
    }
}
