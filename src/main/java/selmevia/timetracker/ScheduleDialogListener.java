/*
 * Wires a three-button schedule dialog when it is shown. Positive copies source's deadline into
 * target through ScheduleSetClickListener, neutral clears it through ScheduleClearClickListener,
 * and negative dismisses without change. Both click listeners read target, source, valueButton,
 * context and dialog from this object, and each must dismiss the dialog itself.
 */
package selmevia.timetracker;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

import app.util.Task;

public class ScheduleDialogListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final Context context;
    public final Task target;
    public final Task source;
    /**
     * May be null, and then the handlers change only the deadline.
     */
    public final Button valueButton;

    public ScheduleDialogListener(Task target, Task source, Button valueButton, Context context, AlertDialog dialog) {
        this.target = target;
        this.source = source;
        this.valueButton = valueButton;
        this.context = context;
        this.dialog = dialog;
    }

    @Override
    public void onShow(final DialogInterface dialogInterface) {
        AlertDialog dialog = (AlertDialog) dialogInterface;
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (null != button) {
            button.setOnClickListener(new ScheduleSetClickListener(this));
        }
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v){
                    ScheduleDialogListener.this.dialog.dismiss();
                }
            });
        }
        // Without a neutral button, there is no clear action.
        button = dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        if (null != button) {
            button.setOnClickListener(new ScheduleClearClickListener(this));
        }
    }
}
