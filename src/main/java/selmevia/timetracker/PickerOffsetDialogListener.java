/*
 * Binds the positive button to PickerOffsetSaveClickListener and the negative button to a plain
 * dismiss. The save handler reads both pickers and the task through its reference to this object.
 * Binding happens in onShow because the buttons only exist then, and it overrides the default
 * handlers, so each handler must dismiss the dialog itself.
 */
package selmevia.timetracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.NumberPicker;

import app.util.Task;

/**
 * Holds the pickers and task, and wires the dialog's buttons on show. Saving changes only
 * task.deadlineNum.
 */
public class PickerOffsetDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Task task;
    /**
     * The save handler reads this together with hourPicker and the task's current deadline.
     */
    public final NumberPicker minutePicker;
    public final NumberPicker hourPicker;

    public PickerOffsetDialogListener(NumberPicker minutePicker, NumberPicker hourPicker, Task task, AlertDialog dialog) {
        this.minutePicker = minutePicker;
        this.hourPicker = hourPicker;
        this.task = task;
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // With no positive button, saving is never wired.
        if (null != button) {
            button.setOnClickListener(new PickerOffsetSaveClickListener(this));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    PickerOffsetDialogListener.this.dialog.dismiss();
                }
            });
        }
    }
}
