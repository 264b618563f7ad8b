/*
 * Lets the user change the calendar date of the start or the end of the history entry held by
 * EditHistoryActivity. If the entry is still running, a click opens the activity's stop dialog
 * instead. Otherwise the click seeds a fresh Calendar from the entry and opens a spinner-style
 * DatePickerDialog. A DateSetListener, given this listener and that Calendar, applies the chosen
 * date.
 */
package selmevia.timetracker;

import android.app.DatePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

public class DateClickListener implements View.OnClickListener
{
    public final EditHistoryActivity activity;
    /**
     * True for the start date and false for the end date; it selects which timestamp seeds the
     * picker and which one DateSetListener overwrites.
     */
    public final boolean isStart;
    public final TextView clickedView;
    public final TextView totalView;

    public DateClickListener(EditHistoryActivity activity, boolean isStart, TextView clickedView, TextView totalView)
    {
        this.activity = activity;
        this.isStart = isStart;
        this.clickedView = clickedView;
        this.totalView = totalView;
    }

    @Override
    public void onClick(View view)
    {
        // A running entry has no end yet, so instead of editing, the user is asked to stop the
        // session first.
        if (activity.isRunning())
        {
            // still running
            activity.showStopDialog();
        }
        else
        {
            final Calendar cal = Calendar.getInstance();

            if (isStart)
            {
                cal.setTimeInMillis(activity.history.startTime);
            }
            else
            {
                // An end of 0 or -1 means no end is recorded, so the picker opens on the start's
                // date instead.
                if (
                        (activity.history.endTime == -1) || (activity.history.endTime == 0)
                )
                {
                    cal.setTimeInMillis(activity.history.startTime);
                }
                else
                {
                    cal.setTimeInMillis(activity.history.endTime);
                }
            }

            DatePickerDialog d = new DatePickerDialog
                    (
                            activity,
                            new DateSetListener(DateClickListener.this, cal),
                            cal.get(Calendar.YEAR),
                            cal.get(Calendar.MONTH),
                            cal.get(Calendar.DAY_OF_MONTH)
                    );

            if (!isStart)
            {
                // Keeps the end date from being picked before the start's day; a time of day
                // earlier than the start is still possible, and clampEndToStartTime handles that
                // after the pick.
                d.getDatePicker().setMinDate(activity.history.startTime);
            }

            // force to spinners
            d.getDatePicker().setSpinnersShown(true);

            d.show();
        }
    }
}
