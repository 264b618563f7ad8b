/*
 * Holds the task edit dialog's state and, on show, binds the positive button to
 * TaskSaveClickListener and the negative to TaskCancelClickListener. The save writes into task,
 * copies goal, deadline and finish values from source, and reloads fragment only when it is a
 * TaskFragment.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.util.Task;

import com.google.android.material.tabs.TabLayout;

public class TaskSaveDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText nameInput;
    public final TabLayout tabLayout;
    public final Activity activity;
    public final ImageView iconView;
    public final Task source;
    public final Task task;
    public final Object fragment;

    /**
     * task comes before source in the arguments; swapping them changes which object is written and
     * which is read.
     */
    public TaskSaveDialogListener(EditText nameInput, TabLayout tabLayout, Activity activity, ImageView iconView, Task task, Task source, Object fragment, AlertDialog dialog) {
        this.nameInput = nameInput;
        this.tabLayout = tabLayout;
        this.activity = activity;
        this.iconView = iconView;
        this.task = task;
        this.source = source;
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        // With no positive button, no save handler is attached.
        if (null != button) {
            button.setOnClickListener(new TaskSaveClickListener(this));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != button) {
            button.setOnClickListener(new TaskCancelClickListener(this));
        }
    }
}
