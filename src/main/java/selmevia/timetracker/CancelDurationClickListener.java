/*
 * Closes the duration picker dialog on Cancel, leaving the shared duration and the duration
 * button's label unchanged.
 */
package selmevia.timetracker;

import android.view.View;

public class CancelDurationClickListener implements View.OnClickListener {
    public final DurationDialogShowListener dialogListener;

    public CancelDurationClickListener(DurationDialogShowListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(View view) {
        dialogListener.dialog.dismiss();
    }
}
