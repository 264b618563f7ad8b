/*
 * Attaches the real handlers to the duration picker's OK and Cancel buttons once the dialog is
 * shown, when getButton can return them. It also holds the state those handlers read: the three
 * pickers, the shared TotalsPair, the session start time, the end-session duration button and its
 * description view, and the dialog itself. OK goes to SetDurationClickListener and Cancel to
 * CancelDurationClickListener. Setting the buttons' own click listeners replaces the dialog's
 * default handling, so each handler closes the dialog itself.
 */
package selmevia.timetracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;

import app.util.TotalsPair;

import com.google.android.material.button.MaterialButton;

public class DurationDialogShowListener implements DialogInterface.OnShowListener {
    public final ProjectFragment.ProjectAdapter adapter;
    public final NumberPicker hourPicker;
    public final NumberPicker minutePicker;
    public final NumberPicker secondPicker;
    /**
     * Shared with the end-session dialog, whose OK saves the durationMillis that this picker
     * writes.
     */
    public final TotalsPair durationHolder;
    public final long startMillis;
    public final MaterialButton durationButton;
    public final Context context;
    public final TextView descriptionView;
    public final AlertDialog dialog;

    public DurationDialogShowListener(ProjectFragment.ProjectAdapter adapter,
                                    NumberPicker hourPicker,
                                    NumberPicker minutePicker,
                                    NumberPicker secondPicker,
                                    TotalsPair durationHolder,
                                    long startMillis,
                                    MaterialButton durationButton,
                                    Context context,
                                    TextView descriptionView,
                                    AlertDialog dialog) {
        this.adapter = adapter;
        this.hourPicker = hourPicker;
        this.minutePicker = minutePicker;
        this.secondPicker = secondPicker;
        this.durationHolder = durationHolder;
        this.startMillis = startMillis;
        this.durationButton = durationButton;
        this.context = context;
        this.descriptionView = descriptionView;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        View positiveButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE);
        // A missing button just gets no listener.
        if (positiveButton != null) {
            positiveButton.setOnClickListener(new SetDurationClickListener(this));
        }

        View negativeButton = ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_NEGATIVE);
        if (negativeButton != null) {
            negativeButton.setOnClickListener(new CancelDurationClickListener(this));
        }
    }
}
