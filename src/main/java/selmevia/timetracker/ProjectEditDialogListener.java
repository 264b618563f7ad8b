/*
 * Wires a dialog that adds a task to project projectId. On show, positive goes to
 * ProjectEditSaveClickListener and negative dismisses. The save handler reads nameInput, both
 * pickers, projectId and activity through this object, and calls activity back to reload and
 * refresh its tasks.
 */
package selmevia.timetracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;

public class ProjectEditDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText nameInput;
    public final EditProjectActivity activity;
    public final NumberPicker minutePicker;
    public final NumberPicker hourPicker;
    /**
     * This is the project the new task is inserted into; its goal is recomputed afterwards.
     */
    public final int projectId;

    /**
     * The constructor takes hourPicker before minutePicker, the reverse of the other duration
     * dialogs, so callers must pass them in this order.
     */
    public ProjectEditDialogListener(EditText nameInput, EditProjectActivity activity, NumberPicker hourPicker,
                              NumberPicker minutePicker, int projectId, AlertDialog dialog) {
        this.nameInput = nameInput;
        this.activity = activity;
        this.hourPicker = hourPicker;
        this.minutePicker = minutePicker;
        this.projectId = projectId;
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != button) {
            button.setOnClickListener(new ProjectEditSaveClickListener(this));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ProjectEditDialogListener.this.dialog.dismiss();
                }
            });
        }
    }
}
