/*
 * Lets the user change the time of day of the start or the end of the activity's history entry. A
 * click on a running entry opens the activity's stop dialog. Otherwise the click seeds a fresh
 * Calendar from the start, or from the end when one is recorded. It then opens a 24-hour
 * TimePickerDialog whose TimeSetListener applies the chosen hour and minute to that Calendar.
 */
package selmevia.timetracker;

import android.app.TimePickerDialog;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

public class TimeClickListener implements View.OnClickListener
{
    public final EditHistoryActivity activity;
    /**
     * Chooses which timestamp seeds the picker and which one TimeSetListener overwrites.
     */
    public final boolean isStart;

    public final TextView clickedView;
    public final TextView totalView;

    public TimeClickListener(EditHistoryActivity activity, boolean isStart, TextView clickedView, TextView totalView)
    {
        this.activity = activity;
        this.isStart = isStart;
        this.clickedView = clickedView;
        this.totalView = totalView;
    }

    @Override
    public void onClick(View view)
    {
        // A running entry has no end to edit, so the user is asked to stop the session first.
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
                // An end of 0 or -1 is not a real time, so the picker opens at the start's time
                // instead.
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

            TimePickerDialog d = new TimePickerDialog
                    (
                            activity,
                            new TimeSetListener(TimeClickListener.this, cal),
                            cal.get(Calendar.HOUR_OF_DAY),
                            cal.get(Calendar.MINUTE),
                            true
                    );
            d.show();
        }
    }
}
