/*
 * Wires an edit-task dialog's buttons when it is shown. Positive goes to
 * TaskDurationSaveClickListener, which renames the task, sets its goal from the pickers and
 * recomputes the project's goal; negative dismisses. The handler reaches the name input, pickers,
 * task, context and fragment through this object. Binding in onShow replaces dismiss-on-click, so
 * an empty name leaves the dialog open with an error.
 */
package selmevia.timetracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

import app.util.Task;

public class TaskDurationDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText nameInput;
    public final Context context;
    public final NumberPicker minutePicker;
    public final NumberPicker hourPicker;
    /**
     * The task is updated in place and written back, and its projectKey picks the project whose
     * goal is recomputed.
     */
    public final Task task;
    /**
     * May be null, and then saving skips reloading the fragment's list.
     */
    public final TaskFragment fragment;

    public TaskDurationDialogListener(EditText nameInput, Context context, NumberPicker minutePicker,
                               NumberPicker hourPicker, Task task, TaskFragment fragment, AlertDialog dialog) {
        this.nameInput = nameInput;
        this.context = context;
        this.minutePicker = minutePicker;
        this.hourPicker = hourPicker;
        this.task = task;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != button) {
            button.setOnClickListener(new TaskDurationSaveClickListener(this));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    TaskDurationDialogListener.this.dialog.dismiss();
                }
            });
        }
    }
}
