/*
 * Wires the duration dialog's buttons once the dialog is on screen, because AlertDialog returns
 * its button views only after it has been shown. Putting its own click listeners on the buttons
 * replaces the dialog's automatic dismissal. The dialog then closes only when DurationOkListener
 * or DurationCancelListener calls dismiss.
 */
package selmevia.timetracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;

public class DurationShowListener implements DialogInterface.OnShowListener
{
    public final EditHistoryActivity activity;

    public final NumberPicker hourPicker;
    public final NumberPicker minutePicker;
    public final NumberPicker secondPicker;

    /**
     * The dialog these buttons belong to; the OK and cancel listeners dismiss it through this
     * field.
     */
    public final AlertDialog dialog;

    public DurationShowListener(EditHistoryActivity activity, NumberPicker hourPicker, NumberPicker minutePicker,
            NumberPicker secondPicker, AlertDialog dialog)
    {
        this.activity = activity;
        this.hourPicker = hourPicker;
        this.minutePicker = minutePicker;
        this.secondPicker = secondPicker;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface)
    {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        View okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // getButton returns null for a button the dialog was built without, so each button is
        // wired only if it exists.
        if (okButton != null)
        {
            okButton.setOnClickListener(new DurationOkListener(DurationShowListener.this));
        }

        View cancelButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (cancelButton != null)
        {
            cancelButton.setOnClickListener(new DurationCancelListener(this));
        }
    }
}
