/*
 * Applies an hour and minute picked in a TimePickerDialog to a Calendar that already holds the
 * wanted date. When built from a TimeClickListener, it stores the result as the entry's start or
 * end, pulls the end up to the start if needed, refreshes the clicked label and the total, and
 * marks the activity dirty. When built from a TimePickerClickListener, it stores the result as
 * that listener's task deadline and refreshes that listener's labels instead.
 */
package selmevia.timetracker;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import java.util.Calendar;

public class TimeSetListener implements TimePickerDialog.OnTimeSetListener
{
    public final TimeClickListener listener;

    /**
     * Seeded from the timestamp being edited, so the date is kept while the hour and minute are
     * replaced.
     */
    public final Calendar calendar;

    /**
     * Set only when TimePickerClickListener built this listener: the picked time then goes into
     * its task.
     */
    public TimePickerClickListener outer;

    public TimeSetListener(TimeClickListener listener, Calendar calendar)
    {
        this.listener = listener;
        this.calendar = calendar;
    }

    public TimeSetListener(TimePickerClickListener outer) {
        this.listener = null;
        this.calendar = outer.calendar;
        this.outer = outer;
    }


    @Override
    public void onTimeSet(TimePicker timePicker, int hour, int minute)
    {
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // Seconds and milliseconds are zeroed because the picker offers only hours and minutes. An
        // end of 17:42:38.250 picked as 18:00 becomes exactly 18:00:00.000 on the same date.
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        // Must be checked first, because the TimePickerClickListener constructor leaves listener
        // null.
        if (outer != null) {
            outer.task.deadlineNum = outer.calendar.getTimeInMillis();
            AppUtils.updateDateLabel(outer.context, outer.task.deadlineNum, outer.dateLabel);
            AppUtils.updateTimeLabels(outer.context, outer.task.deadlineNum, outer.timeLabel, outer.rangeLabel);
            return;
        }

        if (listener.isStart)
        {
            listener.activity.history.startTime = calendar.getTimeInMillis();
        }
        else
        {
            listener.activity.history.endTime = calendar.getTimeInMillis();
        }

        // Clamping runs before the label is redrawn, so an end picked before the start shows the
        // start's time, which is the value actually stored.
        listener.activity.clampEndToStartTime();

        if (listener.isStart)
        {
            listener.clickedView.setText(AppUtils.formatHistoryTime
                    (
                            listener.activity,
                            listener.activity.history,
                            listener.isStart, false
                    ));
        }
        else
        {
            listener.clickedView.setText(AppUtils.formatHistoryTime
                    (
                            listener.activity,
                            listener.activity.history,
                            listener.isStart, false
                    ));
        }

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
