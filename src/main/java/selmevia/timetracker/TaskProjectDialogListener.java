/*
 * Wires a dialog that adds a task to project projectId, copying goal, deadline and finish values
 * from a source task. On show, positive goes to TaskProjectSaveClickListener and negative to
 * TaskProjectCancelClickListener, and both read their state through this object. Overriding the
 * default handlers lets an empty name keep the dialog open.
 */
package selmevia.timetracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import app.util.Task;

import com.google.android.material.tabs.TabLayout;

public class TaskProjectDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText nameInput;
    public final TabLayout tabLayout;
    /**
     * If this is an EditProjectActivity, saving also reloads and refreshes its task list.
     */
    public final Activity activity;
    public final RadioButton radioButton;
    public final Task task;
    /**
     * Its tag must be an Integer or null, because the save casts it.
     */
    public final ImageView iconView;
    public final int projectId;

    public TaskProjectDialogListener(EditText nameInput, TabLayout tabLayout, Activity activity, RadioButton radioButton, Task task, ImageView iconView, int projectId, AlertDialog dialog) {
        this.nameInput = nameInput;
        this.tabLayout = tabLayout;
        this.activity = activity;
        this.radioButton = radioButton;
        this.task = task;
        this.iconView = iconView;
        this.projectId = projectId;
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != button) {
            button.setOnClickListener(new TaskProjectSaveClickListener(this));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != button) {
            button.setOnClickListener(new TaskProjectCancelClickListener(this));
        }
    }
}
