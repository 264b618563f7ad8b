/*
 * Handles the duration dialog's OK button. It reads hours, minutes and seconds from the three
 * pickers held by DurationShowListener and sets the entry's end to its start plus that duration.
 * It then refreshes the end date, end time and total labels and marks the activity dirty. Only
 * after all that does it dismiss the dialog.
 */
package selmevia.timetracker;

import android.text.format.DateUtils;
import android.view.View;

public class DurationOkListener implements View.OnClickListener
{
    public final DurationShowListener showListener;

    public DurationOkListener(DurationShowListener showListener)
    {
        this.showListener = showListener;
    }

    @Override
    public void onClick(View view)
    {
        // commit any value still being typed into the pickers
        showListener.hourPicker.clearFocus();
        showListener.minutePicker.clearFocus();
        showListener.secondPicker.clearFocus();

        // The duration is built as whole minutes plus seconds. For 2 h 5 m 30 s this gives 125
        // minutes, so the end becomes start + 125 × 60000 + 30 × 1000 = start + 7530000 ms.
        int hourMinutes = (showListener.hourPicker.getValue()) * 60;
        long totalMinutes = (hourMinutes + showListener.minutePicker.getValue());
        long seconds = (showListener.secondPicker.getValue());

        // update End Time
        showListener.activity.history.endTime = showListener.activity.history.startTime + (totalMinutes
                * DateUtils.MINUTE_IN_MILLIS) + (seconds * DateUtils.SECOND_IN_MILLIS);

        // update UI
        showListener.activity.endDateView.
                setText(AppUtils.formatHistoryTime(
                        showListener.activity,
                        showListener.activity.history,
                        false, true));
        showListener.activity.endTimeView.
                setText(AppUtils.formatHistoryTime(
                        showListener.activity,
                        showListener.activity.history,
                        false, false));

        // update total time
        String s = AppUtils.formatDuration(
                showListener.activity,
                showListener.activity.history);
        showListener.activity.totalTimeView.setText(s);

        // Sets dirty so that back, up or the save button persists the new end.
        showListener.activity.dirty = true;


        showListener.dialog.dismiss();
    }
}
