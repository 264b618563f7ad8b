package selmevia.timetracker;

import android.view.View;

/**
 * Clears target's deadline to 0, the not-set value, and updates the button text.
 */
public class DateTimeClearClickListener implements View.OnClickListener {
    public final DateTimeResetDialogListener outer;

    public DateTimeClearClickListener(DateTimeResetDialogListener outer) {
        this.outer = outer;
    }

    @Override
    public void onClick(View v) {
        outer.target.deadlineNum = 0;
        if (outer.valueButton != null) {
            outer.valueButton.setText(outer.context.getString(R.string.not_set_2));
        }
        outer.dialog.dismiss();
    }
}
