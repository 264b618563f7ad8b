/*
 * On show, binds the positive button to TimeEditSaveClickListener, which sets the task's deadline
 * from the pickers and rewrites the time, range and date labels, and the negative button to a
 * plain dismiss. The save handler reads the pickers, task, context and labels from this object.
 * Binding in onShow overrides AlertDialog's default handlers, so each handler must dismiss the
 * dialog itself.
 */
package selmevia.timetracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.util.Task;

public class TimeEditDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Task task;
    public final Context context;
    public final NumberPicker minutePicker;
    public final NumberPicker hourPicker;
    /**
     * Passed with rangeLabel to AppUtils.updateTimeLabels after a save.
     */
    public final TextView timeLabel;
    public final TextView rangeLabel;
    /**
     * Refreshed separately through AppUtils.updateDateLabel.
     */
    public final TextView dateLabel;

    public TimeEditDialogListener(NumberPicker minutePicker, NumberPicker hourPicker, Task task, Context context,
                           TextView timeLabel, TextView rangeLabel, TextView dateLabel, AlertDialog dialog) {
        this.minutePicker = minutePicker;
        this.hourPicker = hourPicker;
        this.task = task;
        this.context = context;
        this.timeLabel = timeLabel;
        this.rangeLabel = rangeLabel;
        this.dateLabel = dateLabel;
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != button) {
            button.setOnClickListener(new TimeEditSaveClickListener(this));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    TimeEditDialogListener.this.dialog.dismiss();
                }
            });
        }
    }
}
