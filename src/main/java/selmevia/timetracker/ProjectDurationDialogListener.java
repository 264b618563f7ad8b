/*
 * Wires a dialog that creates a project. Positive goes to ProjectDurationSaveClickListener, which
 * checks nameInput and builds the project from the pickers and the icon tag; negative just
 * dismisses. Binding in onShow replaces AlertDialog's dismiss-on-click, so a failed name check can
 * leave the dialog open.
 */
package selmevia.timetracker;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.TextView;

public class ProjectDurationDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final TextView nameInput;
    /**
     * Supplies the error string shown for an empty name and the context used to create the
     * project.
     */
    public final MainActivity activity;
    public final NumberPicker minutePicker;
    public final NumberPicker hourPicker;
    /**
     * Its tag must hold an Integer icon id or null, because the save casts it.
     */
    public final ImageView iconView;

    public ProjectDurationDialogListener(TextView nameInput, MainActivity activity, NumberPicker minutePicker,
                                  NumberPicker hourPicker, ImageView iconView, AlertDialog dialog) {
        this.nameInput = nameInput;
        this.activity = activity;
        this.minutePicker = minutePicker;
        this.hourPicker = hourPicker;
        this.iconView = iconView;
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != button) {
            button.setOnClickListener(new ProjectDurationSaveClickListener(this));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ProjectDurationDialogListener.this.dialog.dismiss();
                }
            });
        }
    }
}
