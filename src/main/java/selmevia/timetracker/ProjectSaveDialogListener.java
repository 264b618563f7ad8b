/*
 * Holds the project dialog's inputs and, on show, binds the positive button to
 * ProjectSaveClickListener and the negative button to a plain dismiss. The save handler reads
 * every field through this object. These include the text inputs, the tab layout used to jump back
 * to the first tab, the radio button choosing a full reload, the task supplying goal, deadline and
 * finish values, and the icon. Binding in onShow overrides the default dismissing handlers, so
 * validation can keep the dialog open.
 */
package selmevia.timetracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import app.util.Task;

import com.google.android.material.tabs.TabLayout;

public class ProjectSaveDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText nameInput;
    public final EditText descriptionInput;
    public final TabLayout tabLayout;
    public final MainActivity activity;
    /**
     * When checked, the main activity reloads all projects instead of applying just the new one.
     */
    public final RadioButton reloadButton;
    public final Task task;
    /**
     * Its tag must be an Integer or null, because the save casts it.
     */
    public final ImageView iconView;

    public ProjectSaveDialogListener(EditText nameInput, EditText descriptionInput, TabLayout tabLayout, MainActivity activity, RadioButton reloadButton, Task task, ImageView iconView, AlertDialog dialog) {
        this.nameInput = nameInput;
        this.descriptionInput = descriptionInput;
        this.tabLayout = tabLayout;
        this.activity = activity;
        this.reloadButton = reloadButton;
        this.task = task;
        this.iconView = iconView;
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != button) {
            button.setOnClickListener(new ProjectSaveClickListener(this));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ProjectSaveDialogListener.this.dialog.dismiss();
                }
            });
        }
    }
}
