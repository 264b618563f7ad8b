/*
 * Applies the hours, minutes and seconds picked in the duration dialog. It converts them to
 * milliseconds, stores that and the derived end time in the shared TotalsPair, relabels and
 * retints the end-session duration button, then closes the picker.
 */
package selmevia.timetracker;

import android.text.format.DateUtils;
import android.view.View;

import androidx.core.content.ContextCompat;

public class SetDurationClickListener implements View.OnClickListener {
    public final DurationDialogShowListener dialogListener;

    public SetDurationClickListener(DurationDialogShowListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(View view) {
        // Clearing focus first lets a value still being typed into a picker count before getValue
        // reads it.
        dialogListener.hourPicker.clearFocus();
        dialogListener.minutePicker.clearFocus();
        dialogListener.secondPicker.clearFocus();

        long hourMinutes = dialogListener.hourPicker.getValue() * 60;
        long totalMinutes = hourMinutes + dialogListener.minutePicker.getValue();
        long seconds = dialogListener.secondPicker.getValue();

        // For example, 1 h, 5 min and 30 s give 65 × 60,000 + 30 × 1,000 = 3,930,000 ms.
        dialogListener.durationHolder.durationMillis = (totalMinutes * DateUtils.MINUTE_IN_MILLIS) + (seconds * DateUtils.SECOND_IN_MILLIS);
        dialogListener.durationHolder.endMillis = dialogListener.startMillis + dialogListener.durationHolder.durationMillis;

        if (dialogListener.durationButton != null) {
            long durationMillis = dialogListener.durationHolder.durationMillis;
            // Under 60 whole seconds gets the too-short tint: 59,999 ms gives 59, while 60,000
            // gives 60.
            boolean isTooShort = (durationMillis / 1000) < 60;

            String durationStr = AppUtils.formatElapsed(dialogListener.context, durationMillis);
            dialogListener.durationButton.setText(durationStr);

            if (isTooShort) {
                dialogListener.durationButton.setBackgroundTintList(ContextCompat.getColorStateList(dialogListener.context, R.color.end_session_too_short_btn_color));
            } else {
                dialogListener.durationButton.setBackgroundTintList(ContextCompat.getColorStateList(dialogListener.context, R.color.end_session_regular_btn_color));
            }

            dialogListener.descriptionView.setVisibility(View.GONE);
        }
        // Closed explicitly, since this listener replaced the button's default click handling.
        dialogListener.dialog.dismiss();
    }
}
