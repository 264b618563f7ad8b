/*
 * When the dialog appears, the positive button is bound to HistoryEntrySaveClickListener and the
 * negative button to a plain dismiss. The save handler reads the note, range, task and project
 * through its reference to this object. Because these replace the dialog's default handlers, the
 * dialog closes only when a handler calls dismiss.
 */
package selmevia.timetracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import app.util.Project;
import app.util.Task;
import app.util.TimeTotals;

/**
 * Holds the history entry dialog's note field and the range, task and project it records, and
 * wires its buttons on show.
 */
public class HistoryEntryDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText noteInput;
    public final Context context;
    /**
     * Must be non-null, because saving reads its project and task keys before any null check.
     */
    public final Task task;
    public final TimeTotals range;
    /**
     * May be null, and then saving skips recomputing the project's total.
     */
    public final Project project;

    public HistoryEntryDialogListener(TimeTotals range, EditText noteInput, Task task, Context context, Project project, AlertDialog dialog) {
        this.range = range;
        this.noteInput = noteInput;
        this.task = task;
        this.context = context;
        this.project = project;
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        // getButton returns null when the dialog has no positive button, and then nothing is
        // wired.
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != button) {
            button.setOnClickListener(new HistoryEntrySaveClickListener(this));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    HistoryEntryDialogListener.this.dialog.dismiss();
                }
            });
        }
    }
}
